/*
 * Shows a user's transaction report in a list that can be refreshed, filtered by a date range,
 * paged by scrolling and searched through a dialog. Pull-to-refresh first checks network and
 * server reachability on a background thread, then returns to the UI thread to fetch page one.
 * Scrolling to the last row fetches and appends the next page. The fields transactions, start,
 * scrollType and isLoading are shared by the fetch methods and the listeners set up in
 * onCreateView. scrollType, read from each ledger response, decides whether more pages may be
 * requested, and isLoading stops a second page request while one is running.
 */
package app.recharge;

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
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import theme.ThemePreferences;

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

import app.adapters.TransactionAdapter3;
import app.util.AppUtils;
import api.ApiUrls;
import session.SessionManager;
import model.TransactionItem;

/**
 * Every request goes through the same Volley pattern: a POST whose form parameters come from an
 * overridden getParams(), and a listener that parses a JSON object with status, message and scroll
 * keys into TransactionItem rows.
 */
public class RechargeStatusFragment extends Fragment {
    ProgressBar progressBar;
    RecyclerView recyclerView;
    /**
     * The one list object handed to the adapter in onCreateView, so every change here must be
     * followed by adapter.notifyDataSetChanged() for the view to match.
     */
    private List<TransactionItem> transactions;
    private TransactionAdapter3 adapter;
    private ThemePreferences themePrefs;
    Spinner filterSpinner;
    Button filterButton;
    SessionManager session;
    String userName;
    /**
     * Read from filterSpinner before each fetch and passed to the fetch methods as filter_type.
     */
    String filterType = "cashwithdraw";
    /**
     * Row offset sent as the start parameter: set to 0 before a first-page fetch and to the
     * current row count before a page fetch.
     */
    int start = 0;
    /**
     * Copied from the scroll key of each ledger response. Paging happens only while it equals
     * "scroll". Null means no paging, and it is set to null before every new query and search.
     */
    String scrollType = null;
    /**
     * True only while a page request from fetchLedgerPage is in flight, so repeated scroll events
     * at the bottom do not queue duplicate requests for the same offset.
     */
    boolean isLoading = false;
    ImageView loadingImage;
    SwipeRefreshLayout swipeRefresh;
    FloatingActionButton fab;
    TextView fromDateView;
    TextView toDateView;
    /**
     * The date range as text, copied from fromDateView and toDateView just before a fetch.
     */
    String fromDate;
    String toDate;

    /**
     * Runs the reachability checks off the UI thread and branches to reloadFilters or
     * showTimeoutError, each of which posts back to the UI thread itself. The activity is captured
     * before the thread starts because requireActivity() throws once the fragment is detached.
     */
    private void checkConnection() {
        final FragmentActivity activity = requireActivity();
        new Thread(() -> {
            boolean isConnected = AppUtils.isNetworkConnected(activity);
            int serverStatus = AppUtils.pingServer(activity);

            // Both a network connection and an HTTP 200 from the ping are needed, so any other
            // status code, such as 500, also shows the timeout message.
            if (isConnected && serverStatus == 200) {
                reloadFilters();
            } else {
                showTimeoutError();
            }
        }).start();
    }

