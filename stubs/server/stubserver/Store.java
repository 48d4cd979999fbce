// Stand-in for the app's server (not part of the app): the in-memory state of the API stand-in,
// for tests and the README's run command. Loaded fresh from stubs/server/seed.json at each start.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything the stand-in knows: accounts, sessions, balances and the records that every change
 * leaves (ledger entries, transactions, complaints, fund requests, money transfers). All access
 * happens under the server's single lock.
 */
public class Store {

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final SecureRandom RANDOM = new SecureRandom();

    /** A user of any level: retailer, distributor or super-distributor. */
    static class Account {
        String id, type, username, password, mobile, name, agency, email, dob, gender, altMobile = "";
        String address, address2, city, state, pincode, nic, parentId, emailVerify, secureLogin, gateway;
        /** "1" when the account must report where it signs in from (the login reply's app_location flag). */
        String appLocation = "0";
        BigDecimal balance;
        LocalDateTime joined;
        Set<String> devices = new HashSet<>();
        String pendingDevice = "";
    }

    static class LedgerEntry {
        long id;
        String accountId, type, comment, ref;
        BigDecimal debit = BigDecimal.ZERO, credit = BigDecimal.ZERO, balance;
        LocalDateTime date;
    }

    /** A recharge or bill payment. */
    static class Txn {
        long id;
        String accountId, category, typeLabel, providerId, providerName, number, authCode, result, ticket = "0";
        String eName = "", zone = "", remark = "";
        BigDecimal amount, commission, before, after;
        LocalDateTime date;
    }

    static class Complaint {
        long id;
        String accountId, type, title, comments, status = "processing", reply = "", repliedDate = "", txnId = "";
        LocalDateTime raised;
    }

    static class FundRequest {
        int id;
        String fromId, toId, requestedType, mode, ref, date, bankName, branch, bankAccount, remarks;
        String status = "0", processedBy = "null", befBal = "", aftBal = "null";
        BigDecimal amount, transferred = BigDecimal.ZERO;
        LocalDateTime created;
    }

    /** Credit given by a parent to a child through a fund transfer, and what was paid back. */
    static class DueEntry {
        long id;
        String parentId, childId;
        BigDecimal amount, paid = BigDecimal.ZERO;
        LocalDateTime date;
    }

    static class Beneficiary {
        String id, name, account, ifsc, bankId, mobile, address = "India";
    }

    static class Remitter {
        String id, mobile, name = "", session = "";
        boolean registered, kyc;
        BigDecimal used = BigDecimal.ZERO;
        List<Beneficiary> beneficiaries = new ArrayList<>();
        /** The OTP this remitter must confirm and what it confirms ("register" or "transfer"). */
        String otp = "", otpFor = "";
        /** A transfer set up by the enrolment step, waiting for its OTP and the transfer step. */
        Map<String, String> pending;
        boolean pendingConfirmed;
    }

    static class MoneyTxn {
        long id;
        String accountId, remitterName, remitterMobile, beneName, beneAccount, beneIfsc, status, remark, batchId, mode;
        BigDecimal amount, charge, before, after;
        LocalDateTime date;
    }

    /** A wallet top-up through the card payment page or a UPI request. */
    static class TopUp {
        long id;
        String accountId, kind, vpa = "", selected = "", status = "pending";
        BigDecimal amount, charge = BigDecimal.ZERO, before, after;
        LocalDateTime date;
    }

