// Stand-in for the app's server (not part of the app): fund requests and transfers, credit (due)
// accounts, money transfer to bank accounts (three gateways, no bank is reached) and wallet top-ups
// (card payment page and UPI requests), for tests and the run command.
package stubserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer.Handler;
import stubserver.StubServer.Page;
import stubserver.StubServer.Req;
import stubserver.Store.Account;
import stubserver.Store.Beneficiary;
import stubserver.Store.Remitter;

import static stubserver.StubServer.JsonUtil.fail;
import static stubserver.StubServer.JsonUtil.obj;
import static stubserver.StubServer.JsonUtil.ok;

class Money {

    static void register(Map<String, Handler> routes) {
        routes.put("fund_transfer", Money::fundTransfer);
        routes.put("recharge_fund_request", r -> decide(r, "1"));
        routes.put("dmr_fund_request", r -> decide(r, "2"));
        routes.put("received_fund_requests", r -> fundRequests(r, true));
        routes.put("my_fund_requests", r -> fundRequests(r, false));
        routes.put("amount_check", Money::amountCheck);
        routes.put("deduct_info", Money::deductInfo);
        routes.put("money_transfer", Money::moneyTransfer);
        routes.put("dmr", Money::dmr);
        routes.put("payment", Money::payment);
        routes.put("do_payment", Money::doPayment);
        routes.put("payment_status", Money::paymentStatus);
        routes.put("upi_qr", Money::upiQr);
    }

    // ---- fund requests and transfers ----

    /** A request for funds to the caller's parent. */
    static Object fundRequest(Req r) throws Exception {
        Store s = r.store;
        Account a = r.account();
        if (a == null) {
            return fail(Accounts.SESSION_ENDED);
        }
        Account parent = s.accounts.get(a.parentId);
        if (parent == null) {
            return fail("There is no parent account to request funds from");
        }
        BigDecimal amount = Store.amount(r.p("amount"));
        if (amount == null) {
            return fail("Enter a valid amount");
        }
        if (r.p("payment_mode").isEmpty() || r.p("ref_id").isEmpty() || r.p("our_bank").isEmpty()) {
            return fail("Bank, payment mode and reference are required");
        }
        for (Store.FundRequest f : s.fundRequests) {
            if (f.fromId.equals(a.id) && f.ref.equalsIgnoreCase(r.p("ref_id"))) {
                return fail("The reference " + r.p("ref_id") + " was already used in request " + f.id);
            }
        }
        JSONObject bank = s.companyBank(r.p("our_bank"));
        Store.FundRequest f = new Store.FundRequest();
        f.id = (int) s.id();
        f.fromId = a.id;
        f.toId = parent.id;
        f.requestedType = "1";
        f.amount = amount;
        f.mode = r.p("payment_mode");
        f.ref = r.p("ref_id");
        f.date = r.p("date");
        f.bankName = bank == null ? r.p("our_bank") : bank.optString("name");
        f.branch = bank == null ? "" : bank.optString("branch");
        f.bankAccount = bank == null ? "" : bank.optString("account");
        f.remarks = r.p("remarks");
        f.created = LocalDateTime.now();
        s.fundRequests.add(f);
        return ok("Fund request of LKR " + Store.money(amount) + " sent to " + parent.agency + ". Request ID: " + f.id);
    }

    /** The fund requests sent to the caller (received) or made by the caller, newest first. */
    private static Object fundRequests(Req r, boolean received) {
        Store s = r.store;
        Account a = r.account();
        if (a == null) {
            return fail(Accounts.SESSION_ENDED);
        }
        JSONArray rows = new JSONArray();
        for (int i = s.fundRequests.size() - 1; i >= 0; i--) {
            Store.FundRequest f = s.fundRequests.get(i);
            if (!(received ? f.toId : f.fromId).equals(a.id)) {
                continue;
            }
            Account from = s.accounts.get(f.fromId);
            rows.put(obj("id", f.id, "paymentmode", f.mode, "requested_type", f.requestedType,
                    "amount", Store.money(f.amount), "refference_id", f.ref, "by_id", from.id, "date", f.date,
                    "bank", f.bankName, "branch", f.branch, "ourbankaccount", f.bankAccount, "remarks", f.remarks,
                    "created_id", from.id, "transferred_amount", Store.money(f.transferred), "created_type", from.type,
                    "status", f.status, "agency_name", from.agency, "fund_transferred_by_name", f.processedBy,
                    "bef_bal", f.befBal, "aft_bal", f.aftBal, "mobile", from.mobile));
        }
        if (rows.length() == 0) {
            return fail(received ? "No fund requests received" : "You have not requested funds yet");
        }
        return ok(rows);
    }