    /**
     * Tints the search button and the filter button from the first colour of a named resource
     * array. It does this only when the theme preference holds the text "true".
     */
    private void applyTheme() {
        String isEnabled = themePrefs.getThemeEnabled();
        String colorName = themePrefs.getThemeColor();

        if ("true".equals(isEnabled)) {

            TypedArray colors = null;
            Resources res = requireActivity().getResources();
            // The name is lower-cased before matching, so "Blue" and "BLUE" both pick
            // R.array.blue. A name outside the twelve cases leaves colors null, and the default
            // styling stays.
            switch (colorName.toLowerCase()) {
                case "purple":
                    colors = res.obtainTypedArray(R.array.purple);
                    break;
                case "grey":
                    colors = res.obtainTypedArray(R.array.grey);
                    break;
                case "red":
                    colors = res.obtainTypedArray(R.array.red);
                    break;
                case "green":
                    colors = res.obtainTypedArray(R.array.green);
                    break;
                case "blue":
                    colors = res.obtainTypedArray(R.array.blue);
                    break;
                case "brown":
                    colors = res.obtainTypedArray(R.array.brown);
                    break;
                case "skyblue":
                    colors = res.obtainTypedArray(R.array.skyblue);
                    break;
                case "lime":
                    colors = res.obtainTypedArray(R.array.lime);
                    break;
                case "pink":
                    colors = res.obtainTypedArray(R.array.pink);
                    break;
                case "orange":
                    colors = res.obtainTypedArray(R.array.orange);
                    break;
                case "light":
                    colors = res.obtainTypedArray(R.array.light);
                    break;
                case "dark":
                    colors = res.obtainTypedArray(R.array.dark);
                    break;
            }

            if (colors != null) {
                // Only entry 0 of the array is used. Color.parseColor accepts forms such as
                // "#RRGGBB" and throws IllegalArgumentException for text it cannot parse.
                String baseColor = colors.getString(0);
                int parsedColor = Color.parseColor(baseColor);
                ColorStateList ar1 = ColorStateList.valueOf(Color.parseColor(baseColor));
                fab.setBackgroundTintList(ar1);
                filterButton.setBackgroundColor(parsedColor);
                colors.recycle(); // Always recycle TypedArray
            }
        }
    }

