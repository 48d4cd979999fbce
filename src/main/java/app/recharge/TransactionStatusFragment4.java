/*
 * Shows a user's money-transfer transactions for a date range in a pull-to-refresh list, and shows
 * their balance. Pulling to refresh first checks connectivity on a worker thread, then reloads
 * both the transactions and the balance on the UI thread. The filter button reloads the list for
 * the picked dates. The floating button searches one transaction ID within those dates. Both
 * transaction requests empty the shared transactions list before posting. They refill it from the
 * JSON array the server returns, and the adapter reads that same list object. Theme colours and
 * the wallet-hidden preference decide which views are tinted, shown or loaded at start.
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.b2b.tmobiling.Activities.MoneyActivity;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import app.adapters.TransactionAdapter;
import app.util.AppUtils;
import model.TransactionItem;
import api.ApiUrls;
import theme.ThemePreferences;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import session.SessionManager;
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

public class TransactionStatusFragment4 extends Fragment {

    final String TAG = MoneyActivity.class.getSimpleName();
    /**
     * Username read from the session in onCreateView and sent as "user_name" with every request.
     */
    String userName;
    SwipeRefreshLayout swipeRefresh;
    RecyclerView transactionRecycler;
    /**
     * walletBalanceText lives in the navigation drawer header and is only looked up when the
     * wallet is not hidden, so it stays null otherwise. rechargeBalanceText belongs to the host
     * activity's layout, not this fragment's view.
     */
    TextView rechargeBalanceText, walletBalanceText, fromDateText, toDateText;
    Spinner sortSpinner;
    Button filterButton;
    ImageView swipeHandle;
    NavigationView navigationView;
    SessionManager userPreferences;
    /**
     * Single list instance handed to the adapter at creation; fetches clear and refill it in
     * place, so replacing this reference would leave the adapter showing a stale list.
     */
    private List<TransactionItem> transactions;
    private TransactionAdapter adapter;
    /**
     * Despite its name this holds ThemePreferences and is only read by applyThemeColor.
     */
    private ThemePreferences sessionManager;
    FloatingActionButton moneyFab;

    /**
     * The network check and server ping run on a new thread because they may block.
     * requireActivity is captured beforehand, while the fragment is still attached, and would
     * throw if called after detachment.
     */
    private void checkConnectivity() {
        final FragmentActivity activity = requireActivity();
        new Thread(() -> {
            boolean isConnected = AppUtils.isNetworkConnected(activity);
            int responseCode = AppUtils.pingServer(activity);

            // Any response code other than exactly 200, or no network, counts as a failure. A 204,
            // for instance, goes to showConnectionError.
            if (!isConnected || responseCode != 200) {
                showConnectionError();
            } else {
                reloadData();
            }
        }).start();
    }

    /**
     * Tints the floating button and filter button only when the stored flag is the exact string
     * "true". The colour name is lower-cased first, so "Blue" and "BLUE" both pick R.array.blue.
     */
    private void applyThemeColor() {
        String isThemeEnabled = sessionManager.getThemeEnabled();
        String themeColor = sessionManager.getThemeColor();

        if ("true".equals(isThemeEnabled)) {
            Resources res = getResources();
            TypedArray colorArray = null;

            switch (themeColor.toLowerCase()) {
                case "blue":
                    colorArray = res.obtainTypedArray(R.array.blue);
                    break;
                case "green":
                    colorArray = res.obtainTypedArray(R.array.green);
                    break;
                case "red":
                    colorArray = res.obtainTypedArray(R.array.red);
                    break;
                case "purple":
                    colorArray = res.obtainTypedArray(R.array.purple);
                    break;
                case "pink":
                    colorArray = res.obtainTypedArray(R.array.pink);
                    break;
                case "orange":
                    colorArray = res.obtainTypedArray(R.array.orange);
                    break;
                case "brown":
                    colorArray = res.obtainTypedArray(R.array.brown);
                    break;
                case "grey":
                    colorArray = res.obtainTypedArray(R.array.grey);
                    break;
                case "dark":
                    colorArray = res.obtainTypedArray(R.array.dark);
                    break;
                case "light":
                    colorArray = res.obtainTypedArray(R.array.light);
                    break;
                case "lime":
                    colorArray = res.obtainTypedArray(R.array.lime);
                    break;
            }

            // An unrecognised colour name leaves colorArray null, so the views keep their layout
            // colours.
            if (colorArray != null) {
                // Only the first entry of the chosen array is used. It must be a string
                // Color.parseColor accepts, such as "#RRGGBB", or parseColor throws.
                String color = colorArray.getString(0);
                ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(color));
                // The TypedArray is recycled right after its value is read and before the views
                // are tinted; it must not be read again after this.
                colorArray.recycle();
                moneyFab.setBackgroundTintList(colorStateList);
                filterButton.setBackgroundColor(Color.parseColor(color));
            }
        }
    }

    /**
     * Posts the date-range query to moneyTransactionsUrl and rebuilds the list from the reply. The
     * list is emptied and the spinner started before the request, so old rows vanish while
     * loading. The response and error callbacks are the only places that stop the spinner.
     */
    private void fetchRechargesByDate(String userName, String fromDate, String toDate) {
        transactions.clear();
        adapter.notifyDataSetChanged();
        swipeRefresh.setRefreshing(true);
        fadeOutView(swipeHandle);
        ApiUrls apiUrls = new ApiUrls();
        StringRequest stringRequest = new StringRequest
                (1, apiUrls.moneyTransactionsUrl, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Latest Response", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");
                            if (status.equals("success")) {
                                swipeRefresh.setRefreshing(false);
                                // On success "message" must be a JSON array of transaction
                                // objects; a string here would throw ClassCastException, which the
                                // JSONException catch does not handle.
                                JSONArray jsonArray = (JSONArray) jsonObject.get("message");
                                // An empty array leaves the list empty after the earlier clear,
                                // and nothing is shown.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    String id = object.getString("id");
                                    String name = object.getString("name");
                                    String mobile = object.getString("mobile_number");
                                    String d_name = object.getString("d_name");
                                    String d_acc_no = object.getString("d_acc_no");
                                    String d_ifsc_code = object.getString("d_ifsc_code");
                                    String d_amount = object.getString("d_amount");
                                    String d_status = object.getString("d_status");
                                    String d_remark = object.getString("d_remark");
                                    String batch = object.getString("batch_id");
                                    // org.json's getString turns a JSON null into the text "null",
                                    // so this check maps a null batch_id to an empty string. Any
                                    // real value is read again unchanged.
                                    String batch_id = "";
                                    if (!batch.equals("null")) {
                                        batch_id = object.getString("batch_id");
                                    }
                                    String ret_comm = object.getString("ret_comm");
                                    String ret_total_debit = object.getString("ret_tot_debit");
                                    // Same null-to-empty mapping as batch_id, applied to
                                    // ret_tot_debit.
                                    String ret_total_debit_amount = "";
                                    if (!ret_total_debit.equals("null")) {
                                        ret_total_debit_amount = object.getString("ret_tot_debit");
                                    }
                                    String date = object.getString("date");
                                    String before_bal = object.getString("before_bal");
                                    String after_bal = object.getString("after_bal");

                                    // Argument order must match the TransactionItem constructor.
                                    // Note batch_id is passed before d_remark, the reverse of the
                                    // order they are read.
                                    TransactionItem transactionItem = new TransactionItem(id, name, mobile, d_name, d_acc_no, d_ifsc_code, d_amount, d_status, batch_id, d_remark, ret_comm, ret_total_debit_amount, date, before_bal, after_bal);
                                    transactions.add(transactionItem);
                                    // Notifying once per parsed item redraws the whole list each
                                    // time. For a reply of 3 items the adapter is told three
                                    // times.
                                    adapter.notifyDataSetChanged();
                                }

                            } else if (status.equals("failed")) {
                                swipeRefresh.setRefreshing(false);
                                transactions.clear();
                                adapter.notifyDataSetChanged();
                                String message = jsonObject.getString("message");
                                Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(requireActivity(), "connection Problem / Server Problem", Toast.LENGTH_SHORT).show();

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
                        params.put("user_name", userName);
                        params.put("txn_no", "");
                        params.put("from", fromDate);
                        params.put("to", toDate);
                        params.put("token", AppController.fallbackTag);
                        params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                        params.put("app_token", getResources().getString(R.string.def_token));
                        params.put("user_mob",userPreferences.getUserMobile());

                        return params;
                    }
                };

        // Shares its tag with searchRecharges, so both kinds of transaction request can be found
        // or cancelled under "req_latest_recharges".
        AppController.getInstance().addRequestWithTag(stringRequest, "req_latest_recharges");


    }

    /**
     * Pull-to-refresh entry point. The refresh reaches the server only after the connectivity
     * check passes.
     */
    private void startConnectivityCheck() {
        checkConnectivity();

    }

    /**
     * Same endpoint and parsing as fetchRechargesByDate, but with "type"="search" and the typed ID
     * as "id". Unlike the date fetch, any status other than "success" is shown with the server's
     * "message" text.
     */
    private void searchRecharges(String userName, String query, String fromDate, String toDate) {
        transactions.clear();
        adapter.notifyDataSetChanged();
        swipeRefresh.setRefreshing(true);
        fadeOutView(swipeHandle);

        ApiUrls apiUrls = new ApiUrls();
        StringRequest stringRequest = new StringRequest
                (1, apiUrls.moneyTransactionsUrl, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Latest Response", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");
                            if (status.equals("success")) {
                                swipeRefresh.setRefreshing(false);
                                JSONArray jsonArray = (JSONArray) jsonObject.get("message");
                                // Each element becomes one TransactionItem with the same field
                                // mapping and "null" handling as the date fetch.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    String id = object.getString("id");
                                    String name = object.getString("name");
                                    String mobile = object.getString("mobile_number");
                                    String d_name = object.getString("d_name");
                                    String d_acc_no = object.getString("d_acc_no");
                                    String d_ifsc_code = object.getString("d_ifsc_code");
                                    String d_amount = object.getString("d_amount");
                                    String d_status = object.getString("d_status");
                                    String d_remark = object.getString("d_remark");
                                    String batch = object.getString("batch_id");
                                    String batch_id = "";
                                    if (!batch.equals("null")) {
                                        batch_id = object.getString("batch_id");
                                    }
                                    String ret_comm = object.getString("ret_comm");
                                    String ret_total_debit = object.getString("ret_tot_debit");
                                    String ret_total_debit_amount = "";
                                    if (!ret_total_debit.equals("null")) {
                                        ret_total_debit_amount = object.getString("ret_tot_debit");
                                    }
                                    String date = object.getString("date");
                                    String before_bal = object.getString("before_bal");
                                    String after_bal = object.getString("after_bal");

                                    TransactionItem transactionItem = new TransactionItem(id, name, mobile, d_name, d_acc_no, d_ifsc_code, d_amount, d_status, batch_id, d_remark, ret_comm, ret_total_debit_amount, date, before_bal, after_bal);

                                    transactions.add(transactionItem);
                                    adapter.notifyDataSetChanged();
                                }

                            } else {

                                swipeRefresh.setRefreshing(false);
                                transactions.clear();
                                adapter.notifyDataSetChanged();
                                String message = jsonObject.getString("message");
                                Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show();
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

                        params.put("user_name", userName);
                        params.put("id", query);
                        params.put("type", "search");
                        params.put("from", fromDate);
                        params.put("to", toDate);
                        params.put("token", AppController.fallbackTag);
                        params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                        params.put("app_token", getResources().getString(R.string.def_token));
                        params.put("user_mob",userPreferences.getUserMobile());


                        return params;
                    }
                };

        AppController.getInstance().addRequestWithTag(stringRequest, "req_latest_recharges");

    }

    /**
     * Reads the account balance and writes it to the session and to the two balance labels. It
     * does not touch the transaction list or the spinner.
     */
    private void fetchBalance(String userName) {

        Log.d("Get", "balance");

        ApiUrls apiUrls = new ApiUrls();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, apiUrls.balanceUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d("Response", response);



                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    Log.d("Status :", status);

                    // On success "message" is the balance text itself. It is saved with setBalance
                    // before display, so other screens can read the latest value.
                    if (status.equals("success")) {
                        String message = jsonObject.getString("message");
                        userPreferences.setBalance(message);
                        // Guarded by the same preference that decided in onCreateView whether
                        // walletBalanceText was looked up. This keeps the write away from the
                        // unset header label.
                        if (!userPreferences.isWalletHidden())
                            walletBalanceText.setText("Wallet Balance: LKR " + message);
                        // Prefixed with the currency label only for display; the stored balance
                        // keeps the raw server text.
                        rechargeBalanceText.setText("LKR " + message);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged under "volleyErr"; the user sees nothing.
                VolleyLog.e("volleyErr", error.getMessage());

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", userName);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob",userPreferences.getUserMobile());
                return params;
            }
        };
        AppController.getInstance().addRequestWithTag(stringRequest, "req_balance");
    }

    /**
     * Called from the worker thread. getActivity is used instead of requireActivity because the
     * fragment may have been detached by the time the check finishes, and then nothing is shown.
     */
    private void showConnectionError() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // The toast only appears while a pull-to-refresh is still running, and stopping
                // the spinner goes with it.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                    Toast.makeText(activity, "Check your internet Connection / Server Not Responding. Tryagain", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    /**
     * Also called from the worker thread. Both requests are started on the UI thread because they
     * touch views and the adapter before they are sent.
     */
    private void reloadData() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // Dates are read from the text fields at reload time, so a refresh reuses whatever
                // range was last picked or typed.
                fetchRechargesByDate(userName, fromDateText.getText().toString(), toDateText.getText().toString());
                fetchBalance(userName);
            });
        }
    }

    /**
     * The visibility is set to GONE right after the fade starts, without waiting for it to finish.
     */
    public void fadeOutView(View view) {

        Animation animation = AnimationUtils.loadAnimation(requireActivity(), R.anim.fade_out);
        view.startAnimation(animation);
        view.setVisibility(View.GONE);

    }

    public void showSwipeHandle() {
        swipeHandle.setVisibility(View.VISIBLE);

    }

    /**
     * Makes the swipe handle visible first, so the slide-down animation has something to show.
     */
    public void animateSwipeHandle(View view) {
        showSwipeHandle();
        Animation animation = AnimationUtils.loadAnimation(requireActivity(), R.anim.slide_out_down);
        view.startAnimation(animation);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_transaction_status, container, false);
        // Must be created before anything below reads the wallet-hidden flag, the username or the
        // mobile number.
        userPreferences = new SessionManager(requireActivity());