    /** Accept (status 1) or reject (status 2) a fund request sent to the caller. */
    private static Object decide(Req r, String requestType) {
        Store s = r.store;
        Account a = r.account();
        if (a == null) {
            return fail(Accounts.SESSION_ENDED);
        }
        Store.FundRequest f = null;
        for (Store.FundRequest x : s.fundRequests) {
            if (String.valueOf(x.id).equals(r.p("payment_id")) && x.toId.equals(a.id)) {
                f = x;
            }
        }
        if (f == null) {
            return fail("Fund request not found");
        }
        if (!"0".equals(f.status)) {
            return fail("This request was already " + ("1".equals(f.status) ? "accepted" : "rejected"));
        }
        Account child = s.accounts.get(f.fromId);
        if ("2".equals(r.p("status"))) {
            f.status = "2";
            f.processedBy = a.name;
            return ok("Fund request " + f.id + " of " + child.agency + " rejected");
        }
        if (!"1".equals(r.p("status"))) {
            return fail("Invalid request");
        }
        if (!requestType.equals(f.requestedType)) {
            return fail("This is not a " + ("1".equals(requestType) ? "recharge" : "money transfer") + " fund request");
        }
        BigDecimal amount = Store.amount(r.p("amount"));
        if (amount == null) {
            amount = f.amount;
        }
        if (a.balance.compareTo(amount) < 0) {
            return fail("Insufficient balance. Your balance is LKR " + Store.money(a.balance));
        }
        f.befBal = Store.money(child.balance);
        s.debit(a, amount, "Fund Transfer", "Fund request " + f.id + " of " + child.username, child.id);
        s.credit(child, amount, "Fund Received", "Fund request " + f.id + " accepted by " + a.username, a.id);
        if ("Credit".equalsIgnoreCase(f.mode)) {
            due(s, a, child, amount);
        }
        f.aftBal = Store.money(child.balance);
        f.status = "1";
        f.transferred = amount;
        f.processedBy = a.name;
        return ok("LKR " + Store.money(amount) + " transferred to " + child.agency + " for request " + f.id);
    }

    /** type 1 moves funds to a downline user, type 22 takes them back. */
    private static Object fundTransfer(Req r) {
        Store s = r.store;
        Account a = r.account();
        if (a == null) {
            return fail(Accounts.SESSION_ENDED);
        }
        Account child = s.accounts.get(r.p("child_id"));
        if (child == null || !a.id.equals(child.parentId)) {
            return fail("User not found in your downline");
        }
        BigDecimal amount = Store.amount(r.p("amount"));
        if (amount == null) {
            return fail("Enter a valid amount");
        }
        String remarks = r.p("remarks").isEmpty() ? "" : " (" + r.p("remarks") + ")";
        if ("1".equals(r.p("type"))) {
            if (a.balance.compareTo(amount) < 0) {
                return fail("Insufficient balance. Your balance is LKR " + Store.money(a.balance));
            }
            s.debit(a, amount, "Fund Transfer", "To " + child.username + remarks, child.id);
            s.credit(child, amount, "Fund Received", "From " + a.username + remarks, a.id);
            due(s, a, child, amount);
            return ok("LKR " + Store.money(amount) + " transferred to " + child.agency + ".<br>Your balance: LKR "
                    + Store.money(a.balance));
        }
        if ("22".equals(r.p("type"))) {
            if (child.balance.compareTo(amount) < 0) {
                return fail(child.agency + " has only LKR " + Store.money(child.balance));
            }
            s.debit(child, amount, "Fund Reversed", "Taken back by " + a.username + remarks, a.id);
            s.credit(a, amount, "Fund Reversal", "From " + child.username + remarks, child.id);
            return ok("LKR " + Store.money(amount) + " taken back from " + child.agency + ".<br>Your balance: LKR "
                    + Store.money(a.balance));
        }
        return fail("Choose add or reverse");
    }

    private static void due(Store s, Account parent, Account child, BigDecimal amount) {
        Store.DueEntry d = new Store.DueEntry();
        d.id = s.id();
        d.parentId = parent.id;
        d.childId = child.id;
        d.amount = amount;
        d.date = LocalDateTime.now();
        s.dues.add(d);
    }

    // ---- credit (due) accounts of the downline ----

