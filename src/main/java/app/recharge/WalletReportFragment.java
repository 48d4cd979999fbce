/*
 * Lists the user's payment-report rows for a from/to date range, fetched from the server and shown
 * in a RecyclerView. The two date views are the only input: showDatePicker writes into them, and
 * requestPayments reads them each time the filter button, a swipe, or the page becoming visible
 * triggers a load. Replies come back through handlePaymentsResponse or handlePaymentsError, which
 * refill the shared payments list and stop the refresh spinner. onCreateView must run first, since
 * every later method uses the views it finds.
 */
package app.recharge;

import android.app.DatePickerDialog;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;

import app.adapters.PaymentReportAdapter;
import app.models.LedgerItem;
import app.util.AppUtils;
import api.ApiUrls;
import session.SessionManager;
import theme.ThemePreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Online Paid Report: the wallet top-ups made through the payment gateway or UPI between two
 * dates (paymentUrl with req_type "payment_report"), listed with PaymentReportAdapter. It is the
 * second tab of HomeTabsFragment2 and TopupTabsFragment, and the AccountDetails "payment_report"
 * page.
 */
public class WalletReportFragment extends Fragment {
    private RecyclerView recyclerView;
    private PaymentReportAdapter adapter;
    private List<LedgerItem> payments;
    private TextView fromDateView;
    private TextView toDateView;
    private Button filterButton;
    /**
     * Set only in onCreateView, so setUserVisibleHint treats a non-null value as proof that the
     * views exist; the hint can arrive before the view is built.
     */
    private SwipeRefreshLayout swipeRefresh;
    private SessionManager session;
    private ThemePreferences themePrefs;
    /**
     * Read once when the view is built, so every request from this view sends that name even if
     * the session changes later.
     */
    private String userName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wallet_report, container, false);

        themePrefs = new ThemePreferences(requireActivity().getApplicationContext());
        session = new SessionManager(requireActivity());
        userName = session.getUserName();

        recyclerView = rootView.findViewById(R.id.recycler_view);
        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
        fromDateView = rootView.findViewById(R.id.fromDateID);
        toDateView = rootView.findViewById(R.id.toDateID);
        filterButton = rootView.findViewById(R.id.filterBtn);

        payments = new ArrayList<>();
        // The adapter keeps this list instance, so reloads clear and refill it.
        adapter = new PaymentReportAdapter(this, payments);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        recyclerView.setAdapter(adapter);

        // Both dates start at today.
        String today = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Calendar.getInstance().getTime());
        // requestPayments sends this text unchanged as the from/to parameters, so it must keep the
        // picker's format: day 5 of month 3 reads 05-03-yyyy.
        fromDateView.setText(today);
        toDateView.setText(today);

        fromDateView.setOnClickListener(v -> showDatePicker(fromDateView));
        toDateView.setOnClickListener(v -> showDatePicker(toDateView));
        filterButton.setOnClickListener(v -> requestPayments());
        // A swipe and the filter button run the same load, so both use whatever dates are shown at
        // that moment.
        swipeRefresh.setOnRefreshListener(this::requestPayments);

        // Runs after the views are found, because it recolours filterButton.
        applyThemeColor();
        // In the tab hosts this page is built hidden, next to the payment page; it loads when
        // shown (setUserVisibleHint). Elsewhere the hint stays true and it loads at once.
        if (getUserVisibleHint()) {
            requestPayments();
        }
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloaded each time the tab is shown, so a payment just made on the first tab is listed.
        if (isVisibleToUser && swipeRefresh != null) {
            requestPayments();
        }
    }

    /**
     * The dialog always opens on today, not on the date the view already shows. Nothing checks
     * that the from date is before the to date; the server gets whatever pair is shown.
     */
    private void showDatePicker(TextView dateView) {
        Calendar cal = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(requireActivity(),
                (view, year, monthOfYear, dayOfMonth) ->
                        // DatePicker months are 0-based; the text is dd-MM-yyyy like the initial one.
                        dateView.setText(String.format(Locale.US, "%02d-%02d-%d", dayOfMonth, monthOfYear + 1, year)),
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        datePickerDialog.show();
    }

    /**
     * The dates are copied into finals when the request is made. getParams runs later, when Volley
     * builds the body, and then sends the dates from the time of the click or swipe.
     */
    private void requestPayments() {
        final String from = fromDateView.getText().toString();
        final String to = toDateView.getText().toString();
        // The spinner stays on until one of the two handlers turns it off.
        swipeRefresh.setRefreshing(true);
        StringRequest strReq = new StringRequest(Request.Method.POST,
                new ApiUrls().paymentUrl, this::handlePaymentsResponse, this::handlePaymentsError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", userName);
                params.put("req_type", "payment_report");
                params.put("from", from);
                params.put("to", to);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());
                return params;
            }
        };
        // No result comes back here; the reply goes to handlePaymentsResponse or
        // handlePaymentsError.
        AppController.getInstance().addRequestWithTag(strReq, "req_payment_report");
    }

    /**
     * On "success" the list is replaced by the server's rows; on "failed" it is emptied and the
     * message is shown. Any other status keeps the old rows.
     */
    private void handlePaymentsResponse(String response) {
        Log.d("WalletReport", "payments: " + response);
        // The reply can arrive after the page has been left.
        if (!isAdded()) {
            return;
        }
        // The spinner stops before parsing, so it also stops when the reply is not valid JSON.
        swipeRefresh.setRefreshing(false);
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            if (status.equals("success")) {
                // The list is cleared only once the status is known to be success. If a row lacks
                // one of the ten keys, getString throws. The catch then leaves the rows read so
                // far, and the adapter is not notified of them.
                payments.clear();
                JSONArray rows = jsonObject.getJSONArray("message");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    // The fields are passed as raw strings in the LedgerItem constructor's order;
                    // amounts and balances are not parsed here.
                    payments.add(new LedgerItem(row.getString("transfer_id"), row.getString("date"),
                            row.getString("type"), row.getString("sub_type"), row.getString("amount"),
                            row.getString("charges"), row.getString("before_bal"), row.getString("after_bal"),
                            row.getString("status"), row.getString("comment")));
                }
                // The whole list was replaced, so the adapter redraws everything.
                adapter.notifyDataSetChanged();
            } else if (status.equals("failed")) {
                payments.clear();
                adapter.notifyDataSetChanged();
                // On failure "message" is a plain string; on success it is the array of rows.
                Toast.makeText(requireActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(requireActivity(), "Connection Problem / Server Problem", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            swipeRefresh.setRefreshing(false);
            e.printStackTrace();
        }
    }

    private void handlePaymentsError(VolleyError error) {
        // An error can also arrive after the page is left, so views are touched only while
        // attached. The rows stay as they were and no toast is shown.
        if (isAdded()) {
            swipeRefresh.setRefreshing(false);
        }
        VolleyLog.d("volleyErr", String.valueOf(error));
    }

    /**
     * Only the filter button is recoloured. A theme name that matches no case leaves themeColors
     * null and the button unchanged.
     */
    private void applyThemeColor() {
        String themeEnabled = themePrefs.getThemeEnabled();
        String selectedTheme = themePrefs.getThemeColor();

        // The theme is stored as the string "true"; any other value keeps the layout's colours.
        if ("true".equals(themeEnabled)) {
            Resources res = getResources();
            TypedArray themeColors = null;

            // The name is lower-cased first, so a stored "Red" picks the red array too.
            switch (selectedTheme.toLowerCase()) {
                case "red":
                    themeColors = res.obtainTypedArray(R.array.red);
                    break;
                case "orange":
                    themeColors = res.obtainTypedArray(R.array.orange);
                    break;
                case "lime":
                    themeColors = res.obtainTypedArray(R.array.lime);
                    break;
                case "green":
                    themeColors = res.obtainTypedArray(R.array.green);
                    break;
                case "blue":
                    themeColors = res.obtainTypedArray(R.array.blue);
                    break;
                case "skyblue":
                    themeColors = res.obtainTypedArray(R.array.skyblue);
                    break;
                case "purple":
                    themeColors = res.obtainTypedArray(R.array.purple);
                    break;
                case "pink":
                    themeColors = res.obtainTypedArray(R.array.pink);
                    break;
                case "brown":
                    themeColors = res.obtainTypedArray(R.array.brown);
                    break;
                case "grey":
                    themeColors = res.obtainTypedArray(R.array.grey);
                    break;
                case "light":
                    themeColors = res.obtainTypedArray(R.array.light);
                    break;
                case "dark":
                    themeColors = res.obtainTypedArray(R.array.dark);
                    break;
            }

            if (themeColors != null) {
                // The first entry of the theme array is the accent colour.
                filterButton.setBackgroundColor(Color.parseColor(themeColors.getString(0)));
                // Called after reading entry 0, because the TypedArray cannot be used once
                // recycled.
                themeColors.recycle();
            }
        }
    }
}
