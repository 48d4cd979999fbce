/*
 * Shows a user's ledger entries for a from/to date range and refreshes the account balance. The
 * date fields start at today and are changed through date pickers; the filter button fetches the
 * ledger for the current text of both fields. A swipe-to-refresh runs a network and server check
 * on a background thread. It then returns to the UI thread to fetch both ledger and balance, or
 * stops the spinner with an error toast. The refresh spinner is shared state: fetchLedger starts
 * it, each response path clears it, and a touch listener blocks list touches while it spins.
 */
package app.recharge;

import model.LedgerEntry;
import app.adapters.LedgerReportAdapter;
import theme.ThemePreferences;
import app.util.AppUtils;
import api.ApiUrls;
import session.SessionManager;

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
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.navigation.NavigationView;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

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

public class LedgerReportFragment extends Fragment {

    String userName;
    /**
     * Volley tag for ledger requests; balance requests use a separate tag.
     */
    String ledgerRequestTag = "req_ledger";
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    TextView balanceText;
    SessionManager userSession;
    TextView dmrBalanceText;
    TextView fromDateText;
    TextView toDateText;
    NavigationView navigationView;
    ProgressDialog progressDialog;

    Button filterButton;

    /**
     * Shared with the adapter by reference; fetchLedger clears and refills it in place.
     */
    private List<LedgerEntry> ledgerItems;
    private LedgerReportAdapter ledgerAdapter;
    ImageView swipeHandImage;
    private ThemePreferences themePrefs;

    /**
     * The connectivity check and server ping run off the UI thread, and both outcomes are posted
     * back to the UI thread by refreshLedgerData or showConnectionError. The server counts as
     * reachable only when the network is connected and pingServer returns 200.
     */
    private void checkServerStatus() {
        final FragmentActivity activity = requireActivity();
        new Thread(() -> {
            boolean connected = AppUtils.isNetworkConnected(activity);
            int serverStatus = AppUtils.pingServer(activity);
            if (connected && serverStatus == 200) {
                refreshLedgerData();
            } else {
                showConnectionError();
            }
        }).start();
    }

    private void applyThemeColor() {
        // The enabled flag is a string and is compared against "true".
        String themeEnabled = themePrefs.isThemeEnabled();
        String selectedColor = themePrefs.getThemeColor();
        if ("true".equals(themeEnabled)) {
            Resources resources = getResources();
            TypedArray colorArray = null;

            // Color names are matched case-insensitively. Any name not listed leaves colorArray
            // null, and the button keeps its layout color.
            switch (selectedColor.toLowerCase()) {
                case "red":
                    colorArray = resources.obtainTypedArray(R.array.red);
                    break;
                case "blue":
                    colorArray = resources.obtainTypedArray(R.array.blue);
                    break;
                case "green":
                    colorArray = resources.obtainTypedArray(R.array.green);
                    break;
                case "purple":
                    colorArray = resources.obtainTypedArray(R.array.purple);
                    break;
                case "pink":
                    colorArray = resources.obtainTypedArray(R.array.pink);
                    break;
                case "orange":
                    colorArray = resources.obtainTypedArray(R.array.orange);
                    break;
                case "brown":
                    colorArray = resources.obtainTypedArray(R.array.brown);
                    break;
                case "grey":
                    colorArray = resources.obtainTypedArray(R.array.grey);
                    break;
                case "dark":
                    colorArray = resources.obtainTypedArray(R.array.dark);
                    break;
                case "light":
                    colorArray = resources.obtainTypedArray(R.array.light);
                    break;
                case "lime":
                    colorArray = resources.obtainTypedArray(R.array.lime);
                    break;
            }

            if (colorArray != null) {
                // Only the first entry of the chosen array is used, and it must be a color string
                // that Color.parseColor accepts.
                String color5 = colorArray.getString(0);
                int static_blue = Color.parseColor(color5);
                ColorStateList colorstatic = ColorStateList.valueOf(static_blue);
                // The string was read before recycle, so releasing the array here does not affect
                // the value used below.
                colorArray.recycle();
                filterButton.setBackgroundColor(Color.parseColor(color5));
            }
        }
    }

