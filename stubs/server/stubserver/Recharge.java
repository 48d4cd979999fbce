// Stand-in for the app's server (not part of the app): operators, plans, operator look-ups,
// recharges and bill payments, for tests and the run command.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import stubserver.StubServer.Handler;
import stubserver.StubServer.Page;
import stubserver.StubServer.Req;
import stubserver.Store.Account;

import static stubserver.StubServer.JsonUtil.fail;
import static stubserver.StubServer.JsonUtil.obj;
import static stubserver.StubServer.JsonUtil.ok;
import static stubserver.StubServer.JsonUtil.put;

class Recharge {

    static void register(Map<String, Handler> routes) {
        routes.put("service_provider", Recharge::providers);
        routes.put("service_providers", Recharge::providers);
        routes.put("providers", Recharge::providers);
        routes.put("bank_list", Recharge::banks);
        routes.put("banks", Recharge::banks);
        routes.put("version", Recharge::versions);
        routes.put("check_version", Recharge::versions);
        routes.put("recharge", Recharge::recharge);
        routes.put("bill_pay", Recharge::billPay);
        routes.put("main", Recharge::lookup);
        routes.put("service", Recharge::lookup);
        routes.put("dth_service", Recharge::lookup);
        routes.put("fetch_bill", Recharge::fetchBill);
        routes.put("utility_hub", Recharge::utilityHub);
        routes.put("bill_info", Recharge::billInfo);
        routes.put("bill_info_page", Recharge::billInfoPage);
        routes.put("plans", Recharge::plans);
        routes.put("view_plans", r -> allPlans(r));
        routes.put("dth_plans", r -> dthPlans(r, "add_on"));
    }

    private static Object providers(Req r) {
        JSONArray list = new JSONArray();
        for (JSONObject p : r.store.providers.values()) {
            list.put(obj("id", p.optString("id"), "type", p.optString("type"), "name", p.optString("name"),
                    "smscode", p.optString("smscode")));
        }
        return obj("status", "success", "version", r.store.seed.optJSONObject("versions").optString("service_provider", "1"),
                "message", list);
    }

    /** The company's bank accounts that fund requests name as the deposit bank. */
    private static Object banks(Req r) throws Exception {
        if (!"105".equals(r.p("pin"))) {
            return fail("Invalid request");
        }
        JSONArray list = new JSONArray();
        JSONArray banks = r.store.seed.getJSONArray("company_banks");
        for (int i = 0; i < banks.length(); i++) {
            list.put(obj("id", banks.getJSONObject(i).optString("id"), "name", banks.getJSONObject(i).optString("name")));
        }
        return ok(list);
    }

    private static Object versions(Req r) {
        if (!"test".equals(r.p("key_pwd"))) {
            return fail("Invalid key");
        }
        JSONObject v = r.store.seed.optJSONObject("versions");
        JSONArray list = new JSONArray();
        for (Iterator<String> it = v.keys(); it.hasNext(); ) {
            String k = it.next();
            list.put(obj("name", k, "version", v.optString(k)));
        }
        return ok(list);
    }

    // ---- recharges and bill payments ----

    private static Object recharge(Req r) throws Exception {
        Account a = r.account();
        if (a == null) {
            return fail(Accounts.SESSION_ENDED);
        }
        JSONObject prov = r.store.provider(r.p("service_provider"));
        if (prov == null) {
            return fail("Select a valid operator");
        }
        String type = prov.optString("type");
        String want;
        String rvalue = r.p("rvalue");
        String requestType = r.p("request_type");
        if (!rvalue.isEmpty()) {
            want = "prepaid".equals(rvalue) ? "1" : "postpaid".equals(rvalue) ? "2" : "dth".equals(rvalue) ? "3"
                    : "card".equals(rvalue) ? "6" : "";
        } else if ("utility".equals(requestType)) {
            want = type.equals("4") || type.equals("5") || type.equals("7") ? type : "";
        } else if ("fast_tag".equals(requestType)) {
            want = "8";
        } else if ("challon".equals(requestType)) {
            want = "9";
        } else if ("5".equals(type)) {
            // The cash screens send neither: cash send lists the type-4 operators, cash withdraw the type-5 ones.
            return cashWithdraw(r.store, a, prov, r.p("recharge_number"), r.p("amount"));
        } else {
            want = "4";
        }
        if (!type.equals(want)) {
            return fail("The operator " + prov.optString("name") + " does not match this kind of payment");
        }
        String category = rvalue.isEmpty() && requestType.isEmpty() ? "cash" : category(prov);
        return pay(r.store, a, prov, category, r.p("recharge_number"), r.p("amount"), r.p("eb_name"), r.p("eb_zone"));
    }

