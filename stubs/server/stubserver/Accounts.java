// Stand-in for the app's server (not part of the app): sign-in, device OTP, sign-up, profile,
// password, downline users and balances, for tests and the run command.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import stubserver.StubServer.Handler;
import stubserver.StubServer.Page;
import stubserver.StubServer.Req;
import stubserver.Store.Account;

import static stubserver.StubServer.JsonUtil.fail;
import static stubserver.StubServer.JsonUtil.obj;
import static stubserver.StubServer.JsonUtil.ok;
import static stubserver.StubServer.JsonUtil.put;

class Accounts {

    static final String SESSION_ENDED = "Session expired, please sign in again";

    static void register(Map<String, Handler> routes) {
        routes.put("login", Accounts::login);
        routes.put("update_location", Accounts::updateLocation);
        routes.put("otp", Accounts::otp);
        routes.put("register", Accounts::signup);
        routes.put("cities", Accounts::cities);
        routes.put("state_city", Accounts::cities);
        routes.put("contact_design", r -> obj("status", "success", "design", r.store.seed.optString("contact_design")));
        routes.put("forgot_password", r -> Page.html("<html><body><h3>Forgot password</h3>"
                + "<p>Call customer care on " + r.store.seed.getJSONObject("support").optString("contact")
                + " to reset your password.</p></body></html>"));
        routes.put("help", r -> Page.html("<html><body><h3>Help</h3><p>"
                + r.store.seed.optString("contact_design") + "</p></body></html>"));
        routes.put("balance", Accounts::balance);
        routes.put("money_balance", Accounts::balance);
        routes.put("profile", Accounts::profile);
        routes.put("change_password", Accounts::changePassword);
        routes.put("create_user", Accounts::createUser);
        routes.put("parent_details", Accounts::parentDetails);
        routes.put("user_list", Accounts::userList);
    }

    private static Object login(Req r) {
        Store s = r.store;
        Account a = s.accountByLogin(r.p("user_mob"));
        if (a == null || !Store.loginHash(a.password).equals(r.p("password"))) {
            return fail("Invalid username or password");
        }
        String enc = Store.hex("SHA-512", Store.hex("MD5", r.p("user_mob") + r.p("password")));
        if (!enc.equals(r.p("enc_cred"))) {
            return fail("Invalid sign-in request");
        }
        String imei = r.p("imei");
        boolean known = !imei.isEmpty() && a.devices.contains(imei) && !"1".equals(a.secureLogin);
        String token = s.newToken();
        if (known) {
            s.sessions.put(token, a.id);
        } else {
            // The token works only after the OTP sent to the account's mobile is confirmed.
            s.pendingSessions.put(token, a.id);
            a.pendingDevice = imei;
        }
        String attempt = String.valueOf(s.id());
        s.loginAttempts.put(attempt, a.id);
        Account parent = s.accounts.get(a.parentId);
        String dis = "0";
        String sds = "0";
        if ("retailer".equals(a.type)) {
            dis = parent == null ? "0" : parent.id;
            sds = parent == null || parent.parentId.isEmpty() ? "0" : parent.parentId;
        } else if ("distributor".equals(a.type)) {
            sds = parent == null ? "0" : parent.id;
        }
        String location = obj("app_location", a.appLocation, "recharge_location", "0", "dmr_location", "0",
                "aeps_location", "0", "fund_location", "0").toString();
        return obj("status", "success", "mode", known ? "olddevice" : "newdevice", "message", obj(
                "app_location", location, "attempt_id", attempt, "id", a.id, "name", a.name, "agency_name", a.agency,
                "mobile", a.mobile, "secure_pin_status", "0", "type", a.type, "money_transfer", "1", "fund_req", "1",
                "sds", sds, "dis", dis, "email_verify", a.emailVerify, "username", a.username,
                "payment_gateway", "1", "secure_login", a.secureLogin, "token", token, "enc_val", ""));
    }

    private static Object updateLocation(Req r) {
        if (!r.store.loginAttempts.containsKey(r.p("attempt_id"))) {
            return fail("Unknown sign-in attempt");
        }
        r.store.locations.put(r.p("attempt_id"), r.p("lat") + "," + r.p("long"));
        return ok("Location updated");
    }

