/*
 * Shows a reseller dashboard: recharge and sales counts for today, yesterday and last week, a due
 * balance, registration counts for non-retailer roles, and a balance report for a chosen date.
 * onCreateView binds the views, hides every card, sets the report date to yesterday and, when the
 * session asks for it, calls loadDashboard. Each dashboard response then calls fetchOverallReport,
 * so a dashboard load is always followed by a report load. A pull-to-refresh reloads the dashboard
 * and also fetches notifications and the balance, while picking a date fetches only the report.
 * Cards become visible only after their response reports success.
 */
package app.recharge;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.AppUtils;

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import session.SessionManager;

import api.ApiUrls;

import com.android.volley.toolbox.StringRequest;

public class DashboardFragment extends Fragment {

    private static final String TAG = "TAG";

    /**
     * All five cards start GONE in onCreateView and are shown only by a successful dashboard or
     * report response; usersCard is shown only for non-retailer roles.
     */
    private CardView usersCard, rechargeCard, salesCard, commissionCard, dueCard;
    /**
     * notifyText belongs to the host activity's layout, not to this fragment's view. lastMonthText
     * actually shows the last-week recharge count from the dashboard response.
     */
    private TextView notifyText, rechargeTodayText, yesterdayText, lastMonthText, salesTodayText, salesYesterdayText, salesLastMonthText, registeredTotalText, registeredTodayText, lastWeekText, totalDueText;
    SessionManager session;
    /**
     * Read from the session once in onCreateView; the value "retailer" decides whether
     * registration counts are parsed and shown.
     */
    private String role;
    String username;

    SwipeRefreshLayout refreshLayout;
    /**
     * A hint image that slides in when the view is created and fades out once any load starts.
     */
    private ImageView swipeHandle;



    private TextView dateText, openingText, transferText, salesText, commissionText, closingText, diffText;
    /**
     * Report date as the text shown on screen. It starts as yesterday in dd-M-yyyy and is replaced
     * by the dd-MM-yyyy text of a picked date.
     */
    private String selectedDate;
    /**
     * Shown by fetchOverallReport and hidden again only in parseOverallReport.
     */
    private ProgressBar progressBar;


    public DashboardFragment() {
        // Required empty public constructor
    }