    /** The bill payment of the bill-category screen (sent with req_type get_params). */
    private static Object billPay(Req r) throws Exception {
        Account a = r.account();
        if (a == null) {
            return fail(Accounts.SESSION_ENDED);
        }
        JSONObject prov = r.store.provider(r.p("service_provider"));
        if (prov == null || prov.optString("category").isEmpty()) {
            return fail("Select a valid biller");
        }
        JSONObject bill = r.store.billAccount(prov.optString("id"), r.p("recharge_number"));
        return pay(r.store, a, prov, category(prov), r.p("recharge_number"), r.p("amount"),
                bill == null ? "" : bill.optString("name"), "");
    }

    static String category(JSONObject prov) {
        switch (prov.optString("type")) {
            case "1": return "prepaid";
            case "2": return "postpaid";
            case "3": return "dth";
            case "4": return "landline";
            case "5": return "electricity";
            case "6": return "card";
            case "8": return "fastag";
            case "9": return "challan";
            default: return prov.optString("category", "utility").toLowerCase();
        }
    }

    private static String label(String category) {
        switch (category) {
            case "prepaid": return "Prepaid";
            case "postpaid": return "Postpaid";
            case "dth": return "DTH";
            case "card": return "Card";
            case "cash": return "Cash Send";
            case "landline": return "Landline";
            case "electricity": return "EB";
            case "fastag": return "Fastag";
            case "challan": return "Challan";
            default: return "Utility";
        }
    }

    private static Object pay(Store s, Account a, JSONObject prov, String category, String number, String amountText,
            String eName, String zone) throws Exception {
        number = number.trim();
        String pid = prov.optString("id");
        String pin = "";
        if ("card".equals(category) && amountText.trim().isEmpty()) {
            amountText = prov.optString("card_value");
        }
        BigDecimal amount = Store.amount(amountText);
        if (amount == null) {
            return fail("Enter a valid amount");
        }
        String limitKey = s.seed.getJSONObject("limits").has(category) ? category : "utility";
        JSONArray limit = s.seed.getJSONObject("limits").getJSONArray(limitKey);
        if (amount.compareTo(new BigDecimal(limit.getString(0))) < 0 || amount.compareTo(new BigDecimal(limit.getString(1))) > 0) {
            return fail("Amount must be between LKR " + limit.getString(0) + " and LKR " + limit.getString(1));
        }
        JSONObject bill = null;
        switch (category) {
            case "prepaid":
            case "postpaid":
                if (prefix(s, number) == null) {
                    return fail("Unknown mobile number " + number);
                }
                break;
            case "card":
            case "cash":
                if (!number.matches("\\d{10}")) {
                    return fail("Enter a valid 10 digit mobile number");
                }
                if ("card".equals(category) && amount.compareTo(new BigDecimal(prov.optString("card_value", "0"))) != 0) {
                    return fail("This card is sold for LKR " + prov.optString("card_value"));
                }
                break;
            case "dth":
                if (dthCustomer(s, pid, number) == null) {
                    return fail("Unknown DTH subscriber number " + number);
                }
                break;
            default:
                bill = s.billAccount(pid, number);
                if (bill == null) {
                    return fail("Unknown consumer number " + number + " for " + prov.optString("name"));
                }
        }
        if (a.balance.compareTo(amount) < 0) {
            return fail("Insufficient balance. Your balance is LKR " + Store.money(a.balance));
        }
        Store.Txn t = new Store.Txn();
        t.id = s.id();
        t.accountId = a.id;
        t.category = category;
        t.typeLabel = label(category);
        t.providerId = pid;
        t.providerName = prov.optString("name");
        t.number = number;
        t.amount = amount;
        t.before = a.balance;
        t.date = LocalDateTime.now();
        t.result = "success";
        t.authCode = "OP" + (100000 + Store.RANDOM.nextInt(900000));
        t.eName = eName.isEmpty() && bill != null ? bill.optString("name") : eName;
        t.zone = zone;
        t.commission = Store.percent(amount, prov.optString("rtl_com", "0"));
        String what = t.typeLabel + " " + t.providerName + " " + number;
        s.debit(a, amount, "Recharge", what, String.valueOf(t.id));
        if (t.commission.signum() > 0) {
            s.credit(a, t.commission, "Commission", "Commission on " + what, String.valueOf(t.id));
        }
        t.after = a.balance;
        if (bill != null) {
            String key = pid + "/" + bill.optString("number");
            BigDecimal due = s.billDues.get(key).subtract(amount);
            s.billDues.put(key, due.signum() < 0 ? BigDecimal.ZERO : due);
        }
        if ("card".equals(category)) {
            pin = String.format("%04d-%04d-%04d", Store.RANDOM.nextInt(10000), Store.RANDOM.nextInt(10000),
                    Store.RANDOM.nextInt(10000));
            t.remark = "PIN " + pin;
        }
        s.txns.add(t);
        return ok(t.typeLabel + " payment of LKR " + Store.money(amount) + " to " + number + " (" + t.providerName
                + ") is successful.<br>Txn ID: " + t.id + "<br>Operator ref: " + t.authCode
                + (pin.isEmpty() ? "" : "<br>Card PIN: " + pin) + "<br>Balance: LKR " + Store.money(a.balance));
    }