    static Object dueAccounts(Req r, Account a) {
        Store s = r.store;
        JSONArray rows = new JSONArray();
        for (Account c : s.children(a)) {
            BigDecimal given = BigDecimal.ZERO;
            BigDecimal paid = BigDecimal.ZERO;
            for (Store.DueEntry d : s.dues) {
                if (d.parentId.equals(a.id) && d.childId.equals(c.id)) {
                    given = given.add(d.amount);
                    paid = paid.add(d.paid);
                }
            }
            rows.put(obj("name", c.name, "agency_name", c.agency, "mobile", c.mobile, "transferred_due", Store.plain(given),
                    "paid_due", Store.plain(paid), "to_id", c.id, "Total_due", Store.plain(given.subtract(paid))));
        }
        if (rows.length() == 0) {
            return fail("No accounts found");
        }
        return ok(rows);
    }

    static Object dueEntries(Req r, Account a) {
        Store s = r.store;
        Account c = s.accounts.get(r.p("to_id"));
        if (c == null || !a.id.equals(c.parentId)) {
            return fail("User not found in your downline");
        }
        JSONArray rows = new JSONArray();
        for (int i = s.dues.size() - 1; i >= 0; i--) {
            Store.DueEntry d = s.dues.get(i);
            if (d.parentId.equals(a.id) && d.childId.equals(c.id)) {
                rows.put(obj("name", c.name, "agency_name", c.agency, "mobile", c.mobile, "acc_id", c.id,
                        "ledger_id", String.valueOf(d.id), "date", d.date.format(Store.DATE_TIME), "total_due", Store.plain(d.amount.subtract(d.paid)),
                        "paid_due", Store.plain(d.paid), "Total", Store.plain(d.amount)));
            }
        }
        if (rows.length() == 0) {
            return fail("No entries for " + c.agency);
        }
        return ok(rows);
    }

    /** Records an amount the downline user paid back against one credit entry. */
    static Object addDuePayment(Req r, Account a) {
        Store s = r.store;
        BigDecimal amount = Store.amount(r.p("amount"));
        if (amount == null) {
            return fail("Enter a valid amount");
        }
        for (Store.DueEntry d : s.dues) {
            if (String.valueOf(d.id).equals(r.p("ledger_id")) && d.childId.equals(r.p("acc_id")) && d.parentId.equals(a.id)) {
                BigDecimal left = d.amount.subtract(d.paid);
                if (amount.compareTo(left) > 0) {
                    return fail("Only LKR " + Store.plain(left) + " is due on this entry");
                }
                d.paid = d.paid.add(amount);
                return ok("LKR " + Store.plain(amount) + " received. Due now LKR " + Store.plain(d.amount.subtract(d.paid)));
            }
        }
        return fail("Entry not found");
    }

    // ---- money transfer ----

    private static JSONObject dmrSettings(Store s) {
        return s.seed.optJSONObject("dmr");
    }

    static BigDecimal charge(Store s, BigDecimal amount) {
        BigDecimal c = Store.percent(amount, dmrSettings(s).optString("charge_percent", "1"));
        BigDecimal min = new BigDecimal(dmrSettings(s).optString("min_charge", "10"));
        return c.compareTo(min) < 0 ? min : c;
    }

    private static int limit(Store s, Remitter m) {
        return Integer.parseInt(dmrSettings(s).optString(m.kyc ? "kyc_limit" : "nonkyc_limit", "25000"));
    }

    private static String available(Store s, Remitter m) {
        int left = limit(s, m) - m.used.intValue();
        return String.valueOf(left < 0 ? 0 : left);
    }

    /** A whole amount within the money transfer limits, or null. */
    private static BigDecimal transferAmount(Store s, String text) {
        if (!text.trim().matches("\\d+")) {
            return null;
        }
        BigDecimal v = new BigDecimal(text.trim());
        if (v.compareTo(new BigDecimal(dmrSettings(s).optString("min"))) < 0
                || v.compareTo(new BigDecimal(dmrSettings(s).optString("max"))) > 0) {
            return null;
        }
        return v.setScale(2);
    }

    static Object gateway(Req r) {
        Account a = r.account();
        if (a == null) {
            return fail(Accounts.SESSION_ENDED);
        }
        return ok(a.gateway);
    }

    private static Object amountCheck(Req r) {
        Store s = r.store;
        Account a = r.account();
        if (a == null) {
            return fail(Accounts.SESSION_ENDED);
        }
        BigDecimal amount = transferAmount(s, r.p("amount"));
        if (amount == null) {
            return fail("Enter a whole amount between LKR " + dmrSettings(s).optString("min") + " and LKR "
                    + dmrSettings(s).optString("max"));
        }
        if (!r.p("remitter_mob").matches("\\d{10}")) {
            return fail("Enter a valid 10 digit remitter mobile number");
        }
        if (a.balance.compareTo(amount.add(charge(s, amount))) < 0) {
            return fail("Insufficient balance. Your balance is LKR " + Store.money(a.balance));
        }
        s.routes.put(a.id, a.gateway);
        return ok(a.gateway);
    }

