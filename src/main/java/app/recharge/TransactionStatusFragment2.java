/*
 * Shows a user's transaction report in a list that pages in from a server over Volley POST
 * requests. The user can filter by a date range and a spinner value, search by a number, pull to
 * refresh, and scroll down to load more. The filter button calls fetchLedger, which replaces the
 * list with the first page. Pull-to-refresh first runs a connectivity check on a worker thread,
 * then posts reloadAfterConnect back to the UI thread, and that also calls fetchLedger. Scrolling
 * to the last row calls fetchNextPage, which appends rows. The search dialog calls searchLedger,
 * which refills the list from a separate search endpoint. All of these paths share the
 * transactions list, startIndex, scrollType and isLoading.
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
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

import app.adapters.TransactionAdapter3;
import app.util.AppUtils;
import model.TransactionItem;
import api.ApiUrls;
import session.SessionManager;
import com.android.volley.toolbox.StringRequest;

/**
 * A Fragment whose request callbacks and scroll listener coordinate through the mutable fields
 * below. The fields are set up in onCreateView, so every other method assumes that method has
 * already run.
 */
public class TransactionStatusFragment2 extends Fragment {
    Spinner sortSpinner;
    ProgressBar progressBar;
    RecyclerView transactionRecycler;
    ImageView swipeHint;
    SwipeRefreshLayout swipeRefresh;
    FloatingActionButton searchFab;
    TextView fromDateView,toDateView;
    Button filterButton;
    /**
     * This same list instance is handed to the adapter in onCreateView. Every path therefore
     * changes it in place and then calls notifyDataSetChanged; assigning a new list here would
     * leave the adapter showing the old one.
     */
    private List<TransactionItem> transactions;
    private TransactionAdapter3 adapter;
    /**
     * Read only by applyThemeColor, for the theme on/off flag and the colour name.
     */
    private ThemePreferences sessionStore;
    /**
     * Supplies the user name at view creation and the user mobile sent with every request.
     */
    SessionManager userStore;
    String userName;
    private String searchText="";
    /**
     * Replaced with the spinner's selected text before each report fetch, so this starting value
     * matters only until the first fetch.
     */
    String sortType="all";
    /**
     * Hold the date texts last read from the two date views, in the form the views display them.
     */
    String toDate,fromDate;
    /**
     * The row offset sent as "start". It is 0 for the first page and is set to the current row
     * count before each next page; with 20 rows loaded, the next request sends start=20.
     */
    int startIndex=0;
    /**
     * Copied from the "scroll" key of the last report answer. Only the exact string "scroll" lets
     * the scroll listener ask for another page. It is set to null on reset and on search, which
     * turns paging off.
     */
    String scrollType=null;
    /**
     * True while a next-page request is in flight, so further scroll events do not send a
     * duplicate request.
     */
    boolean isLoading=false;