    /**
     * A cash withdraw request: the customer at the number confirms it on their side, so it is recorded as pending
     * and the wallet is not moved.
     */
    private static Object cashWithdraw(Store s, Account a, JSONObject prov, String number, String amountText)
            throws Exception {
        number = number.trim();
        BigDecimal amount = Store.amount(amountText);
        JSONArray limit = s.seed.getJSONObject("limits").getJSONArray("cash");
        if (amount == null) {
            return fail("Enter a valid amount");
        }
        if (amount.compareTo(new BigDecimal(limit.getString(0))) < 0 || amount.compareTo(new BigDecimal(limit.getString(1))) > 0) {
            return fail("Amount must be between LKR " + limit.getString(0) + " and LKR " + limit.getString(1));
        }
        if (!number.matches("\\d{10}")) {
            return fail("Enter a valid 10 digit mobile number");
        }
        Store.Txn t = new Store.Txn();
        t.id = s.id();
        t.accountId = a.id;
        t.category = "cash";
        t.typeLabel = "Cash Withdraw";
        t.providerId = prov.optString("id");
        t.providerName = prov.optString("name");
        t.number = number;
        t.amount = amount;
        t.commission = BigDecimal.ZERO;
        t.before = a.balance;
        t.after = a.balance;
        t.date = LocalDateTime.now();
        t.result = "pending";
        t.authCode = "CW" + (100000 + Store.RANDOM.nextInt(900000));
        s.txns.add(t);
        return ok("Cash withdraw request of LKR " + Store.money(amount) + " from " + number + " (" + t.providerName
                + ") is sent to the customer for confirmation.<br>Txn ID: " + t.id + "<br>Request ref: " + t.authCode);
    }