    private static Object deductInfo(Req r) {
        BigDecimal amount = transferAmount(r.store, r.p("amount"));
        if (amount == null) {
            return fail("Enter a whole amount between LKR " + dmrSettings(r.store).optString("min") + " and LKR "
                    + dmrSettings(r.store).optString("max"));
        }
        BigDecimal c = charge(r.store, amount);
        return ok("Transfer amount: LKR " + Store.money(amount) + "\nCharges: LKR " + Store.money(c) + "\nTotal debit: LKR "
                + Store.money(amount.add(c)));
    }

    /** The remitter whose search session the request carries, or null when it ended. */
    private static Remitter sessionRemitter(Req r) {
        Remitter m = r.store.remitters.get(r.p("customer_number"));
        if (m == null || m.session.isEmpty() || !m.session.equals(r.p("dmr_session")) || !m.id.equals(r.p("dmr_id"))) {
            return null;
        }
        return m;
    }

    private static JSONArray bankList(Store s) throws Exception {
        JSONArray list = new JSONArray();
        JSONArray banks = s.seed.getJSONArray("banks");
        for (int i = 0; i < banks.length(); i++) {
            JSONObject b = banks.getJSONObject(i);
            list.put(obj("bankcode", b.optString("bankcode"), "bankname", b.optString("bankname"),
                    "bankid", b.optString("bankid"), "ifsc", b.optString("ifsc")));
        }
        return list;
    }

    /** The gateways eko (no kyc_req) and cyrusdmt (kyc_req, get_cus, customer_register, ...). */
    private static Object moneyTransfer(Req r) throws Exception {
        Store s = r.store;
        Account a = r.account();
        if (a == null) {
            return fail(Accounts.SESSION_ENDED);
        }
        String mobile = r.p("customer_number");
        if (!mobile.matches("\\d{10}")) {
            return fail("Enter a valid 10 digit remitter mobile number");
        }
        Remitter m = s.remitters.get(mobile);
        switch (r.p("req_type")) {
            case "get_cus":
                if (m == null || !m.registered) {
                    return obj("status", "pending", "type", "open_reg", "message", "Remitter " + mobile + " is not registered");
                }
                return obj("status", "success", "type", m.kyc ? "continue" : "kyc_alert", "limit", String.valueOf(limit(s, m)),
                        "available_limit", available(s, m), "name", m.name,
                        "message", m.kyc ? "KYC remitter" : "Remitter without KYC. Register KYC for a higher limit.");
            case "customer_register":
            case "onboard": {
                String first = r.has("fname") ? r.p("fname") : r.p("first_name");
                String last = r.has("lname") ? r.p("lname") : r.p("last_name");
                if (first.isEmpty()) {
                    return fail("Enter the remitter's first name");
                }
                if (m != null && m.registered) {
                    return fail("Remitter " + mobile + " is already registered");
                }
                m = s.remitter(mobile);
                m.name = (first + " " + last).trim();
                m.kyc = "onboard".equals(r.p("req_type")) && !r.p("pan_number").isEmpty();
                m.otpFor = "register";
                s.newOtp("remitter:" + mobile, 6);
                return obj("status", "success", "type", "open_otp", "kyc_id", m.id, "message", "OTP sent to " + mobile);
            }
            case "resend":
                if (m == null || !"register".equals(m.otpFor)) {
                    return fail("No registration waiting for an OTP");
                }
                s.newOtp("remitter:" + mobile, 6);
                return ok("OTP sent again to " + mobile);
            case "authenticate":
                if (m == null || !"register".equals(m.otpFor) || (r.has("id") && !m.id.equals(r.p("id")))) {
                    return fail("No registration waiting for an OTP");
                }
                if (!s.checkOtp("remitter:" + mobile, r.p("otp_number"))) {
                    return fail("Invalid OTP");
                }
                m.registered = true;
                m.otpFor = "";
                return ok("Remitter " + m.name + " registered");
            case "kyc_register":
                if (m == null || !m.registered) {
                    return fail("Register the remitter first");
                }
                if (r.p("pan_number").isEmpty() || r.p("aadhar").isEmpty()) {
                    return fail("Tax and identity numbers are required");
                }
                m.kyc = true;
                return ok("KYC registered. Limit raised to LKR " + limit(s, m));
            case "benef":
                return beneficiaries(r, m, r.has("kyc_req"));
            case "bank_check": {
                String[] parts = r.p("banks").split("~");
                JSONObject bank = s.dmrBank(parts.length > 1 ? parts[1] : parts[0]);
                if (bank == null) {
                    return fail("Select a bank");
                }
                return obj("status", "success", "ifsc_status", bank.optString("ifsc_required", "0"),
                        "message", "4".equals(bank.optString("ifsc_required")) ? "Branch code required" : "Branch code optional");
            }
            case "verification_charge":
            case "account_verification":
                return verify(r, a);
            case "enrolment":
                return sendNow(r, a);
            default:
                return fail("Invalid request");
        }
    }

