/*
 * Shows a retailer's recharge transactions in a list with a date-range filter, pull-to-refresh and
 * a lookup by transaction or mobile number, and loads more rows as the user scrolls. All loading
 * uses Volley POST requests to one endpoint. fetchTransactions replaces the list,
 * fetchMoreTransactions appends to it, and searchByTxnNo replaces it with the matches. The fields
 * start, scrollType and isLoading carry paging state between the scroll listener and those
 * requests: a reload resets start and scrollType, each response stores the server's "scroll"
 * value, and onScrolled asks for another page only when that value is "scroll". Pull-to-refresh
 * checks connectivity on a worker thread and then returns to the UI thread through
 * reloadWithFilters.
 */
package app.recharge;

import android.app.DatePickerDialog;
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
import androidx.cardview.widget.CardView;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiUrls;
import session.SessionManager;

import app.adapters.TransactionAdapter3;
import app.util.AppUtils;

import model.TransactionItem;

/**
 * The transaction list is handed to the adapter once in onCreateView and is never reassigned, only
 * cleared and filled in place, and each change is followed by notifyDataSetChanged so the
 * RecyclerView redraws.
 */
public class TransactionStatusFragment extends Fragment {

    /**
     * Read once from the session in onCreateView and sent as user_name on every request this
     * fragment makes.
     */
    String userName;
    SessionManager sessionStore;
    private ThemePreferences themePreferences;

    private List<TransactionItem> transactions;
    private TransactionAdapter3 adapter;
    FloatingActionButton searchFab;

    CardView filterCardView;

    RecyclerView recyclerView;
    ImageView swipeHandle;
    /**
     * Hold the last date texts read from the two date views; the request methods take their dates
     * as arguments, so these fields only record what a reload or page fetch last read.
     */
    String fromDate,toDate;
    SwipeRefreshLayout swipeRefresh;

    TextView fromDateView,toDateView;

    Button filterButton;

    Spinner sortSpinner;

    // Initialize variables at class level
    String sortType = "all";
    /**
     * Offset sent as "start" in ledger requests. Every reload resets it to 0, and onScrolled sets
     * it to the current row count before fetching more, so with 20 rows shown the next request
     * asks from 20.
     */
    int start = 0;
    /**
     * Holds the server's "scroll" value from the last ledger response. Only the exact string
     * "scroll" lets onScrolled fetch another page; null, set by a reload or a search, stops paging
     * until a response sets it again.
     */
    String scrollType = null;
    /**
     * Only fetchMoreTransactions sets it, onScrolled reads it, and the filter button also clears
     * it.
     */
    boolean isLoading = false;  // Track loading state
    /**
     * Bottom spinner shown only while a next page is being fetched; full reloads use the swipe
     * refresh indicator instead.
     */
    ProgressBar progressBar;

    /**
     * Runs the network check and the server ping on a new thread because both are blocking calls
     * that would stall the UI thread. The activity is captured before the thread starts, so the
     * worker never calls requireActivity itself. Only a connected device with a ping result of
     * exactly 200 leads to a reload; any other result shows the connection error. Both called
     * methods post their work back to the UI thread.
     */
    private void verifyConnection() {
        final FragmentActivity activity = requireActivity();
        new Thread(() -> {
            boolean isConnected = AppUtils.isNetworkConnected(activity);
            int pingStatus = AppUtils.pingServer(activity);

            if (isConnected && pingStatus == 200) {

                reloadWithFilters();
            } else {
                showConnectionError();
            }
        }).start();
    }