    static JSONObject prefix(Store s, String mobile) throws Exception {
        if (!mobile.matches("\\d{10}")) {
            return null;
        }
        JSONArray list = s.seed.getJSONArray("prefixes");
        for (int i = 0; i < list.length(); i++) {
            if (mobile.startsWith(list.getJSONObject(i).getString("prefix"))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject dthCustomer(Store s, String providerId, String number) throws Exception {
        JSONArray list = s.seed.getJSONArray("dth_customers");
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            if (c.getString("number").equals(number.trim()) && (providerId == null || c.getString("provider").equals(providerId))) {
                return c;
            }
        }
        return null;
    }

    // ---- look-ups: operator check, DTH customer info, heavy refresh ----

    private static Object lookup(Req r) throws Exception {
        Store s = r.store;
        if (r.account() == null) {
            return obj("status", "failed", "message", Accounts.SESSION_ENDED, "customer_info", Accounts.SESSION_ENDED);
        }
        String mobile = r.p("mobile");
        switch (r.p("req_type")) {
            case "check_operator":
            case "postpaid_operator": {
                JSONObject pre = prefix(s, mobile);
                if (pre == null) {
                    return fail("Operator not found for " + mobile);
                }
                JSONObject prov = s.provider(pre.getString("check_operator".equals(r.p("req_type")) ? "prepaid" : "postpaid"));
                return obj("status", "success", "message", prov.optString("name"), "circle", pre.optString("circle"),
                        "api", prov.optString("api", "plans"), "opMasterID", prov.optString("op_master_id", "0"),
                        "circleMasterId", pre.optString("circle_id"));
            }
            case "check_dth_operator": {
                JSONArray list = s.seed.getJSONArray("dth_prefixes");
                for (int i = 0; i < list.length(); i++) {
                    if (mobile.startsWith(list.getJSONObject(i).getString("prefix"))) {
                        JSONObject prov = s.provider(list.getJSONObject(i).getString("provider"));
                        return obj("status", "success", "message", prov.optString("name"), "circle", "",
                                "api", "plans", "opMasterID", "0", "circleMasterId", "0");
                    }
                }
                return fail("Operator not found for " + mobile);
            }
            case "dth_info": {
                JSONObject prov = s.provider(r.p("operator_id"));
                JSONObject c = dthCustomer(s, prov == null ? null : prov.optString("id"), mobile);
                if (c == null) {
                    String msg = "Subscriber " + mobile + " not found";
                    return obj("status", "failed", "message", msg, "customer_info", msg);
                }
                String info = "Name: " + c.optString("name") + "<br>Pack: " + c.optString("pack") + "<br>Balance: LKR "
                        + c.optString("balance") + "<br>Next due: " + c.optString("due_date");
                return obj("status", "success", "message", info, "customer_info", info);
            }
            case "heavy_refresh_com":
            case "heavy_refresh": {
                JSONObject prov = s.provider(r.p("operator_id"));
                JSONObject c = dthCustomer(s, prov == null ? null : prov.optString("id"), mobile);
                if (c == null) {
                    String msg = "Subscriber " + mobile + " not found";
                    return obj("status", "failed", "message", msg, "customer_info", msg);
                }
                if ("heavy_refresh_com".equals(r.p("req_type"))) {
                    return ok("Send a heavy refresh to " + mobile + " (" + c.optString("name") + ")?");
                }
                return ok("Heavy refresh sent to " + mobile + ". Keep the set-top box on for 30 minutes.");
            }
            default:
                return fail("Invalid request");
        }
    }

    /** Electricity bill fetch (req_type tneb_info). */
    private static Object fetchBill(Req r) throws Exception {
        if (r.account() == null) {
            return fail(Accounts.SESSION_ENDED);
        }
        JSONObject prov = r.store.provider(r.p("service_provider"));
        JSONObject bill = prov == null ? null : r.store.billAccount(prov.optString("id"), r.p("mobile"));
        if (bill == null) {
            return fail("Consumer number " + r.p("mobile") + " not found");
        }
        // The screen puts "amount" into its amount field and reads that as a whole number: electricity
        // bills are paid in whole units, rounded up.
        String due = r.store.billDues.get(prov.optString("id") + "/" + bill.optString("number"))
                .setScale(0, RoundingMode.CEILING).toPlainString();
        return obj("status", "success", "name", bill.optString("name"), "amount", due,
                "message", "Bill amount LKR " + due,
                "html", "<b>" + bill.optString("name") + "</b><br>Consumer no: " + bill.optString("number")
                        + "<br>Bill date: " + bill.optString("bill_date") + "<br>Amount due: LKR " + due);
    }

    private static Object utilityHub(Req r) {
        Store s = r.store;
        if (r.account() == null) {
            return fail(Accounts.SESSION_ENDED);
        }
        switch (r.p("req_type")) {
            case "get_types": {
                Set<String> types = new LinkedHashSet<>();
                for (JSONObject p : s.providers.values()) {
                    if (!p.optString("category").isEmpty()) {
                        types.add(p.optString("category"));
                    }
                }
                JSONArray list = new JSONArray();
                for (String t : types) {
                    list.put(obj("type", t));
                }
                return obj("status", "success", "cats_list", list);
            }
            case "get_operators": {
                JSONArray list = new JSONArray();
                for (JSONObject p : s.providers.values()) {
                    if (p.optString("category").equalsIgnoreCase(r.p("category"))) {
                        list.put(obj("id", p.optString("id"), "name", p.optString("name"), "full_text", p.optString("biller_id")));
                    }
                }
                if (list.length() == 0) {
                    return fail("No billers in " + r.p("category"));
                }
                return obj("status", "success", "cat_list", list);
            }
            case "get_params": {
                JSONObject p = s.provider(r.p("biller_id_ops"));
                if (p == null || p.optString("category").isEmpty()) {
                    return fail("Unknown biller");
                }
                return obj("status", "success", "opt1", p.optString("opt1"), "isfetch", p.optString("isfetch", "FALSE"));
            }
            default:
                return fail("Invalid request");
        }
    }

    private static Object billInfo(Req r) throws Exception {
        if (r.account() == null) {
            return fail(Accounts.SESSION_ENDED);
        }
        JSONObject prov = r.store.provider(r.p("service_provider"));
        if (prov == null) {
            prov = r.store.provider(r.p("opID"));
        }
        String number = r.p("number").isEmpty() ? r.p("recharge_number") : r.p("number");
        JSONObject bill = prov == null ? null : r.store.billAccount(prov.optString("id"), number);
        if (bill == null) {
            return fail("No bill found for " + number);
        }
        String due = Store.money(r.store.billDues.get(prov.optString("id") + "/" + bill.optString("number")));
        return obj("status", "success", "message", due,
                "text", "Name: " + bill.optString("name") + "\nBiller: " + prov.optString("name") + "\nBill date: "
                        + bill.optString("bill_date") + "\nAmount due: LKR " + due, "total_due", due);
    }

    private static Object billInfoPage(Req r) throws Exception {
        Object info = billInfo(r);
        JSONObject o = (JSONObject) info;
        String body = "success".equals(o.optString("status")) ? o.optString("text") : o.optString("message");
        return Page.html("<html><body><h3>Bill info</h3><p>" + body.replace("\n", "<br>") + "</p></body></html>");
    }

    // ---- plans ----

    private static Object plans(Req r) throws Exception {
        if (r.has("circle")) {
            return allPlans(r);
        }
        if ("dth_plans".equals(r.p("req_type"))) {
            return dthPlans(r, "plans");
        }
        JSONObject prov = r.store.provider(r.p("operator_id"));
        JSONArray list = prov == null ? null : r.store.seed.getJSONObject("plans").optJSONArray(prov.optString("id"));
        if (list == null) {
            return obj("status", "failed", "type", "html", "message", "No plans found", "plans", "No plans found");
        }
        Map<String, JSONArray> tabs = new LinkedHashMap<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            if (!tabs.containsKey(p.getString("category"))) {
                tabs.put(p.getString("category"), new JSONArray());
            }
            tabs.get(p.getString("category")).put(obj("amount", p.getString("amount"), "desc", p.optString("desc"),
                    "opid", prov.optString("id"), "notes", p.optString("validity")));
        }
        JSONObject plans = new JSONObject();
        for (Map.Entry<String, JSONArray> e : tabs.entrySet()) {
            put(plans, e.getKey(), e.getValue());
        }
        return obj("status", "success", "type", "json", "plans", plans);
    }

    /** The plan list asked for by operator master id and circle. */
    private static Object allPlans(Req r) throws Exception {
        JSONObject prov = r.store.provider(r.p("operator_id"));
        JSONArray list = prov == null ? null : r.store.seed.getJSONObject("plans").optJSONArray(prov.optString("id"));
        JSONArray out = new JSONArray();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            out.put(obj("name", p.getString("category"), "talktime", p.optString("talktime"), "status", "active",
                    "amount", p.getString("amount"), "validity", p.optString("validity"), "description", p.optString("desc")));
        }
        if (out.length() == 0) {
            return obj("status", "failed", "message", "No plans found", "ALL_RECHARGE_PLANS", out);
        }
        return obj("status", "success", "ALL_RECHARGE_PLANS", out);
    }

    /** DTH packs ("plans") or add-ons ("add_on") of an operator. */
    private static Object dthPlans(Req r, String part) throws Exception {
        JSONObject prov = r.store.provider(r.p("operator_id"));
        JSONObject all = prov == null ? null : r.store.seed.getJSONObject("dth_plans").optJSONObject(prov.optString("id"));
        if (all == null || all.optJSONObject(part) == null) {
            return obj("status", "failed", "type", "html", "message", "No plans found", "plans", "No plans found");
        }
        return obj("status", "success", "type", "json", part, all.getJSONObject(part));
    }
}