    private static Object beneficiaries(Req r, Remitter m, boolean cyrus) throws Exception {
        Store s = r.store;
        if (m == null || !m.registered) {
            if (cyrus) {
                return fail("Remitter is not registered");
            }
            return obj("status", "success", "type", "open_kyc", "message", "Remitter is not registered. Fill in the KYC form.");
        }
        m.session = s.newToken();
        JSONArray records = new JSONArray();
        for (Beneficiary b : m.beneficiaries) {
            JSONObject bank = s.dmrBank(b.bankId);
            String bankName = bank == null ? "" : bank.optString("bankname");
            if (cyrus) {
                records.put(obj("beneaccno", b.account, "benename", b.name, "IFSC", b.ifsc, "BENEFICIARYID", b.id,
                        "benemobile", b.mobile, "bankid", b.bankId, "banknameUnique", bankName, "address", b.address));
            } else {
                records.put(obj("account", b.account, "recipient_name", b.name, "ifsc", b.ifsc, "recipient_id", b.id,
                        "recipient_mobile", b.mobile, "address", b.address));
            }
        }
        return obj("status", "success", "type", cyrus ? "open_benef" : "benef", "id", m.id, "session", m.session,
                "available_limit", available(s, m), "name", m.name, "records", records, "banks", bankList(s));
    }

    /** Account verification: charged to the wallet; the name comes from a saved beneficiary or the form. */
    private static Object verify(Req r, Account a) {
        Store s = r.store;
        BigDecimal fee = new BigDecimal(dmrSettings(s).optString("verify_charge", "3.00"));
        if ("verification_charge".equals(r.p("req_type"))) {
            return ok("Account verification charge is LKR " + Store.money(fee));
        }
        Remitter m = sessionRemitter(r);
        if (m == null) {
            return fail("Remitter session ended, search the remitter again");
        }
        String acc = r.p("dmr_acc");
        if (!acc.matches("\\d{6,20}")) {
            return fail("Enter a valid account number");
        }
        if (a.balance.compareTo(fee) < 0) {
            return fail("Insufficient balance for the verification charge");
        }
        String name = r.p("dmr_name").toUpperCase();
        for (Beneficiary b : m.beneficiaries) {
            if (b.account.equals(acc)) {
                name = b.name.toUpperCase();
            }
        }
        s.debit(a, fee, "Verification Charge", "Account verification " + acc, "");
        return obj("status", "success", "message", "Account " + acc + " verified", "name", name);
    }

    /** Finds the chosen beneficiary or adds the one entered in the form. */
    private static Object beneficiary(Req r, Remitter m, String chosen) throws Exception {
        for (Beneficiary b : m.beneficiaries) {
            if (b.id.equals(chosen)) {
                return b;
            }
        }
        String name = r.p("dmr_name");
        String acc = r.p("dmr_acc");
        String ifsc = r.p("dmr_ifsc");
        JSONObject bank = null;
        if (!r.p("banks").isEmpty()) {
            String[] parts = r.p("banks").split("~");
            bank = r.store.dmrBank(parts.length > 1 ? parts[1] : parts[0]);
        } else if (!r.p("bank_id").isEmpty()) {
            bank = r.store.dmrBank(r.p("bank_id"));
        } else if (ifsc.length() >= 3) {
            bank = r.store.dmrBank(ifsc.substring(0, 3));
        }
        if (name.isEmpty() || !acc.matches("\\d{6,20}")) {
            return fail("Enter the beneficiary name and a valid account number");
        }
        if (bank == null) {
            return fail("Select the beneficiary's bank");
        }
        if ("4".equals(bank.optString("ifsc_required")) && ifsc.isEmpty()) {
            return fail(bank.optString("bankname") + " needs the branch code");
        }
        for (Beneficiary b : m.beneficiaries) {
            if (b.account.equals(acc) && b.bankId.equals(bank.optString("bankid"))) {
                return b;
            }
        }
        Beneficiary b = new Beneficiary();
        b.id = String.valueOf(r.store.id());
        b.name = name;
        b.account = acc;
        b.ifsc = ifsc.isEmpty() ? bank.optString("ifsc") : ifsc;
        b.bankId = bank.optString("bankid");
        b.mobile = r.p("bene_phone").isEmpty() ? m.mobile : r.p("bene_phone");
        m.beneficiaries.add(b);
        return b;
    }