    /**
     * Fetches the first page for the given date range and replaces the list with it. Callers set
     * start to 0 first, and both the refresh path and the filter button do so.
     */
    private void fetchLedger(final String user_name, final String from, final String to, final String filter_type) {
        Log.d("getLedger", "isLoading: " + isLoading);
        Log.d("getLedger", "start: " + start);
        Log.d("getLedger", "scrollType: " + scrollType);
        // The refresh spinner is turned on here, and every branch of both listeners below turns it
        // off again, including parse and network errors.
        swipeRefresh.setRefreshing(true);
        animateOut(loadingImage);
        StringRequest strReq = new StringRequest(Request.Method.POST, new ApiUrls().transactionReportUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d("Latest Response", response);
                        try {
                            JSONObject jObj = new JSONObject(response);
                            String status = jObj.getString("status");
                            if (status.equals("success")) {
                                // The old rows are cleared only once a success response arrives,
                                // so the previous results stay visible while the request is
                                // pending.
                                transactions.clear();
                                swipeRefresh.setRefreshing(false);
                                JSONArray jsonArray = (JSONArray) jObj.get("message");
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    JSONObject jsonObj = jsonArray.getJSONObject(j);
                                    // getString throws JSONException when a key is missing, which
                                    // ends the whole loop in the catch below. The three optString
                                    // fields become an empty string instead, so they may be left
                                    // out.
                                    String id = jsonObj.getString("id");
                                    String type = jsonObj.getString("type");
                                    String spTicket = jsonObj.getString("serviceprovider");
                                    String number = jsonObj.getString("mobilenumber");
                                    String amount = jsonObj.getString("amount");
                                    String retName = jsonObj.getString("ret_name");
                                    String retMobile = jsonObj.getString("ret_mobile");
                                    String curBal = jsonObj.getString("cur_bal");
                                    String rDate = jsonObj.getString("rdate");
                                    String ticket = jsonObj.getString("ticket");
                                    String status2 = jsonObj.getString("result");
                                    String auth_code = jsonObj.getString("auth_code");
                                    String recharge_number = jsonObj.optString("recharge_number");
                                    String e_name = jsonObj.optString("e_name");
                                    String regional_code = jsonObj.optString("regional_code");

                                    TransactionItem transactionItem = new TransactionItem(id, type, ticket, spTicket, number,
                                            amount, rDate, status2, auth_code, retName, retMobile, curBal, recharge_number, e_name, regional_code, "", "");
                                    transactions.add(transactionItem);

                                }
                                adapter.notifyDataSetChanged();
                                // This decides whether scrolling to the bottom later triggers
                                // fetchLedgerPage. It is read after the rows are added, so a
                                // missing scroll key still leaves the new rows shown.
                                scrollType = jObj.getString("scroll");
                            } else if (status.equals("failed")) {
                                Toast toast;
                                transactions.clear();
                                adapter.notifyDataSetChanged();
                                swipeRefresh.setRefreshing(false);
                                scrollType = jObj.getString("scroll");
                                String errormsg = jObj.getString("message");
                                toast = Toast.makeText(requireActivity(), errormsg, Toast.LENGTH_SHORT);
                                toast.show();
                            } else {
                                swipeRefresh.setRefreshing(false);
                                Toast toast;
                                toast = Toast.makeText(requireActivity(), "Connection Problem / Server Problem", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } catch (JSONException e) {
                            swipeRefresh.setRefreshing(false);
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefresh.setRefreshing(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", user_name);
                params.put("from", from);
                params.put("to", to);
                params.put("filter_type", "cashwithdraw");
                params.put("txn_no", "");
                params.put("start", String.valueOf(start));
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());
                Log.d("reqparam", params.toString());
                return params;
            }
        };
        // All three request kinds share this tag.
        AppController.getInstance().addRequestWithTag(strReq, "req_latest_recharges");
    }

    /**
     * The error argument is ignored. It only lets the Volley error lambda in fetchLedgerPage hand
     * its error straight through.
     */
    private void hideRefreshing(VolleyError error) {
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Fetches the page at offset start and appends it to the rows already shown, without clearing
     * them. The bottom-of-list scroll listener is its only caller.
     */
    private void fetchLedgerPage(final String user_name, final String from, final String to, final String filter_type) {
        // Set before the request is queued so that onScrolled calls arriving during the request
        // see a load in progress and return early.
        isLoading = true;
        progressBar.setVisibility(View.VISIBLE);
        StringRequest strReq = new StringRequest(Request.Method.POST, new ApiUrls().transactionReportUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d("Latest Response", response);
                        try {
                            // The footer progress bar is hidden before parsing, so it disappears
                            // even when the body turns out not to be JSON.
                            progressBar.setVisibility(View.GONE);
                            JSONObject jObj = new JSONObject(response);
                            String status = jObj.getString("status");
                            if (status.equals("success")) {
                                // The rows are appended, not cleared. For example, with 20 rows
                                // shown, start is 20, and a reply of 20 more leaves 40 rows.
                                JSONArray jsonArray = (JSONArray) jObj.get("message");
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    JSONObject jsonObj = jsonArray.getJSONObject(j);
                                    String id = jsonObj.getString("id");
                                    String type = jsonObj.getString("type");
                                    String spTicket = jsonObj.getString("serviceprovider");
                                    String number = jsonObj.getString("mobilenumber");
                                    String amount = jsonObj.getString("amount");
                                    String retName = jsonObj.getString("ret_name");
                                    String retMobile = jsonObj.getString("ret_mobile");
                                    String curBal = jsonObj.getString("cur_bal");
                                    String rDate = jsonObj.getString("rdate");
                                    String ticket = jsonObj.getString("ticket");
                                    String status2 = jsonObj.getString("result");
                                    String auth_code = jsonObj.getString("auth_code");
                                    String recharge_number = jsonObj.optString("recharge_number");
                                    String e_name = jsonObj.optString("e_name");
                                    String regional_code = jsonObj.optString("regional_code");

                                    TransactionItem transactionItem = new TransactionItem(id, type, ticket, spTicket, number, amount, rDate, status2, auth_code, retName, retMobile, curBal, recharge_number, e_name, regional_code, "", "");
                                    transactions.add(transactionItem);

                                }
                                adapter.notifyDataSetChanged();
                                scrollType = jObj.getString("scroll");
                                // isLoading is cleared on success, on "failed" and on a network
                                // error, which is what allows the next bottom-of-list scroll to
                                // fetch again.
                                isLoading = false;
                            } else if (status.equals("failed")) {
                                Toast toast;
                                // A "failed" page keeps the rows already loaded and takes the new
                                // scroll value, which ends paging when it is not "scroll".
                                adapter.notifyDataSetChanged();
                                String errormsg = jObj.getString("message");
                                scrollType = jObj.getString("scroll");
                                isLoading = false;
                                toast = Toast.makeText(requireActivity(), errormsg, Toast.LENGTH_SHORT);
                                toast.show();
                            } else {
                                Toast toast;
                                toast = Toast.makeText(requireActivity(), "Connection Problem / Server Problem", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } catch (JSONException e) {
                            swipeRefresh.setRefreshing(false);
                            e.printStackTrace();
                        }
                    }
                }, error -> {
                    // On a network error the progress bar is hidden and isLoading is cleared, so
                    // scrolling to the bottom again retries the same offset.
                    progressBar.setVisibility(View.GONE);
                    isLoading = false;
                    hideRefreshing(error);
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", user_name);
                params.put("from", from);
                params.put("to", to);
                params.put("filter_type", "cashwithdraw");
                params.put("txn_no", "");
                params.put("start", String.valueOf(start));
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());
                Log.d("reqparam", params.toString());
                return params;
            }
        };
        AppController.getInstance().addRequestWithTag(strReq, "req_latest_recharges");
    }


