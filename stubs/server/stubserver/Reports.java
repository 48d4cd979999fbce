// Stand-in for the app's server (not part of the app): transaction reports, ledgers, dashboard,
// notifications, home content, complaints and commissions, all computed from what the stand-in
// recorded, for tests and the run command.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Handler;
import stubserver.StubServer.Req;
import stubserver.Store.Account;
import stubserver.Store.LedgerEntry;
import stubserver.Store.Txn;

import static stubserver.StubServer.JsonUtil.fail;
import static stubserver.StubServer.JsonUtil.obj;
import static stubserver.StubServer.JsonUtil.ok;

class Reports {

    static final int PAGE = 10;

    static void register(Map<String, Handler> routes) {
        routes.put("transaction_report", Reports::transactions);
        routes.put("transaction_list", Reports::transactions);
        routes.put("recharge_report", Reports::transactions);
        routes.put("transaction_search", Reports::transactions);
        routes.put("latest_recharges", Reports::latest);
        routes.put("money_transactions", Reports::moneyTransactions);
        routes.put("request", Reports::request);
        routes.put("ledger", Reports::ledger);
        routes.put("ledger_entry", Reports::ledger);
        routes.put("ledger_report", Reports::childLedger);
        routes.put("recent_fund", Reports::recentFund);
        routes.put("dashboard", Reports::dashboard);
        routes.put("overall_report", Reports::overallReport);
        routes.put("notifications", Reports::notifications);
        routes.put("carousel", Reports::carousel);
        routes.put("bank_details", Reports::bankDetails);
        routes.put("complaint", Reports::complaint);
        routes.put("complaints", Reports::complaints);
        routes.put("complaint_types", r -> ok(r.store.seed.getJSONArray("complaint_types")));
        routes.put("commission", Reports::commission);
    }

    // ---- transactions ----

    private static boolean visible(Store s, Account viewer, String owner) {
        return viewer.id.equals(owner) || s.isBelow(s.accounts.get(owner), viewer);
    }

    private static boolean matchesFilter(Txn t, String filter) {
        String f = filter.trim().toLowerCase();
        switch (f) {
            case "":
            case "all":
                return true;
            case "success":
            case "failed":
            case "pending":
            case "processing":
                return f.equals(t.result);
            case "cashsend":
                return "Cash Send".equals(t.typeLabel);
            case "cashwithdraw":
                return "Cash Withdraw".equals(t.typeLabel);
            case "challon":
                return "challan".equals(t.category);
            case "utility_all":
                return isBill(t);
            default:
                return f.equals(t.category) || f.equalsIgnoreCase(t.typeLabel) || f.equalsIgnoreCase(t.providerName);
        }
    }

    private static boolean isBill(Txn t) {
        return !Arrays.asList("prepaid", "postpaid", "dth", "card", "cash", "fastag", "challan").contains(t.category);
    }

    private static boolean matchesSearch(Store s, Txn t, String q) {
        return q.isEmpty() || q.equals(String.valueOf(t.id)) || q.equalsIgnoreCase(t.number) || q.equalsIgnoreCase(t.authCode)
                || q.equals(s.accounts.get(t.accountId).mobile);
    }

    static JSONObject txnRow(Store s, Txn t) {
        Account a = s.accounts.get(t.accountId);
        return obj("id", String.valueOf(t.id), "type", t.typeLabel, "serviceprovider", t.providerName,
                "mobilenumber", t.number, "amount", Store.money(t.amount), "ret_name", a.name, "ret_mobile", a.mobile,
                "cur_bal", Store.money(t.after), "rdate", t.date.format(Store.DATE_TIME), "ticket", t.ticket,
                "result", t.result, "auth_code", t.authCode, "trans_id", String.valueOf(t.id), "recharge_number", t.number,
                "e_name", t.eName, "regional_code", t.zone, "op_type", t.category);
    }

    /** Rows of one page (newest first) with the paging flag the client reads. */
    private static JSONObject page(List<JSONObject> rows, Req r, String empty) {
        int start = 0;
        try {
            start = Math.max(0, Integer.parseInt(r.p("start")));
        } catch (NumberFormatException e) {
            start = 0;
        }
        boolean paged = r.has("start");
        int end = paged ? Math.min(rows.size(), start + PAGE) : rows.size();
        if (start >= rows.size()) {
            if (start == 0) {
                return obj("status", "failed", "message", empty, "scroll", "stop");
            }
            return obj("status", "success", "message", new JSONArray(), "scroll", "stop");
        }
        JSONArray list = new JSONArray();
        for (int i = start; i < end; i++) {
            list.put(rows.get(i));
        }
        return obj("status", "success", "message", list, "scroll", end < rows.size() ? "scroll" : "stop");
    }