    /** The checks before money leaves the wallet; null when all pass. */
    private static Object transferCheck(Store s, Account a, Remitter m, BigDecimal amount) {
        if (amount == null) {
            return fail("Enter a whole amount between LKR " + dmrSettings(s).optString("min") + " and LKR "
                    + dmrSettings(s).optString("max"));
        }
        if (Integer.parseInt(available(s, m)) < amount.intValue()) {
            return fail("Remitter limit exceeded. Available: LKR " + available(s, m));
        }
        if (a.balance.compareTo(amount.add(charge(s, amount))) < 0) {
            return fail("Insufficient balance. Your balance is LKR " + Store.money(a.balance));
        }
        return null;
    }

    private static Object transfer(Store s, Account a, Remitter m, Beneficiary b, BigDecimal amount, String mode) {
        Object bad = transferCheck(s, a, m, amount);
        if (bad != null) {
            return bad;
        }
        BigDecimal c = charge(s, amount);
        Store.MoneyTxn t = new Store.MoneyTxn();
        t.id = s.id();
        t.accountId = a.id;
        t.remitterName = m.name;
        t.remitterMobile = m.mobile;
        t.beneName = b.name;
        t.beneAccount = b.account;
        t.beneIfsc = b.ifsc;
        t.mode = mode.isEmpty() ? "IMPS" : mode;
        t.amount = amount;
        t.charge = c;
        t.before = a.balance;
        t.date = LocalDateTime.now();
        t.batchId = "B" + t.id;
        t.status = "success";
        t.remark = t.mode + " ref " + (100000000 + Store.RANDOM.nextInt(900000000));
        s.debit(a, amount, "Money Transfer", "To " + b.name + " " + b.account + " for " + m.mobile, String.valueOf(t.id));
        s.debit(a, c, "DMR Charge", "Charge on money transfer " + t.id, String.valueOf(t.id));
        t.after = a.balance;
        m.used = m.used.add(amount);
        s.moneyTxns.add(t);
        return ok("LKR " + Store.money(amount) + " sent to " + b.name + " (" + b.account + "). Txn ID: " + t.id + ". "
                + t.remark + ". Balance: LKR " + Store.money(a.balance));
    }

    /** eko and cyrusdmt: the enrolment step adds the beneficiary if new and sends the money. */
    private static Object sendNow(Req r, Account a) throws Exception {
        Remitter m = sessionRemitter(r);
        if (m == null) {
            return fail("Remitter session ended, search the remitter again");
        }
        Object b = beneficiary(r, m, r.p("recipient"));
        if (!(b instanceof Beneficiary)) {
            return b;
        }
        return transfer(r.store, a, m, (Beneficiary) b, transferAmount(r.store, r.p("amount")), r.p("dmr_type"));
    }

    /** The yapay gateway: beneficiaries, enrolment with an OTP to the remitter, then the transfer. */
    private static Object dmr(Req r) throws Exception {
        Store s = r.store;
        Account a = r.account();
        if (a == null) {
            return fail(Accounts.SESSION_ENDED);
        }
        if ("get_bank_details".equals(r.p("req_type"))) {
            return ok(bankList(s));
        }
        String mobile = r.p("customer_number");
        if (!mobile.matches("\\d{10}")) {
            return fail("Enter a valid 10 digit remitter mobile number");
        }
        switch (r.p("req_type")) {
            case "getbeneficiary": {
                Remitter m = s.remitter(mobile);
                m.session = s.newToken();
                JSONArray records = new JSONArray();
                for (Beneficiary b : m.beneficiaries) {
                    records.put(obj("beneficiaryAccountNo", b.account, "beneficiaryName", b.name, "beneficiaryIFSC", b.ifsc,
                            "bid", b.id, "beneficiaryAddress", b.address, "beneficiaryMobile", b.mobile));
                }
                return obj("status", "success", "id", m.id, "session", m.session, "available_limit", available(s, m),
                        "name", m.name, "records", records);
            }
            case "verification_charge":
            case "account_verification":
                return verify(r, a);
            case "enrolment": {
                Remitter m = sessionRemitter(r);
                if (m == null) {
                    return fail("Remitter session ended, search the remitter again");
                }
                Object b = beneficiary(r, m, r.p("dmr_bid"));
                if (!(b instanceof Beneficiary)) {
                    return b;
                }
                BigDecimal amount = transferAmount(s, r.p("amount"));
                Object bad = transferCheck(s, a, m, amount);
                if (bad != null) {
                    return bad;
                }
                m.pending = new HashMap<>();
                m.pending.put("bene", ((Beneficiary) b).id);
                m.pending.put("amount", r.p("amount"));
                m.pending.put("mode", r.p("dmr_type"));
                m.pendingConfirmed = false;
                m.otpFor = "transfer";
                s.newOtp("remitter:" + mobile, 6);
                return ok("Beneficiary " + ((Beneficiary) b).name + " ready. OTP sent to the remitter's mobile " + mobile);
            }
            case "authenticate": {
                Remitter m = sessionRemitter(r);
                if (m == null) {
                    return fail("Remitter session ended, search the remitter again");
                }
                if (m.pending == null || !"transfer".equals(m.otpFor)) {
                    return fail("No transfer waiting for an OTP");
                }
                if (!s.checkOtp("remitter:" + mobile, r.p("dmr_otp_number"))) {
                    return fail("Invalid OTP");
                }
                if (!r.p("rmtt_name").isEmpty()) {
                    m.name = r.p("rmtt_name");
                }
                m.registered = true;
                m.pendingConfirmed = true;
                m.otpFor = "";
                return ok("OTP verified for " + m.name);
            }
            case "transfer": {
                Remitter m = sessionRemitter(r);
                if (m == null) {
                    return fail("Remitter session ended, search the remitter again");
                }
                if (m.pending == null || !m.pendingConfirmed) {
                    return fail("Confirm the remitter OTP first");
                }
                Beneficiary b = null;
                for (Beneficiary x : m.beneficiaries) {
                    if (x.id.equals(m.pending.get("bene"))) {
                        b = x;
                    }
                }
                Map<String, String> p = m.pending;
                m.pending = null;
                m.pendingConfirmed = false;
                return transfer(s, a, m, b, transferAmount(s, p.get("amount")), p.get("mode"));
            }
            default:
                return fail("Invalid request");
        }
    }

