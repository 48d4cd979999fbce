/*
 * Holds every server endpoint as an instance field made by appending a path to the static base, so
 * a caller creates an ApiUrls and reads one field, for example new ApiUrls().viewPlansUrl. The
 * fields are computed in their initializers. A change to BASE_URL therefore reaches only instances
 * made afterwards, and instances already held keep the addresses they were built with. Several
 * fields differ only by a suffix or by singular and plural (ledgerUrl and LEDGER_URL, complaintUrl
 * and complaintsUrl), so the exact path should be checked before one is chosen.
 */
package api;

/**
 * The addresses of the server API. Every address is built from {@link #BASE_URL} when an
 * instance is made, so changing BASE_URL moves all of them.
 */
public class ApiUrls {

    /**
     * Public, static and not final, so it can be reassigned at run time. It ends with a slash, so
     * each path is appended directly; "login" gives this value followed by login.
     */
    public static String BASE_URL = "http://127.0.0.1:8085/api/";

    // Sign-in, device check and sign-up
    public String loginUrl = BASE_URL + "login";
    public String updateLocationUrl = BASE_URL + "update_location";
    public String otpUrl = BASE_URL + "otp";
    public String registerUrl = BASE_URL + "register";
    public String citiesUrl = BASE_URL + "cities";
    public String contactDesignUrl = BASE_URL + "contact_design";
    public String forgotPasswordUrl = BASE_URL + "forgot_password";
    public String helpUrl = BASE_URL + "help";

    // Reference data and versions
    public String serviceProviderUrl = BASE_URL + "service_provider";
    public String serviceProvidersUrl = BASE_URL + "service_providers";
    public String providersUrl = BASE_URL + "providers";
    public String bankListUrl = BASE_URL + "bank_list";
    public String banksUrl = BASE_URL + "banks";
    public String versionUrl = BASE_URL + "version";
    public String checkVersionUrl = BASE_URL + "check_version";
    public String stateCityUrl = BASE_URL + "state_city";
    public String complaintTypesUrl = BASE_URL + "complaint_types";

    // Balances, home content and dashboard
    public String balanceUrl = BASE_URL + "balance";
    public String moneyBalanceUrl = BASE_URL + "money_balance";
    public String notificationsUrl = BASE_URL + "notifications";
    public String carouselUrl = BASE_URL + "carousel";
    public String bankDetailsUrl = BASE_URL + "bank_details";
    public String dashboardUrl = BASE_URL + "dashboard";
    public String overallReportUrl = BASE_URL + "overall_report";

    // Recharges, bill payments and their look-ups
    public String rechargeUrl = BASE_URL + "recharge";
    public String billPayUrl = BASE_URL + "bill_pay";
    public String mainUrl = BASE_URL + "main";
    public String serviceUrl = BASE_URL + "service";
    public String dthServiceUrl = BASE_URL + "dth_service";
    public String fetchBillUrl = BASE_URL + "fetch_bill";
    public String utilityHubUrl = BASE_URL + "utility_hub";
    public String billInfoUrl = BASE_URL + "bill_info";
    public String billInfoPageUrl = BASE_URL + "bill_info_page";

    // Plans
    public String plansUrl = BASE_URL + "plans";
    /**
     * Read by the Top up plan tab, which posts it with req_type view_plans together with the
     * operator and circle.
     */
    public String viewPlansUrl = BASE_URL + "view_plans";
    public String dthPlansUrl = BASE_URL + "dth_plans";

    // Reports and ledgers
    public String transactionReportUrl = BASE_URL + "transaction_report";
    public String transactionListUrl = BASE_URL + "transaction_list";
    public String rechargeReportUrl = BASE_URL + "recharge_report";
    public String transactionSearchUrl = BASE_URL + "transaction_search";
    public String latestRechargesUrl = BASE_URL + "latest_recharges";
    public String moneyTransactionsUrl = BASE_URL + "money_transactions";
    public String ledgerUrl = BASE_URL + "ledger";
    /**
     * Despite its constant-style name this is an ordinary instance field like the rest, and it
     * points at ledger_entry rather than at ledger.
     */
    public String LEDGER_URL = BASE_URL + "ledger_entry";
    public String ledgerReportUrl = BASE_URL + "ledger_report";
    public String recentFundUrl = BASE_URL + "recent_fund";

    // Users and funds
    public String userListUrl = BASE_URL + "user_list";
    public String receivedFundRequestsUrl = BASE_URL + "received_fund_requests";
    public String myFundRequestsUrl = BASE_URL + "my_fund_requests";
    public String fundTransferUrl = BASE_URL + "fund_transfer";
    public String rechargeFundRequestUrl = BASE_URL + "recharge_fund_request";
    public String dmrFundRequestUrl = BASE_URL + "dmr_fund_request";
    /**
     * The generic name holds the request path, built the same way as every other field.
     */
    public String url = BASE_URL + "request";
    public String createUserUrl = BASE_URL + "create_user";
    public String parentDetailsUrl = BASE_URL + "parent_details";

    // Money transfer
    public String amountCheckUrl = BASE_URL + "amount_check";
    public String moneyTransferUrl = BASE_URL + "money_transfer";
    public String deductInfoUrl = BASE_URL + "deduct_info";
    public String dmrUrl = BASE_URL + "dmr";

    // Account, complaints, commission and payments
    public String profileUrl = BASE_URL + "profile";
    public String changePasswordUrl = BASE_URL + "change_password";
    public String complaintUrl = BASE_URL + "complaint";
    public String complaintsUrl = BASE_URL + "complaints";
    public String commissionUrl = BASE_URL + "commission";
    /**
     * Read by the Online Paid Report, which posts it with req_type payment_report and a from and
     * to date.
     */
    public String paymentUrl = BASE_URL + "payment";
    public String doPaymentUrl = BASE_URL + "do_payment";
}
