/*
 * Shows a paged list of transaction records for the signed-in user between two dates, loaded by
 * POST requests through the app's Volley queue, with a dialog to search by one transaction or
 * mobile number. onCreateView wires the views, fills both date fields with today and registers
 * listeners. The filter button and swipe-to-refresh start a first-page load through
 * fetchTransactions, scrolling to the last row appends the next page through fetchNextPage, and
 * the floating button runs searchTransactions. All three requests write into the shared
 * transactions list shown by TransactionAdapter3, and they coordinate through offset, scrollType
 * and isLoading. Swipe refresh first checks the network and server on a worker thread, and only
 * then posts the reload back to the UI thread.
 */
package app.recharge;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import theme.ThemePreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import api.ApiUrls;
import session.SessionManager;
import model.TransactionItem;
import app.util.AppUtils;
import app.adapters.TransactionAdapter3;

public class TransactionStatusFragment3 extends Fragment {

    RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    ProgressBar progressBar;
    SessionManager userSession;
    /**
     * filterType starts as "cashsend" and is overwritten from sortSpinner's selection on each
     * load. The ledger request bodies send "cashsend" as filter_type whatever this field holds.
     */
    String userId, fromDate, toDate,filterType="cashsend";
    /**
     * Created once in onCreateView and passed to the adapter; the load and search methods clear
     * and append to this same instance and call adapter.refresh after changing it.
     */
    private List<TransactionItem> transactions;
    private TransactionAdapter3 adapter;
    FloatingActionButton fab;
    TextView fromDateView, toDateView;
    Button filterButton;
    Spinner sortSpinner;
    /**
     * Sent as "start" in ledger requests. It is 0 for a first-page load and is set to the current
     * list size just before a next-page load, so 20 loaded rows give start=20.
     */
    int offset=0;
    /**
     * Holds the "scroll" field of the last ledger response. Only the value "scroll" lets the
     * scroll listener ask for another page; null, set by resets and by search, stops paging.
     */
    String scrollType = null;
    /**
     * True while a next-page request is out. The scroll listener fires many times during one
     * gesture, and this flag keeps it to one page request at a time.
     */
    boolean isLoading = false;
    ImageView swipeHandle;
    private ThemePreferences themePrefs;
    /**
     * Runs the checks on a new thread, off the UI thread. requireActivity is called before the
     * thread starts and throws if the fragment is not attached; the captured activity is what the
     * worker thread uses.
     */
    private void checkConnection() {
        final Activity activity = requireActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // one flag for internet connection
                boolean isNetworkConnected = AppUtils.isNetworkConnected(activity);
                int serverResponse = AppUtils.pingServer(activity);

                // A reload needs both a reported network and an HTTP 200 from pingServer; any
                // other code, including a failed ping, goes to showRefreshError. Both outcomes
                // post their UI work to the UI thread themselves, since this still runs on the
                // worker thread.
                if (isNetworkConnected && serverResponse == 200) {
                    reloadFromInputs();
                } else {
                    showRefreshError();
                }
            }
        }).start();
    }
    /**
     * Tints the floating button and the filter button with the first colour of a theme array, only
     * when the theme preference reads exactly "true". The lowercased theme name picks the array; a
     * name with no matching case leaves rainbowColors null, and nothing is tinted.
     */
    private void applyThemeColor() {
        String button_state = themePrefs.getThemeEnabled();
        String color_name = themePrefs.getThemeName();

        if ("true".equals(button_state)) {
            Resources userResources = requireActivity().getResources();
            TypedArray rainbowColors = null;
            switch (color_name.toLowerCase()) {
                case "pink":
                    rainbowColors = userResources.obtainTypedArray(R.array.pink);
                    break;
                case "dark":
                    rainbowColors = userResources.obtainTypedArray(R.array.dark);
                    break;
                case "light":
                    rainbowColors = userResources.obtainTypedArray(R.array.light);
                    break;
                case "red":
                    rainbowColors = userResources.obtainTypedArray(R.array.red);
                    break;
                case "orange":
                    rainbowColors = userResources.obtainTypedArray(R.array.orange);
                    break;
                case "skyblue":
                    rainbowColors = userResources.obtainTypedArray(R.array.skyblue);
                    break;
                case "green":
                    rainbowColors = userResources.obtainTypedArray(R.array.green);
                    break;
                case "blue":
                    rainbowColors = userResources.obtainTypedArray(R.array.blue);
                    break;
                case "purple":
                    rainbowColors = userResources.obtainTypedArray(R.array.purple);
                    break;
                case "lime":
                    rainbowColors = userResources.obtainTypedArray(R.array.lime);
                    break;
                case "grey":
                    rainbowColors = userResources.obtainTypedArray(R.array.grey);
                    break;
                case "brown":
                    rainbowColors = userResources.obtainTypedArray(R.array.brown);
                    break;
            }

            if (rainbowColors != null) {
                // Entry 0 must be a colour string that Color.parseColor accepts, such as
                // "#RRGGBB"; otherwise parseColor throws IllegalArgumentException and neither
                // button is tinted.
                String color = rainbowColors.getString(0);
                int colorInt = Color.parseColor(color);

                ColorStateList csl = ColorStateList.valueOf(Color.parseColor(color));
                fab.setBackgroundTintList(csl);
                filterButton.setBackgroundColor(colorInt);

                // recycle hands the TypedArray back to the system, so it must stay after the last
                // read from it.
                rainbowColors.recycle();
            }

        }
    }
    /**
     * Replaces the list contents with one page of the ledger for the given range. The list is
     * cleared only when a response arrives, so the old rows stay visible while the request runs.
     * The spinner set here is turned off by every response branch, by the parse-error path and by
     * the error listener.
     */
    private void fetchTransactions(final String username,final String fromDate, final String toDate, final String filter_type) {
        Log.d("getLedger", "isLoading: "+isLoading);
        Log.d("getLedger", "start: "+offset);
        Log.d("getLedger", "scrollType: "+scrollType);

            refreshLayout.setRefreshing(true);
            hideSwipeHandle(swipeHandle);
            // Volley delivers both listeners on the main thread, so they can touch views and the
            // list directly.
            StringRequest strReq = new StringRequest(Request.Method.POST,
                    new ApiUrls().transactionListUrl, new Response.Listener<String>()
            {
                @Override
            public void onResponse(String response) {
                Log.d("Latest Response", response);
                try {

                    // The reply is a JSON object with "status". A "success" reply carries a
                    // "message" array of rows and a "scroll" flag; a "failed" reply carries a text
                    // "message" and "scroll".
                    JSONObject jsonObject = new JSONObject(response);
                    String access = jsonObject.getString("status");
                    if (access.equals("success")) {
                        transactions.clear();
                        refreshLayout.setRefreshing(false);
                        JSONArray jsonArray = (JSONArray) jsonObject.get("message");

                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(j);
                            // getString throws JSONException when a key is missing; the catch then
                            // stops the spinner, and any rows already added stay in the list
                            // without an adapter.refresh. The three optString fields below do not
                            // throw, so rows without them still load.
                            String trans_id = jsonObj.getString("id");
                            String trans_type = jsonObj.getString("type");
                            String trans_serviceprovider = jsonObj.getString("serviceprovider");
                            String trans_number = jsonObj.getString("mobilenumber");
                            String trans_amount = jsonObj.getString("amount");
                            String trans_retname = jsonObj.getString("ret_name");
                            String trans_mob = jsonObj.getString("ret_mobile");
                            String trans_balance = jsonObj.getString("cur_bal");
                            String trans_date = jsonObj.getString("rdate");
                            String trans_ticket = jsonObj.getString("ticket");
                            String trans_result = jsonObj.getString("result");
                            String trans_authcode = jsonObj.getString("auth_code");
                            String e_recharge_number = jsonObj.optString("recharge_number");
                            String e_name = jsonObj.optString("e_name");
                            String regional_code = jsonObj.optString("regional_code");
                            // fetchNextPage and searchTransactions build rows with the same
                            // argument order, so a change to TransactionItem's constructor has to
                            // be made in all three places.
                            TransactionItem item = new TransactionItem(trans_id, trans_type, trans_ticket, trans_serviceprovider, trans_number, trans_amount, trans_date, trans_result, trans_authcode, trans_retname, trans_mob, trans_balance,  e_recharge_number, e_name, regional_code,"","");
                            transactions.add(item);
                        }
                        adapter.refresh();
                        // scrollType is read after the rows are refreshed. If "scroll" is missing,
                        // the catch runs and scrollType keeps its earlier value.
                        scrollType = jsonObject.getString("scroll");
                    } else if (access.equals("failed")) {
                        // A "failed" status empties the list, so rows from an earlier range do not
                        // stay on screen beside the server's message.
                        transactions.clear();
                        adapter.refresh();
                        refreshLayout.setRefreshing(false);
                        scrollType = jsonObject.getString("scroll");
                        String message = jsonObject.getString("message");
                        Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show();
                    } else {
                        // Any other status keeps the current rows and shows a generic message.
                        refreshLayout.setRefreshing(false);
                        Toast.makeText(requireActivity(), "Connection Problem / Server Problem", Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    refreshLayout.setRefreshing(false);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onFetchError(error);
            }
        }) {
            // Volley calls getParams when it builds the request body, so offset and the other
            // values are read at send time, not when fetchTransactions was called.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();


                params.put("user_name", username);
                params.put("from", fromDate);
                params.put("to", toDate);
                // The body always carries "cashsend" as filter_type and an empty txn_no, whatever
                // filter_type argument was passed in.
                params.put("filter_type", "cashsend");
                params.put("txn_no", "");
                // For calls from reloadFromInputs and from the filter button, offset has just been
                // set to 0, so the server returns rows from the start.
                params.put("start", String.valueOf(offset));
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());

                // keep the tokens out of the log
                Map<String, String> loggedParams = new HashMap<String, String>(params);
                // Only the copy is trimmed; removing these keys from params itself would send the
                // request without its tokens.
                loggedParams.remove("token");
                loggedParams.remove("app_token");
                Log.d("reqparam", loggedParams.toString());

                return params;
            }
        };

            // Adding request to request queue
            AppController.getInstance().addRequestWithTag(strReq, "req_latest_recharges");
    }
    /**
     * Only stops the swipe spinner; the error is neither shown nor logged. fetchNextPage also ends
     * here, after clearing its own flags.
     */
    private void onFetchError(VolleyError error) {
        refreshLayout.setRefreshing(false);
    }
    /**
     * Appends the page that starts at offset without clearing the list, and shows the bottom
     * progress bar instead of the swipe spinner. isLoading is set before the request goes out, so
     * further scroll events send nothing until a response clears it.
     */
    private void fetchNextPage(final String username,final String fromDate, final String toDate, final String filter_type) {


        isLoading = true;
        progressBar.setVisibility(View.VISIBLE);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                new ApiUrls().transactionListUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Latest Response", response);

                try {
                    // Hidden before parsing, so the bar goes away on every response, including one
                    // that fails to parse.
                    progressBar.setVisibility(View.GONE);
                    JSONObject jsonObject = new JSONObject(response);
                    String access = jsonObject.getString("status");
                    if (access.equals("success")) {
                        JSONArray jsonArray = (JSONArray) jsonObject.get("message");
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(j);
                            String trans_id = jsonObj.getString("id");
                            String trans_type = jsonObj.getString("type");
                            String trans_serviceprovider = jsonObj.getString("serviceprovider");
                            String trans_number = jsonObj.getString("mobilenumber");
                            String trans_amount = jsonObj.getString("amount");
                            String trans_retname = jsonObj.getString("ret_name");
                            String trans_mob = jsonObj.getString("ret_mobile");
                            String trans_balance = jsonObj.getString("cur_bal");
                            String trans_date = jsonObj.getString("rdate");
                            String trans_ticket = jsonObj.getString("ticket");
                            String trans_result = jsonObj.getString("result");
                            String trans_authcode = jsonObj.getString("auth_code");
                            String e_recharge_number = jsonObj.optString("recharge_number");
                            String e_name = jsonObj.optString("e_name");
                            String regional_code = jsonObj.optString("regional_code");
                            TransactionItem item = new TransactionItem(trans_id, trans_type, trans_ticket, trans_serviceprovider, trans_number, trans_amount, trans_date, trans_result, trans_authcode, trans_retname, trans_mob, trans_balance,  e_recharge_number, e_name, regional_code,"","");
                            transactions.add(item);

                        }
                        adapter.refresh();
                        scrollType = jsonObject.getString("scroll");
                        // isLoading is cleared on success, on a "failed" status and on a network
                        // error. After an unknown status or a parse error, it stays true and the
                        // scroll listener sends no more pages until the filter button resets it.
                        isLoading = false;

                    } else if (access.equals("failed")) {
                        // On "failed" the rows already loaded stay. The new scrollType decides
                        // whether a later scroll may try again.
                        adapter.refresh();
                        String message = jsonObject.getString("message");
                        scrollType = jsonObject.getString("scroll");
                        isLoading = false;
                        Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show();
                    } else {
                        // show error message
                        Toast.makeText(requireActivity(), "Connection Problem / Server Problem", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Stops the swipe spinner, which a next-page request does not start; the
                    // progress bar was already hidden above.
                    refreshLayout.setRefreshing(false);
                    e.printStackTrace();
                }
            }
        }, error -> {
            // Clearing isLoading lets a later scroll retry. The list did not grow, so the listener
            // sets the same offset again.
            progressBar.setVisibility(View.GONE);
            isLoading = false;
            onFetchError(error);
        }) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();

                params.put("user_name", username);
                params.put("from", fromDate);
                params.put("to", toDate);
                params.put("filter_type", "cashsend");
                params.put("txn_no", "");
                params.put("start", String.valueOf(offset));
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());

                // keep the tokens out of the log
                Map<String, String> loggedParams = new HashMap<String, String>(params);
                loggedParams.remove("token");
                loggedParams.remove("app_token");
                Log.d("reqparam", loggedParams.toString());

                return params;
            }
        };


            // Adding request to request queue
        AppController.getInstance().addRequestWithTag(strReq, "req_latest_recharges");


    }
    /**
     * Swipe-to-refresh entry point: the reload runs only after checkConnection's checks pass on
     * its worker thread.
     */
    private void refreshTransactions(){
        checkConnection();

    }
    /**
     * Searches by a single transaction or mobile number and shows only the matches. Paging is
     * turned off until the next ledger load.
     */
    private void searchTransactions(final String user_name, final String txtId){
        // clear the list before appending
        transactions.clear();
        scrollType = null;

        // The spinner and the hidden handle mirror a first-page load; the request goes to
        // transactionSearchUrl, not to the ledger URL.
        refreshLayout.setRefreshing(true);
        hideSwipeHandle(swipeHandle);
        StringRequest postReq = new StringRequest(Request.Method.POST,
                new ApiUrls().transactionSearchUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.d("Latest Response", s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String access = jsonObject.getString("status");
                    // Matches are parsed with the same keys as the ledger loads, and the spinner
                    // stops before the loop.
                    if (access.equals("success")) {
                        refreshLayout.setRefreshing(false);
                        JSONArray jsonArray = (JSONArray) jsonObject.get("message");
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(j);
                            String trans_id = jsonObj.getString("id");
                            String trans_type = jsonObj.getString("type");
                            String trans_serviceprovider = jsonObj.getString("serviceprovider");
                            String trans_number = jsonObj.getString("mobilenumber");
                            String trans_amount = jsonObj.getString("amount");
                            String trans_retname = jsonObj.getString("ret_name");
                            String trans_mob = jsonObj.getString("ret_mobile");
                            String trans_balance = jsonObj.getString("cur_bal");
                            String trans_date = jsonObj.getString("rdate");
                            String trans_result = jsonObj.getString("result");
                            String trans_authcode = jsonObj.getString("auth_code");
                            String trans_ticket = jsonObj.getString("ticket");
                            String e_recharge_number = jsonObj.optString("recharge_number");
                            String e_name = jsonObj.optString("e_name");
                            String regional_code = jsonObj.optString("regional_code");

                            TransactionItem item = new TransactionItem(trans_id, trans_type, trans_ticket, trans_serviceprovider, trans_number, trans_amount, trans_date, trans_result, trans_authcode, trans_retname, trans_mob, trans_balance, e_recharge_number, e_name, regional_code,"","");
                            transactions.add(item);
                            // notifying the adapter that the data has changed
                            adapter.refresh();
                        }
                    } else {
                        // Every status other than "success", not only "failed", empties the list
                        // and shows the server's "message" text; if "message" is missing, the
                        // catch stops the spinner instead.
                        transactions.clear();
                        adapter.refresh();
                        refreshLayout.setRefreshing(false);
                        String msg = jsonObject.getString("message");


                        Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    refreshLayout.setRefreshing(false);
                    e.printStackTrace();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Only stops the spinner; the list stays as cleared before the request.
                refreshLayout.setRefreshing(false);

            }
        }) {
            @Override
            protected Map<String, String> getParams()
            {
                // The search body has no from, to or start, so matches do not depend on the chosen
                // dates or on offset.
                Map<String, String> prams = new HashMap<String, String>();

                prams.put("user_name", user_name);
                prams.put("txn_no", txtId);

                prams.put("token", AppController.fallbackTag);
                prams.put("version_code", AppUtils.getFixedCode(requireActivity()));
                prams.put("app_token", getResources().getString(R.string.def_token));
                prams.put("user_mob", userSession.getUserMobile());
                return prams;
            }
        };

        // add the request object to the queue to be executed
        AppController.getInstance().addRequestWithTag(postReq, "req_latest_recharges");
    }
    /**
     * Runs on the worker thread from checkConnection, so the UI work is posted back to the UI
     * thread. Nothing happens when getActivity() returns null.
     */
    private void showRefreshError() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The toast is shown only if refreshLayout.isRefreshing() is still true when the posted
                    // runnable runs.
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                        Toast.makeText(activity, "Check your internet Connection / Server Not Responding. Tryagain", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
    }

    /**
     * Called from checkConnection's worker thread, so the work is posted to the UI thread before
     * it reads the date views. The range comes from the text shown in the two fields. offset goes
     * to 0 and scrollType to null, so paging waits for the new response. isLoading is left as it
     * is, unlike in the filter button's handler.
     */
    private void reloadFromInputs() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fromDate = fromDateView.getText().toString();
                    toDate = toDateView.getText().toString();
                    filterType = sortSpinner.getSelectedItem().toString();
                    offset = 0;
                    scrollType=null;
                    fetchTransactions(userId, fromDate, toDate, filterType);
                }
            });
        }
    }

    /**
     * Only passes the hint to the superclass; no loading is tied to visibility here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
    /**
     * The fade-out starts and the view is set GONE in the same call. It runs before each
     * first-page load and each search.
     */
    public void hideSwipeHandle(View v) {
        Animation hideAnimation = AnimationUtils.loadAnimation(requireActivity(), R.anim.fade_out);
        v.startAnimation(hideAnimation);
        v.setVisibility(View.GONE);
    }
    /**
     * Works on the swipeHandle field, not on a passed view.
     */
    public void showSwipeHandle() {
        swipeHandle.setVisibility(View.VISIBLE);
    }
    /**
     * Shows the swipeHandle field but animates v, so the two match only when v is swipeHandle, as
     * at its call in onCreateView.
     */
    public void animateSwipeHandle(final View v) {
        showSwipeHandle();
        Animation showAnimation = AnimationUtils.loadAnimation(requireActivity(), R.anim.slide_out_down);
        v.startAnimation(showAnimation);
    }
    /**
     * Looks up the views, builds the adapter over an empty list and registers every listener. No
     * request is sent here, so the list stays empty until the filter button, a swipe or a search.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_transaction_status, container, false);

        // session object to help in session management
        userSession = new SessionManager(requireActivity());
        themePrefs = new ThemePreferences(requireActivity().getApplicationContext());
        sortSpinner = (Spinner) view.findViewById(R.id.sort_spinner);
        // The spinner is hidden, yet every load still reads its selected item into filterType.
        sortSpinner.setVisibility(View.GONE);
        progressBar = (ProgressBar) view.findViewById(R.id.item_progress_bar);

        recyclerView = (RecyclerView) view.findViewById(R.id.transactionStatusRecycler);
        swipeHandle = (ImageView) view.findViewById(R.id.swipehandts);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        fromDateView = (TextView) view.findViewById(R.id.fromDateID);
        toDateView = (TextView) view.findViewById(R.id.toDateID);
        filterButton = (Button) view.findViewById(R.id.filterBtn);
        AppUtils.hideKeyboard(requireActivity());
        // The fab is looked up in the hosting view returned by requireActivity(), not in this fragment's
        // layout. It must exist there before the click listener and theme tint are applied.
        fab = requireActivity().findViewById(R.id.transactionFab);
        // get user ID from session
        userId = userSession.getUserId();

        // prepare the list for recycler view
        transactions = new ArrayList<>();

        // create the adapter for recyclerview
        adapter = new TransactionAdapter3(this, transactions, "show");


        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // attach the adapter to recycler view
        recyclerView.setAdapter(adapter);
        // The handle slides in once when the view is created and is hidden again when a load or
        // search starts.
        animateSwipeHandle(swipeHandle);
        setHasOptionsMenu(true);

        // initiate swipe to refresh
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Leads to checkConnection, whose worker thread then calls either reloadFromInputs
                // or showRefreshError.
                refreshTransactions();
            }
        });
        // disable touch event on recylerview is swipe is running
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes the touch, so the list ignores touches while
                // refreshLayout.isRefreshing() is true.
                return refreshLayout.isRefreshing();
            }
        });
        // Opens a numeric-input dialog. Search passes the typed text unchanged, possibly empty, to
        // searchTransactions together with the session user id.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                androidx.appcompat.app.AlertDialog.Builder builder =
                        new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                final EditText txt = new EditText(requireActivity());
                // Limits the keyboard to digits, which matches the transaction ids and mobile
                // numbers named in the dialog message.
                txt.setInputType(InputType.TYPE_CLASS_NUMBER);
                builder.setTitle("Recharge Search");
                builder.setMessage("Transaction ID / Recharge Mobile No. / Retailer Mobile No.");
                builder.setView(txt);


                builder.setPositiveButton("Search", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final String p = txt.getText().toString();
                        searchTransactions(userId,p);
                    }
                });
                // The handler is empty; AlertDialog buttons close the dialog by themselves.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.show();

            }
        });
        Calendar c = Calendar.getInstance();
        // System.out output goes to logcat on Android.
        System.out.println("Current time => " + c.getTime());
        // "dd-M-yyyy" pads the day but not the month, while the pickers below write a two-digit
        // month. For month 3 the field first shows "3" and shows "03" after a pick; both forms are
        // sent to the server as shown.
        SimpleDateFormat df = new SimpleDateFormat("dd-M-yyyy");
        String formattedDate = df.format(c.getTime());
        String fromDateText=df.format(c.getTime());
        String toDateText=df.format(c.getTime());

        fromDateView.setText(fromDateText);
        toDateView.setText(toDateText);
        // Captured once here, so each picker opens at the date the view was created, not at the
        // date currently shown in its field.
        final int year = c.get(Calendar.YEAR);
        final int month = c.get(Calendar.MONTH);
        final int day = c.get(Calendar.DAY_OF_MONTH);

        fromDateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(requireActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int month, int dayOfMonth) {
                        // Add one month to index for proper date format
                        String yearText = String.valueOf(year);
                        // DatePicker months count from 0, so month index 2 becomes "3" here and
                        // "03" after the padding below; day 5 becomes "05".
                        String monthText = String.valueOf(month + 1);
                        String dayText = String.valueOf(dayOfMonth);
                        if (Integer.parseInt(monthText) < 10) {
                            monthText = "0" + monthText;
                        }
                        if (Integer.parseInt(dayText) < 10) {
                            dayText = "0" + dayText;
                        }
                        // Only the text changes; the new date is read back into fromDate on the
                        // next load.
                        fromDateView.setText(dayText + "-" + monthText + "-" + yearText);
                    }
                }, year, month, day);
                dialog.show();
            }
        });
        toDateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(requireActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int month, int dayOfMonth) {
                        // Add one month to index for proper date format
                        String yearText = String.valueOf(year);
                        // Same formatting as the from picker, so both fields end up in the same
                        // day-month-year form after a pick.
                        String monthText = String.valueOf(month + 1);
                        String dayText = String.valueOf(dayOfMonth);
                        if (Integer.parseInt(monthText) < 10) {
                            monthText = "0" + monthText;
                        }
                        if (Integer.parseInt(dayText) < 10) {
                            dayText = "0" + dayText;
                        }
                        // Read back into toDate on the next load or next-page request.
                        toDateView.setText(dayText + "-" + monthText + "-" + yearText);
                    }
                }, year, month, day);
                dialog.show();
            }
        });

        // The full reset: both dates are read, offset is zeroed, scrollType is cleared and
        // isLoading is set to false, then a first page loads. Of the load paths, only this one
        // clears isLoading.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSwipeHandle(swipeHandle);
                fromDate = fromDateView.getText().toString();
                toDate = toDateView.getText().toString();
                filterType = sortSpinner.getSelectedItem().toString();
                offset = 0;
                scrollType=null;
                isLoading = false;
                // Scrolls only when there are rows, so the list is at its first row when the new
                // page replaces the old one.
                if(transactions.size()>0) {
                    recyclerView.scrollToPosition(0);
                }
                fetchTransactions(userId, fromDate, toDate,filterType);
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                // A next page is requested only when the position reported by lm.findLastVisibleItemPosition() equals the
                // last list index and no page request is in flight.
                if (lm != null && lm.findLastVisibleItemPosition() == transactions.size() - 1 && !isLoading) {
                    // Pages only when the last ledger response said "scroll"; a search or a reset
                    // leaves scrollType null.
                    if(scrollType!=null && scrollType.equals("scroll")) {
                        // With 20 rows loaded (indices 0 to 19) and row 19 visible, offset becomes
                        // 20 and is sent as start=20.
                        offset = transactions.size();

                        // An empty list can pass the check above, because
                        // findLastVisibleItemPosition returns -1 when no item is shown, and that
                        // equals 0 - 1; this guard sends no request in that case.
                        if (transactions.size()>0) {
                            fromDate = fromDateView.getText().toString();
                            toDate = toDateView.getText().toString();
                            filterType = sortSpinner.getSelectedItem().toString();
                            // The dates passed are read from the text views again, the same values
                            // just stored in fromDate and toDate.
                            fetchNextPage(userId, fromDateView.getText().toString(), toDateView.getText().toString(), filterType);
                        }
                    }
                }
            }
        });
        // Called last, after fab and filterButton are assigned, because applyThemeColor uses both.
        applyThemeColor();
        return view;
    }
}
