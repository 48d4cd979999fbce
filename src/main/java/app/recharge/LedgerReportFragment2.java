/*
 * Shows a paged ledger report for the logged-in user, filtered by a from date, a to date and a
 * transaction type, in a RecyclerView. The first page comes from the filter button or from
 * pull-to-refresh through requestLedger and handleLedgerResponse, which replace the rows in the
 * shared entries list. Scrolling to the last row calls requestMoreLedger and
 * handleMoreLedgerResponse, which append to that same list. The fields pageStart, scrollType and
 * loading carry paging state between these calls. Pull-to-refresh first checks connectivity on a
 * background thread, then reloads on the UI thread and also refreshes the wallet balance.
 */
package app.recharge;

import model.LedgerEntry;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.AppController;
import com.google.android.material.navigation.NavigationView;

import theme.ThemePreferences;

import app.adapters.LedgerReportAdapter;
import app.util.AppUtils;
import api.ApiUrls;
import session.SessionManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LedgerReportFragment2 extends Fragment {
    private RecyclerView recyclerView;
    private LedgerReportAdapter adapter;
    private List<LedgerEntry> entries;
    private TextView fromDateView;
    private TextView toDateView;
    private Button filterButton;
    /**
     * Offset of the next row to fetch, sent as the start parameter. It is zero for a fresh load
     * and is set to entries.size() before a page request, so after 20 rows the next request asks
     * from 20.
     */
    int pageStart = 0;
    ProgressDialog progressDialog;
    /**
     * Holds the last scroll value from the server. Paging runs only while it equals "scroll"; the
     * null set by a reset blocks paging until a response sets it again.
     */
    String scrollType = null;
    /**
     * True while a page request is in flight, so the scroll listener does not send another request
     * for the same offset.
     */
    boolean loading = false;
    private String userName;
    SessionManager session;
    TextView navBalanceView;
    NavigationView navigationView;
    ThemePreferences themePrefs;
    TextView walletBalanceView;
    ImageView swipeHandImage;
    SwipeRefreshLayout swipeRefresh ;
    private Spinner transactionTypeSpinner;
    /**
     * The spinner text is read again before each request, so the initial "All" only lasts until
     * the first request.
     */
    private String txnType = "All";

    /**
     * Shown only while requestMoreLedger waits, separate from the swipe-refresh indicator used for
     * first pages.
     */
    ProgressBar itemProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Wires up the views and listeners but sends no request. The list stays empty until the
        // filter button or a pull-to-refresh asks for data.
        View rootView = inflater.inflate(com.b2b.tmobiling.R.layout.fragment_ledger_report, container, false);

        // This balance label is in the host activity's layout, not in this fragment's, so it is
        // looked up through getActivity().
        walletBalanceView = (TextView) getActivity().findViewById(com.b2b.tmobiling.R.id.rechargeBalanceTextView);

        swipeHandImage = rootView.findViewById(com.b2b.tmobiling.R.id.swipehand);


        themePrefs = new ThemePreferences(getActivity().getApplicationContext());

        itemProgressBar = rootView.findViewById(com.b2b.tmobiling.R.id.item_progress_bar);
        session = new SessionManager(getActivity());
        AppUtils.hideKeyboard(getActivity());
        recyclerView = rootView.findViewById(com.b2b.tmobiling.R.id.recycler_view);
        swipeRefresh = rootView.findViewById(com.b2b.tmobiling.R.id.swipeRefresh);

        // The header balance view is only looked up when it is not hidden, and navBalanceView
        // stays null otherwise. That is why fetchBalance repeats the same session check before it
        // writes to the view.
        if(!session.isNavBalanceHidden()){
            navigationView = (NavigationView) getActivity().findViewById(com.b2b.tmobiling.R.id.navigation);

            View headerView = navigationView.getHeaderView(0);
            navBalanceView = (TextView) headerView.findViewById(com.b2b.tmobiling.R.id.rechargebalance);
            //show the balance view
            navBalanceView.setVisibility(View.VISIBLE);
        }



        fromDateView = rootView.findViewById(com.b2b.tmobiling.R.id.fromDateID);
        toDateView = rootView.findViewById(com.b2b.tmobiling.R.id.toDateID);
        filterButton = rootView.findViewById(com.b2b.tmobiling.R.id.filterBtn);

        progressDialog = new ProgressDialog(getActivity());
        userName = session.getUserName();
        // The handlers change this list in place and then notify the adapter, so the list object
        // passed to the adapter here is never replaced.
        entries = new ArrayList<>();
        adapter = new LedgerReportAdapter(this, entries);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        transactionTypeSpinner = rootView.findViewById(com.b2b.tmobiling.R.id.txn_type_select);

        animateSwipeHand(swipeHandImage);

        // While a refresh runs, the touch listener consumes touches on the list. This stops
        // scrolling, and so stops paging, during a reload.
        swipeRefresh.setOnRefreshListener(this::onRefresh);
        recyclerView.setOnTouchListener(this::blockTouchWhileRefreshing);

        //set date listeners
        Calendar cal = Calendar.getInstance();
        System.out.println("Current time => " + cal.getTime());
        // The pattern pads the day but not the month, while the picker callbacks pad both. For day
        // 7 of March this gives 07-3 followed by the year, but a picked date gives 07-03.
        DateFormat dateFormat = new SimpleDateFormat("dd-M-yyyy");

        String date = dateFormat.format(cal.getTime());
        String fromDate = dateFormat.format(cal.getTime());
        String toDate = dateFormat.format(cal.getTime());

        fromDateView.setText(fromDate);
        toDateView.setText(toDate);

        // Calendar.MONTH is zero-based, which is the form DatePickerDialog expects, so it is
        // passed on unchanged. The pickers always open at these values captured here.
        final int year = cal.get(Calendar.YEAR);
        final int month = cal.get(Calendar.MONTH);
        final int day = cal.get(Calendar.DATE);

        fromDateView.setOnClickListener(v -> showFromDatePicker(year, month, day, v));
        toDateView.setOnClickListener(v -> showToDatePicker(year, month, day, v));
        filterButton.setOnClickListener(this::applyFilter);

        // Add the scroll listener to load more data
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager == null) {
                    return;
                }
                // entries.size()-1 is the index of the last row. With an empty list it is -1,
                // which can equal the no-position result of findLastVisibleItemPosition, so the
                // size check below stops a request for nothing.
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = entries.size()-1;

                // Check that no previous call is still running and the last item is visible
                if (!loading && lastVisiblePosition == totalItemCount) {
                    // Pages only when the last response reported "scroll"; any other value, or the
                    // null left by a reset, means no further page is asked for.
                    if(scrollType != null){
                        if (scrollType.equals("scroll")) {
                            // Load the next page of data
                            pageStart = entries.size();
                            txnType = transactionTypeSpinner.getSelectedItem().toString();
                            if(entries.size() > 0){
                                requestMoreLedger(userName, fromDateView.getText().toString(), toDateView.getText().toString(), txnType);
                            }
                        }
                    }

                }

            }
        });
        applyThemeColor();

        return rootView;
    }

    /**
     * requireActivity runs on the calling thread before the worker starts, so it throws
     * IllegalStateException there if the fragment is detached. The connectivity and ping checks
     * then run on the worker, away from the UI thread.
     */
    private void loadInBackground(boolean load) {
        final FragmentActivity activity = requireActivity();
        new Thread(() -> checkConnectionAndLoad(activity, load)).start();
    }

    /**
     * Returns quietly if the fragment has lost its activity by the time the background check ends.
     * Otherwise reloadLedger runs on the UI thread, because it touches views.
     */
    private void reloadOnUiThread(boolean load) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> reloadLedger(load));
    }

    /**
     * Loads the first page of a fresh query. The refresh indicator turned on here is turned off by
     * every response branch, by the parse-failure catch and by the error handler.
     */
    private void requestLedger(String userName, String fromDate, String toDate, String txnType) {
        Log.d("getLedger", "isLoading: " + loading);
        Log.d("getLedger", "start: " + pageStart);
        Log.d("getLedger", "scrollType: " + scrollType);
        swipeRefresh.setRefreshing(true);
        this.fadeOutView(this.swipeHandImage);
        Log.d("Ledger", "Report");
        // As a POST, the map from getParams() is sent as a form body.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                new ApiUrls().ledgerUrl, this::handleLedgerResponse, this::handleLedgerError
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", userName);
                params.put("from", fromDate);
                params.put("to", toDate);
                params.put("txn_type", txnType);
                params.put("start", String.valueOf(pageStart));
                params.put("token", AppController.fallbackTag);

                params.put("version_code", AppUtils.getFixedCode(getActivity()));
                params.put("app_token", getResources().getString(com.b2b.tmobiling.R.string.def_token));
                params.put("user_mob", session.getUserMobile());
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(strReq, "req_ledger");
    }

    /**
     * Fetches the page at pageStart and passes it to handleMoreLedgerResponse, which adds to the
     * rows already shown instead of replacing them.
     */
    private void requestMoreLedger(String userName, String fromDate, String toDate, String txnType) {
        // Set before sending so that further onScrolled calls do not queue duplicate page
        // requests. It is cleared in the success and "failed" branches of handleMoreLedgerResponse
        // and on a network error.
        loading = true;
        itemProgressBar.setVisibility(View.VISIBLE);
        Log.d("Ledger", "Report");
        StringRequest strReq = new StringRequest(Request.Method.POST,
                new ApiUrls().ledgerUrl, this::handleMoreLedgerResponse, this::handleMoreLedgerError
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", userName);
                params.put("from", fromDate);
                params.put("to", toDate);
                params.put("txn_type", txnType);
                params.put("start", String.valueOf(pageStart));
                params.put("token", AppController.fallbackTag);

                params.put("version_code", AppUtils.getFixedCode(getActivity()));
                params.put("app_token", getResources().getString(com.b2b.tmobiling.R.string.def_token));
                params.put("user_mob", session.getUserMobile());
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(strReq, "req_ledger");
    }

    /**
     * Starts a fresh query. The paging state is reset before requestLedger, so a scroll during the
     * reload cannot page with the old offset or the old scroll flag. Clearing loading lets paging
     * resume once the new flag arrives.
     */
    private void applyFilter(View view) {
        this.fadeOutView(this.swipeHandImage);

        // Get the selected dates from the date views
        String fromDate = fromDateView.getText().toString();
        String toDate = toDateView.getText().toString();

        // send those dates to the server and fetch the data within those dates
        txnType = transactionTypeSpinner.getSelectedItem().toString();
        pageStart = 0;
        scrollType = null;
        loading = false;

        requestLedger(userName, fromDate, toDate, txnType);
        // Jumps back to the top so the new first page shows from its first row. At this point
        // entries still holds the old rows, because the response has not arrived yet.
        if(entries.size() > 0){
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * On success the list is replaced; on failed it is emptied and the server message is shown; on
     * any other status it is left untouched. If the scroll key is missing, getString throws after
     * the rows are shown, and scrollType keeps its earlier value, which is null after a reset.
     */
    private void handleLedgerResponse(String response) {
        Log.d("LedgerFragment", "getLedger: "+response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            if(status.equals("success")){
                entries.clear();
                swipeRefresh.setRefreshing(false);
                // On success the message field must be a JSON array of rows; in the failed branch
                // the same field is read as text.
                JSONArray entriesarray = (JSONArray)jsonObject.get("message");
                for (int i = 0; i < entriesarray.length(); i++) {

                    JSONObject txn = entriesarray.getJSONObject(i);

                    // id, type, comment, date and balance are required fields. If a row lacks any
                    // of them, getString throws, the loop ends and the catch runs, so the rows
                    // added before it stay in the list without a notify.
                    String id = txn.getString("id");
                    String type = txn.getString("type");
                    String comment = txn.getString("comment");
                    // Missing debit or credit fields default to "0", here and in the append path.
                    String debit = txn.optString("debit", "0");
                    String credit = txn.optString("credit", "0");
                    String date = txn.getString("date");
                    String balance = txn.getString("balance");

                    LedgerEntry entry = new LedgerEntry(id, date,type, balance, comment, credit, debit);
                    entries.add(entry);

                }
                adapter.notifyDataSetChanged();
                scrollType = jsonObject.getString("scroll");

            }else if(status.equals("failed")){
                swipeRefresh.setRefreshing(false);
                String message = jsonObject.getString("message");
                scrollType = jsonObject.getString("scroll");
                entries.clear();
                adapter.notifyDataSetChanged();
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }else{
                swipeRefresh.setRefreshing(false);
                Toast.makeText(getActivity(), "Connection Problem / Server Problem", Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            swipeRefresh.setRefreshing(false);
            e.printStackTrace();
        }
    }

    /**
     * Appends the next page to the rows already shown instead of clearing them. On failed the list
     * is kept and only the scroll flag, the loading guard and a toast change, so paging ends
     * whenever the server sends a scroll value other than "scroll".
     */
    private void handleMoreLedgerResponse(String response) {
        Log.d("LedgerFragment", "loadMoreLedger: "+response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            // The page spinner is hidden only after the body parses and has a status, and this
            // applies to every status branch.
            itemProgressBar.setVisibility(View.GONE);
            if(status.equals("success")){
                swipeRefresh.setRefreshing(false);
                JSONArray entriesarray = (JSONArray)jsonObject.get("message");
                for (int i = 0; i < entriesarray.length(); i++) {

                    JSONObject txn = entriesarray.getJSONObject(i);

                    String id = txn.getString("id");
                    String type = txn.getString("type");
                    String comment = txn.getString("comment");
                    String debit = txn.optString("debit", "0");
                    String credit = txn.optString("credit", "0");
                    String date = txn.getString("date");
                    String balance = txn.getString("balance");

                    LedgerEntry entry = new LedgerEntry(id, date,type, balance, comment, credit, debit);
                    entries.add(entry);

                }
                adapter.notifyDataSetChanged();
                scrollType = jsonObject.getString("scroll");
                // loading is cleared only after scrollType is updated, so the next onScrolled sees
                // the new flag before it can send another page request.
                loading = false;
            }else if(status.equals("failed")){
                String message = jsonObject.getString("message");
                scrollType = jsonObject.getString("scroll");
                loading = false;
                adapter.notifyDataSetChanged();
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getActivity(), "Connection Problem / Server Problem", Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Only the refresh indicator is reset here; the list and the paging state keep the values they
     * had before the request.
     */
    private void handleLedgerError(VolleyError error) {
        swipeRefresh.setRefreshing(false);
        VolleyLog.d("volleyErr", String.valueOf(error));
    }
    /**
     * Clearing loading means that scrolling to the end again retries the same offset, because
     * pageStart is recomputed from entries.size().
     */
    private void handleMoreLedgerError(VolleyError error) {
        swipeRefresh.setRefreshing(false);
        loading = false;
        itemProgressBar.setVisibility(View.GONE);
        VolleyLog.d("volleyErr", String.valueOf(error));
    }

    private void onRefresh() {
        // Reload the recycler view
        refreshLedger();
    }

    /**
     * Used as the list's touch listener. Any request that shows the indicator, including
     * requestLedger after a filter, also locks the list until a response or an error stops the
     * indicator.
     */
    private boolean blockTouchWhileRefreshing(View v, MotionEvent event) {
        // Check if the SwipeRefreshLayout is currently refreshing
        return swipeRefresh.isRefreshing();
        // If the SwipeRefreshLayout is refreshing, block the touch event
        // Otherwise, let the touch event be handled as usual
    }

    /**
     * Pull-to-refresh always passes true, so a successful connectivity check reloads both the
     * ledger and the balance.
     */
    private void refreshLedger() {
        loadInBackground(true);
    }
    /**
     * Posts the user name with the same app fields the ledger calls send. On success the message
     * field is the balance, which is stored in the session and written to both labels; any other
     * status, or a parse failure, changes nothing.
     */
    private void fetchBalance(String username){
        Log.d("Get", "balance Ledgerfragment");
        StringRequest strReq = new StringRequest(Request.Method.POST,
                new ApiUrls().balanceUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d("Response Ledgerfragment", response);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    Log.d("Status :", status);
                    if(status.equals("success"))
                    {
                        String balance = jsonObject.getString("message");
                        Log.d("Balance :", balance);
                        session.setBalance(balance);
                        if(!session.isNavBalanceHidden()){
                            navBalanceView.setText("Wallet Balance: LKR "+balance);
                        }
                        walletBalanceView.setText("LKR "+balance);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, error -> logVolleyError(error))
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", username);


                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(getActivity()));
                params.put("app_token", getResources().getString(com.b2b.tmobiling.R.string.def_token));
                params.put("user_mob", session.getUserMobile());
                return params;
            }
        };

        AppController.getInstance().addRequestWithTag(strReq, "req_balance");
    }

    /**
     * Logs only the error's message text, while the ledger error handlers log the whole error
     * string.
     */
    private static void logVolleyError(VolleyError error) {
        VolleyLog.d("volleyErr", error.getMessage());
    }

    /**
     * Resets the offset and the scroll flag and reads the spinner again before requesting, so a
     * refresh always starts from the first page of the current dates and type. When load is true,
     * the balance is fetched as well.
     */
    private void reloadLedger(boolean load) {
        pageStart = 0;
        scrollType = null;
        txnType = transactionTypeSpinner.getSelectedItem().toString();
        requestLedger(userName,fromDateView.getText().toString(),toDateView.getText().toString(),txnType);
        if(load){
            fetchBalance(userName);
        }

    }

    /**
     * Called from the background thread after the checks, so it checks for a detached fragment
     * before posting to the UI thread.
     */
    private void showConnectionErrorOnUiThread() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(this::showConnectionError);
        }
    }

    /**
     * The toast appears only while the indicator spins, which is the case after a pull gesture.
     * Once the indicator has been cleared, a later call stays silent.
     */
    private void showConnectionError() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
            Toast.makeText(getActivity(), "Check your internet Connection / Server Not Responding. Tryagain", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the worker thread. The reload needs both a network connection and a 200 from
     * pingServer; any other code, such as 500, takes the error path.
     */
    private void checkConnectionAndLoad(FragmentActivity activity, boolean load) {
        boolean connected = AppUtils.isNetworkConnected(activity);
        int ping = AppUtils.pingServer(activity);
        if (connected && ping == 200) {
            reloadOnUiThread(load);
        } else {
            showConnectionErrorOnUiThread();
        }
    }

    /**
     * DatePicker months are zero-based, so one is added. Values below 10 get a leading zero, so
     * month index 0 and day 5 give 05-01 followed by the year.
     */
    private void onFromDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        // Display Selected date in TextView
        String year_string =  String.valueOf(year);
        String month_string =  String.valueOf(monthOfYear + 1);
        String day_string =  String.valueOf(dayOfMonth);
        String str_month = month_string;
        String str_day = day_string;
        if (Integer.parseInt(month_string) < 10) {
            str_month = "0" + month_string;
        }
        if (Integer.parseInt(day_string) < 10) {
            str_day = "0" + day_string;
        }
        fromDateView.setText(str_day+"-"+str_month+"-"+year_string);
    }

    /**
     * Opens at the values captured in onCreateView, not at the date currently shown in
     * fromDateView.
     */
    private void showFromDatePicker(int year, int month, int day, View view) {

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                getActivity(),
                (view1, year1, monthOfYear, dayOfMonth) ->
                        onFromDateSet(view1, year1, monthOfYear, dayOfMonth),
                year, month,day);
        datePickerDialog.show();
    }

    /**
     * Uses the same padding as onFromDateSet, and the result is sent as the to parameter by the
     * next request.
     */
    private void onToDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        // Display Selected date in TextView
        String year_string =  String.valueOf(year);
        String month_string =  String.valueOf(monthOfYear + 1);
        String day_string =  String.valueOf(dayOfMonth);
        String str_month = month_string;
        String str_day = day_string;
        if (Integer.parseInt(month_string) < 10) {
            str_month = "0" + month_string;
        }
        if (Integer.parseInt(day_string) < 10) {
            str_day = "0" + day_string;
        }

        // Set the value of the toDateView
        toDateView.setText(str_day+"-"+str_month+"-"+year_string);
    }

    private void showToDatePicker(int year, int month, int day, View view) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                getActivity(),
                (view1, year1, monthOfYear, dayOfMonth) ->
                        onToDateSet(view1, year1, monthOfYear, dayOfMonth),
                year, month,day);
        datePickerDialog.show();
    }

    public void showSwipeHand() {
        swipeHandImage.setVisibility(View.VISIBLE);
    }
    /**
     * The parameter hides the field of the same name. onCreateView passes the field, so both refer
     * to the same view, which is made visible before the slide animation starts.
     */
    public void animateSwipeHand(View swipeHandImage) {
        // Show the swipe hand image
        this.showSwipeHand();

        // Animate the swipe hand image

            Animation animation = AnimationUtils.loadAnimation(getActivity(), com.b2b.tmobiling.R.anim.slide_out_down);
            swipeHandImage.startAnimation(animation);

    }
    /**
     * Visibility is set to GONE right after the fade starts, not when it ends. Each first-page
     * request and each filter calls this on the swipe hand.
     */
    public void fadeOutView(View view) {
        // Create a fadeOut animation
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), com.b2b.tmobiling.R.anim.fade_out);

        // Start the animation on the view
        view.startAnimation(fadeOutAnimation);

        // Hide the view
        view.setVisibility(View.GONE);
    }
    /**
     * Runs only when the stored flag is the text "true". A theme name outside the twelve cases
     * leaves themeColors null, so the button keeps its layout color.
     */
    private void applyThemeColor() {
        String themeEnabled = themePrefs.getThemeEnabled();
        String selectedTheme = themePrefs.getThemeColor();

        if ("true".equals(themeEnabled)) {
            Resources res = getResources();
            TypedArray themeColors = null;

            // The stored name is lowercased first, so matching ignores case.
            switch (selectedTheme.toLowerCase()) {
                case "red":
                    themeColors = res.obtainTypedArray(com.b2b.tmobiling.R.array.red);
                    break;
                case "orange":
                    themeColors = res.obtainTypedArray(com.b2b.tmobiling.R.array.orange);
                    break;
                case "lime":
                    themeColors = res.obtainTypedArray(com.b2b.tmobiling.R.array.lime);
                    break;
                case "green":
                    themeColors = res.obtainTypedArray(com.b2b.tmobiling.R.array.green);
                    break;
                case "blue":
                    themeColors = res.obtainTypedArray(com.b2b.tmobiling.R.array.blue);
                    break;
                case "skyblue":
                    themeColors = res.obtainTypedArray(com.b2b.tmobiling.R.array.skyblue);
                    break;
                case "purple":
                    themeColors = res.obtainTypedArray(com.b2b.tmobiling.R.array.purple);
                    break;
                case "pink":
                    themeColors = res.obtainTypedArray(com.b2b.tmobiling.R.array.pink);
                    break;
                case "brown":
                    themeColors = res.obtainTypedArray(com.b2b.tmobiling.R.array.brown);
                    break;
                case "grey":
                    themeColors = res.obtainTypedArray(com.b2b.tmobiling.R.array.grey);
                    break;
                case "light":
                    themeColors = res.obtainTypedArray(com.b2b.tmobiling.R.array.light);
                    break;
                case "dark":
                    themeColors = res.obtainTypedArray(com.b2b.tmobiling.R.array.dark);
                    break;
            }

            if (themeColors != null) {
                // Only the first array entry is used, parsed as a color string such as #FF0000.
                // Color.parseColor throws IllegalArgumentException on a malformed value.
                int accentColor = Color.parseColor(themeColors.getString(0));
                ColorStateList cslcolor = ColorStateList.valueOf(accentColor);

                filterButton.setBackgroundColor(accentColor);


                // Releases the TypedArray once its value has been read; it must not be used after
                // this.
                themeColors.recycle();
            }
        }
    }

}