    /**
     * Runs the network check and the server ping on a new thread, then hands off to
     * reloadAfterConnect or showConnectionError; each of those posts its UI work back to the main
     * thread. The activity is captured before the thread starts, so the worker never calls
     * requireActivity itself.
     */
    private void checkConnectivity() {
        final FragmentActivity activity = requireActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isInternetAvailable = AppUtils.isNetworkConnected(activity);
                int serverResponseCode = AppUtils.pingServer(activity);

                // Both conditions must hold. A ping that returns any code other than 200 (for
                // example 500) goes to the error path even when a network is connected.
                if (isInternetAvailable && serverResponseCode == 200) {
                    reloadAfterConnect();
                } else {
                    showConnectionError();
                }
            }
        }).start();
    }

    /**
     * Tints the search button and the filter button only when the stored flag is exactly the
     * string "true". The colour is the first entry of the array resource matched to the lowercased
     * colour name; a name that matches none of the listed cases leaves both buttons unchanged.
     */
    private void applyThemeColor() {
        String enabled = sessionStore.getThemeEnabled();
        String colorName = sessionStore.getThemeColor();
        if ("true".equals(enabled)) {
            Resources res = requireActivity().getResources();
            TypedArray arr;
            // The name is lowercased before the switch, so "Blue" and "BLUE" both select the blue
            // array.
            switch (colorName.toLowerCase()) {
                case "blue":
                    arr = res.obtainTypedArray(R.array.blue);
                    break;
                case "red":
                    arr = res.obtainTypedArray(R.array.red);
                    break;
                case "green":
                    arr = res.obtainTypedArray(R.array.green);
                    break;
                case "orange":
                    arr = res.obtainTypedArray(R.array.orange);
                    break;
                case "purple":
                    arr = res.obtainTypedArray(R.array.purple);
                    break;
                case "dark":
                    arr = res.obtainTypedArray(R.array.dark);
                    break;
                case "pink":
                    arr = res.obtainTypedArray(R.array.pink);
                    break;
                case "skyblue":
                    arr = res.obtainTypedArray(R.array.skyblue);
                    break;
                case "grey":
                    arr = res.obtainTypedArray(R.array.grey);
                    break;
                case "light":
                    arr = res.obtainTypedArray(R.array.light);
                    break;
                case "lime":
                    arr = res.obtainTypedArray(R.array.lime);
                    break;
                case "brown":
                    arr = res.obtainTypedArray(R.array.brown);
                    break;
                default:
                    arr = null;
                    break;
            }
            if (arr != null) {
                // Entry 0 must be a colour string that Color.parseColor accepts, such as
                // "#RRGGBB"; any other format makes parseColor throw IllegalArgumentException.
                int color = Color.parseColor(arr.getString(0));

                ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(arr.getString(0)));
                searchFab.setBackgroundTintList(colorStateList);
                filterButton.setBackgroundColor(color);
                // The TypedArray goes back to the system here and must not be read after this
                // call.
                arr.recycle();
            }
        }
    }

    /**
     * Loads the first page for a date range and filter, then replaces the whole list with it. The
     * offset comes from startIndex, which callers reset to 0 first. The request object is built
     * now, but Volley calls getParams only when it writes the body, so startIndex is read at send
     * time.
     */
    private void fetchLedger(final String userName, final String from, final String to, final String sort) {
        Log.d("getLedger","isLoading: "+isLoading);
        Log.d("getLedger","start: "+startIndex);
        Log.d("getLedger","scrollType: "+scrollType);
        // Every branch of both listeners below turns this spinner off again. A missing branch
        // would leave the refresh indicator running.
        swipeRefresh.setRefreshing(true);
        fadeOutView(swipeHint);
        // An anonymous subclass of StringRequest, so that getParams can supply form fields for the
        // POST body.
        StringRequest str_req2=new StringRequest(
                Request.Method.POST,
                new ApiUrls().transactionReportUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Latest Response", response);

                        try{
                            Toast toast;
                            JSONObject jobj = new JSONObject(response);
                            String status = jobj.getString("status");

                            // Status values are compared exactly and case-sensitively; only
                            // "success" and "failed" get their own handling.
                            if (status.equals("success")) {
                                // The list is cleared only once a success answer arrives, so the
                                // old rows stay visible while the request is pending.
                                transactions.clear();
                                swipeRefresh.setRefreshing(false);

                                // On success "message" holds the array of rows; on "failed" it
                                // holds a text that is shown in a toast.
                                JSONArray message = (JSONArray)  jobj.get("message");
                                for ( int i = 0; i < message.length(); i++) {
                                    JSONObject homeTxnData = message.getJSONObject(i);
                                    // The keys read with getString are required: a missing one
                                    // throws JSONException, and the catch below only stops the
                                    // spinner and logs the error.
                                    String Transaction = homeTxnData.getString("id");
                                    String TransType = homeTxnData.getString("type");
                                    String Operator = homeTxnData.getString("serviceprovider");
                                    String Mobile = homeTxnData.getString("mobilenumber");
                                    String Amount = homeTxnData.getString("amount");
                                    String Rname = homeTxnData.getString("ret_name");
                                    String Rmobile = homeTxnData.getString("ret_mobile");
                                    String Balance = homeTxnData.getString("cur_bal");
                                    String Date = homeTxnData.getString("rdate");
                                    String Response = homeTxnData.getString("ticket");
                                    String Result = homeTxnData.getString("result");
                                    String auth_code = homeTxnData.getString("auth_code");
                                    // optString returns an empty string when the key is absent, so
                                    // these fields may be missing without ending the parse.
                                    String transaction_id = homeTxnData.optString("trans_id");
                                    String recharge_number = homeTxnData.optString("recharge_number");
                                    String e_name = homeTxnData.optString("e_name");
                                    String regional_code = homeTxnData.optString("regional_code");
                                    // The argument order is not the order of parsing: the "ticket"
                                    // value goes third, right after the type. The final argument
                                    // is always an empty string.
                                    TransactionItem transactionItem =new TransactionItem(Transaction, TransType, Response, Operator, Mobile, Amount, Date, Result, auth_code, Rname, Rmobile, Balance, recharge_number, e_name,regional_code ,transaction_id,"");
                                    transactions.add(transactionItem);

                                }
                                adapter.notifyDataSetChanged();
                                // Read after the rows are shown. If "scroll" is missing, getString
                                // throws at this point, and scrollType keeps its earlier value.
                                scrollType=jobj.getString("scroll");
                            }
                            else if(status.equals("failed")) {
                                transactions.clear();
                                adapter.notifyDataSetChanged();
                                swipeRefresh.setRefreshing(false);
                                scrollType=jobj.getString("scroll");
                                final String message = jobj.getString("message");
                                toast = Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                            else {
                                swipeRefresh.setRefreshing(false);
                                toast = Toast.makeText(requireActivity(),"Connection Problem / Server Problem", Toast.LENGTH_SHORT);
                                toast.show();
                            }


                        }
                        catch (JSONException e){
                            swipeRefresh.setRefreshing(false);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or HTTP error only the spinner stops; the list keeps
                        // whatever rows it had.
                        swipeRefresh.setRefreshing(false);
                    }
                }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("from", from);
                params.put("to",to);
                // The report request always sends an empty transaction number; only searchLedger
                // fills this field.
                params.put("txn_no","");
                params.put("start",String.valueOf(startIndex));
                String filter_type=sort;
                // An "op_type" extra on the hosting activity's intent overrides the spinner for
                // six categories, compared case-insensitively. For example, op_type "Water" sends
                // filter_type "water" whatever the spinner shows; any other value sends the
                // spinner text.
                Bundle b = requireActivity().getIntent().getExtras();
                if (b != null) {
                    String op_type = b.getString("op_type","");
                    Log.d("TAG","transonResponse: op_type"+op_type);
                    if("electricity".equals(op_type.toLowerCase())||"insurance".equals(op_type.toLowerCase())||"broadband".equals(op_type.toLowerCase())||"landline".equals(op_type.toLowerCase())||"water".equals(op_type.toLowerCase())||"cab".equals(op_type.toLowerCase())) {
                        filter_type=op_type.toLowerCase();
                    }
                    else{
                        Log.d("TAG","else filter_type: "+sort);
                        filter_type=sort;
                    }
                }
                params.put("filter_type",filter_type);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", userStore.getUserMobile());
                Log.d("TAG","transgetParams: "+params.keySet());
                return params;
            }
        };
        // Queued under the same tag as the next-page and search requests.
        AppController.getInstance().addRequestWithTag(str_req2,"req_latest_recharges");
    }

    /**
     * The error handler for fetchNextPage; like the other error paths it only stops the
     * pull-to-refresh spinner.
     */
    private void onVolleyError(VolleyError error) {
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Requests the page starting at startIndex and appends its rows after those already shown. It
     * uses the bottom progress bar instead of the refresh spinner, and keeps isLoading true until
     * a "success" or "failed" answer or a network error arrives.
     */
    private void fetchNextPage(final String userName, final String from, final String to, final String sort) {
        // Set before the request is queued, so scroll events that arrive during the round trip see
        // a request already in flight.
        isLoading = true;
        progressBar.setVisibility(View.VISIBLE);
        StringRequest str_req2=new StringRequest(
                Request.Method.POST,
                new ApiUrls().transactionReportUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Latest Response", response);

                        try{
                            Toast toast;
                            // Hidden before parsing, so even an answer that is not valid JSON
                            // removes the progress bar.
                            progressBar.setVisibility(View.GONE);
                            JSONObject jobj = new JSONObject(response);
                            String status = jobj.getString("status");

                            // Rows from this answer are added after the existing rows, not in
                            // their place.
                            if (status.equals("success")) {
                                JSONArray message = (JSONArray) jobj.get("message");
                                for (int i = 0; i < message.length(); i++) {
                                    JSONObject homeTxnData = message.getJSONObject(i);
                                    String Transaction = homeTxnData.getString("id");
                                    String TransType = homeTxnData.getString("type");
                                    String Operator = homeTxnData.getString("serviceprovider");
                                    String Mobile = homeTxnData.getString("mobilenumber");
                                    String Amount = homeTxnData.getString("amount");
                                    String Rname = homeTxnData.getString("ret_name");
                                    String Rmobile = homeTxnData.getString("ret_mobile");
                                    String Balance = homeTxnData.getString("cur_bal");
                                    String Date = homeTxnData.getString("rdate");
                                    String Response = homeTxnData.getString("ticket");
                                    String Result = homeTxnData.getString("result");
                                    String auth_code = homeTxnData.getString("auth_code");
                                    String recharge_number = homeTxnData.optString("recharge_number");
                                    String e_name = homeTxnData.optString("e_name");
                                    String regional_code = homeTxnData.optString("regional_code");
                                    TransactionItem transactionItem = new TransactionItem(Transaction, TransType, Response, Operator, Mobile, Amount, Date, Result, auth_code, Rname, Rmobile, Balance, recharge_number, e_name, regional_code, homeTxnData.optString("trans_id"), "");
                                    transactions.add(transactionItem);
                                }
                                adapter.notifyDataSetChanged();
                                scrollType = jobj.getString("scroll");
                                // Cleared only after the rows are appended and the scroll flag is
                                // read. The listener can then look at the new last row before it
                                // asks for more.
                                isLoading = false;
                            }
                            else if(status.equals("failed")) {
                                // On "failed" the list keeps the rows it already has.
                                adapter.notifyDataSetChanged();
                                final String message = jobj.getString("message");
                                // A "failed" page still updates the flag, so a value other than
                                // "scroll" stops any further paging.
                                scrollType=jobj.getString("scroll");
                                isLoading = false;
                                toast = Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                            else {
                                // For an unrecognised status only a toast appears; isLoading and
                                // the scroll flag keep their values.
                                toast = Toast.makeText(requireActivity(),"Connection Problem / Server Problem", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                        catch (JSONException e){
                            swipeRefresh.setRefreshing(false);
                            e.printStackTrace();
                        }
                    }
                },
                error -> {
                    // A network error hides the progress bar and clears isLoading, so the next
                    // scroll to the end can retry the same offset.
                    progressBar.setVisibility(View.GONE);
                    isLoading = false;
                    onVolleyError(error);
                }){
            @Override
            protected Map<String, String> getParams() {
                // Sends the same fields as fetchLedger, including the op_type override of
                // filter_type; their order in the HashMap has no effect.
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("from", from);
                params.put("to",to);
                String filter_type=sort;
                Bundle b = requireActivity().getIntent().getExtras();
                if (b != null) {
                    String op_type = b.getString("op_type","");
                    Log.d("TAG","transonResponse: op_type"+op_type);
                    if("electricity".equals(op_type.toLowerCase())||"insurance".equals(op_type.toLowerCase())||"broadband".equals(op_type.toLowerCase())||"landline".equals(op_type.toLowerCase())||"water".equals(op_type.toLowerCase())||"cab".equals(op_type.toLowerCase())) {
                        filter_type=op_type.toLowerCase();
                    }
                    else{
                        Log.d("TAG","else filter_type: "+sort);
                        filter_type=sort;
                    }
                }
                params.put("filter_type", filter_type);
                params.put("txn_no","");
                params.put("start",String.valueOf(startIndex));
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob",userStore.getUserMobile());
                return params;
            }
        };
        AppController.getInstance().addRequestWithTag(str_req2,"req_latest_recharges");
    }

    /**
     * The pull-to-refresh handler; it reloads only after the connectivity check passes.
     */
    private void reloadData() {
        checkConnectivity();
    }

    /**
     * Looks up transactions by the number entered in the search dialog, using the search endpoint.
     * The list is emptied at once, and scrollType is set to null so scrolling to the end of search
     * results never requests report pages.
     */
    private void searchLedger(final String userName, final String txnNo) {
        transactions.clear();
        adapter.notifyDataSetChanged();
        scrollType = null;
        swipeRefresh.setRefreshing(true);
        fadeOutView(swipeHint);
        StringRequest str_req2=new StringRequest(
                Request.Method.POST,
                new ApiUrls().transactionSearchUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Latest Response", response);

                        try{
                            Toast toast;
                            JSONObject jobj = new JSONObject(response);
                            String status = jobj.getString("status");

                            // Success does not clear the list again, because it was already
                            // emptied when the search started.
                            if (status.equals("success")) {
                                swipeRefresh.setRefreshing(false);

                                // As in the report answer, "message" is the array of rows on
                                // success and a text otherwise.
                                JSONArray message = (JSONArray)  jobj.get("message");
                                for ( int i = 0; i < message.length(); i++) {
                                    JSONObject homeTxnData = message.getJSONObject(i);
                                    String Transaction = homeTxnData.getString("id");
                                    String TransType = homeTxnData.getString("type");
                                    String Operator = homeTxnData.getString("serviceprovider");
                                    String Mobile = homeTxnData.getString("mobilenumber");
                                    String Amount = homeTxnData.getString("amount");
                                    String Rname = homeTxnData.getString("ret_name");
                                    String Rmobile = homeTxnData.getString("ret_mobile");
                                    String Balance = homeTxnData.getString("cur_bal");
                                    String Date = homeTxnData.getString("rdate");
                                    String Result = homeTxnData.getString("result");
                                    String auth_code = homeTxnData.getString("auth_code");
                                    String Response = homeTxnData.getString("ticket");
                                    String recharge_number = homeTxnData.optString("recharge_number");
                                    String e_name = homeTxnData.optString("e_name");
                                    String regional_code = homeTxnData.optString("regional_code");
                                    String transaction_id = homeTxnData.optString("trans_id");
                                    TransactionItem transactionItem =new TransactionItem(Transaction, TransType, Response, Operator, Mobile, Amount, Date, Result, auth_code, Rname, Rmobile, Balance, recharge_number, e_name,regional_code, transaction_id,"");
                                    transactions.add(transactionItem);
                                    // The adapter is notified after each row rather than once
                                    // after the loop.
                                    adapter.notifyDataSetChanged();
                                }

                            }
                            else {
                                transactions.clear();
                                adapter.notifyDataSetChanged();
                                swipeRefresh.setRefreshing(false);
                                final String message = jobj.getString("message");
                                toast = Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                        catch (JSONException e){
                            swipeRefresh.setRefreshing(false);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        swipeRefresh.setRefreshing(false);
                    }
                }){
            @Override
            protected Map<String, String> getParams() {
                // The search body has only the user, the number and the fixed tokens; it has no
                // dates, offset or filter.
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("txn_no", txnNo);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", userStore.getUserMobile());
                Log.d("search:","getParams: "+params.keySet());
                return params;
            }
        };
        AppController.getInstance().addRequestWithTag(str_req2,"req_latest_recharges");
    }

    /**
     * Runs on the worker thread and posts its UI work to the main thread. It does nothing if the
     * fragment no longer has an activity. The toast appears only when the refresh spinner is
     * running, which is the case on the pull-to-refresh path.
     */
    private void showConnectionError() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if(swipeRefresh.isRefreshing()){
                    swipeRefresh.setRefreshing(false);
                    Toast.makeText(activity,"Check your internet Connection / Server Not Responding. Try" +
                            "again",Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Runs after a passing connectivity check. On the main thread it takes the current dates and
     * spinner value, resets paging to offset 0 with no scroll flag, and loads the first page.
     */
    private void reloadAfterConnect() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                fromDate = fromDateView.getText().toString();
                toDate = toDateView.getText().toString();
                sortType = sortSpinner.getSelectedItem().toString();
                startIndex = 0;
                scrollType = null;
                fetchLedger(userName, fromDate, toDate, sortType);
            });
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
    /**
     * Starts a fade-out animation and sets the view to GONE at once.
     */
    public void fadeOutView(View view) {
        Animation anim = AnimationUtils.loadAnimation(requireActivity(), R.anim.fade_out);
        view.startAnimation(anim);
        view.setVisibility(View.GONE);
    }

    /**
     * Makes the swipe hint visible again after fadeOutView has hidden it.
     */
    public void showSwipeHint() {
        swipeHint.setVisibility(View.VISIBLE);
    }

    /**
     * The slide animation runs on the view passed in, which onCreateView gives as the swipe hint
     * itself.
     */
    public void showSwipeHintAnimated(final View view) {
        // Make the swipe hint visible first
        showSwipeHint();

        Animation slideDown = AnimationUtils.loadAnimation(
                requireActivity(),
                R.anim.slide_out_down
        );

        view.startAnimation(slideDown);
    }

    /**
     * Binds the views, sets up the adapter and every listener, tints the buttons and hides the
     * spinner for some op_type values. This method starts no request itself; rows arrive only
     * through the filter, refresh or search paths.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_transaction_status, container, false);
        userStore=new SessionManager(requireActivity());
        sessionStore = new ThemePreferences(requireActivity().getApplicationContext());
        sortSpinner = v.findViewById(R.id.sort_spinner);
        progressBar=v.findViewById(R.id.item_progress_bar);
        transactionRecycler = v.findViewById(R.id.transactionStatusRecycler);
        swipeHint=v.findViewById(R.id.swipehandts);
        swipeRefresh=v.findViewById(R.id.swipeRefresh);
        fromDateView=v.findViewById(R.id.fromDateID);
        toDateView=v.findViewById(R.id.toDateID);
        filterButton=v.findViewById(R.id.filterBtn);
        AppUtils.hideKeyboard(requireActivity());
        // The search button is looked up in the activity's layout, not in this fragment's view. It
        // must exist there, or the click listener set below would fail on null.
        searchFab=requireActivity().findViewById(R.id.transactionFab);
        userName=userStore.getUserName();

        transactions = new ArrayList<>();
        // The adapter shares the transactions list, which is why every request path mutates that
        // list in place.
        adapter = new TransactionAdapter3(this, transactions, "show");
        LinearLayoutManager layoutmanager = new LinearLayoutManager(requireActivity());
        layoutmanager.setOrientation(RecyclerView.VERTICAL);
        transactionRecycler.setLayoutManager(layoutmanager);
        transactionRecycler.setAdapter(adapter);
        showSwipeHintAnimated(swipeHint);
        setHasOptionsMenu(true);
        // A pull gesture goes through the connectivity check before any reload.
        swipeRefresh.setOnRefreshListener(this::reloadData);

        // Returning true while the refresh spinner runs consumes the touch, so the list cannot be
        // scrolled during a reload.
        transactionRecycler.setOnTouchListener((view, motionEvent) -> swipeRefresh.isRefreshing());

        searchFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                final EditText text = new EditText(requireActivity());
                // Restricts the keyboard to digits, since the search key is a transaction or
                // mobile number.
                text.setInputType(InputType.TYPE_CLASS_NUMBER);
                builder.setTitle("Recharge Search");
                builder.setMessage("Transaction ID / Recharge Mobile No. / Retailer Mobile No.");
                builder.setView(text);
                builder.setPositiveButton("Search", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is sent as typed, and an empty entry is sent as well.
                        String s_num = text.getText().toString();
                        searchLedger(userName, s_num);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });
        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());

        // The pattern uses "M", so months are not zero-padded: day 5 of month 3 shows "05-3-" and
        // then the year. The date pickers below write "05-03-" for the same day.
        SimpleDateFormat df = new SimpleDateFormat("dd-M-yyyy");
        df.format(c.getTime());
        String ffrom = df.format(c.getTime());
        String tto = df.format(c.getTime());
        fromDateView.setText(ffrom); toDateView.setText(tto);

        // Captured once here, so both pickers always open on the day the view was created, not on
        // the date last picked.
        final int year = c.get(Calendar.YEAR);
        final int month = c.get(Calendar.MONTH);
        final int day = c.get(Calendar.DAY_OF_MONTH);

        fromDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.OnDateSetListener mdateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int myear, int monthOfYear, int dayOfMonth) {
                        String cur_year = String.valueOf(myear);
                        // The picker's month is zero-based, so 1 is added: a picked March arrives
                        // as 2 and is written as "03".
                        String cur_month = String.valueOf(monthOfYear + 1);
                        String cur_day = String.valueOf(dayOfMonth);

                        String fmname = cur_month;
                        // Single digits get a leading zero, so day 7 becomes "07" and day 12 stays
                        // "12". This gives the "dd-MM-yyyy" text that later goes into the "from"
                        // field.
                        if (Integer.parseInt(cur_month) < 10) {
                            fmname = "0" + cur_month;
                        }
                        cur_month = fmname;

                        String fdname = cur_day;
                        if (Integer.parseInt(cur_day) < 10) {
                            fdname = "0" + cur_day;
                        }
                        cur_day = fdname;

                        fromDateView.setText(cur_day + "-" + cur_month + "-" + cur_year);
                    }
                };
                new DatePickerDialog(requireActivity(), mdateSetListener, year, month, day).show();
            }
        });

        // The same picker logic as the "from" date, writing to the "to" date view.
        toDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.OnDateSetListener mdateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int myear, int monthOfYear, int dayOfMonth) {

                        String cur_year = String.valueOf(myear);
                        String cur_month = String.valueOf(monthOfYear + 1);
                        String cur_day = String.valueOf(dayOfMonth);

                        String m_name = cur_month;
                        if (Integer.parseInt(cur_month) < 10) {
                            m_name = "0" + cur_month;
                        }
                        cur_month = m_name;

                        String d_name = cur_day;
                        if (Integer.parseInt(cur_day) < 10) {
                            d_name = "0" + cur_day;
                        }
                        cur_day = d_name;

                        toDateView.setText(cur_day + "-" + cur_month + "-" + cur_year);

                    }
                };
                new DatePickerDialog(requireActivity(), mdateSetListener, year, month, day).show();
            }
        });

        // Starts a fresh report query and resets all paging state, including isLoading, so a stuck
        // next-page flag cannot block the new query. It calls fetchLedger directly, without the
        // connectivity check that pull-to-refresh uses.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fadeOutView(swipeHint);
                fromDate=fromDateView.getText().toString();
                toDate=toDateView.getText().toString();
                sortType=sortSpinner.getSelectedItem().toString();
                startIndex = 0;
                scrollType = null;
                isLoading = false;
                if (transactions.size() > 0) {
                    // Scrolls to the top first, so the new first page starts at position 0 instead
                    // of the old scroll position.
                    transactionRecycler.scrollToPosition(0);
                }
                fetchLedger(userName,fromDate,toDate,sortType);
            }
        });

        transactionRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager=(LinearLayoutManager)recyclerView.getLayoutManager();

                // Fires when the last row is on screen. With an empty list both sides are -1,
                // because the layout manager reports no position; the size check further down
                // stops that case from requesting a page.
                if(layoutManager != null && layoutManager.findLastVisibleItemPosition()==transactions.size()-1){

                    // isLoading stops repeated scroll events from sending the same page again and
                    // again. fetchNextPage sets it to true, and a "success" page answer or a
                    // network error clears it. The filter button also clears it.
                    if(!isLoading) {
                        if (scrollType != null && scrollType.equals("scroll")) {
                            // The next offset is the number of rows already loaded; after two
                            // pages of 20 rows the request sends start=40.
                            startIndex = transactions.size();
                            if (transactions.size() > 0) {
                                fromDate = fromDateView.getText().toString();
                                toDate = toDateView.getText().toString();
                                sortType = sortSpinner.getSelectedItem().toString();
                                // The dates are passed as the current view texts; the copies
                                // stored in the fields just above hold the same values.
                                fetchNextPage(userName, fromDateView.getText().toString(), toDateView.getText().toString(), sortType);
                            }
                        }
                    }
                }
            }
        });

        // Called after the views are bound, because it tints searchFab and filterButton.
        applyThemeColor();

        // For the six op_type categories that override filter_type in the requests, the spinner
        // has no effect, so it is hidden while still keeping its space in the layout.
        Bundle b = requireActivity().getIntent().getExtras();
        if (b != null) {
            String op_type = b.getString("op_type","");
            Log.d("TAG","transonResponse: op_type"+op_type);
            if("electricity".equals(op_type.toLowerCase())||"insurance".equals(op_type.toLowerCase())||"broadband".equals(op_type.toLowerCase())||"landline".equals(op_type.toLowerCase())||"water".equals(op_type.toLowerCase())||"cab".equals(op_type.toLowerCase())) {
                sortSpinner.setVisibility(View.INVISIBLE);
            }
        }

        return v;
    }
}