    /**
     * Pull-to-refresh enters through here.
     */
    private void startConnectionCheck() {
        checkConnection();
    }


    /**
     * Looks up transactions by the number typed in the search dialog through the search endpoint.
     * The results replace the list.
     */
    private void searchTransactions(final String username, final String txnid) {
        transactions.clear();
        adapter.notifyDataSetChanged();
        // Search replies never set scrollType, so clearing it here keeps onScrolled from paging
        // the ledger while search results are shown.
        scrollType = null;
        swipeRefresh.setRefreshing(true);
        // Hides the loading image in the same way the ledger fetch does.
        animateOut(loadingImage);
        StringRequest strReq = new StringRequest(Request.Method.POST, new ApiUrls().transactionSearchUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d("Latest Response", response);
                        try {
                            JSONObject jObj = new JSONObject(response);
                            String status = jObj.getString("status");
                            // On success the rows are appended to the list that was emptied before
                            // the request, so the list holds only the search hits.
                            if (status.equals("success")) {
                                swipeRefresh.setRefreshing(false);
                                JSONArray jsonArray = (JSONArray) jObj.get("message");
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    JSONObject jsonObj = jsonArray.getJSONObject(j);
                                    String id = jsonObj.getString("id");
                                    String type = jsonObj.getString("type");
                                    String spTicket = jsonObj.getString("serviceprovider");
                                    String number = jsonObj.getString("mobilenumber");
                                    String amount = jsonObj.getString("amount");
                                    String retName = jsonObj.getString("ret_name");
                                    String retMobile = jsonObj.getString("ret_mobile");
                                    String curBal = jsonObj.getString("cur_bal");
                                    String rDate = jsonObj.getString("rdate");
                                    String status2 = jsonObj.getString("result");
                                    String auth_code = jsonObj.getString("auth_code");
                                    String ticket = jsonObj.getString("ticket");
                                    String recharge_number = jsonObj.optString("recharge_number");
                                    String e_name = jsonObj.optString("e_name");
                                    String regional_code = jsonObj.optString("regional_code");

                                    TransactionItem transactionItem = new TransactionItem(id, type, ticket, spTicket, number,
                                            amount, rDate, status2, auth_code, retName, retMobile, curBal, recharge_number, e_name, regional_code, "", "");
                                    transactions.add(transactionItem);
                                    // adapter.notifyDataSetChanged() is called once per appended row here, rather
                                    // than once after the loop as in the ledger fetches.
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                transactions.clear();
                                adapter.notifyDataSetChanged();
                                swipeRefresh.setRefreshing(false);
                                String errormsg = jObj.getString("message");
                                Toast.makeText(requireActivity(), errormsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            swipeRefresh.setRefreshing(false);
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefresh.setRefreshing(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Unlike the ledger requests, search sends no date range and no start offset. It
                // sends only the user, the typed value as txn_no and the common token fields.
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", username);
                params.put("txn_no", txnid);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());
                return params;
            }
        };
        AppController.getInstance().addRequestWithTag(strReq, "req_latest_recharges");
    }

    /**
     * Runs on the checking thread, so it must switch to the UI thread. It does nothing when
     * getActivity() is null, and the toast only appears if the refresh spinner is still showing.
     */
    private void showTimeoutError() {

        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                        Toast.makeText(activity, "Check your internet Connection / Server Not Responding. Tryagain", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Called from the checking thread, so it posts to the UI thread before touching views. It
     * reads the current date texts and spinner selection, resets paging to the first page and
     * fetches it.
     */
    private void reloadFilters() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fromDate = fromDateView.getText().toString();
                    toDate = toDateView.getText().toString();
                    filterType = filterSpinner.getSelectedItem().toString();
                    start = 0;
                    scrollType = null;
                    fetchLedger(userName, fromDate, toDate, filterType);
                }
            });
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * The fade-out animation is started and the view is set GONE straight away.
     */
    public void animateOut(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(requireActivity(),
                R.anim.fade_out));
        view.setVisibility(View.GONE);
    }

