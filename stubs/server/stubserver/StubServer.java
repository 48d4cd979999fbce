// Stand-in for the app's server (not part of the app): a small HTTP server that answers every
// endpoint the client calls, doing the real work on in-memory state, for tests and the run command.
// Uses the JDK's com.sun.net.httpserver and org.json, and ZXing to draw the UPI QR codes.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The API stand-in. {@link #start(int)} serves it on 127.0.0.1; put {@link #baseUrl()} into
 * api.ApiUrls.BASE_URL. Every path below the base answers form-encoded POSTs with a JSON object;
 * the base itself answers the app's reachability ping with HTTP 200.
 */
public class StubServer {

    /** One endpoint: gets the request, returns a JSONObject or a {@link Page}. */
    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** A non-JSON reply: a web page, an image or a redirect. */
    static class Page {
        int code = 200;
        String type;
        byte[] body;
        String location;

        static Page html(String html) {
            Page p = new Page();
            p.type = "text/html; charset=utf-8";
            p.body = html.getBytes(StandardCharsets.UTF_8);
            return p;
        }
    }

    /** One request: its form and query parameters, and the account its token belongs to. */
    static class Req {
        final Store store;
        final Map<String, String> params;
        final String method;

        Req(Store store, Map<String, String> params, String method) {
            this.store = store;
            this.params = params;
            this.method = method;
        }

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }

        boolean has(String key) {
            return params.containsKey(key);
        }

        /** The signed-in account of the request's token, or null when the token is missing, wrong or ended. */
        Store.Account account() {
            return store.accountByToken(params.get("token"));
        }
    }

    /** 1x1 transparent PNG served for every image path (carousel, notices). */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final Map<String, Handler> routes = new HashMap<>();

    private StubServer(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        store = new Store("http://127.0.0.1:" + http.getAddress().getPort() + "/api/");
        Accounts.register(routes);
        Recharge.register(routes);
        Money.register(routes);
        Reports.register(routes);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a fresh stand-in (state loaded from the seed) on the given port; 0 picks a free one. */
    public static StubServer start(int port) throws Exception {
        return new StubServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The address to put into api.ApiUrls.BASE_URL, ending with "/api/". */
    public String baseUrl() {
        return store.baseUrl;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The OTP issued last (sign-in device check, sign-up, money transfer), for tests. */
    public String lastOtp() {
        synchronized (store) {
            return store.lastOtp;
        }
    }

    /** Marks a device id as known for an account (by username), for tests that skip the OTP step. */
    public void knowDevice(String username, String imei) {
        synchronized (store) {
            for (Store.Account a : store.accounts.values()) {
                if (a.username.equals(username)) {
                    a.devices.add(imei);
                }
            }
        }
    }

    /** Turns the sign-in location check of an account (by username) on or off, as the company's back office does. */
    public void setAppLocation(String username, boolean on) {
        synchronized (store) {
            for (Store.Account a : store.accounts.values()) {
                if (a.username.equals(username)) {
                    a.appLocation = on ? "1" : "0";
                }
            }
        }
    }

    /** Ends every session of an account (by username), as the server does when a session times out. */
    public void expireSessions(String username) {
        synchronized (store) {
            for (Store.Account a : store.accounts.values()) {
                if (a.username.equals(username)) {
                    store.sessions.values().removeIf(id -> id.equals(a.id));
                }
            }
        }
    }

    /** The places ("latitude,longitude") that the sign-in attempts of an account (by username) reported. */
    public List<String> reportedLocations(String username) {
        synchronized (store) {
            List<String> places = new ArrayList<>();
            for (Map.Entry<String, String> e : store.locations.entrySet()) {
                Store.Account a = store.accounts.get(store.loginAttempts.get(e.getKey()));
                if (a != null && a.username.equals(username)) {
                    places.add(e.getValue());
                }
            }
            return places;
        }
    }

    /** Answers a complaint as the company's support desk would: the reply shows in the complaint list. */
    public void replyComplaint(long id, String reply) {
        synchronized (store) {
            for (Store.Complaint c : store.complaints) {
                if (c.id == id) {
                    c.reply = reply;
                    c.status = "solved";
                    c.repliedDate = LocalDateTime.now().format(Store.DATE_TIME);
                }
            }
        }
    }

    /** The wallet balance of an account (by username), for tests. */
    public String balanceOf(String username) {
        synchronized (store) {
            for (Store.Account a : store.accounts.values()) {
                if (a.username.equals(username)) {
                    return Store.money(a.balance);
                }
            }
            return null;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        StubServer s = start(port);
        System.out.println("API stand-in serving at " + s.baseUrl());
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            parseForm(readBody(ex.getRequestBody()), params);
            Object reply;
            if (!path.startsWith("/api/")) {
                reply = notFound();
            } else {
                String name = path.substring(5);
                if (name.isEmpty()) {
                    reply = JsonUtil.obj("status", "success", "message", "API stand-in is running");
                } else if (name.startsWith("img/")) {
                    Page p = new Page();
                    p.type = "image/png";
                    p.body = PNG;
                    reply = p;
                } else {
                    Handler h = routes.get(name);
                    if (h == null) {
                        reply = notFound();
                    } else {
                        synchronized (store) {
                            reply = h.handle(new Req(store, params, ex.getRequestMethod()));
                        }
                    }
                }
            }
            send(ex, reply);
        } catch (Exception e) {
            e.printStackTrace();
            byte[] b = ("{\"status\":\"failed\",\"message\":\"Server error\"}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(500, b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        } finally {
            ex.close();
        }
    }

    private static Page notFound() {
        Page p = Page.html("<html><body>Not found</body></html>");
        p.code = 404;
        return p;
    }

    private static void send(HttpExchange ex, Object reply) throws IOException {
        int code = 200;
        byte[] body;
        if (reply instanceof Page) {
            Page p = (Page) reply;
            code = p.code;
            body = p.body == null ? new byte[0] : p.body;
            if (p.type != null) {
                ex.getResponseHeaders().set("Content-Type", p.type);
            }
            if (p.location != null) {
                ex.getResponseHeaders().set("Location", p.location);
            }
        } else {
            body = String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void parseForm(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** Small helpers to build the replies: JSON objects with string values. */
    static class JsonUtil {
        static JSONObject obj(Object... kv) {
            JSONObject o = new JSONObject();
            try {
                for (int i = 0; i + 1 < kv.length; i += 2) {
                    o.put((String) kv[i], kv[i + 1]);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return o;
        }

        static JSONObject ok(Object message) {
            return obj("status", "success", "message", message);
        }

        static JSONObject fail(String message) {
            return obj("status", "failed", "message", message);
        }

        static JSONObject put(JSONObject o, String key, Object value) {
            try {
                o.put(key, value);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return o;
        }
    }
}