    /** Recharge and bill reports: date range, filter and paging, or a search by txn_no. */
    private static Object transactions(Req r) {
        Store s = r.store;
        Account a = r.account();
        if (a == null) {
            return obj("status", "failed", "message", Accounts.SESSION_ENDED, "scroll", "stop");
        }
        LocalDate from = Store.day(r.p("from"));
        LocalDate to = Store.day(r.p("to"));
        String q = r.p("txn_no");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = s.txns.size() - 1; i >= 0; i--) {
            Txn t = s.txns.get(i);
            if (visible(s, a, t.accountId) && matchesFilter(t, r.p("filter_type")) && matchesSearch(s, t, q)
                    && (!q.isEmpty() || Store.within(t.date, from, to))) {
                rows.add(txnRow(s, t));
            }
        }
        return page(rows, r, q.isEmpty() ? "No transactions found" : "No transaction found for " + q);
    }

    private static Object latest(Req r) {
        if (r.has("filter_type")) {
            return transactions(r);
        }
        Store s = r.store;
        Account a = r.account();
        if (a == null) {
            return fail(Accounts.SESSION_ENDED);
        }
        JSONArray list = new JSONArray();
        for (int i = s.txns.size() - 1; i >= 0 && list.length() < PAGE; i--) {
            if (s.txns.get(i).accountId.equals(a.id)) {
                list.put(txnRow(s, s.txns.get(i)));
            }
        }
        if (list.length() == 0) {
            return fail("No recharges yet");
        }
        return ok(list);
    }

    /** Money transfers: by date range, or (type search) by id, remitter mobile or account number. */
    private static Object moneyTransactions(Req r) {
        Store s = r.store;
        Account a = r.account();
        if (a == null) {
            return fail(Accounts.SESSION_ENDED);
        }
        boolean search = "search".equals(r.p("type"));
        String q = search ? r.p("id") : r.p("txn_no");
        LocalDate from = Store.day(r.p("from"));
        LocalDate to = Store.day(r.p("to"));
        JSONArray list = new JSONArray();
        for (int i = s.moneyTxns.size() - 1; i >= 0; i--) {
            Store.MoneyTxn t = s.moneyTxns.get(i);
            boolean hit = q.isEmpty() ? Store.within(t.date, from, to)
                    : q.equals(String.valueOf(t.id)) || q.equals(t.remitterMobile) || q.equals(t.beneAccount);
            if (visible(s, a, t.accountId) && hit) {
                list.put(obj("id", String.valueOf(t.id), "name", t.remitterName, "mobile_number", t.remitterMobile,
                        "d_name", t.beneName, "d_acc_no", t.beneAccount, "d_ifsc_code", t.beneIfsc, "d_amount", Store.money(t.amount),
                        "d_status", t.status, "d_remark", t.remark, "batch_id", t.batchId, "ret_comm", "0.00",
                        "ret_tot_debit", Store.money(t.amount.add(t.charge)), "date", t.date.format(Store.DATE_TIME),
                        "before_bal", Store.money(t.before), "after_bal", Store.money(t.after)));
            }
        }
        if (list.length() == 0) {
            return fail("No money transfers found");
        }
        return ok(list);
    }

    /**
     * The shared "url" endpoint: the money transfer gateway (request_type gateway), a fund request
     * (our_bank), the bill payment list (filter_type utility_all), the balance (user_name alone) or
     * else the electricity payment list.
     */
    private static Object request(Req r) throws Exception {
        if ("gateway".equals(r.p("request_type"))) {
            return Money.gateway(r);
        }
        if (r.has("our_bank")) {
            return Money.fundRequest(r);
        }
        Store s = r.store;
        Account a = r.account();
        if (a == null) {
            return fail(Accounts.SESSION_ENDED);
        }
        boolean bills = "utility_all".equals(r.p("filter_type"));
        String q = r.p("txn_no");
        // The electricity screen asks for its balance here with the user name alone; its payment
        // list sends the user's mobile number as user_name instead.
        if (!bills && !r.has("txn_no") && a.username.equals(r.p("user_name"))) {
            return ok(Store.money(a.balance));
        }
        JSONArray list = new JSONArray();
        for (int i = s.txns.size() - 1; i >= 0; i--) {
            Txn t = s.txns.get(i);
            if (!visible(s, a, t.accountId) || !matchesSearch(s, t, q) || !(bills ? isBill(t) : "electricity".equals(t.category))) {
                continue;
            }
            if (bills) {
                list.put(txnRow(s, t));
            } else {
                Account owner = s.accounts.get(t.accountId);
                list.put(obj("id", String.valueOf(t.id), "e_name", t.eName, "e_amount", Store.money(t.amount),
                        "region_code", t.zone, "e_status", t.result, "e_number", t.number,
                        "ret_tot_debit", Store.money(t.amount.subtract(t.commission)), "ret_name", owner.name,
                        "mobile_number", owner.mobile, "before_bal", Store.money(t.before), "e_remark", t.authCode,
                        "batch_id", "null", "date", t.date.format(Store.DATE_TIME), "after_bal", Store.money(t.after),
                        "ret_comm", Store.money(t.commission)));
            }
        }
        if (list.length() == 0) {
            return fail("No bill payments found");
        }
        return ok(list);
    }

    // ---- ledgers ----

    private static JSONObject ledgerRow(LedgerEntry e) {
        return obj("id", String.valueOf(e.id), "type", e.type, "comment", e.comment, "debit", Store.money(e.debit),
                "credit", Store.money(e.credit), "date", e.date.format(Store.DATE_TIME), "balance", Store.money(e.balance));
    }

    private static List<JSONObject> ledgerRows(Store s, Account a, Req r) {
        LocalDate from = Store.day(r.p("from"));
        LocalDate to = Store.day(r.p("to"));
        String type = r.p("txn_type");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = s.ledger.size() - 1; i >= 0; i--) {
            LedgerEntry e = s.ledger.get(i);
            if (e.accountId.equals(a.id) && Store.within(e.date, from, to)
                    && (type.isEmpty() || "all".equalsIgnoreCase(type) || type.equalsIgnoreCase(e.type))) {
                rows.add(ledgerRow(e));
            }
        }
        return rows;
    }

    /** ledgerUrl: notices (req_type notify), the credit accounts (process_type) or the own ledger. */
    private static Object ledger(Req r) {
        Store s = r.store;
        if ("notify".equals(r.p("req_type"))) {
            List<JSONObject> rows = new ArrayList<>();
            JSONArray list = s.seed.optJSONArray("notifications");
            for (int i = list.length() - 1; i >= 0; i--) {
                rows.add(notice(s, list.optJSONObject(i)));
            }
            return page(rows, r, "No notifications");
        }
        Account a = r.account();
        if (a == null) {
            return obj("status", "failed", "message", Accounts.SESSION_ENDED, "scroll", "stop");
        }
        switch (r.p("process_type")) {
            case "acc_list":
                return Money.dueAccounts(r, a);
            case "acc_list_info":
                return Money.dueEntries(r, a);
            case "add_entry":
                return Money.addDuePayment(r, a);
            default:
                return page(ledgerRows(s, a, r), r, "No ledger entries found");
        }
    }

    /** The ledger of a downline user (child_id). */
    private static Object childLedger(Req r) {
        Store s = r.store;
        Account a = r.account();
        if (a == null) {
            return obj("status", "failed", "message", Accounts.SESSION_ENDED, "scroll", "stop");
        }
        Account c = s.accounts.get(r.p("child_id"));
        if (c == null || !(c.id.equals(a.id) || s.isBelow(c, a))) {
            return obj("status", "failed", "message", "User not found in your downline", "scroll", "stop");
        }
        return page(ledgerRows(s, c, r), r, "No ledger entries found");
    }

    /** The caller's fund moves with one downline user. */
    private static Object recentFund(Req r) {
        Store s = r.store;
        Account a = r.account();
        if (a == null) {
            return fail(Accounts.SESSION_ENDED);
        }
        LocalDate from = Store.day(r.p("from"));
        LocalDate to = Store.day(r.p("to"));
        JSONArray list = new JSONArray();
        for (int i = s.ledger.size() - 1; i >= 0; i--) {
            LedgerEntry e = s.ledger.get(i);
            if (e.accountId.equals(a.id) && e.type.startsWith("Fund") && r.p("child_id").equals(e.ref)
                    && Store.within(e.date, from, to)) {
                list.put(ledgerRow(e));
            }
        }
        if (list.length() == 0) {
            return fail("No fund transfers with this user");
        }
        return ok(list);
    }

    // ---- dashboard ----

    private static String countAndSum(Store s, Account a, LocalDate from, LocalDate to) {
        int count = 0;
        BigDecimal sum = BigDecimal.ZERO;
        for (Txn t : s.txns) {
            if (t.accountId.equals(a.id) && "success".equals(t.result) && Store.within(t.date, from, to)) {
                count++;
                sum = sum.add(t.amount);
            }
        }
        return count + "~" + Store.money(sum);
    }

    private static Object dashboard(Req r) {
        Store s = r.store;
        Account a = r.account();
        if (a == null) {
            return fail(Accounts.SESSION_ENDED);
        }
        LocalDate today = LocalDate.now();
        BigDecimal due = BigDecimal.ZERO;
        for (Store.DueEntry d : s.dues) {
            if (d.childId.equals(a.id)) {
                due = due.add(d.amount.subtract(d.paid));
            }
        }
        int total = 0;
        int todayCount = 0;
        int yesterday = 0;
        int week = 0;
        for (Account c : s.accounts.values()) {
            if (s.isBelow(c, a)) {
                total++;
                LocalDate j = c.joined.toLocalDate();
                todayCount += j.equals(today) ? 1 : 0;
                yesterday += j.equals(today.minusDays(1)) ? 1 : 0;
                week += j.isAfter(today.minusDays(7)) ? 1 : 0;
            }
        }
        return obj("status", "success",
                "rech_info", obj("today_info", countAndSum(s, a, today, today),
                        "yesterday_info", countAndSum(s, a, today.minusDays(1), today.minusDays(1)),
                        "lastweek_info", countAndSum(s, a, today.minusDays(6), today)).toString(),
                "due_bal", Store.money(due),
                "reg_info", obj("total_register", String.valueOf(total), "today_register", String.valueOf(todayCount),
                        "yesterday_register", String.valueOf(yesterday), "lastweek_register", String.valueOf(week)).toString());
    }

    /** The day report of selected_date, from the caller's ledger. */
    private static Object overallReport(Req r) {
        Store s = r.store;
        Account a = r.account();
        if (a == null) {
            return fail(Accounts.SESSION_ENDED);
        }
        LocalDate day = Store.day(r.p("selected_date"));
        if (day == null) {
            return fail("Select a valid date");
        }
        LocalDateTime start = day.atStartOfDay();
        LocalDateTime end = day.plusDays(1).atStartOfDay();
        BigDecimal transferred = BigDecimal.ZERO;
        BigDecimal sales = BigDecimal.ZERO;
        BigDecimal commission = BigDecimal.ZERO;
        for (LedgerEntry e : s.ledger) {
            if (!e.accountId.equals(a.id) || e.date.isBefore(start) || !e.date.isBefore(end)) {
                continue;
            }
            switch (e.type) {
                case "Fund Transfer":
                    transferred = transferred.add(e.debit);
                    break;
                case "Fund Reversal":
                    transferred = transferred.subtract(e.credit);
                    break;
                case "Recharge":
                case "Money Transfer":
                case "DMR Charge":
                case "Verification Charge":
                    sales = sales.add(e.debit);
                    break;
                case "Commission":
                    commission = commission.add(e.credit);
                    break;
                default:
                    break;
            }
        }
        BigDecimal opening = s.balanceBefore(a, start);
        BigDecimal closing = s.balanceBefore(a, end);
        BigDecimal customers = BigDecimal.ZERO;
        for (Account c : s.children(a)) {
            customers = customers.add(s.balanceBefore(c, end));
        }
        return ok(obj("opening_bal", Store.money(opening), "amt_transfered", Store.money(transferred),
                "sales_amount", Store.money(sales), "tot_comm", Store.money(commission),
                "customers_closed_bal", Store.money(customers), "difference", Store.money(closing.subtract(opening))).toString());
    }

    // ---- home content ----

    private static JSONObject notice(Store s, JSONObject n) {
        return obj("id", n.optString("id"), "Title", n.optString("Title"), "Message", n.optString("Message"),
                "date", n.optString("date"), "img_url", s.link(n.optString("img_url", "null")),
                "url", n.optString("url", "null"), "popup", n.optString("popup", "no"));
    }

    /** req_type home: notice objects; otherwise the ticker lines as strings. */
    private static Object notifications(Req r) {
        Store s = r.store;
        JSONArray list = s.seed.optJSONArray("notifications");
        JSONArray out = new JSONArray();
        for (int i = list.length() - 1; i >= 0; i--) {
            JSONObject n = list.optJSONObject(i);
            if ("home".equals(r.p("req_type"))) {
                out.put(notice(s, n));
            } else {
                out.put(n.optString("Title") + ": " + n.optString("Message"));
            }
        }
        return ok(out);
    }

    private static Object carousel(Req r) throws Exception {
        JSONArray list = r.store.seed.getJSONArray("carousel");
        JSONArray urls = new JSONArray();
        JSONArray links = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            urls.put(r.store.link(list.getJSONObject(i).optString("img")));
            links.put(list.getJSONObject(i).optString("link"));
        }
        return obj("status", "success", "count", String.valueOf(list.length()), "url", urls, "access_url", links);
    }

    private static Object bankDetails(Req r) throws Exception {
        JSONArray banks = r.store.seed.getJSONArray("company_banks");
        JSONArray list = new JSONArray();
        for (int i = 0; i < banks.length(); i++) {
            list.put(obj("name", banks.getJSONObject(i).optString("name"),
                    "bankaccountdetails", banks.getJSONObject(i).optString("bankaccountdetails")));
        }
        JSONObject support = r.store.seed.getJSONObject("support");
        return obj("status", "success", "message", list, "email", support.optString("email"),
                "contact", support.optString("contact"), "whatsapp", support.optString("whatsapp"),
                "tel_link", support.optString("tel_link"));
    }

    // ---- complaints and commission ----

    /** A general complaint (type, title) or one against a transaction (rch_id), answered at once from its record. */
    private static Object complaint(Req r) throws Exception {
        Store s = r.store;
        Account a = r.account();
        if (a == null) {
            return fail(Accounts.SESSION_ENDED);
        }
        if (r.p("comments").isEmpty()) {
            return fail("Describe the problem");
        }
        Store.Complaint c = new Store.Complaint();
        c.accountId = a.id;
        c.comments = r.p("comments");
        c.raised = LocalDateTime.now();
        if (r.has("rch_id")) {
            Txn t = null;
            for (Txn x : s.txns) {
                if (String.valueOf(x.id).equals(r.p("rch_id")) && x.accountId.equals(a.id)) {
                    t = x;
                }
            }
            if (t == null) {
                return fail("Transaction not found");
            }
            if (!"0".equals(t.ticket)) {
                return fail("A complaint (" + t.ticket + ") is already open for this transaction");
            }
            c.id = s.id();
            c.type = "Recharge";
            c.title = "Transaction " + t.id;
            c.txnId = String.valueOf(t.id);
            c.status = "solved";
            c.reply = "Transaction " + t.id + " of LKR " + Store.money(t.amount) + " to " + t.number + " is " + t.result
                    + " at " + t.providerName + ". Operator ref: " + t.authCode + ".";
            c.repliedDate = LocalDateTime.now().format(Store.DATE_TIME);
            t.ticket = String.valueOf(c.id);
        } else {
            JSONArray types = s.seed.getJSONArray("complaint_types");
            boolean known = false;
            for (int i = 0; i < types.length(); i++) {
                known |= types.getString(i).equals(r.p("type"));
            }
            if (!known || r.p("title").isEmpty()) {
                return fail("Choose a complaint type and enter a title");
            }
            c.id = s.id();
            c.type = r.p("type");
            c.title = r.p("title");
        }
        s.complaints.add(c);
        return ok("Complaint registered. Complaint ID: " + c.id);
    }

    private static Object complaints(Req r) {
        Store s = r.store;
        Account a = r.account();
        if (a == null) {
            return fail(Accounts.SESSION_ENDED);
        }
        JSONArray list = new JSONArray();
        for (int i = s.complaints.size() - 1; i >= 0; i--) {
            Store.Complaint c = s.complaints.get(i);
            if (c.accountId.equals(a.id)) {
                list.put(obj("id", String.valueOf(c.id), "type", c.type, "title", c.title, "comments", c.comments,
                        "status", c.status, "raised_date", c.raised.format(Store.DATE_TIME), "replied_date", c.repliedDate,
                        "reply_comment", c.reply));
            }
        }
        if (list.length() == 0) {
            return fail("No complaints found");
        }
        return ok(list);
    }

    /** req_type calc_com: card charges of a top-up; otherwise the commission slabs. */
    private static Object commission(Req r) {
        if ("calc_com".equals(r.p("req_type"))) {
            return Money.cardCharges(r);
        }
        if (r.account() == null) {
            return fail(Accounts.SESSION_ENDED);
        }
        JSONArray list = new JSONArray();
        for (JSONObject p : r.store.providers.values()) {
            list.put(obj("name", p.optString("name"), "rtl_com", p.optString("rtl_com", "0.00"),
                    "op_type", Recharge.category(p)));
        }
        return ok(list);
    }
}