    // ---- wallet top-up: card payment page and UPI ----

    static Object cardCharges(Req r) {
        Account a = r.account();
        if (a == null) {
            return fail(Accounts.SESSION_ENDED);
        }
        BigDecimal amount = Store.amount(r.p("amount"));
        if (amount == null) {
            return fail("Enter a valid amount");
        }
        String pct = r.store.seed.optString("card_charge_percent", "2.00");
        BigDecimal c = Store.percent(amount, pct);
        return ok("Amount: LKR " + Store.money(amount) + "\nCard charges (" + pct + "%): LKR " + Store.money(c)
                + "\nWallet credit: LKR " + Store.money(amount.subtract(c)));
    }

    private static Object payment(Req r) {
        Store s = r.store;
        Account a = r.account();
        if ("payment_report".equals(r.p("req_type"))) {
            return paymentReport(r);
        }
        if (r.has("upi_type")) {
            if (a == null) {
                return fail(Accounts.SESSION_ENDED);
            }
            BigDecimal amount = Store.amount(r.p("amount"));
            if (amount == null) {
                return fail("Enter a valid amount");
            }
            if ("VPA".equals(r.p("upi_type")) && !r.p("vpa").matches("[\\w.\\-]+@[\\w.\\-]+")) {
                return fail("Enter a valid UPI ID");
            }
            Store.TopUp t = new Store.TopUp();
            t.id = s.id();
            t.accountId = a.id;
            t.amount = amount;
            t.selected = r.p("selected");
            t.date = LocalDateTime.now();
            t.before = a.balance;
            if ("VPA".equals(r.p("upi_type"))) {
                t.kind = "upi-vpa";
                t.vpa = r.p("vpa");
                s.topUps.add(t);
                return ok("Collect request " + t.id + " of LKR " + Store.money(amount) + " sent to " + t.vpa
                        + ". Approve it in your UPI app.");
            }
            t.kind = "upi-qr";
            s.topUps.add(t);
            return obj("status", "success", "message", "Scan the code to pay LKR " + Store.money(amount) + ". Request " + t.id,
                    "qrcode", s.baseUrl + "upi_qr?order_id=" + t.id, "upi_url", upiUrl(s, t));
        }
        if (a == null) {
            return Page.html("<html><body><h3>Session expired</h3><p>Sign in again to add money.</p></body></html>");
        }
        BigDecimal amount = Store.amount(r.p("amount"));
        if (amount == null) {
            return Page.html("<html><body><h3>Invalid amount</h3></body></html>");
        }
        Store.TopUp t = new Store.TopUp();
        t.id = s.id();
        t.accountId = a.id;
        t.kind = "card";
        t.amount = amount;
        t.charge = Store.percent(amount, s.seed.optString("card_charge_percent", "2.00"));
        t.date = LocalDateTime.now();
        t.before = a.balance;
        s.topUps.add(t);
        return Page.html("<html><body><h3>Add money</h3><p>Order " + t.id + "<br>Amount: LKR " + Store.money(amount)
                + "<br>Charges: LKR " + Store.money(t.charge) + "</p>"
                + "<form method=\"post\" action=\"" + s.baseUrl + "do_payment\">"
                + "<input type=\"hidden\" name=\"order_id\" value=\"" + t.id + "\">"
                + "<button type=\"submit\">Proceed</button></form>"
                + "<script>document.forms[0].submit();</script></body></html>");
    }