    JSONObject seed;
    String baseUrl;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, String> pendingSessions = new HashMap<>();
    final Map<String, JSONObject> providers = new LinkedHashMap<>();
    final List<LedgerEntry> ledger = new ArrayList<>();
    final List<Txn> txns = new ArrayList<>();
    final List<Complaint> complaints = new ArrayList<>();
    final List<FundRequest> fundRequests = new ArrayList<>();
    final List<DueEntry> dues = new ArrayList<>();
    final Map<String, Remitter> remitters = new LinkedHashMap<>();
    final List<MoneyTxn> moneyTxns = new ArrayList<>();
    final List<TopUp> topUps = new ArrayList<>();
    final Map<String, BigDecimal> billDues = new HashMap<>();
    final Map<String, String> otps = new HashMap<>();
    final Map<String, Map<String, String>> signups = new HashMap<>();
    /** Sign-in attempt id to account id, and the place each attempt reported. */
    final Map<String, String> loginAttempts = new HashMap<>();
    final Map<String, String> locations = new HashMap<>();
    /** The route (eko, yapay, cyrusdmt) chosen for an account at its last amount check. */
    final Map<String, String> routes = new HashMap<>();
    String lastOtp = "";
    long nextId = 1000;

    Store(String baseUrl) throws Exception {
        this.baseUrl = baseUrl;
        seed = new JSONObject(readSeed());
        JSONArray list = seed.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Account a = new Account();
            a.id = o.getString("id");
            a.type = o.getString("type");
            a.username = o.getString("username");
            a.password = o.getString("password");
            a.mobile = o.getString("mobile");
            a.name = o.optString("name");
            a.agency = o.optString("agency_name");
            a.email = o.optString("email");
            a.dob = o.optString("dob");
            a.gender = o.optString("gender");
            a.address = o.optString("address");
            a.address2 = o.optString("address2");
            a.city = o.optString("city");
            a.state = o.optString("state");
            a.pincode = o.optString("pincode");
            a.nic = o.optString("nic");
            a.parentId = o.optString("parent");
            a.emailVerify = o.optString("email_verify", "1");
            a.secureLogin = o.optString("secure_login", "0");
            a.gateway = o.optString("dmr_gateway", "eko");
            a.appLocation = o.optString("app_location", "0");
            a.joined = LocalDate.parse(o.optString("joined", "2024-01-01")).atTime(9, 0);
            a.balance = BigDecimal.ZERO;
            accounts.put(a.id, a);
            credit(a, new BigDecimal(o.optString("balance", "0")), "Opening Balance", "Opening balance", "", a.joined);
        }
        JSONArray p = seed.getJSONArray("providers");
        for (int i = 0; i < p.length(); i++) {
            providers.put(p.getJSONObject(i).getString("id"), p.getJSONObject(i));
        }
        JSONArray bills = seed.optJSONArray("bill_accounts");
        for (int i = 0; bills != null && i < bills.length(); i++) {
            JSONObject b = bills.getJSONObject(i);
            billDues.put(b.getString("provider") + "/" + b.getString("number"), new BigDecimal(b.optString("due", "0")));
        }
        JSONArray rem = seed.optJSONArray("remitters");
        for (int i = 0; rem != null && i < rem.length(); i++) {
            JSONObject o = rem.getJSONObject(i);
            Remitter r = remitter(o.getString("mobile"));
            r.name = o.optString("name");
            r.registered = true;
            r.kyc = "1".equals(o.optString("kyc"));
            r.used = new BigDecimal(o.optString("used", "0"));
            JSONArray bs = o.optJSONArray("beneficiaries");
            for (int j = 0; bs != null && j < bs.length(); j++) {
                JSONObject b = bs.getJSONObject(j);
                Beneficiary ben = new Beneficiary();
                ben.id = String.valueOf(nextId++);
                ben.name = b.optString("name");
                ben.account = b.optString("account");
                ben.ifsc = b.optString("ifsc");
                ben.bankId = b.optString("bankid");
                ben.mobile = b.optString("mobile");
                r.beneficiaries.add(ben);
            }
        }
        JSONArray frs = seed.optJSONArray("fund_requests");
        for (int i = 0; frs != null && i < frs.length(); i++) {
            JSONObject o = frs.getJSONObject(i);
            Account from = accounts.get(o.getString("from"));
            JSONObject bank = companyBank(o.optString("bank"));
            FundRequest f = new FundRequest();
            f.id = (int) nextId++;
            f.fromId = from.id;
            f.toId = from.parentId;
            f.requestedType = o.optString("requested_type", "1");
            f.amount = new BigDecimal(o.getString("amount"));
            f.mode = o.optString("payment_mode");
            f.ref = o.optString("ref_id");
            f.date = o.optString("date");
            f.bankName = bank == null ? o.optString("bank") : bank.optString("name");
            f.branch = bank == null ? "" : bank.optString("branch");
            f.bankAccount = bank == null ? "" : bank.optString("account");
            f.remarks = o.optString("remarks");
            f.created = LocalDateTime.now().minusDays(1);
            fundRequests.add(f);
        }
    }

    private static String readSeed() throws Exception {
        File file = new File("stubs/server/seed.json");
        if (file.isFile()) {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
            if (in == null) {
                throw new IllegalStateException("stubs/server/seed.json not found (run from the project folder)");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    // ---- accounts and sessions ----

    Account accountByLogin(String hashedLogin) {
        for (Account a : accounts.values()) {
            if (hashedLogin.equals(loginHash(a.username)) || hashedLogin.equals(loginHash(a.mobile))) {
                return a;
            }
        }
        return null;
    }

    Account accountByMobile(String mobile) {
        for (Account a : accounts.values()) {
            if (a.mobile.equals(mobile)) {
                return a;
            }
        }
        return null;
    }

    Account accountByToken(String token) {
        String id = token == null ? null : sessions.get(token);
        return id == null ? null : accounts.get(id);
    }

    List<Account> children(Account a) {
        List<Account> list = new ArrayList<>();
        for (Account c : accounts.values()) {
            if (a.id.equals(c.parentId)) {
                list.add(c);
            }
        }
        return list;
    }

    /** True when c is below a in the hierarchy (a child or a grandchild). */
    boolean isBelow(Account c, Account a) {
        Account p = c == null ? null : accounts.get(c.parentId);
        while (p != null) {
            if (p.id.equals(a.id)) {
                return true;
            }
            p = accounts.get(p.parentId);
        }
        return false;
    }

    String newToken() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    String newOtp(String key, int digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        String otp = sb.toString();
        otps.put(key, otp);
        lastOtp = otp;
        System.out.println("[stub server] OTP for " + key + ": " + otp);
        return otp;
    }

    /** Checks an OTP once: a match is used up, a mismatch leaves it in place. */
    boolean checkOtp(String key, String given) {
        String otp = otps.get(key);
        if (otp != null && otp.equals(given)) {
            otps.remove(key);
            return true;
        }
        return false;
    }

    long id() {
        return nextId++;
    }

    // ---- money ----

    static BigDecimal amount(String s) {
        try {
            BigDecimal v = new BigDecimal(s.trim());
            return v.signum() > 0 ? v.setScale(2, RoundingMode.HALF_UP) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** Whole amounts without decimals ("500"), others with two ("500.50"). */
    static String plain(BigDecimal v) {
        BigDecimal s = v.setScale(2, RoundingMode.HALF_UP);
        return s.signum() == 0 || s.stripTrailingZeros().scale() <= 0 ? s.setScale(0, RoundingMode.HALF_UP).toPlainString() : s.toPlainString();
    }

    static BigDecimal percent(BigDecimal v, String pct) {
        return v.multiply(new BigDecimal(pct.isEmpty() ? "0" : pct)).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
    }

    LedgerEntry debit(Account a, BigDecimal v, String type, String comment, String ref) {
        a.balance = a.balance.subtract(v);
        return entry(a, type, comment, ref, v, BigDecimal.ZERO, LocalDateTime.now());
    }

    LedgerEntry credit(Account a, BigDecimal v, String type, String comment, String ref) {
        return credit(a, v, type, comment, ref, LocalDateTime.now());
    }

    private LedgerEntry credit(Account a, BigDecimal v, String type, String comment, String ref, LocalDateTime when) {
        a.balance = a.balance.add(v);
        return entry(a, type, comment, ref, BigDecimal.ZERO, v, when);
    }

    private LedgerEntry entry(Account a, String type, String comment, String ref, BigDecimal debit, BigDecimal credit,
            LocalDateTime when) {
        LedgerEntry e = new LedgerEntry();
        e.id = id();
        e.accountId = a.id;
        e.type = type;
        e.comment = comment;
        e.ref = ref;
        e.debit = debit;
        e.credit = credit;
        e.balance = a.balance;
        e.date = when;
        ledger.add(e);
        return e;
    }

    /** The account's balance just before the given moment, from its ledger. */
    BigDecimal balanceBefore(Account a, LocalDateTime when) {
        BigDecimal b = BigDecimal.ZERO;
        for (LedgerEntry e : ledger) {
            if (e.accountId.equals(a.id) && e.date.isBefore(when)) {
                b = e.balance;
            }
        }
        return b;
    }

    // ---- reference data ----

    JSONObject provider(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        JSONObject p = providers.get(key);
        if (p != null) {
            return p;
        }
        for (JSONObject o : providers.values()) {
            if (key.equalsIgnoreCase(o.optString("name")) || key.equalsIgnoreCase(o.optString("smscode"))
                    || key.equals(o.optString("op_master_id")) || key.equalsIgnoreCase(o.optString("biller_id"))) {
                return o;
            }
        }
        return null;
    }

    JSONObject companyBank(String key) throws JSONException {
        JSONArray list = seed.getJSONArray("company_banks");
        for (int i = 0; i < list.length(); i++) {
            JSONObject b = list.getJSONObject(i);
            if (b.optString("id").equals(key) || b.optString("name").equalsIgnoreCase(key)) {
                return b;
            }
        }
        return null;
    }

    JSONObject dmrBank(String key) throws JSONException {
        JSONArray list = seed.getJSONArray("banks");
        for (int i = 0; i < list.length(); i++) {
            JSONObject b = list.getJSONObject(i);
            if (b.optString("bankid").equals(key) || b.optString("bankcode").equalsIgnoreCase(key)) {
                return b;
            }
        }
        return null;
    }

    JSONObject billAccount(String providerId, String number) throws JSONException {
        JSONArray list = seed.getJSONArray("bill_accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject b = list.getJSONObject(i);
            if (b.optString("provider").equals(providerId) && b.optString("number").equalsIgnoreCase(number.trim())) {
                return b;
            }
        }
        return null;
    }

    /** A relative path from the seed ("img/x.png") as an address on this server; "null" and URLs stay. */
    String link(String path) {
        if (path == null || path.isEmpty() || "null".equals(path) || path.startsWith("http")) {
            return path;
        }
        return baseUrl + path;
    }

    Remitter remitter(String mobile) {
        Remitter r = remitters.get(mobile);
        if (r == null) {
            r = new Remitter();
            r.id = String.valueOf(id());
            r.mobile = mobile;
            remitters.put(mobile, r);
        }
        return r;
    }

    // ---- dates ----

    /** Parses the client's d-M-yyyy dates (day or month with one or two digits); null when empty or bad. */
    static LocalDate day(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        String[] parts = s.trim().split("[-/ ]");
        try {
            if (parts[0].length() == 4) {
                return LocalDate.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            }
            return LocalDate.of(Integer.parseInt(parts[2]), Integer.parseInt(parts[1]), Integer.parseInt(parts[0]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    static boolean within(LocalDateTime t, LocalDate from, LocalDate to) {
        LocalDate d = t.toLocalDate();
        return (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to));
    }

    // ---- hashing, the same steps as the client ----

    static String hex(String algorithm, String s) {
        try {
            byte[] d = MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** sha1(md5(md5(x))) in lower-case hex: how the client sends a username or a password. */
    static String loginHash(String s) {
        return hex("SHA-1", hex("MD5", hex("MD5", s)));
    }
}