    public void showLoadingImage() {
        loadingImage.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the loading image visible, then plays the slide_out_down animation on the given view.
     */
    public void showLoadingAnimated(View view) {
        showLoadingImage();
        view.startAnimation(AnimationUtils.loadAnimation(requireActivity(), R.anim.slide_out_down));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transaction_status, container, false);
        session = new SessionManager(requireActivity());
        themePrefs = new ThemePreferences(requireActivity().getApplicationContext());
        filterSpinner = view.findViewById(R.id.sort_spinner);
        // The spinner is hidden but still read through getSelectedItem().toString() before each
        // fetch. It therefore needs a selected item, because a null selection would throw there.
        filterSpinner.setVisibility(View.GONE);
        progressBar = (ProgressBar) view.findViewById(R.id.item_progress_bar);
        recyclerView = view.findViewById(R.id.transactionStatusRecycler);
        loadingImage = view.findViewById(R.id.swipehandts);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        fromDateView = view.findViewById(R.id.fromDateID);
        toDateView = view.findViewById(R.id.toDateID);
        filterButton = view.findViewById(R.id.filterBtn);
        AppUtils.hideKeyboard(requireActivity());
        // The search button is looked up in the host activity's layout, not in this fragment's
        // view, so the activity must contain transactionFab.
        fab = (FloatingActionButton) requireActivity().findViewById(R.id.transactionFab);

        userName = session.getUserName();

        transactions = new ArrayList<>();
        // The adapter is given the list itself, which the fetch methods then clear and fill in
        // place.
        adapter = new TransactionAdapter3(this, transactions, "show");
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(requireActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(mLayoutManager);

        recyclerView.setAdapter(adapter);

        // The loading image stays visible until the first fetch or search hides it through
        // animateOut.
        showLoadingAnimated(loadingImage);

        setHasOptionsMenu(true);

        // A swipe does not fetch directly. It runs the reachability check first, and only a
        // connected network with a reachable server leads to reloadFilters and fetchLedger.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startConnectionCheck();
            }
        });

        // Returning true consumes the touch, so while the refresh spinner shows, the user cannot
        // drag the list, and a drag cannot trigger a page load from onScrolled.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disable touch events during refresh
                return swipeRefresh.isRefreshing();
            }
        });
        // Opens a dialog with a number-only field. Search sends the typed text as entered, even
        // when it is empty.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alert = new AlertDialog.Builder(requireActivity());
                final EditText input = new EditText(requireActivity());
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                alert.setTitle("Recharge Search");
                alert.setMessage("Transaction ID / Recharge Mobile No. / Retailer Mobile No.");
                alert.setView(input);
                alert.setPositiveButton("Search", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString();
                        searchTransactions(userName, value);
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                alert.show();
            }
        });
        // Both date fields start at the current day, so an untouched filter requests a single
        // day's transactions.
        Calendar cal1 = Calendar.getInstance();
        System.out.println("Current time => " + cal1.getTime());
        // Pattern dd-M-yyyy: a two-digit day, the month number without a leading zero and a
        // four-digit year, separated by hyphens.
        DateFormat df = new SimpleDateFormat("dd-M-yyyy");
        df.format(cal1.getTime());
        String initial_date1 = df.format(cal1.getTime());
        String initial_date2 = df.format(cal1.getTime());
        fromDateView.setText(initial_date1);
        toDateView.setText(initial_date2);
        // Captured once when the view is created, so both pickers always open on this day rather
        // than on the date last chosen.
        final int day = cal1.get(Calendar.DAY_OF_MONTH);
        final int month = cal1.get(Calendar.MONTH);
        final int year = cal1.get(Calendar.YEAR);
        fromDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(requireActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String year1 = String.valueOf(year);
                        String month1 = String.valueOf((monthOfYear + 1));
                        String day1 = String.valueOf(dayOfMonth);
                        // Day and month are padded to two digits. For example, day 7 of month
                        // index 8 gives "07-09-" before the year.
                        if (Integer.parseInt(month1) < 10) {
                            month1 = "0" + month1;
                        }
                        if (Integer.parseInt(day1) < 10) {
                            day1 = "0" + day1;
                        }
                        fromDateView.setText(day1 + "-" + month1 + "-" + year1);
                    }
                }, year, month, day).show();
            }
        });

        toDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(requireActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String year1 = String.valueOf(year);
                        String month1 = String.valueOf((monthOfYear + 1));
                        String day1 = String.valueOf(dayOfMonth);
                        if (Integer.parseInt(month1) < 10) {
                            month1 = "0" + month1;
                        }
                        if (Integer.parseInt(day1) < 10) {
                            day1 = "0" + day1;
                        }
                        toDateView.setText(day1 + "-" + month1 + "-" + year1);
                    }
                }, year, month, day).show();
            }
        });
        // Starts a fresh first-page query from the current date texts. Paging state is reset here,
        // and isLoading is cleared, so a page request still in flight does not block scrolling on
        // the new results.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateOut(loadingImage);
                fromDate = fromDateView.getText().toString();
                toDate = toDateView.getText().toString();
                filterType = filterSpinner.getSelectedItem().toString();
                start = 0;
                scrollType = null;
                isLoading = false;
                // Scrolls to the top first so the new first page shows from its top. The call is
                // skipped when the list is empty.
                if (transactions.size() > 0) {
                    recyclerView.scrollToPosition(0);
                }
                fetchLedger(userName, fromDate, toDate, filterType);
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
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (linearLayoutManager != null) {
                    // The next page is requested only when findLastVisibleItemPosition() equals the last index. An empty
                    // list gives -1 here, and the size > 0 check below stops that case from
                    // fetching.
                    if (linearLayoutManager.findLastVisibleItemPosition() == transactions.size() - 1) {
                        //bottom of list!
                        if (!isLoading) {
                            if (scrollType != null) {
                                if (scrollType.equals("scroll")) {
                                    // The offset is the current row count. For example, 25 loaded
                                    // rows request start 25, which fetchLedgerPage sends and then
                                    // appends after row 24.
                                    start = transactions.size();
                                    if (transactions.size() > 0) {
                                        fromDate = fromDateView.getText().toString();
                                        toDate = toDateView.getText().toString();
                                        filterType = filterSpinner.getSelectedItem().toString();
                                        // The date texts are read again from the views here, so a
                                        // range changed since the last filter press applies to
                                        // this page too.
                                        fetchLedgerPage(userName, fromDateView.getText().toString(), toDateView.getText().toString(), filterType);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        // Called last because it needs fab and filterButton, which are bound above.
        applyTheme();
        return view;
    }
}