    /**
     * The list is cleared before the request is sent, so a failed or rejected request leaves an
     * empty list rather than the previous range's rows.
     */
    private void fetchLedger(final String username, final String from, final String to) {
        swipeRefresh.setRefreshing(true);
        // The adapter is notified here, so the cleared rows leave the screen at once.
        ledgerItems.clear();
        ledgerAdapter.notifyDataSetChanged();
        fadeOutView(swipeHandImage);
        Log.d("Ledger", "Report");
        StringRequest ledgerReq = new StringRequest(Request.Method.POST, new ApiUrls().ledgerUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            String status = jObj.getString("status");
                            // Every status stops the refresh spinner. A JSONException leaves it
                            // spinning. While it spins, list
                            // touches are swallowed by the listener set in onCreateView.
                            if (status.equals("success")) {
                                swipeRefresh.setRefreshing(false);
                                // Each element becomes one LedgerEntry. A missing field throws
                                // JSONException and ends the loop, keeping the rows added so far.
                                JSONArray jarray = (JSONArray) jObj.get("message");
                                for (int i = 0; i < jarray.length(); i++) {
                                    JSONObject object = jarray.getJSONObject(i);
                                    String id = object.getString("id");
                                    String type = object.getString("type");
                                    String comment = object.getString("comment");
                                    String debit = object.getString("debit");
                                    String credit = object.getString("credit");
                                    String date = object.getString("date");
                                    String balance = object.getString("balance");
                                    // The constructor order differs from the read order: id, date,
                                    // type, balance, comment, credit, debit.
                                    LedgerEntry items = new LedgerEntry(id, date, type, balance, comment, credit, debit);
                                    ledgerItems.add(items);
                                    ledgerAdapter.notifyDataSetChanged();
                                }
                            } else if (status.equals("failed")) {
                                swipeRefresh.setRefreshing(false);
                                String message = jObj.getString("message");
                                // The fragment may already be detached when the reply arrives, so
                                // the toasts check for an activity first.
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                swipeRefresh.setRefreshing(false);
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), "Connection Problem / Server Problem", Toast.LENGTH_SHORT).show();
                                }
                            }

                        } catch (JSONException e) {
                            // The spinner is stopped on parse failures too, which re-enables list
                            // touches.
                            swipeRefresh.setRefreshing(false);
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport errors only stop the spinner and log, so the cleared list stays empty
                // without a toast.
                swipeRefresh.setRefreshing(false);
                VolleyLog.d("volleyErr", String.valueOf(error));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting params to API url
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", username);
                params.put("from", from);
                params.put("to", to);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(getActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getMobile());
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(ledgerReq, ledgerRequestTag);
    }

    /**
     * The animation starts and the view is hidden at once, so the view is GONE as soon as this
     * call returns.
     */
    public void fadeOutView(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                R.anim.fade_out));
        view.setVisibility(View.GONE);
    }

    /**
     * Called by the swipe refresh listener; it repeats the full connectivity check before any
     * fetch.
     */
    private void retryConnection() {
        checkServerStatus();
    }

    public void showSwipeHand() {
        swipeHandImage.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the swipe-hand image visible through showSwipeHand, then plays slide_out_down on the
     * given view. fetchLedger later hides the image with fadeOutView.
     */
    public void hideSwipeHand(View view) {
        showSwipeHand();
        view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_down));
    }

    /**
     * Posts the user name. On success it stores the returned balance in the session and writes it
     * to both balance labels; any other status is ignored.
     */
    private void fetchBalance(final String user_name) {
        Log.d("Get", "balance");
        StringRequest strReq = new StringRequest(Request.Method.POST, new ApiUrls().balanceUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);
                        try {

                            JSONObject jObj = new JSONObject(response);
                            String status = jObj.getString("status");
                            Log.d("Status :", status);
                            if (status.equals("success")) {
                                String balance = jObj.getString("message");
                                Log.d("Moneybal:", balance);
                                userSession.saveBalance(balance);
                                // Both labels prefix the raw server string, so a message of
                                // "150.00" shows as "LKR 150.00".
                                String balTxt = "DMR Balance : LKR " + balance;
                                dmrBalanceText.setText(balTxt);
                                String bal = "LKR " + balance;
                                balanceText.setText(bal);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("volleyErr", error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting params to API url
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", user_name);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(getActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getMobile());
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(strReq, "req_balance");

    }

    /**
     * Runs from the background thread of checkServerStatus, so UI work is posted to the UI thread.
     * The toast appears only while the swipe spinner is still running.
     */
    private void showConnectionError() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                    Toast.makeText(getActivity(), "Check your Internet connection / Server Maybe Down", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Reads the date fields on the UI thread at the moment of the call, so a swipe refresh uses
     * whatever range the user last picked.
     */
    private void refreshLedgerData() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                String fromDate = fromDateText.getText().toString();
                String toDate = toDateText.getText().toString();
                fetchLedger(userName, fromDate, toDate);
                fetchBalance(userName);
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ledger_report, container, false);
        // The balance label and navigation view belong to the host activity's layout, not this
        // fragment's, so they are looked up through getActivity().
        balanceText = (TextView) getActivity().findViewById(R.id.rechargeBalanceTextView);
        themePrefs = new ThemePreferences(getActivity().getApplicationContext());
        AppUtils.hideKeyboard(getActivity());
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
        navigationView = (NavigationView) getActivity().findViewById(R.id.navigation);
        navigationView.setCheckedItem(0);
        fromDateText = (TextView) rootView.findViewById(R.id.fromDateID);
        toDateText = (TextView) rootView.findViewById(R.id.toDateID);
        filterButton = (Button) rootView.findViewById(R.id.filterBtn);
        userSession = new SessionManager(getActivity());
        progressDialog = new ProgressDialog(getActivity());
        swipeHandImage = (ImageView) rootView.findViewById(R.id.swipehand);
        // Passes the same image that fetchLedger later fades out, so the image shows until the
        // first ledger fetch.
        hideSwipeHand(swipeHandImage);
        // The user name is read once here, and later fetches keep using this value.
        userName = userSession.getUserName();
        ledgerItems = new ArrayList<>();
        ledgerAdapter = new LedgerReportAdapter(this, ledgerItems);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(ledgerAdapter);


        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                retryConnection();
            }

        });


        // Swallow list touches while a refresh is running
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return swipeRefresh.isRefreshing();
            }
        });

        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());

        // The initial format writes the month without padding, while the pickers below pad it:
        // month 3 shows as "3" here and as "03" after a pick.
        DateFormat df = new SimpleDateFormat("dd-M-yyyy");
        String formattedDate = df.format(c.getTime());
        // Both fields start on the same day, giving a one-day range.
        String newDate = df.format(c.getTime());
        String fromDate = newDate;
        String toDate = formattedDate;
        fromDateText.setText(fromDate);
        toDateText.setText(toDate);
        // These are captured once, so each picker opens on the day the view was created, not on
        // the value currently shown.
        final int year = c.get(Calendar.YEAR);
        final int month = c.get(Calendar.MONTH);
        final int day = c.get(Calendar.DAY_OF_MONTH);
        fromDateText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {


                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        String mresults = String.valueOf(year);
                        // monthOfYear is zero-based, so 2 becomes "03" after adding one and
                        // padding. A day of 7 becomes "07", and the text reads day-month-year.
                        String mmonth = String.valueOf(monthOfYear + 1);
                        String day = String.valueOf(dayOfMonth);
                        if (Integer.parseInt(mmonth) < 10) {
                            mmonth = "0" + mmonth;
                        }
                        if (Integer.parseInt(day) < 10) {
                            day = "0" + day;
                        }
                        String futureDate = "" + day + "-" + mmonth + "-" + mresults;

                        fromDateText.setText(futureDate);

                    }
                }, year, month, day);
                datePickerDialog.show();
            }
        });


        toDateText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {


                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        String mresults = String.valueOf(year);
                        // Same conversion as the from-date picker, writing to the to-date field.
                        String mmonth = String.valueOf(monthOfYear + 1);
                        String day = String.valueOf(dayOfMonth);
                        if (Integer.parseInt(mmonth) < 10) {
                            mmonth = "0" + mmonth;
                        }
                        if (Integer.parseInt(day) < 10) {
                            day = "0" + day;
                        }
                        String futureDate = "" + day + "-" + mmonth + "-" + mresults;

                        toDateText.setText(futureDate);

                    }
                }, year, month, day);
                datePickerDialog.show();
            }
        });


        filterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the current text of both fields and fetches the ledger directly, without
                // the connectivity check and without refreshing the balance.
                String fromDate = fromDateText.getText().toString();
                String toDate = toDateText.getText().toString();

                fetchLedger(userName, fromDate, toDate);

            }
        });

        // Called after filterButton is found, because applyThemeColor sets its background.
        applyThemeColor();
        return rootView;
    }

}