    /** The caller's card and UPI top-ups between from and to, newest first (the online paid report). */
    private static Object paymentReport(Req r) {
        Store s = r.store;
        Account a = r.account();
        if (a == null) {
            return fail(Accounts.SESSION_ENDED);
        }
        LocalDate from = Store.day(r.p("from"));
        LocalDate to = Store.day(r.p("to"));
        JSONArray list = new JSONArray();
        for (int i = s.topUps.size() - 1; i >= 0; i--) {
            Store.TopUp t = s.topUps.get(i);
            if (!t.accountId.equals(a.id) || !Store.within(t.date, from, to)) {
                continue;
            }
            String comment = "card".equals(t.kind) ? "Card payment order " + t.id
                    : "upi-vpa".equals(t.kind) ? "UPI collect request to " + t.vpa : "UPI QR request " + t.id;
            list.put(obj("transfer_id", String.valueOf(t.id), "date", t.date.format(Store.DATE_TIME), "type", "topup",
                    "sub_type", t.kind, "amount", Store.money(t.amount), "charges", Store.money(t.charge),
                    "before_bal", Store.money(t.before), "after_bal", t.after == null ? "null" : Store.money(t.after),
                    "status", "payment-" + t.status, "comment", comment));
        }
        if (list.length() == 0) {
            return fail("No online payments found");
        }
        return ok(list);
    }

    /** The upi://pay address of a QR top-up: handed to the app, and drawn by {@link #upiQr}. */
    private static String upiUrl(Store s, Store.TopUp t) {
        return "upi://pay?pa=" + s.seed.optString("upi_payee") + "&pn=Wallet&am=" + Store.money(t.amount)
                + "&tr=" + t.id + "&cu=LKR";
    }

    /** The QR code (PNG) of a QR top-up's upi://pay address, the image the app shows. */
    private static Object upiQr(Req r) throws Exception {
        for (Store.TopUp t : r.store.topUps) {
            if ("upi-qr".equals(t.kind) && String.valueOf(t.id).equals(r.p("order_id"))) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                MatrixToImageWriter.writeToStream(
                        new QRCodeWriter().encode(upiUrl(r.store, t), BarcodeFormat.QR_CODE, 300, 300), "PNG", png);
                Page p = new Page();
                p.type = "image/png";
                p.body = png.toByteArray();
                return p;
            }
        }
        return Page.html("<html><body><h3>Order not found</h3></body></html>");
    }

    private static Store.TopUp order(Req r) {
        for (Store.TopUp t : r.store.topUps) {
            if ("card".equals(t.kind) && String.valueOf(t.id).equals(r.p("order_id"))) {
                return t;
            }
        }
        return null;
    }

    private static Object doPayment(Req r) {
        Store.TopUp t = order(r);
        if (t == null || !"pending".equals(t.status)) {
            return Page.html("<html><body><h3>Order not found</h3></body></html>");
        }
        return Page.html("<html><body><h3>Card payment</h3><p>Pay LKR " + Store.money(t.amount) + "</p>"
                + "<form method=\"post\" action=\"" + r.store.baseUrl + "payment_status\">"
                + "<input type=\"hidden\" name=\"order_id\" value=\"" + t.id + "\">"
                + "<input name=\"card\" value=\"4111111111111111\">"
                + "<button type=\"submit\" id=\"pay_submit\">Pay</button></form></body></html>");
    }

    /** The pay step: credits the wallet once (amount less the card charges). */
    private static Object paymentStatus(Req r) {
        Store s = r.store;
        Store.TopUp t = order(r);
        if (t == null) {
            return Page.html("<html><body><h3>Order not found</h3></body></html>");
        }
        if ("pending".equals(t.status)) {
            Account a = s.accounts.get(t.accountId);
            t.before = a.balance;
            s.credit(a, t.amount.subtract(t.charge), "Wallet Topup", "Card payment order " + t.id, String.valueOf(t.id));
            t.after = a.balance;
            t.status = "success";
        }
        return Page.html("<html><head><title>Payment " + t.status + "</title></head><body><h3>Payment " + t.status + "</h3><p>LKR " + Store.money(t.amount.subtract(t.charge))
                + " added to your wallet (order " + t.id + ").</p></body></html>");
    }
}