    /** Device OTP: type 14511412 sends one, type 123Rew checks it and makes the device known. */
    private static Object otp(Req r) {
        Store s = r.store;
        Account a = s.accountByMobile(r.p("user_mob"));
        if (a == null) {
            a = s.accountByLogin(r.p("ret_no"));
        }
        if (a == null || !Store.loginHash(a.password).equals(r.p("password"))) {
            return fail("Invalid user details");
        }
        String key = "device:" + a.id;
        if ("14511412".equals(r.p("type"))) {
            s.newOtp(key, 8);
            return ok("OTP sent to your registered mobile number ending " + a.mobile.substring(a.mobile.length() - 3));
        }
        if (!"123Rew".equals(r.p("type"))) {
            return fail("Invalid request");
        }
        if (!s.checkOtp(key, r.p("temp"))) {
            return fail("Invalid OTP");
        }
        String device = r.p("imei_val1").isEmpty() ? a.pendingDevice : r.p("imei_val1");
        if (!device.isEmpty()) {
            a.devices.add(device);
        }
        if (!a.pendingDevice.isEmpty()) {
            a.devices.add(a.pendingDevice);
        }
        a.pendingDevice = "";
        String token = null;
        for (Iterator<Map.Entry<String, String>> it = s.pendingSessions.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> e = it.next();
            if (e.getValue().equals(a.id)) {
                token = e.getKey();
                it.remove();
            }
        }
        if (token == null) {
            token = s.newToken();
        }
        s.sessions.put(token, a.id);
        return obj("status", "success", "message", "OTP verified, device registered", "token", token);
    }

    private static Object signup(Req r) {
        Store s = r.store;
        String mobile = r.p("mobile_number");
        if ("mobile_process".equals(r.p("verify_type"))) {
            if (!mobile.matches("\\d{10}")) {
                return fail("Enter a valid 10 digit mobile number");
            }
            if (s.accountByMobile(mobile) != null) {
                return fail("Mobile number already registered");
            }
            if (!r.p("retailer_email").contains("@")) {
                return fail("Enter a valid email address");
            }
            Account dis = s.accountByMobile(r.p("dis_no"));
            if (!r.p("dis_no").isEmpty() && (dis == null || !"distributor".equals(dis.type))) {
                return fail("Distributor number not found");
            }
            String ref = String.valueOf(s.id());
            Map<String, String> pending = new HashMap<>();
            pending.put("mobile", mobile);
            pending.put("dis_no", r.p("dis_no"));
            s.signups.put(ref, pending);
            s.newOtp("signup:" + ref, 6);
            return obj("status", "success", "message", "OTP sent to " + mobile, "otp_no", ref);
        }
        if (!"register".equals(r.p("verify_type"))) {
            return fail("Invalid request");
        }
        Map<String, String> pending = s.signups.get(r.p("otp_no"));
        if (pending == null || !pending.get("mobile").equals(mobile)) {
            return fail("Verify your mobile number first");
        }
        if (!s.checkOtp("signup:" + r.p("otp_no"), r.p("otp"))) {
            return fail("Invalid OTP");
        }
        if (r.p("retailer_name").isEmpty() || r.p("agency_name").isEmpty() || r.p("password").length() < 4) {
            return fail("Name, agency name and a password of at least 4 characters are required");
        }
        if (s.accountByMobile(mobile) != null) {
            return fail("Mobile number already registered");
        }
        Account parent = s.accountByMobile(pending.get("dis_no"));
        if (parent == null) {
            for (Account a : s.accounts.values()) {
                if ("distributor".equals(a.type)) {
                    parent = a;
                    break;
                }
            }
        }
        Account a = newAccount(s, "retailer", parent);
        a.name = r.p("retailer_name");
        a.agency = r.p("agency_name");
        a.email = r.p("retailer_email");
        a.password = r.p("password");
        a.mobile = mobile;
        a.username = mobile;
        a.address = r.p("address");
        a.city = r.p("city");
        a.state = r.p("state");
        a.nic = r.p("aadhaar");
        a.pincode = r.p("pin_code");
        a.gender = r.p("gender").toLowerCase();
        a.emailVerify = "0";
        s.signups.remove(r.p("otp_no"));
        return ok("Registration successful. Sign in with your mobile number " + mobile + " and your password.");
    }

    private static Account newAccount(Store s, String type, Account parent) {
        Account a = new Account();
        a.id = String.valueOf(s.accounts.size() + 1);
        while (s.accounts.containsKey(a.id)) {
            a.id = String.valueOf(Integer.parseInt(a.id) + 1);
        }
        a.type = type;
        a.parentId = parent == null ? "" : parent.id;
        a.balance = BigDecimal.ZERO;
        a.joined = LocalDateTime.now();
        a.dob = "";
        a.gender = "";
        a.address2 = "";
        a.secureLogin = "0";
        a.gateway = parent == null ? "eko" : parent.gateway;
        s.accounts.put(a.id, a);
        return a;
    }

    private static Object cities(Req r) throws Exception {
        return obj("status", "success", "city", r.store.seed.getJSONArray("cities"),
                "state", r.store.seed.getJSONArray("provinces"));
    }

    private static Object balance(Req r) {
        Account a = r.account();
        if (a == null) {
            return fail(SESSION_ENDED);
        }
        return ok(Store.money(a.balance));
    }

