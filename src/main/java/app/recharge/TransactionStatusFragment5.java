/*
 * Shows the logged-in user's recharge transactions as a paged list fetched from the recharge
 * report endpoint with Volley, and lets the user pick a date range, search by number and pull to
 * refresh. A pull first checks the network and pings the server on a worker thread, then returns
 * to the UI thread to reset paging and load the first page; the filter button does the same reset
 * without that check. A first-page load replaces the shared transactions list. Scrolling to the
 * last row appends the next page when the server's "scroll" flag allows it. startOffset,
 * scrollType and isLoading hold the paging state that the loaders and the scroll listener share,
 * and a search clears scrollType so that search results are never paged.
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import theme.ThemePreferences;

import app.util.AppUtils;
import app.adapters.TransactionAdapter3;
import model.TransactionItem;
import api.ApiUrls;
import session.SessionManager;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class TransactionStatusFragment5 extends Fragment {
    /**
     * Backing list handed to the adapter in onCreateView. The loaders clear and fill this same
     * instance in place, so each change needs a notifyDataSetChanged call before the list redraws.
     */
    private List<TransactionItem> transactions;
    private TransactionAdapter3 adapter;

    String userName;
    /**
     * Shown only while a next-page load runs, separate from the swipe indicator used by first-page
     * loads and searches.
     */
    ProgressBar progressBar;
    /**
     * Hint view shown when the screen opens and faded out when a load that uses the swipe
     * indicator starts.
     */
    ImageView swipeHandle;
    SwipeRefreshLayout swipeRefresh;

    SessionManager userSession;
    private ThemePreferences themePrefs;
    TextView fromDateView, toDateView;

    /**
     * Copies of the date views' text taken when a load starts. The requests use the method
     * arguments, so these fields only record the last range used.
     */
    String fromDate, toDate;


    FloatingActionButton searchFab;
    CardView filterCardView;

    Spinner sortSpinner;

    /**
     * Read from sortSpinner's selected item before each load. The spinner is hidden in
     * onCreateView, and every getParams below sends a fixed filter_type value instead of this
     * field.
     */
    String filterType = "all";
    /**
     * Row offset sent as "start". It is zero for a first page and is set to the current list size
     * before a next-page request. getParams reads it when Volley builds the request body, not when
     * the request object is created.
     */
    int startOffset = 0;
    /**
     * Last "scroll" value returned by the server. Only the exact string "scroll" lets the scroll
     * listener ask for another page; null (after a reset or a search) or any other value stops
     * paging.
     */
    String scrollType = null;
    /**
     * True while a next-page request is pending, so the scroll listener does not queue a second
     * request for the same offset. Only loadMoreLedger sets it to true.
     */
    boolean isLoading = false;

    RecyclerView transactionRecycler;

    Button filterButton;


    // Fetch ledger
    private void loadLedger(String userName, String fromDate, String toDate, String filterType) {


        // Loads the first page for the given range and replaces the list on success. The swipe
        // indicator marks the load, and each reply branch, the JSON handler and the error listener
        // turn it off again.
        Log.d("getLedger", "isLoading: " + isLoading);
        Log.d("getLedger", "start: " + startOffset);
        Log.d("getLedger", "scrollType: " + scrollType);


        // While refreshing is on, the list's touch listener swallows touches, so the rows cannot
        // be scrolled until a reply or an error arrives.
        swipeRefresh.setRefreshing(true);

        hideWithFade(swipeHandle);


        // POST to the recharge report URL. Volley delivers onResponse and onErrorResponse on the
        // main thread, so the callbacks touch views directly.
        StringRequest req = new StringRequest(Request.Method.POST,
                new ApiUrls().rechargeReportUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Latest Response", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The reply must contain a "status" string. If the key is missing, a
                            // JSONException is thrown, and the handler only stops the indicator
                            // and logs the stack trace.
                            String stat = jsonObject.getString("status");
                            if (stat.equals("success")) {

                                // Clearing before filling makes this a replace rather than an
                                // append, so repeating the same first-page request never
                                // duplicates rows.
                                transactions.clear();

                                swipeRefresh.setRefreshing(false);
                                JSONArray getMessage = (JSONArray) jsonObject.get("message");


                                // Each row must have every getString key, or the loop ends through
                                // the JSONException handler. The three optString fields become
                                // empty strings when they are absent.
                                for (int i = 0; i < getMessage.length(); i++) {
                                    JSONObject obj = getMessage.getJSONObject(i);
                                    String id = obj.getString("id");
                                    String type = obj.getString("type");
                                    String serviceprovider = obj.getString("serviceprovider");
                                    String mobilenumber = obj.getString("mobilenumber");
                                    String amount = obj.getString("amount");
                                    String ret_name = obj.getString("ret_name");
                                    String ret_mobile = obj.getString("ret_mobile");
                                    String cur_bal = obj.getString("cur_bal");
                                    String rdate = obj.getString("rdate");
                                    String ticket = obj.getString("ticket");
                                    String result = obj.getString("result");
                                    String auth = obj.getString("auth_code");
                                    String regionalCode = obj.optString("regional_code");
                                    String rechargeNumber = obj.optString("recharge_number");
                                    String e_name = obj.optString("e_name");

                                    // The argument order differs from the read order: ticket moves
                                    // to third place, and the last two slots always get empty
                                    // strings.
                                    TransactionItem item = new TransactionItem(
                                            id, type, ticket, serviceprovider, mobilenumber,
                                            amount, rdate, result, auth, ret_name, ret_mobile, cur_bal, rechargeNumber, e_name, regionalCode, "", "");
                                    transactions.add(item);
                                }

                                adapter.notifyDataSetChanged();
                                // Read after the rows are shown. A reply without "scroll" throws
                                // here, which leaves the rows displayed and scrollType at its
                                // previous value.
                                scrollType = jsonObject.getString("scroll");

                            } else if (stat.equals("failed")) {

                                // A "failed" reply empties the list and still updates scrollType,
                                // then shows the server's message as a toast.
                                transactions.clear();
                                adapter.notifyDataSetChanged();

                                swipeRefresh.setRefreshing(false);
                                scrollType = jsonObject.getString("scroll");
                                String s1 = jsonObject.getString("message");
                                Toast.makeText(requireActivity(), s1, Toast.LENGTH_SHORT).show();

                            } else {
                                // Any other status keeps the current rows, shows a generic toast
                                // and leaves scrollType unchanged.
                                swipeRefresh.setRefreshing(false);
                                Toast.makeText(requireActivity(), "Connection Problem / Server Problem", Toast.LENGTH_SHORT).show();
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
                // The values are sent as form fields of the POST. txn_no is empty here and is
                // filled only by loadSearchResults. userName, fromDate and toDate are this
                // method's parameters, not the fields of the same names.
                Map<String, String> params = new HashMap<String, String>();

                params.put("user_name", userName);
                params.put("from", fromDate);
                params.put("to", toDate);
                params.put("filter_type", "Fastag");
                params.put("txn_no", "");
                params.put("start", String.valueOf(startOffset));
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());

                return params;
            }

        };

        // All three loaders queue their requests under this same tag through AppController.
        AppController.getInstance().addRequestWithTag(req, "req_latest_recharges");

    }

    // Fetch the next ledger page
    private void loadMoreLedger(String userName, String fromDate, String toDate, String filterType) {
        // Set before the request is built, so repeated onScrolled calls at the bottom do not start
        // a second page for the same offset.
        isLoading = true;

        // The footer progress bar marks a next-page load instead of the swipe indicator. Because
        // refreshing stays off, the touch listener lets the list stay scrollable while this load
        // runs.
        progressBar.setVisibility(View.VISIBLE);

        StringRequest req = new StringRequest(Request.Method.POST,
                new ApiUrls().rechargeReportUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Latest Response", response);
                        try {
                            // Hidden before parsing, so it goes away for every reply that reaches
                            // this listener, including one that fails to parse.
                            progressBar.setVisibility(View.GONE);
                            JSONObject jsonObject = new JSONObject(response);
                            String stat = jsonObject.getString("status");
                            if (stat.equals("success")) {

                                // Nothing is cleared, unlike in loadLedger. New rows are appended
                                // after the rows already shown, continuing from startOffset.
                                JSONArray getMessage = (JSONArray) jsonObject.get("message");


                                for (int i = 0; i < getMessage.length(); i++) {
                                    JSONObject obj = getMessage.getJSONObject(i);
                                    String id = obj.getString("id");
                                    String type = obj.getString("type");
                                    String serviceprovider = obj.getString("serviceprovider");
                                    String mobilenumber = obj.getString("mobilenumber");
                                    String amount = obj.getString("amount");
                                    String ret_name = obj.getString("ret_name");
                                    String ret_mobile = obj.getString("ret_mobile");
                                    String cur_bal = obj.getString("cur_bal");
                                    String rdate = obj.getString("rdate");
                                    String ticket = obj.getString("ticket");
                                    String result = obj.getString("result");
                                    String auth = obj.getString("auth_code");
                                    String regionalCode = obj.optString("regional_code");
                                    String rechargeNumber = obj.optString("recharge_number");
                                    String e_name = obj.optString("e_name");

                                    TransactionItem item = new TransactionItem(
                                            id, type, ticket, serviceprovider, mobilenumber,
                                            amount, rdate, result, auth, ret_name, ret_mobile, cur_bal, rechargeNumber, e_name, regionalCode, "", "");
                                    transactions.add(item);
                                }

                                adapter.notifyDataSetChanged();
                                scrollType = jsonObject.getString("scroll");


                                // The loading flag is released on success, on a "failed" status
                                // and on a network error. Any other outcome leaves it set, which
                                // blocks further paging until the filter button clears it.
                                isLoading = false;

                            } else if (stat.equals("failed")) {
                                // A "failed" page keeps the rows already loaded. Only scrollType
                                // and the toast change, and a "scroll" value other than "scroll"
                                // ends paging.
                                adapter.notifyDataSetChanged();

                                String s1 = jsonObject.getString("message");
                                scrollType = jsonObject.getString("scroll");
                                isLoading = false;
                                Toast.makeText(requireActivity(), s1, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(requireActivity(), "Connection Problem / Server Problem", Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            swipeRefresh.setRefreshing(false);
                            e.printStackTrace();
                        }
                    }

                }, error -> {
            // A network error releases the paging guard. startOffset still equals the list size,
            // so the next scroll to the bottom retries the same offset.
            progressBar.setVisibility(View.GONE);
            isLoading = false;
            onLoadError(error);
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("user_name", userName);
                params.put("from", fromDate);
                params.put("to", toDate);
                params.put("filter_type", "Fastag");
                params.put("txn_no", "");
                params.put("start", String.valueOf(startOffset));
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());

                return params;
            }

        };

        AppController.getInstance().addRequestWithTag(req, "req_latest_recharges");

    }

    private void startLoad() {
        // Pull-to-refresh entry point, which always runs the reachability check before reloading.
        checkServerAndLoad();
    }


    private void checkServerAndLoad() {
        // Captured on the main thread because requireActivity() throws once the fragment is
        // detached. The worker thread needs a fixed reference to pass to AppUtils.
        final FragmentActivity activity = requireActivity();
        // pingServer returns a response code directly, so it blocks; that is why this work runs on
        // a plain worker thread. Both follow-up methods post back to the UI thread before they
        // touch views.
        new Thread(() -> {
            boolean isConnected = AppUtils.isNetworkConnected(activity);
            int code = AppUtils.pingServer(activity);
            // The server counts as reachable only when the network is connected and the ping
            // returns code 200. Any other code, or no network, leads to showConnectionError.
            boolean isServerUp = isConnected && code == 200;

            if (isServerUp) {
                resetAndFetch();
            } else {
                showConnectionError();
            }
        }).start();
    }


    private void onLoadError(VolleyError error) {
        // Error handler for next-page loads. It only stops the swipe indicator and does not read
        // the error.
        swipeRefresh.setRefreshing(false);
    }


    private void loadSearchResults(String userName, String txnNo) {

        // The list is emptied before the request is sent, so the screen stays blank while the
        // search runs and after any failed search.
        transactions.clear();
        adapter.notifyDataSetChanged();
        // A null scrollType keeps the scroll listener from paging through search results; this
        // method never sets it again.
        scrollType = null;

        swipeRefresh.setRefreshing(true);

        hideWithFade(swipeHandle);


        // Uses the same endpoint as the ledger loads and differs only in the fields sent by
        // getParams.
        StringRequest req = new StringRequest(Request.Method.POST,
                new ApiUrls().rechargeReportUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Latest Response", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String stat = jsonObject.getString("status");
                            // Search never reads "scroll". Any status other than "success" is
                            // treated as a failure, and its "message" key must exist, or the reply
                            // ends in the JSONException handler.
                            if (stat.equals("success")) {


                                swipeRefresh.setRefreshing(false);
                                JSONArray getMessage = (JSONArray) jsonObject.get("message");


                                for (int i = 0; i < getMessage.length(); i++) {
                                    JSONObject obj = getMessage.getJSONObject(i);
                                    String id = obj.getString("id");
                                    String type = obj.getString("type");
                                    String serviceprovider = obj.getString("serviceprovider");
                                    String mobilenumber = obj.getString("mobilenumber");
                                    String amount = obj.getString("amount");
                                    String ret_name = obj.getString("ret_name");
                                    String ret_mobile = obj.getString("ret_mobile");
                                    String cur_bal = obj.getString("cur_bal");
                                    String rdate = obj.getString("rdate");
                                    String result = obj.getString("result");
                                    String auth = obj.getString("auth_code");
                                    String ticket = obj.getString("ticket");
                                    String regional_code = obj.optString("regional_code");
                                    String rechargeNumber = obj.optString("recharge_number");
                                    String e_name = obj.optString("e_name");

                                    TransactionItem item = new TransactionItem(
                                            id, type, ticket, serviceprovider, mobilenumber,
                                            amount, rdate, result, auth, ret_name, ret_mobile, cur_bal, rechargeNumber, e_name, regional_code, "", "");
                                    transactions.add(item);
                                    // Notifies once per row, so the adapter redraws as each result
                                    // is added.
                                    adapter.notifyDataSetChanged();
                                }

                            } else {

                                transactions.clear();
                                adapter.notifyDataSetChanged();
                                swipeRefresh.setRefreshing(false);

                                String s1 = jsonObject.getString("message");
                                Toast.makeText(requireActivity(), s1, Toast.LENGTH_SHORT).show();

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
                // Search sends no from, to or start fields. The number typed in the dialog goes in
                // txn_no, so the date range and offset play no part in this request.
                Map<String, String> params = new HashMap<String, String>();

                params.put("user_name", userName);
                params.put("filter_type", "Fastag");
                params.put("txn_no", txnNo);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());

                return params;
            }

        };

        AppController.getInstance().addRequestWithTag(req, "req_latest_recharges");

    }


    private void showConnectionError() {
        // The lambda runs later on the main thread, so it proceeds only while getActivity()
        // returns non-null.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // The toast appears only if the refresh indicator is still tied to this load, per
                // swipeRefresh.isRefreshing().
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                    Toast.makeText(activity, "Check your internet Connection / Server Not Responding. Tryagain", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    private void resetAndFetch() {
        // Runs on the worker thread from checkServerAndLoad, so the activity may already be gone.
        // With no activity the reload is dropped and the swipe indicator stays as it is.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // The date views and spinner are read inside the posted lambda because views may only
            // be read on the UI thread.
            activity.runOnUiThread(() -> {
                fromDate = fromDateView.getText().toString();
                toDate = toDateView.getText().toString();
                filterType = sortSpinner.getSelectedItem().toString();
                // Same reset as the filter button, except that isLoading is left as it is.
                startOffset = 0;
                scrollType = null;
                loadLedger(userName, fromDate, toDate, filterType);
            });
        }
    }


    @Override
    public void setUserVisibleHint(boolean b) {
        // Only forwards to the base class; a change of visibility does not trigger a load.
        super.setUserVisibleHint(b);
    }

    public void hideWithFade(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(requireActivity(), R.anim.fade_out));
        // The view switches to GONE at once; nothing waits for the fade_out animation to finish.
        view.setVisibility(View.GONE);
    }


    public void showHandle() {
        swipeHandle.setVisibility(View.VISIBLE);
    }

    public void showHandleAnimated(View view) {

        // Always makes swipeHandle visible, whatever view is passed in; the passed view only
        // receives the slide animation. onCreateView passes swipeHandle itself.
        showHandle();
        view.startAnimation(AnimationUtils.loadAnimation(requireActivity(), R.anim.slide_out_down));
    }

    private void applyTheme() {
        String is_enable = themePrefs.getThemeEnabled();
        String selected_theme = themePrefs.getSelectedTheme();
        // Theming applies only when the preference is the exact string "true"; any other value
        // keeps the layout's default colours.
        if ("true".equals(is_enable)) {
            Resources res = requireActivity().getResources();
            TypedArray typedArray = null;

            // Theme names are matched case-insensitively through toLowerCase, so "Pink" and "pink"
            // pick the same array. An unknown name leaves typedArray null, and nothing is
            // recoloured.
            switch (selected_theme.toLowerCase()) {
                case "pink":
                    typedArray = res.obtainTypedArray(R.array.pink);

                    break;
                case "purple":
                    typedArray = res.obtainTypedArray(R.array.purple);
                    break;
                case "green":
                    typedArray = res.obtainTypedArray(R.array.green);
                    break;
                case "dark":
                    typedArray = res.obtainTypedArray(R.array.dark);
                    break;
                case "orange":
                    typedArray = res.obtainTypedArray(R.array.orange);
                    break;
                case "skyblue":
                    typedArray = res.obtainTypedArray(R.array.skyblue);
                    break;
                case "brown":
                    typedArray = res.obtainTypedArray(R.array.brown);
                    break;
                case "blue":
                    typedArray = res.obtainTypedArray(R.array.blue);
                    break;
                case "light":
                    typedArray = res.obtainTypedArray(R.array.light);
                    break;
                case "red":
                    typedArray = res.obtainTypedArray(R.array.red);
                    break;
                case "grey":
                    typedArray = res.obtainTypedArray(R.array.grey);
                    break;
                case "lime":
                    typedArray = res.obtainTypedArray(R.array.lime);
                    break;
                default:

                    break;

            }
            if (typedArray != null) {
                // Index 0 of the chosen array is read as the theme colour string. Color.parseColor
                // accepts forms such as "#RRGGBB" and throws IllegalArgumentException on a string
                // it cannot parse.
                String themeColorHex = typedArray.getString(0);
                int themeColor = Color.parseColor(themeColorHex);

                // The same string is parsed again to build the tint list for the FAB, while the
                // plain int colours the filter button background.
                ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(themeColorHex));

                searchFab.setBackgroundTintList(colorStateList);
                filterButton.setBackgroundColor(themeColor);
                // recycle() returns the TypedArray to the system and must come after the last read
                // from it.
                typedArray.recycle();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View root = inflater.inflate(R.layout.fragment_transaction_status, container, false);

        userSession = new SessionManager(requireActivity());
        themePrefs = new ThemePreferences(requireActivity().getApplicationContext());

        sortSpinner = root.findViewById(R.id.sort_spinner);
        // The spinner stays hidden but is still read for filterType, so it must exist in the
        // layout and have a selected item.
        sortSpinner.setVisibility(View.GONE);
        progressBar = root.findViewById(R.id.item_progress_bar);

        filterCardView = root.findViewById(R.id.filterCardView);
        transactionRecycler = root.findViewById(R.id.transactionStatusRecycler);
        swipeHandle = root.findViewById(R.id.swipehandts);
        swipeRefresh = root.findViewById(R.id.swipeRefresh);
        fromDateView =  root.findViewById(R.id.fromDateID);
        toDateView =  root.findViewById(R.id.toDateID);
        filterButton = root.findViewById(R.id.filterBtn);
        AppUtils.hideKeyboard(requireActivity());
        // The FAB is looked up in the host activity's view tree, not in root. The listener set
        // below replaces any click listener it already had.
        searchFab = requireActivity().findViewById(R.id.transactionFab);
        userName = userSession.getUserName();


        transactions = new ArrayList<>();
        // The adapter gets the same list object that the loaders change, which is why they clear
        // and add rows instead of assigning a new list.
        adapter = new TransactionAdapter3(TransactionStatusFragment5.this, transactions, "show");


        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        transactionRecycler.setLayoutManager(layoutManager);
        transactionRecycler.setAdapter(adapter);
        // The handle is shown when the view is created, and each load that uses the swipe
        // indicator hides it again.
        showHandleAnimated(swipeHandle);

        setHasOptionsMenu(true);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A pull goes through the reachability check, unlike the filter button, which
                // loads directly.
                startLoad();

            }
        });

        // Touches on the list are consumed whenever swipeRefresh.isRefreshing() is true.
        transactionRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return swipeRefresh.isRefreshing();
            }
        });

        searchFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // setup the alert builder
                final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

                final EditText text = new EditText(requireActivity());
                // TYPE_CLASS_NUMBER brings up a digit keyboard, which matches the numeric IDs and
                // mobile numbers that the dialog asks for.
                text.setInputType(InputType.TYPE_CLASS_NUMBER);

                builder.setTitle("Recharge Search");
                builder.setMessage("Transaction ID / Recharge Mobile No. / Retailer Mobile No.");
                builder.setView(text);
                builder.setPositiveButton("Search", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        // user clicked Search
                        String txnNo = text.getText().toString();

                        // The text is passed as typed, so an empty entry still sends a search with
                        // an empty txn_no.
                        loadSearchResults(userName, txnNo);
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

        // Date Picker
        Calendar c = Calendar.getInstance();

        System.out.println("Current time => " + c.getTime());
        // The pattern "dd-M-yyyy" pads the day to two digits but not the month, so here the third
        // month shows as "3", while the pickers below write "03".
        SimpleDateFormat df = new SimpleDateFormat("dd-M-yyyy");
        df.format(c.getTime());
        String formattedDateFrom = df.format(c.getTime());
        String formattedDateTo = df.format(c.getTime());

        fromDateView.setText(formattedDateFrom);
        toDateView.setText(formattedDateTo);

        // The pickers always open on the date captured here when the view was created, not on the
        // text currently shown.
        int year = c.get(Calendar.YEAR);
        int monthOfYear = c.get(Calendar.MONTH);
        int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);

        fromDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(requireActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int monthOfYear,
                                                  int dayOfMonth) {

                                String M = String.valueOf(monthOfYear);
                                String D = String.valueOf(dayOfMonth);
                                String Y = String.valueOf(year);
                                // DatePickerDialog gives a zero-based monthOfYear, so one is
                                // added: index 0 becomes "01" and index 11 becomes "12". A day
                                // below 10 gets a leading zero, so day 7 becomes "07".
                                if (Integer.parseInt(M) + 1 < 10) {
                                    M = "0" + (Integer.parseInt(M) + 1);
                                } else {
                                    M = String.valueOf(Integer.parseInt(M) + 1);
                                }
                                if (Integer.parseInt(D) < 10) {
                                    D = "0" + D;
                                }


                                // Set the selected date
                                fromDateView.setText(D +"-"+ M + "-" + Y);
                            }
                        }, year, monthOfYear, dayOfMonth);
                datePickerDialog.show();
            }
        });

        // Uses the same formatting as the from-date picker, but writes into toDateView.
        toDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(requireActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int monthOfYear,
                                                  int dayOfMonth) {


                                String M = String.valueOf(monthOfYear);
                                String D = String.valueOf(dayOfMonth);
                                String Y = String.valueOf(year);
                                if (Integer.parseInt(M) + 1 < 10) {
                                    M = "0" + (Integer.parseInt(M) + 1);
                                } else {
                                    M = String.valueOf(Integer.parseInt(M) + 1);
                                }
                                if (Integer.parseInt(D) < 10) {
                                    D = "0" + D;
                                }


                                // Set the selected date
                                toDateView.setText(D +"-"+ M + "-" + Y);
                            }
                        }, year, monthOfYear, dayOfMonth);
                datePickerDialog.show();
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideWithFade(swipeHandle);

                // Reads the current range and resets paging before loading: the offset goes back
                // to zero, and scrollType is cleared until the new reply sets it.
                fromDate = fromDateView.getText().toString();
                toDate = toDateView.getText().toString();
                filterType = sortSpinner.getSelectedItem().toString();
                startOffset = 0;
                scrollType = null;

                isLoading = false;
                // scrollToPosition is skipped on an empty list, which has no row to reach. When
                // rows are present, the list returns to the top before they are replaced.
                if (transactions.size() > 0) {

                    transactionRecycler.scrollToPosition(0);
                }
                loadLedger(userName, fromDate, toDate, filterType);

            }
        });

        // Append data when the scroll type is "scroll"
        transactionRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The cast relies on the LinearLayoutManager set in onCreateView.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Paging starts only when the position from findLastVisibleItemPosition() equals the last index of the
                // loaded list, so it fires as the final row comes into view. With an empty list
                // that index is -1.
                if (layoutManager != null && layoutManager.findLastVisibleItemPosition() == transactions.size() - 1) {
                    //bottom of list!
                    if (!isLoading) {
                        if (scrollType != null && scrollType.equals("scroll")) {

                            // The next page starts after the last loaded row: with 20 rows shown,
                            // "start" becomes 20.
                            startOffset = transactions.size();

                            // An empty list never pages. The bottom check passes there as -1 ==
                            // -1, and this guard stops a request with offset 0.
                            if (transactions.size() > 0) {

                                fromDate = fromDateView.getText().toString();
                                toDate = toDateView.getText().toString();
                                filterType = sortSpinner.getSelectedItem().toString();

                                // The fields are refreshed from the views, but the request takes
                                // the view texts directly as arguments.
                                loadMoreLedger(userName, fromDateView.getText().toString(), toDateView.getText().toString(), filterType);

                            }
                        }
                    }
                }
            }
        });

        // Theme colours are applied last, after searchFab and filterButton have been looked up.
        applyTheme();
        return root;
    }
}