    /**
     * Only forwards to the superclass; visibility changes start no loading here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

    }


    /**
     * Tints the search button and the filter button with the first entry of a color array
     * resource, but only when the theme preference is the exact string "true". The color name is
     * matched case-insensitively, so "Blue" and "BLUE" both pick R.array.blue. A name not listed
     * in the switch leaves colorResId at 0, no array is read, and both buttons keep their layout
     * colors. When the theme is enabled the stored color name must be non-null because it is
     * lower-cased first, and index 0 of the array must be a string Color.parseColor accepts, such
     * as "#RRGGBB", or parseColor throws IllegalArgumentException.
     */
    private void applyTheme(){


        String theme = themePreferences.getThemeEnabled(); // Retrieve the selected theme from preferences
        String selectedColor = themePreferences.getThemeColor();


        int colorResId = 0;
        if ("true".equals(theme)) { // Check if theme is "true" (as saved)
            Resources res = requireActivity().getResources();

            // Map color name to resource ID
            switch (selectedColor.toLowerCase()) {
                case "blue":
                    colorResId = R.array.blue;
                    break;
                case "dark":
                    colorResId = R.array.dark;
                    break;
                case "light":
                    colorResId = R.array.light;

                    break;

                case "pink":
                    colorResId = R.array.pink;

                    break;

                case "orange":
                    colorResId = R.array.orange;

                    break;
                case "red":
                    colorResId = R.array.red;
                    break;
                case "green":
                    colorResId = R.array.green;
                    break;
                case "purple":
                    colorResId = R.array.purple;
                    break;
                case "skyblue":
                    colorResId = R.array.skyblue;
                    break;
                case "grey":
                    colorResId = R.array.grey;
                    break;
                case "brown":
                    colorResId = R.array.brown;
                    break;
                case "lime":
                    colorResId = R.array.lime;
                    break;
            }

            // Retrieve color array; unknown color names leave the defaults
            TypedArray colorArray = colorResId != 0 ? res.obtainTypedArray(colorResId) : null;

            if (colorArray != null) {
                // Get the primary color and set it
                String primaryColor = colorArray.getString(0); // Index 0 for primary color
                int primaryColorInt = Color.parseColor(primaryColor);
                ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(primaryColor)); // Convert to ColorStateList

                searchFab.setBackgroundTintList(colorStateList); // Apply to FloatingActionButton
                filterButton.setBackgroundColor(primaryColorInt); // Set color for Button


                // Recycle TypedArray
                colorArray.recycle();
            }
        }

    }

    /**
     * Loads the first page for the current filters and replaces the whole list. The refresh
     * spinner is shown for the whole call and cleared on every status, on a parse error and on
     * a network error. The sortType argument is not sent to the server.
     */
    private void fetchTransactions(final String userName, final String fromDate, final String toDate, String sortType) {
        // Log the current state variables before making the API call
        Log.d("getLedger", "isLoading: " + isLoading);
        Log.d("getLedger", "start: " + start);
        Log.d("getLedger", "scrollType: " + scrollType);

        // Show the swipe refresh indicator and fade out the swipe handle
        swipeRefresh.setRefreshing(true);
        // Hides the swipe handle as soon as a reload starts. Only onCreateView shows it again, so
        // after the first load it stays hidden for the rest of the view's life.
        fadeOutView(swipeHandle);

        // Create a new StringRequest for the API call
        StringRequest postRequest = new StringRequest(Request.Method.POST, new ApiUrls().latestRechargesUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Log the API response
                        Log.d("Latest Response", response);

                        try {
                            // Parse the response string into a JSONObject
                            JSONObject result = new JSONObject(response);
                            // getString throws JSONException when "status" is missing; the catch
                            // below then only stops the spinner and leaves the list and scrollType
                            // unchanged.
                            String status = result.getString("status");

                            // The old rows are dropped before the new ones are parsed, so this
                            // branch always replaces the list rather than appending to it; an
                            // empty "message" array leaves the list empty.
                            if (status.equals("success")) {
                                // Clear the existing list and stop the refresh indicator
                                transactions.clear();
                                swipeRefresh.setRefreshing(false);

                                // Parse the "message" array in the response
                                JSONArray jsonArray = (JSONArray) result.get("message");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject transactionObject = jsonArray.getJSONObject(i);
                                    // The first twelve fields are read with getString and must be
                                    // present, or the loop stops with a JSONException after the
                                    // list was cleared, keeping only the rows parsed so far. The
                                    // next three use optString and become empty strings when
                                    // absent, and the last two constructor arguments are always
                                    // empty.
                                    TransactionItem transactionItem = new TransactionItem(
                                            transactionObject.getString("id"),
                                            transactionObject.getString("type"),
                                            transactionObject.getString("ticket"),
                                            transactionObject.getString("serviceprovider"),
                                            transactionObject.getString("mobilenumber"),
                                            transactionObject.getString("amount"),
                                            transactionObject.getString("rdate"),
                                            transactionObject.getString("result"),
                                            transactionObject.getString("auth_code"),
                                            transactionObject.getString("ret_name"),
                                            transactionObject.getString("ret_mobile"),

                                            transactionObject.getString("cur_bal"),
                                            transactionObject.optString("recharge_number"),
                                            transactionObject.optString("e_name"),
                                            transactionObject.optString("regional_code"),
                                            "",
                                            ""
                                    );

                                    transactions.add(transactionItem);
                                }

                                adapter.notifyDataSetChanged();
                                // Read after the rows are already shown. If "scroll" is missing,
                                // the catch runs and scrollType keeps its value from before the
                                // call, which after a reload is null, so paging stays off.
                                scrollType = result.getString("scroll");
                            } else if (status.equals("failed")) {
                                // Handle failed status from the API
                                transactions.clear();
                                adapter.notifyDataSetChanged();
                                swipeRefresh.setRefreshing(false);
                                // scrollType is read before "message", so a failed response
                                // without "scroll" skips the toast and goes to the catch.
                                scrollType = result.getString("scroll");

                                // Show error message from the API
                                String message = result.getString("message");
                                Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show();
                            } else {
                                // Handle unexpected status
                                swipeRefresh.setRefreshing(false);
                                // Any status other than "success" or "failed" keeps the rows and
                                // scrollType that were there before the call.
                                Toast.makeText(requireActivity(), "Connection Problem / Server Problem", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            swipeRefresh.setRefreshing(false);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Network and HTTP errors only stop the spinner; no message is shown and the
                    // list is left as it was.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle API call error
                        swipeRefresh.setRefreshing(false);

                    }
                }) {

            // Provide the POST parameters
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body, so start is read from
                // the field at that moment rather than when the request object was created.
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName); // User name
                params.put("from", fromDate); // Start date
                params.put("to", toDate); // End date
                // "filter_type" is always "Challon" here, and "txn_no" is empty because this is a
                // date-range load; searchByTxnNo sends the typed number in that key instead.
                params.put("filter_type", "Challon");
                params.put("txn_no", "");
                params.put("start", String.valueOf(start)); // Pagination start index
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", sessionStore.getUserMobile());

                return params; // Return the parameters map
            }
        };

        // Add the request to the Volley request queue with a tag for easy tracking or cancellation
        AppController.getInstance().addRequestWithTag(postRequest, "req_latest_recharges");
    }

    /**
     * Request errors are handled here: the spinner is stopped. A paging error also clears
     * isLoading and the bottom progress bar first, so the next scroll can ask again.
     */
    private void onFetchError(VolleyError error) {
        // Only fetchMoreTransactions sends its errors here, and the error object is not inspected;
        // stopping the refresh indicator has a visible effect only if a reload is running at the
        // same time.
        swipeRefresh.setRefreshing(false);

    }



    /**
     * Appends the page that begins at the current start offset. Unlike fetchTransactions, it never
     * clears the list, and it shows the bottom progress bar instead of the refresh indicator. The
     * sortType argument is not sent to the server.
     */
    private void fetchMoreTransactions(final String userName, final String fromDate, final String toDate, String sortType) {

        // While this flag is set, onScrolled starts no further page requests, so repeated scroll
        // callbacks at the bottom cannot queue duplicate fetches. The success and "failed" branches
        // below and a network error clear it again.
        isLoading = true;



        // Show loading spinner
        progressBar.setVisibility(View.VISIBLE);

        // Prepare the request
        StringRequest postRequest = new StringRequest(Request.Method.POST, new ApiUrls().latestRechargesUrl,
                response -> {
                    Log.d("Latest Response", response);
                    try {
                        // Hide loading spinner
                        progressBar.setVisibility(View.GONE);

                        JSONObject result = new JSONObject(response);
                        String status = result.getString("status");

                        if (status.equals("success")) {

                            // New rows go after the existing ones. For example, with 20 rows and
                            // 10 new ones the list ends at 30, and the next scroll to the bottom
                            // sets start to 30.
                            JSONArray jsonArray = (JSONArray) result.get("message");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject transactionObject = jsonArray.getJSONObject(i);
                                TransactionItem transactionItem = new TransactionItem(
                                        transactionObject.getString("id"),
                                        transactionObject.getString("type"),
                                        transactionObject.getString("ticket"),
                                        transactionObject.getString("serviceprovider"),
                                        transactionObject.getString("mobilenumber"),
                                        transactionObject.getString("amount"),
                                        transactionObject.getString("rdate"),
                                        transactionObject.getString("result"),
                                        transactionObject.getString("auth_code"),
                                        transactionObject.getString("ret_name"),
                                        transactionObject.getString("ret_mobile"),

                                        transactionObject.getString("cur_bal"),
                                        transactionObject.optString("recharge_number"),
                                        transactionObject.optString("e_name"),
                                        transactionObject.optString("regional_code"),
                                        "",
                                        ""
                                );
                                transactions.add(transactionItem); // Add new items to the list
                            }

                            adapter.notifyDataSetChanged();
                            scrollType = result.getString("scroll");
                            isLoading = false;
                        } else if (status.equals("failed")) {
                            // The failed branch keeps every loaded row and only updates
                            // scrollType, so a "failed" answer with any "scroll" value other than
                            // "scroll" ends paging for the current filter.
                            adapter.notifyDataSetChanged();
                            String message = result.getString("message");
                            scrollType = result.getString("scroll");
                            isLoading = false;

                            Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(requireActivity(), "Connection Problem / Server Problem", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        swipeRefresh.setRefreshing(false);
                        e.printStackTrace();
                    }
                },
                error -> { // Handle errors
                    // onScrolled already set start to the row count, and the count has not
                    // changed, so a retry from the next scroll sends the same offset again.
                    progressBar.setVisibility(View.GONE);
                    isLoading = false;
                    onFetchError(error);
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("from", fromDate);
                params.put("to", toDate);
                params.put("filter_type", "Challon");
                params.put("txn_no", "");
                // Here start is the list size that onScrolled set just before calling this method.
                params.put("start", String.valueOf(start));
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", sessionStore.getUserMobile());
                return params;
            }
        };

        // Add the request to the Volley request queue
        AppController.getInstance().addRequestWithTag(postRequest, "req_latest_recharges");
    }


    /**
     * Pull-to-refresh entry point; it only delegates to verifyConnection.
     */
    private void checkConnection(){
        verifyConnection();
    }



    /**
     * Looks up one transaction number or mobile number and ignores the date filters. The request
     * sends no "from", "to" or "start" values, and scrollType is cleared so that no ledger page is
     * appended to the matches.
     */
    private void searchByTxnNo(final String userName, final String txnNo) {
        // The list is emptied before the request is sent, so the old rows disappear at once even
        // if the search later fails.
        transactions.clear();
        adapter.notifyDataSetChanged();
        scrollType = null;

        swipeRefresh.setRefreshing(true);
        fadeOutView(swipeHandle);
        // Create a new StringRequest for the API call
        StringRequest postRequest = new StringRequest(Request.Method.POST, new ApiUrls().latestRechargesUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Log the API response
                        Log.d("Latest Response", response);

                        try {
                            // Parse the response string into a JSONObject
                            JSONObject result = new JSONObject(response);
                            String status = result.getString("status");

                            // On success, notifyDataSetChanged runs after each added row, so the
                            // adapter is refreshed once per match. start is not touched, so it
                            // keeps the value from the last ledger load.
                            if (status.equals("success")) {
                                // Stop the refresh indicator
                                swipeRefresh.setRefreshing(false);



                                // Parse the "message" array in the response
                                JSONArray jsonArray = (JSONArray) result.get("message");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject transactionObject = jsonArray.getJSONObject(i);
                                    TransactionItem transactionItem = new TransactionItem(
                                            transactionObject.getString("id"),
                                            transactionObject.getString("type"),
                                            transactionObject.getString("ticket"),
                                            transactionObject.getString("serviceprovider"),
                                            transactionObject.getString("mobilenumber"),
                                            transactionObject.getString("amount"),
                                            transactionObject.getString("rdate"),
                                            transactionObject.getString("result"),
                                            transactionObject.getString("auth_code"),
                                            transactionObject.getString("ret_name"),
                                            transactionObject.getString("ret_mobile"),

                                            transactionObject.getString("cur_bal"),
                                            transactionObject.optString("recharge_number"),
                                            transactionObject.optString("e_name"),
                                            transactionObject.optString("regional_code"),
                                            "",
                                            ""
                                    );

                                    transactions.add(transactionItem);
                                    adapter.notifyDataSetChanged();
                                }

                            } else {
                                // Handle any other status from the API
                                transactions.clear();
                                // Every status other than "success", including "failed", leaves
                                // the list empty and shows the "message" field; a response without
                                // "message" goes to the catch and only stops the spinner.
                                adapter.notifyDataSetChanged();
                                swipeRefresh.setRefreshing(false);


                                // Show error message from the API
                                String message = result.getString("message");
                                Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            swipeRefresh.setRefreshing(false);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Errors leave the list empty, because it was cleared before the request was
                    // sent.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle API call error
                        swipeRefresh.setRefreshing(false);

                    }
                }) {

            // Provide the POST parameters
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName); // User name
                params.put("filter_type", "Challon");
                // The text is sent exactly as typed and can be empty when Search is tapped with no
                // input.
                params.put("txn_no", txnNo);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", sessionStore.getUserMobile());

                return params; // Return the parameters map
            }
        };

        // Add the request to the Volley request queue with a tag for easy tracking or cancellation
        AppController.getInstance().addRequestWithTag(postRequest, "req_latest_recharges");
    }


    /**
     * Posts to the UI thread because verifyConnection calls it from a worker thread. getActivity
     * returns null once the fragment is detached, and then nothing happens. The toast shows only
     * while the refresh indicator is still on, which ties the message to a pending
     * pull-to-refresh.
     */
    private void showConnectionError() {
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
     * Posts to the UI thread because it reads views and starts a Volley request, and
     * verifyConnection calls it from a worker thread. Like the filter button, it reads the current
     * dates and resets start and scrollType, but unlike the button it neither clears isLoading nor
     * scrolls the list back to the top.
     */
    private void reloadWithFilters() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Update data fetching logic on the UI thread
                    fromDate = fromDateView.getText().toString();
                    toDate = toDateView.getText().toString();
                    // The spinner is hidden in onCreateView but its selection is still read here;
                    // the value is passed to fetchTransactions, which does not send it.
                    sortType = sortSpinner.getSelectedItem().toString();
                    start = 0;
                    scrollType = null;
                    fetchTransactions(userName, fromDate, toDate, sortType);
                }
            });
        }
    }

    /**
     * Sets the view to GONE right after starting the fade, without waiting for the animation to
     * finish.
     */
    public void fadeOutView(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(requireActivity(), R.anim.fade_out));
        view.setVisibility(View.GONE);
    }

    /**
     * Affects only the field's handle, not any view passed to animateSwipeHandle.
     */
    public void showSwipeHandle() {
        swipeHandle.setVisibility(View.VISIBLE);
    }
    /**
     * Makes the field's handle visible and then plays the slide-out animation on the view passed
     * in; onCreateView passes that same handle, so both act on one view.
     */
    public void animateSwipeHandle(View swipeHandle) {
        showSwipeHandle();

        // Start the animation
        swipeHandle.startAnimation(AnimationUtils.loadAnimation(requireActivity(), R.anim.slide_out_down));
    }




    /**
     * Builds the view tree and wires every listener but sends no request, so the list stays empty
     * until the user pulls to refresh, taps the filter button or runs a search. The other methods
     * rely on the views found here, so none of them may run before this method.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        View rootView =  inflater.inflate(R.layout.fragment_transaction_status, container, false);

        sessionStore = new SessionManager(requireActivity());

        themePreferences = new ThemePreferences(requireActivity().getApplicationContext());

        sortSpinner = (Spinner) rootView.findViewById(R.id.sort_spinner);
        // Although hidden, the spinner is still read with getSelectedItem on every reload and page
        // fetch.
        sortSpinner.setVisibility(View.GONE);
        progressBar = (ProgressBar)rootView.findViewById(R.id.item_progress_bar);

        filterCardView = rootView.findViewById(R.id.filterCardView);

        recyclerView = rootView.findViewById(R.id.transactionStatusRecycler);
        swipeHandle = rootView.findViewById(R.id.swipehandts);
        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);

        fromDateView = rootView.findViewById(R.id.fromDateID);
        toDateView = rootView.findViewById(R.id.toDateID);
        filterButton = rootView.findViewById(R.id.filterBtn);

        AppUtils.hideKeyboard(requireActivity());
        // The search button is looked up in the host activity, not in this fragment's layout, so
        // the activity's layout must contain transactionFab. Setting its click listener below
        // replaces any listener set on it before.
        searchFab= requireActivity().findViewById(R.id.transactionFab);

        userName = sessionStore.getUserName();


        // Created fresh for each new view, so rows loaded by an earlier view are not carried over.
        transactions = new ArrayList<>();
        adapter = new TransactionAdapter3(this, transactions, "show");

        // Set LinearLayoutManager for the RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // Set the layout manager and adapter to the RecyclerView
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);


        // The handle is shown once here, and every load path hides it again through fadeOutView.
        animateSwipeHandle(swipeHandle);



        this.setHasOptionsMenu(true);



        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {


                // SwipeRefreshLayout turns its indicator on before calling onRefresh, and
                // showConnectionError relies on that state to decide whether to show its toast.
                checkConnection();
            }


        });


        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            // Returning true consumes touches while a reload runs, so the user cannot drag the
            // list and trigger a page fetch in the middle of a reload.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // If SwipeRefreshLayout is refreshing, consume the touch event
                return swipeRefresh.isRefreshing();
            }
        });

        searchFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());


// Create an EditText and set the input type to allow digits
                final EditText edittext = new EditText(requireActivity()); // Use requireActivity() for context
                // TYPE_CLASS_NUMBER only sets a digit keyboard; whatever text ends up in the field
                // is sent unchanged.
                edittext.setInputType(InputType.TYPE_CLASS_NUMBER); // Ensures it's numeric


// Set the dialog title and message
                builder.setTitle("Recharge Search");
                builder.setMessage("Transaction ID / Recharge Mobile No. / Retailer Mobile No.");

// Set the EditText view in the dialog
                builder.setView(edittext);

// Add a "Search" button and its click listener
                builder.setPositiveButton("Search", (dialog, which) -> {
                    String txnNo = edittext.getText().toString(); // Get entered text
                    // Perform the search logic using the entered text
                    searchByTxnNo(userName, txnNo);
                });

// Add a "Cancel" button and its click listener
                builder.setNegativeButton("Cancel", (dialog, which) -> {
                    // Nothing to do; the dialog closes itself
                });


                builder.show();


            }
        });



        // Both date views start on the current day. The time is read once, so the defaults and the
        // picker start dates reflect when this view was created.
        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());

        // The single "M" gives an unpadded month, so day 5 of month index 2 shows as "05-3-" plus
        // the year, while the pickers below write "05-03-". Whichever form is in the view is sent
        // as typed.
        SimpleDateFormat df = new SimpleDateFormat("dd-M-yyyy");
        df.format(c.getTime());
        String formattedDate = df.format(c.getTime());
        String formattedDate2 = df.format(c.getTime());

        fromDateView.setText(formattedDate);
        toDateView.setText(formattedDate2);



        // Captured once here, so each picker opens on the creation day, not on the date last
        // chosen in that view.
        int ayear = c.get(Calendar.YEAR);
        int amonth = c.get(Calendar.MONTH);
        int adayy = c.get(Calendar.DAY_OF_MONTH);



        fromDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(requireActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Format the date into "dd-MM-yyyy" format
                        String monthVar = String.valueOf(monthOfYear + 1);
                        String dayVar = String.valueOf(dayOfMonth);
                        String yearVar = String.valueOf(year);

                        // monthOfYear is zero-based, which is why one is added first. Values below
                        // 10 then get a leading zero: monthOfYear 8 becomes "9" and then "09",
                        // while 11 becomes "12" and stays as it is.
                        if(Integer.parseInt(monthVar)<10){monthVar = "0"+monthVar;}
                        if(Integer.parseInt(dayVar)<10){dayVar = "0"+dayVar;}

                        // Update the TextView

                        fromDateView.setText(dayVar + "-" + (monthVar) + "-" + yearVar);
                    }
                }, ayear, amonth, adayy);
                datePickerDialog.show();

            }
        });


        toDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(requireActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Format the date into "dd-MM-yyyy" format
                        String monthVar = String.valueOf(monthOfYear + 1);
                        String dayVar = String.valueOf(dayOfMonth);
                        String yearVar = String.valueOf(year);

                        // Uses the same padding as the from-date picker, so after a pick both
                        // views hold the same two-digit form.
                        if(Integer.parseInt(monthVar)<10){monthVar = "0"+monthVar;}
                        if(Integer.parseInt(dayVar)<10){dayVar = "0"+dayVar;}

                        // Update the TextView

                        toDateView.setText(dayVar + "-" + (monthVar) + "-" + yearVar);
                    }
                }, ayear, amonth, adayy);

                datePickerDialog.show();
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fadeOutView(swipeHandle);
                fromDate = fromDateView.getText().toString();
                toDate = toDateView.getText().toString();
                sortType = sortSpinner.getSelectedItem().toString();
                start = 0;
                scrollType = null;
                // Clearing the flag here lets paging start again after the new first page,
                // whatever state an earlier page request left it in.
                isLoading = false;
                // Scroll to the top of the RecyclerView
                if (transactions.size() > 0) {
                    // Jumps to the top before the old rows are replaced; this is skipped on an
                    // empty list, where position 0 does not exist.
                    recyclerView.scrollToPosition(0);
                }
                fetchTransactions(userName,fromDate,toDate,sortType);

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

                // Check if the user scrolled to the last visible item
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // On an empty list, findLastVisibleItemPosition returns RecyclerView.NO_POSITION
                // (-1), which equals size - 1, so this check passes and the size check further
                // down is what prevents a fetch.
                if (layoutManager != null &&
                        layoutManager.findLastVisibleItemPosition() == transactions.size() - 1 && !isLoading) {  // Check if the last item is visible

                    if (scrollType != null && scrollType.equals("scroll")) {
                        // Set even when the list is empty, in which case it becomes 0 and no
                        // request follows.
                        start = transactions.size();

                        // Load more data if there are items in the list
                        if (transactions.size() > 0) {
                            fromDate = fromDateView.getText().toString();
                            toDate = toDateView.getText().toString();
                            sortType = sortSpinner.getSelectedItem().toString();
                            // The dates come straight from the views. A date changed in a picker
                            // without pressing the filter button is therefore used for the next
                            // page, while the rows already shown came from the earlier range.
                            fetchMoreTransactions(userName, fromDateView.getText().toString(), toDateView.getText().toString(), sortType);
                        }
                    }
                }

            }
        });



        // Runs last because it tints searchFab and filterButton, which must already be looked up.
        applyTheme();

        return  rootView;


    }

}