    /**
     * Posts the user name, session mobile, app tokens and version code to the dashboard endpoint.
     * The response goes to parseDashboard and any failure goes to onDashboardError. getParams runs
     * when Volley sends the request, so it reads the session at send time and needs the fragment
     * to still be attached for requireActivity and getResources.
     */
    private void loadDashboard() {
        Log.d("Get", "DashboardDetails");

        ApiUrls apiUrls = new ApiUrls();
        String url = apiUrls.dashboardUrl;
        Request<String> stringRequest = new StringRequest(Request.Method.POST, url,

                this::parseDashboard,
                this::onDashboardError) {

            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<>();
                params.put("username", username);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getMobile());
                Log.d(TAG, "getParams: dash "+params.keySet());
                return params;
            }
        };
        // Sets a 20 s timeout with up to 3 retries. With a backoff multiplier of 1, Volley doubles
        // the timeout on each retry: 20 s, 40 s, 80 s, then 160 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1f));
        // The tag lets onDestroyView cancel this request.
        AppController.getInstance().addRequestWithTag(stringRequest, "get_dash");
    }

    /**
     * Fills the recharge, sales, due and registration views from the dashboard JSON.
     */
    private void parseDashboard(String response) {

        Log.d(TAG, "getDashboardDetails: " + response);

        try {
            // This call comes before parsing, so the report for selectedDate is requested on every
            // dashboard response, including failed statuses and malformed JSON.
            fetchOverallReport(selectedDate);
            JSONObject obj = new JSONObject(response);
            String status = obj.getString("status");
            Log.d("Status :", status);

            // Any other status leaves every view as it was and shows nothing to the user.
            if (status.equals("success")) {
                rechargeCard.setVisibility(View.VISIBLE);
                salesCard.setVisibility(View.VISIBLE);
                // rech_info and reg_info are read as strings and parsed again as JSON objects.
                String rechInfo = obj.getString("rech_info");
                String dueBal = obj.getString("due_bal");
                totalDueText.setText(dueBal);
                dueCard.setVisibility(View.VISIBLE);

                JSONObject secondObj = new JSONObject(rechInfo);
                String todayInfo = secondObj.optString("today_info");
                Log.d("Today : ",todayInfo);
                String yesterdayInfo = secondObj.optString("yesterday_info");
                String lastweekInfo = secondObj.optString("lastweek_info");

                // Each entry is "rechargeCount~salesAmount"
                final String[] today = todayInfo.split("~");
                final String[] yesterday = yesterdayInfo.split("~");
                final String[] lastWeek = lastweekInfo.split("~");

                // A missing field gives an empty string, and splitting it yields [""], so index 0
                // exists. The sales part is guarded by the length check. For example, "12~450.00"
                // shows 12 as the count and 450.00 as sales, while "12" alone leaves sales blank.
                Log.d("Today : ",today[0]);
                rechargeTodayText.setText(today[0]);
                yesterdayText.setText(yesterday[0]);
                lastMonthText.setText(lastWeek[0]);
                salesTodayText.setText(today.length > 1 ? today[1] : "");
                salesYesterdayText.setText(yesterday.length > 1 ? yesterday[1] : "");
                salesLastMonthText.setText(lastWeek.length > 1 ? lastWeek[1] : "");

                // The literal comes first, so a null role counts as non-retailer.
                if (!"retailer".equals(role)) {
                    usersCard.setVisibility(View.VISIBLE);
                    String reg_info = obj.optString("reg_info");
                    // If reg_info is absent, optString returns an empty string. new JSONObject
                    // then throws, which skips the rest after usersCard has already been made
                    // visible.
                    JSONObject regObj = new JSONObject(reg_info);
                    String total_register = regObj.optString("total_register");
                    String today_register = regObj.optString("today_register");
                    String yesterday_register = regObj.optString("yesterday_register");
                    String lastweek = regObj.optString("lastweek_register");
                    registeredTotalText.setText(total_register);
                    registeredTodayText.setText(today_register);
                    lastWeekText.setText(lastweek);


                }
            }
        }
        catch (JSONException e) {
            // Parse failures are only logged. Views updated before the failing field keep their
            // new values.
            e.printStackTrace();
        }
    }

    /**
     * Only hides the swipe hint. The report request still goes out only from parseDashboard, so it
     * is not sent on this path.
     */
    private void onDashboardError(VolleyError error) {

        fadeOutView(swipeHandle);
    }

    /**
     * The pull-to-refresh spinner and the progress bar are cleared before parsing, so they stop
     * even when the JSON is malformed. On success, each figure is shown after the rupee symbol
     * string. On any other status, every figure is reduced to the bare symbol and the server's
     * message is toasted.
     */
    private void parseOverallReport(String response) {

        Log.d(TAG, "users_overall_report_Details: " + response);
        try {
            refreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
            JSONObject obj = new JSONObject(response);
            String status = obj.getString("status");
            Log.d("Status :", status);

            if (status.equals("success")) {
                commissionCard.setVisibility(View.VISIBLE);

                String message = obj.getString("message");

                // message holds the report as a JSON object, read back from its string form.
                JSONObject secondObj = new JSONObject(message);

                String opening_bal = secondObj.optString("opening_bal");
                String amt_transfered = secondObj.optString("amt_transfered");
                String sales_amount = secondObj.optString("sales_amount");
                String tot_comm = secondObj.optString("tot_comm");
                String customers_closed_bal = secondObj.optString("customers_closed_bal");
                String difference = secondObj.optString("difference");
                openingText.setText(requireActivity().getApplicationContext().getResources().getString(R.string.indian_rupee) + opening_bal);
                transferText.setText(this.getResources().getString(R.string.indian_rupee) + amt_transfered);
                salesText.setText(this.getResources().getString(R.string.indian_rupee) + sales_amount);
                commissionText.setText(this.getResources().getString(R.string.indian_rupee) + tot_comm);
                closingText.setText(this.getResources().getString(R.string.indian_rupee) + customers_closed_bal);
                diffText.setText(this.getResources().getString(R.string.indian_rupee) + difference);
            }
            else {
                openingText.setText(this.getResources().getString(R.string.indian_rupee));
                transferText.setText(this.getResources().getString(R.string.indian_rupee));
                salesText.setText(this.getResources().getString(R.string.indian_rupee));
                commissionText.setText(this.getResources().getString(R.string.indian_rupee));
                closingText.setText(this.getResources().getString(R.string.indian_rupee));
                diffText.setText(this.getResources().getString(R.string.indian_rupee));
                // optString returns an empty string when message is absent, so the toast can be
                // empty.
                String msg = obj.optString("message");
                Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        }
        catch (JSONException e) {

            e.printStackTrace();
        }
    }

    private static void onReportError(VolleyError error) {
    }

    /**
     * Pull-to-refresh handler. The spinner is turned off by parseOverallReport, which follows the
     * dashboard response, or by a notifications network error.
     */
    private void onRefreshDashboard() {
        fadeOutView(swipeHandle);
        loadDashboard();
        fetchNotifications();
        // Uses the session's current username rather than the field cached in onCreateView.
        fetchBalance(session.getUsername());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Binds views, hides all cards, sets the default report date and wires the date picker.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        session = new SessionManager(requireActivity());
       usersCard = view.findViewById(R.id.usersCardView);
        rechargeCard = view.findViewById(R.id.rechargeCardView);
        salesCard = view.findViewById(R.id.salesCardView);
        dueCard = view.findViewById(R.id.dueamountcard);
        commissionCard = view.findViewById(R.id.commission_card);
        CardView displayCard = view.findViewById(R.id.date_card);
        progressBar = view.findViewById(R.id.determinateBar);
        role = session.getRole();
        if(!"retailer".equals(role))
        {
           // Non-retailer roles clear this session flag every time the view is created.
           session.setFlag(false);
        }
        // The notification text lives in the host activity's layout
        if(session.isNewLayout()){
            // isNewLayout picks which of two activity view ids holds the notification text. Both
            // are looked up on the activity, not on this fragment's view.
            notifyText = requireActivity().findViewById(R.id.notify_text);
        }
        else{
            notifyText = requireActivity().findViewById(R.id.notifyID);
        }


        rechargeTodayText = view.findViewById(R.id.rechargeTodayCount);
        yesterdayText = view.findViewById(R.id.yesterdayCount);
        lastMonthText = view.findViewById(R.id.lastMonthCount);
        salesTodayText = view.findViewById(R.id.salesTodayCount);
        salesYesterdayText = view.findViewById(R.id.salesYesterdayCount);
        salesLastMonthText = view.findViewById(R.id.salesLastMonthCount);
        registeredTotalText = view.findViewById(R.id.registeredUsersCountTotal);
        registeredTodayText = view.findViewById(R.id.registeredUsersTodayCount);
        lastWeekText = view.findViewById(R.id.lastWeekCount);
        swipeHandle = view.findViewById(R.id.swipehandlr);
        username = session.getUsername();
        // Starts the slide animation on the hint as soon as it is bound.
        animateHandle(swipeHandle);
        refreshLayout = view.findViewById(R.id.swipeRefresh);
        rechargeCard.setVisibility(View.GONE);
        salesCard.setVisibility(View.GONE);
        dueCard.setVisibility(View.GONE);
        usersCard.setVisibility(View.GONE);
        commissionCard.setVisibility(View.GONE);
        refreshLayout.setOnRefreshListener(this::onRefreshDashboard);
        dateText = view.findViewById(R.id.user_report_date);
        openingText = view.findViewById(R.id.opening_bal);
        transferText = view.findViewById(R.id.trans_amt);
        salesText = view.findViewById(R.id.sales_amt);
        commissionText = view.findViewById(R.id.commission_amt);
        closingText = view.findViewById(R.id.closing_bal);
        diffText = view.findViewById(R.id.diff_amt);
        totalDueText = view.findViewById(R.id.Total_due);


        // The report defaults to yesterday
        final Calendar c = Calendar.getInstance();
        // dd-M-yyyy pads the day but not the month. A default date therefore prints like 05-3-
        // followed by the year, while dates from the picker print as 05-03- followed by the year.
        @SuppressLint("SimpleDateFormat") final DateFormat sdf = new SimpleDateFormat("dd-M-yyyy");
        c.add(Calendar.DAY_OF_MONTH, -1);
        selectedDate = sdf.format(c.getTime());
        dateText.setText(selectedDate);
        // The picker opens on these values every time, because they are captured once here and are
        // not updated after a pick.
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        displayCard.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                new DatePickerDialog(requireActivity(),
                        (view, year, monthOfYear, dayOfMonth) -> setDate(view, year, monthOfYear, dayOfMonth), year, month,
                        day).show();
            }

            // Calendar months are zero-based, hence month + 1, and both day and month are padded
            // to two digits. For example, month index 2 and day 5 become "05-03-" followed by the
            // year.
            private void setDate(DatePicker view, int year, int month, int day) {

                String toSetYear = String.valueOf(year);
                String toSetMonth = String.valueOf(month + 1);
                String toSetDay = String.valueOf(day);

                if (Integer.parseInt(toSetMonth) < 10) {

                    toSetMonth = "0" + toSetMonth;
                }


                if (Integer.parseInt(toSetDay) < 10) {

                    toSetDay = "0" + toSetDay;
                }

                dateText.setText(toSetDay + "-" + toSetMonth + "-" + toSetYear);

                // The report is fetched with the shown text, and selectedDate is updated, so a
                // pull-to-refresh reloads the picked date.
                selectedDate = dateText.getText().toString();
                fetchOverallReport(selectedDate);

            }
        });
        // When this is false, no request is sent here, and the cards stay hidden until a
        // pull-to-refresh.
        if (session.shouldRefresh()) {
            fadeOutView(swipeHandle);
            loadDashboard();
        }
        return view;
    }

    private void showSwipeHandle() {
        swipeHandle.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the hint visible and plays slide_out_down on it.
     */
    private void animateHandle(View swipehandlr) {
        showSwipeHandle();
        Animation slideDown = AnimationUtils.loadAnimation(requireActivity(),
                R.anim.slide_out_down);
        swipehandlr.startAnimation(slideDown);
    }

    /**
     * Posts the user name to the balance endpoint. On a success status, it stores the message text
     * as the balance in the session; nothing on screen changes here. Errors are only logged, and
     * onDestroyView does not cancel this tag.
     */
    private void fetchBalance(final String userName) {
        Log.d("Get", "balance dashboard");
        ApiUrls apiUrls = new ApiUrls();
        String url = apiUrls.balanceUrl;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {


                        Log.d("Response dashboard", response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            String status = obj.getString("status");
                            Log.d("Status :", status);

                            if(status.equals("success")) {
                                String message = obj.getString("message");
                                Log.d("Balance :", message);

                                session.saveBalance(message);

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
               VolleyLog.e("Error", error);

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getMobile());
                return params;
            }
        };
        AppController.getInstance().addRequestWithTag(stringRequest, "req_balance");
    }

    /**
     * Requests notification texts and writes them into the activity's notifyText with every <br>
     * removed. Each array entry replaces the previous text, so only the last entry stays on
     * screen, and an empty array leaves the text unchanged.
     */
    private void fetchNotifications() {
        Log.d("Update", "Notifications");
        ApiUrls apiUrls = new ApiUrls();
        String url = apiUrls.notificationsUrl;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d("Notifications", "Response");

                        try {
                            JSONObject obj = new JSONObject(response);
                            String status = obj.getString("status");

                            if (status.equals("success")) {
                                // message must be a JSON array whose entries are strings for these
                                // casts to succeed.
                                JSONArray arr = (JSONArray) obj.get("message");
                                for (int i = 0; i < arr.length(); i++) {
                                    String data = (String) arr.get(i);
                                    notifyText.setText(data.replace("<br>", ""));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error here also stops the pull-to-refresh spinner. getActivity is
                // checked because the fragment may be detached when the callback arrives.
                refreshLayout.setRefreshing(false);
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Error in Network connection", Toast.LENGTH_LONG).show();

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The user name is sent empty for this endpoint.
                params.put("username", "");
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getMobile());
                return params;
            }
        };

        AppController.getInstance().addRequestWithTag(stringRequest, "req_notifications");

    }

    /**
     * Requests the balance report for the given date text, sent exactly as shown on screen. It
     * hides the hint and shows the progress bar first; parseOverallReport hides the bar again.
     */
    private void fetchOverallReport(final String date) {
        Log.d("Get", "uor_Details");
        fadeOutView(swipeHandle);
        progressBar.setVisibility(View.VISIBLE);

        ApiUrls apiUrls = new ApiUrls();
        String url = apiUrls.overallReportUrl;
        Request<String> stringRequest = new StringRequest(Request.Method.POST, url,

                this::parseOverallReport,

                DashboardFragment::onReportError) {

            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<>();
                params.put("user_name", username);
                params.put("selected_date", date);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getMobile());
                Log.d(TAG, "getParams: overall "+params.keySet());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1f));
        AppController.getInstance().addRequestWithTag(stringRequest, "get_uor");
    }

    /**
     * Sets the view to GONE right after starting the fade. It calls requireActivity, so it needs
     * the fragment to be attached.
     */
    public void fadeOutView(View view) {

        Animation fadeOut = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(),
                R.anim.fade_out);
        view.startAnimation(fadeOut);
        view.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only the dashboard and report tags are cancelled here, so their callbacks, which write
        // to this fragment's views, are not delivered after the view is destroyed.
        AppController.getInstance().cancelAll("get_dash");
        AppController.getInstance().cancelAll("get_uor");
    }

}