    /** type edu reads the profile, type kudu updates it. */
    private static Object profile(Req r) {
        Account a = r.account();
        if (a == null) {
            return fail(SESSION_ENDED);
        }
        if ("kudu".equals(r.p("type"))) {
            if (!r.p("email").contains("@")) {
                return fail("Enter a valid email address");
            }
            if (!r.p("alt_mob").isEmpty() && !r.p("alt_mob").matches("\\d{10}")) {
                return fail("Enter a valid alternate mobile number");
            }
            a.agency = r.has("agency_name") && !r.p("agency_name").isEmpty() ? r.p("agency_name") : a.agency;
            a.email = r.p("email");
            a.dob = r.p("dob");
            a.altMobile = r.p("alt_mob");
            a.address = r.p("address");
            a.address2 = r.p("area");
            a.city = r.p("city");
            a.state = r.p("state");
            a.pincode = r.p("pincode");
            a.secureLogin = "1".equals(r.p("login_otp")) ? "1" : "0";
            a.gender = r.p("gender").toLowerCase();
            a.emailVerify = "1";
            return obj("status", "success", "message", "Profile updated", "m", "1");
        }
        return ok(obj("username", a.username, "name", a.name, "agency_name", a.agency, "email", a.email, "dob", a.dob,
                "mobile", a.mobile, "alt_mobile", a.altMobile, "address", a.address, "address2", a.address2,
                "city", a.city, "state", a.state, "pincode", a.pincode, "secure_login", a.secureLogin,
                "gender", a.gender, "email_verify", "1".equals(a.emailVerify) ? "1" : "0").toString());
    }

    /** The client sends sha1 of the old password and the new one in plain text. */
    private static Object changePassword(Req r) {
        Account a = r.account();
        if (a == null) {
            return fail(SESSION_ENDED);
        }
        if (!Store.hex("SHA-1", a.password).equals(r.p("current_password"))) {
            return fail("Current password is wrong");
        }
        String next = r.params.get("new_password") == null ? "" : r.params.get("new_password");
        if (next.length() < 4) {
            return fail("The new password must have at least 4 characters");
        }
        a.password = next;
        r.store.sessions.values().removeIf(id -> id.equals(a.id));
        return ok("Password changed. Please sign in again.");
    }

    private static Object createUser(Req r) {
        Store s = r.store;
        Account a = r.account();
        if (a == null) {
            return fail(SESSION_ENDED);
        }
        String type = "super-distributor".equals(a.type) ? "distributor" : "distributor".equals(a.type) ? "retailer" : null;
        if (type == null) {
            return fail("You cannot create users");
        }
        String mobile = r.p("mobile_number");
        if (r.p("retailer_name").isEmpty() || r.p("agency_name").isEmpty()) {
            return fail("Name and agency name are required");
        }
        if (!mobile.matches("\\d{10}")) {
            return fail("Enter a valid 10 digit mobile number");
        }
        if (s.accountByMobile(mobile) != null) {
            return fail("Mobile number already registered");
        }
        if (!r.p("retailer_email").contains("@")) {
            return fail("Enter a valid email address");
        }
        Account c = newAccount(s, type, a);
        c.name = r.p("retailer_name");
        c.agency = r.p("agency_name");
        c.email = r.p("retailer_email");
        c.mobile = mobile;
        c.username = mobile;
        c.address = r.p("address");
        c.city = r.p("city");
        c.state = r.p("state");
        c.nic = r.p("nic_no");
        c.pincode = r.p("pin_code");
        c.emailVerify = "0";
        StringBuilder pw = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            pw.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(Store.RANDOM.nextInt(31)));
        }
        c.password = pw.toString();
        return ok("User created as " + type + ". Username: " + c.username + " Password: " + c.password);
    }

    private static Object parentDetails(Req r) {
        Store s = r.store;
        Account a = r.account();
        if (a == null) {
            return fail(SESSION_ENDED);
        }
        Account parent = s.accounts.get(a.parentId);
        if (parent == null) {
            return fail("No parent account");
        }
        if ("retailer".equals(a.type)) {
            Account sds = s.accounts.get(parent.parentId);
            return obj("status", "success", "dis_details", details(parent),
                    "sds_details", sds == null ? details(parent) : details(sds));
        }
        return obj("status", "success", "sds_details", details(parent));
    }

    private static String details(Account a) {
        return obj("name", a.name, "agency_name", a.agency, "mobile", a.mobile, "email", a.email,
                "username", a.username, "address", a.address, "city", a.city).toString();
    }

    /** The caller's direct downline users with their balances. */
    private static Object userList(Req r) {
        Store s = r.store;
        Account a = r.account();
        if (a == null) {
            return fail(SESSION_ENDED);
        }
        JSONArray rows = new JSONArray();
        for (Account c : s.children(a)) {
            rows.put(userKeys(c, new JSONObject()));
        }
        if (rows.length() == 0) {
            return fail("No users found");
        }
        return ok(rows);
    }

    private static JSONObject userKeys(Account u, JSONObject row) {
        put(row, "uid", u.id);
        put(row, "type", u.type);
        put(row, "name", u.name);
        put(row, "agency_name", u.agency);
        put(row, "username", u.username);
        put(row, "mobile", u.mobile);
        put(row, "balance", Store.money(u.balance));
        put(row, "joined_date", u.joined.format(Store.DATE));
        return row;
    }
}