filterButton=view.findViewById(R.id.filterBtn);

        // The drawer header label is only needed when the wallet is shown. fetchBalance writes it
        // under the same condition.
        if (!userPreferences.isWalletHidden()) {
            navigationView = requireActivity().findViewById(R.id.navigation);
            View hView = navigationView.getHeaderView(0);
            walletBalanceText = (TextView) hView.findViewById(R.id.rechargebalance);
        }

        sessionManager = new ThemePreferences(requireActivity().getApplicationContext());
        fromDateText = view.findViewById(R.id.fromDateID);
        toDateText = view.findViewById(R.id.toDateID);
        sortSpinner = view.findViewById(R.id.sort_spinner);
        // The sort spinner is part of the layout but always hidden on this screen.
        sortSpinner.setVisibility(View.GONE);



        // Looked up in the host activity, not in this fragment's view, so that activity's layout
        // must contain this ID.
        rechargeBalanceText = requireActivity().findViewById(R.id.rechargeBalanceTextView);
        transactionRecycler = view.findViewById(R.id.transactionStatusRecycler);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);

        AppUtils.hideKeyboard(requireActivity());
        // The floating button also belongs to the activity. It must be found before
        // applyThemeColor and its click listener below use it.
        moneyFab = requireActivity().findViewById(R.id.moneytransactionFab);
        // The transaction-ID search button is only made visible when the wallet is hidden.
        if (userPreferences.isWalletHidden()) {

            moneyFab.show();
        }

        userName = userPreferences.getUserName();

        // The adapter keeps this list and the fragment. Every fetch mutates this exact object and
        // then notifies the adapter.
        transactions = new ArrayList<>();
        adapter = new TransactionAdapter(this, transactions);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        transactionRecycler.setLayoutManager(layoutManager);
        transactionRecycler.setAdapter(adapter);

        swipeHandle = (ImageView) view.findViewById(R.id.swipehandts);
        // The handle slides in when the view is created and is faded out again when a fetch
        // starts.
        animateSwipeHandle(swipeHandle);



        setHasOptionsMenu(true);
        // A pull first runs the threaded connectivity check, not the fetch itself.
        swipeRefresh.setOnRefreshListener(this::startConnectivityCheck);

        transactionRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch on the list while a load is running, so rows
                // cannot be scrolled or tapped mid-refresh.
                if (swipeRefresh.isRefreshing()) {
                    // Stop touch if refreshing
                    return true;
                }

                return false;
            }

        });
        moneyFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Builds a prompt with a numeric-only field. The ID is read only when "Search" is
                // pressed, and an empty entry is still sent.
                final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                final EditText text = new EditText(requireActivity());
                text.setInputType(InputType.TYPE_CLASS_NUMBER);

                builder.setTitle("Enter Transaction ID");
                builder.setMessage("Transaction ID");
                builder.setView(text);

                builder.setPositiveButton("Search", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String txn_no = text.getText().toString();
                        // Hides the keyboard opened for the dialog before the list reloads.
                        AppUtils.hideKeyboard(requireActivity());
                        searchRecharges(userName, txn_no, fromDateText.getText().toString(), toDateText.getText().toString());
                    }
                });
                // Cancel just dismisses the dialog; the list stays unchanged.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                });


                builder.show();


            }
        });


        // Both date fields start at the current day. The year, month and day read below are fixed
        // at this moment and reused every time a picker opens.
        final Calendar c = Calendar.getInstance();
        // This pattern writes the month without padding but the day with two digits. The picker
        // callbacks below pad both, so the field text format depends on whether a date was picked.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-M-yyyy");
        dateFormat.format(c.getTime());

        String startdate = dateFormat.format(c.getTime());
        String endDate = dateFormat.format(c.getTime());

        fromDateText.setText(startdate);
        toDateText.setText(endDate);


        // These values are captured once, so every picker opens on the day the view was created,
        // not on the date already in the field.
        int mYear = c.get(Calendar.YEAR); // current year
        int mMonth = c.get(Calendar.MONTH); // current month
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        // Picking a from-date only updates the text. Nothing is fetched until the filter button, a
        // pull, or a search reads it.
        fromDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DatePickerDialog datePickerDialog = new DatePickerDialog(requireActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int myear, int monthOfYear, int dayOfMonth) {

                        String year1 = String.valueOf(myear);
                        // DatePicker months are zero-based, so +1 gives the calendar month.
                        // Picking the third month passes 2, which becomes "3" and then "03" after
                        // the padding below. Likewise day 7 becomes "07", producing "07-03-"
                        // followed by the year.
                        String month1 = String.valueOf(monthOfYear + 1);
                        String day1 = String.valueOf(dayOfMonth);
                        int ST = Integer.parseInt(month1);

                        if (ST < 10) {
                            month1 = "0" + month1;
                        }
                        int ST1 = Integer.parseInt(day1);

                        if (ST1 < 10) {

                            day1 = "0" + day1;
                        }

                        // The from-date is written as dd-MM-yyyy, which is how it is then sent as
                        // the "from" parameter.
                        fromDateText.setText(day1 + "-" + month1 + "-" + year1);


                    }
                }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });

        // Mirrors the from-date picker, with the same padding and the same fixed starting day, but
        // writes the to-date field.
        toDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DatePickerDialog datePickerDialog = new DatePickerDialog(requireActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int myear, int monthOfYear, int dayOfMonth) {

                        String year1 = String.valueOf(myear);
                        String month1 = String.valueOf(monthOfYear + 1);
                        String day1 = String.valueOf(dayOfMonth);
                        int ST = Integer.parseInt(month1);

                        if (ST < 10) {
                            month1 = "0" + month1;
                        }
                        int ST1 = Integer.parseInt(day1);

                        if (ST1 < 10) {

                            day1 = "0" + day1;
                        }

                        // Written as dd-MM-yyyy and later sent unchanged as the "to" parameter.
                        toDateText.setText(day1 + "-" + month1 + "-" + year1);


                    }
                }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });

        // Reloads only the transactions for the current fields; the balance is refreshed only
        // through pull-to-refresh.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fetchRechargesByDate fades the handle out again, so this call repeats the same
                // animation.
                fadeOutView(swipeHandle);
                String fr_date = fromDateText.getText().toString();
                String to_date = toDateText.getText().toString();
                fetchRechargesByDate(userName, fr_date, to_date);

            }
        });

        // Runs after moneyFab and filterButton are assigned, because it tints both.
        applyThemeColor();

        // The list loads on creation only when the wallet is hidden. Otherwise it stays empty
        // until a pull, a filter, or a search.
        if (userPreferences.isWalletHidden()) {
            fetchRechargesByDate(userName, fromDateText.getText().toString(), toDateText.getText().toString());
        }


        return view;
    }


}
