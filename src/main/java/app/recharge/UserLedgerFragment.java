/*
 * Shows a user's ledger entries for a chosen date range in a scrolling list, fetched by POSTing
 * the range and session details to the ledger report endpoint with Volley. There are two fetch
 * paths. fetchLedgerWithRefresh replaces the whole list and serves swipe-to-refresh and the filter
 * button. fetchLedgerPage appends the next page when the list is scrolled to its last row. The
 * fields start, scrollType and loading hold the paging state these paths share. Swipe refresh
 * first checks connectivity and server reachability on a background thread, then returns to the UI
 * thread to reset paging and reload. onCreateView wires up the views and listeners, sets both
 * dates to today and applies the theme colour.
 */
package app.recharge;

import model.LedgerEntry;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.BaseBundle;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.LedgerReportAdapter;
import app.util.AppUtils;

import api.ApiUrls;

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;

import theme.ThemePreferences;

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
import com.android.volley.VolleyLog;

public class UserLedgerFragment extends Fragment {
    TextView fromDateView;
    TextView toDateView;
    Button filterButton;
    ProgressDialog progressDialog;
    /**
     * Tag attached to every request this fragment queues through addRequestWithTag, so both fetch
     * paths share one tag.
     */
    String requestTag = "req_ledger";
    /**
     * Backing list handed to the adapter in onCreateView; both fetch methods change it in place
     * and then notify the adapter, so assigning a new list object would leave the adapter showing
     * the old one.
     */
    private List<LedgerEntry> ledgerItems;
    private LedgerReportAdapter adapter;
    RecyclerView recyclerView;
    TextView rechargeBalanceView;
    ImageView swipeHand;
    String userName;
    SessionManager session;
    SwipeRefreshLayout swipeRefresh;
    ProgressBar progressBar;
    /**
     * Offset sent as the "start" parameter. Full reloads reset it to 0, and the scroll listener
     * sets it to the current row count before a page fetch, so after 20 rows the next request
     * sends start=20.
     */
    int start;
    /**
     * Server's "scroll" flag from the last response. It is null until a response arrives, and only
     * the exact value "scroll" lets the scroll listener request another page; resetting it to null
     * pauses paging until a reload answers.
     */
    String scrollType = null;
    /**
     * Set while a fetchLedgerPage request is outstanding so repeated scroll events at the bottom
     * do not queue duplicate page requests; fetchLedgerWithRefresh neither sets nor checks it.
     */
    boolean loading;
    ThemePreferences themePrefs;

    /**
     * Filled from the host activity's "user_id" intent extra in onCreateView and sent as
     * "child_id", with an empty string when no such extra exists.
     */
    String childId = null;


    private void checkNetworkThenLoad(final boolean refresh) {
        // requireActivity is called on the caller's thread before the worker starts, so the worker
        // uses this captured activity rather than asking the fragment again.
        final FragmentActivity activity = requireActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The connectivity check and server ping run on a new thread because a ping can
                // block; the reload happens only when the device is connected and the ping returns
                // 200, and anything else, such as a 500 code, goes to the error path.
                boolean networkOk = AppUtils.isNetworkConnected(activity);
                int pingCode = AppUtils.pingServer(activity);
                if (networkOk && pingCode == 200) {
                    resetAndReload(refresh);
                } else {
                    showConnectionError();
                }
            }
        }).start();
    }

    private void applyThemeColor() {
        // Theming applies only when the enabled setting is exactly the string "true"; the theme
        // name is then lowercased, so "Purple" and "purple" both select the purple colour array.
        String themeEnabled = themePrefs.getThemeEnabled();
        String selectedTheme = themePrefs.getThemeName();
        TypedArray typedArray;
        if ("true".equals(themeEnabled)) {
            switch (selectedTheme.toLowerCase()) {
                case "purple":
                    typedArray = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.purple);
                    break;
                case "pink":
                    typedArray = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.pink);
                    break;
                case "grey":
                    typedArray = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.grey);
                    break;
                case "dark":
                    typedArray = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.dark);
                    break;
                case "light":
                    typedArray = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.light);
                    break;
                case "green":
                    typedArray = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.green);
                    break;
                case "blue":
                    typedArray = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.blue);
                    break;
                case "orange":
                    typedArray = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.orange);
                    break;
                case "red":
                    typedArray = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.red);
                    break;
                case "lime":
                    typedArray = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.lime);
                    break;
                case "brown":
                    typedArray = getResources().obtainTypedArray(com.b2b.tmobiling.R.array.brown);
                    break;
                default:
                    // An unrecognised theme name leaves typedArray null, so the button keeps its
                    // layout colour.
                    typedArray = null;
                    break;
            }

            if (typedArray != null) {
                // The first entry of the selected array is read as a colour string and parsed;
                // Color.parseColor accepts forms such as "#RRGGBB" and throws
                // IllegalArgumentException on a malformed value.
                String startColor = typedArray.getString(0);
                int color = Color.parseColor(startColor);
                ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(startColor));
                // Set background for the filter button
                filterButton.setBackgroundColor(color);
                // TypedArray instances must be recycled after use; this happens only on the branch
                // that obtained one.
                typedArray.recycle();
            }
        }
    }

    /**
     * Full reload: shows the swipe spinner and sends whatever offset is in start, which both
     * callers set to 0 first. The spinner is cleared on every outcome: success, "failed", an
     * unknown status, a JSON parse error and a network error.
     */
    private void fetchLedgerWithRefresh(final String s_userName , final String s_from_date , final String s_to_date) {
        Log.d("getLedger","isLoading: "+loading);
        Log.d("getLedger","start: "+start);
        Log.d("getLedger","scrollType: "+scrollType);
        swipeRefresh.setRefreshing(true);
        // The swipe hint is hidden as soon as any reload begins.
        hideWithFadeOut(swipeHand);
        Log.d("Ledger", "Report");

        // Volley delivers these listener callbacks on the main thread, which is why they update
        // the adapter, spinner and toasts directly.
        StringRequest req = new StringRequest(Request.Method.POST, new ApiUrls().ledgerReportUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        JSONObject ledgerObject = null;
                        String status = null;

                        try {
                            // Parse the JSON response
                            ledgerObject = new JSONObject(response);
                            // Responses carry a "status" of "success" or "failed"; any other value
                            // falls through to the generic toast below.
                            status = ledgerObject.getString("status");

                            if(status.equals("success"))
                            {
                                // The list is cleared only after a successful status has been
                                // parsed, so the new result replaces the old rows instead of being
                                // appended, while a parse failure leaves the previous rows on
                                // screen.
                                ledgerItems.clear();
                                swipeRefresh.setRefreshing(false);
                                // On success, "message" holds the array of entries; on "failed"
                                // the same key holds text instead.
                                JSONArray jsonArray = (JSONArray) ledgerObject.get("message");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Extract JSON object from the array
                                    JSONObject ledgerEntry = jsonArray.getJSONObject(i);

                                    // Extract data from each JSON object
                                    String id = ledgerEntry.getString("id");
                                    String type = ledgerEntry.getString("type");
                                    String comment = ledgerEntry.getString("comment");
                                    String debit = ledgerEntry.getString("debit");
                                    String credit = ledgerEntry.getString("credit");
                                    String date = ledgerEntry.getString("date");
                                    String balance = ledgerEntry.getString("balance");

                                    // The constructor order (id, date, type, balance, comment,
                                    // credit, debit) differs from the order the fields are read
                                    // above, so a maintainer adding a field must match the
                                    // constructor, not the JSON.
                                    LedgerEntry ledgerItem = new LedgerEntry(id, date, type, balance, comment, credit, debit);
                                    ledgerItems.add(ledgerItem);
                                }
                                adapter.notifyDataSetChanged();
                                // The scroll flag is read after the adapter is notified; if the
                                // key is absent, getString throws into the catch below, and the
                                // new rows stay visible while scrollType keeps its old value.
                                scrollType = ledgerObject.getString("scroll");


                            }else if (status.equals("failed")){

                                // Get the message from the response
                                swipeRefresh.setRefreshing(false);
                                // On "failed", the message text is read but not shown; the list is
                                // emptied, so a range with no records shows an empty list.
                                String responseText = ledgerObject.getString("message");
                                scrollType = ledgerObject.getString("scroll");
                                ledgerItems.clear();
                                adapter.notifyDataSetChanged();
                            }else {
                                // For an unknown status, the previous rows are kept and only a
                                // toast is shown.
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
                VolleyLog.e("volleyErr", error + "");
            }
        }) {

            // Volley calls getParams when it builds the request body, so start, childId and the
            // session mobile are read at send time rather than when the request object is created.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to ledger url
                Map<String, String> params = new HashMap<>();

                params.put("user_name", s_userName);
                params.put("from", s_from_date);
                params.put("to", s_to_date);
                params.put("child_id", childId == null ? "":childId);
                // The offset goes as a decimal string, for example "0" for a full reload.
                params.put("start", String.valueOf(start));
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());

                Log.d("UserLedgerFragment", "getParams: " + params.keySet());
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(req, requestTag);
    }



    /**
     * Page fetch: appends the server's next batch to the existing rows. It marks loading before
     * sending and uses the bottom progress bar instead of the swipe spinner.
     */
    private void fetchLedgerPage(final String s_userName , final String s_from_date , final String s_to_date) {

        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        Log.d("Ledger", "Report");

        StringRequest req = new StringRequest(Request.Method.POST, new ApiUrls().ledgerReportUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        JSONObject ledgerObject = null;
                        String status = null;

                        try {
                            // Parse the JSON response
                            ledgerObject = new JSONObject(response);
                            status = ledgerObject.getString("status");
                            // The bottom bar is hidden as soon as the status is parsed, before
                            // branching, so every recognised or unrecognised status hides it.
                            progressBar.setVisibility(View.GONE);


                            if(status.equals("success"))
                            {

                                // Unlike the full reload there is no clear here; new entries are
                                // added after the rows already shown.
                                JSONArray jsonArray = (JSONArray) ledgerObject.get("message");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Extract JSON object from the array
                                    JSONObject ledgerEntry = jsonArray.getJSONObject(i);

                                    // Extract data from each JSON object
                                    String id = ledgerEntry.getString("id");
                                    String type = ledgerEntry.getString("type");
                                    String comment = ledgerEntry.getString("comment");
                                    String debit = ledgerEntry.getString("debit");
                                    String credit = ledgerEntry.getString("credit");
                                    String date = ledgerEntry.getString("date");
                                    String balance = ledgerEntry.getString("balance");

                                    LedgerEntry ledgerItem = new LedgerEntry(id, date, type, balance, comment, credit, debit);
                                    ledgerItems.add(ledgerItem);
                                }
                                adapter.notifyDataSetChanged();
                                // The new scroll flag is stored before loading is cleared, so the
                                // next scroll event already sees whether the server allows another
                                // page.
                                scrollType = ledgerObject.getString("scroll");
                                loading = false;



                            }else if (status.equals("failed")){

                                // Get the message from the response
                                String responseText = ledgerObject.getString("message");
                                // A "failed" page adds nothing; the server's scroll flag then
                                // decides whether further scrolling asks again.
                                scrollType = ledgerObject.getString("scroll");
                                loading = false;

                                adapter.notifyDataSetChanged();

                            }else {
                                Toast.makeText(requireActivity(), "Connection Problem / Server Problem", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // On a network error both indicators are cleared and loading is reset, so
                // scrolling to the bottom again retries the same offset.
                swipeRefresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                loading = false;
                VolleyLog.e("volleyErr", error + "");
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to ledger url
                Map<String, String> params = new HashMap<>();

                params.put("user_name", s_userName);
                params.put("from", s_from_date);
                params.put("to", s_to_date);
                params.put("child_id", childId == null ? "":childId);
                params.put("start", String.valueOf(start));
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());

                Log.d("UserLedgerFragment", "getParams: " + params.keySet());
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(req, requestTag);
    }

    private void requestRefresh() {
        // Entry point for the swipe gesture; the actual reload runs only after the background
        // connectivity check passes.
        checkNetworkThenLoad(true);
    }


    private void showConnectionError() {
        // getActivity may return null if the fragment was detached while the check thread ran, so
        // the UI work is skipped in that case.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The toast appears only while the swipe spinner is active, and stopping the
                    // spinner in the same step keeps it from showing twice for one gesture.
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                        Toast.makeText(activity, "Check your internet Connection / Server Not Responding. Tryagain", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void resetAndReload(boolean doRefreshUI) {
        // The reload is posted to the UI thread because it touches views and the swipe spinner,
        // while its caller runs on the check thread.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Paging state is reset so the reload asks for the first page, and the dates
                    // are read from the text views at the moment the task runs.
                    start = 0;
                    scrollType = null;
                    fetchLedgerWithRefresh(userName, fromDateView.getText().toString(), toDateView.getText().toString());
                }
            });
        }
    }

    /**
     * Starts the fade-out animation and sets the view to GONE in the same call.
     */
    public void hideWithFadeOut(View view) {
        Animation fadeOut = AnimationUtils.loadAnimation(requireActivity(), R.anim.fade_out);
        view.startAnimation(fadeOut);
        view.setVisibility(View.GONE);
    }

    public void showSwipeHand() {

        swipeHand.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the swipe hint visible first, so the slide-out-down animation has something to play
     * on.
     */
    public void animateSwipeHand(View swipeHand) {
        showSwipeHand();
        Animation swipeDownAnim = AnimationUtils.loadAnimation(requireActivity(), R.anim.slide_out_down);
        swipeHand.startAnimation(swipeDownAnim);
    }


    /**
     * The views must be found and the list and adapter created before the listeners below are
     * attached, because those listeners read these fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
// Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.fragment_user_ledger_report, container, false);
        // The balance view is looked up in the host activity's layout, not in this fragment's
        // inflated view.
        rechargeBalanceView = requireActivity().findViewById(R.id.rechargeBalanceTextView);
        swipeHand = rootView.findViewById(R.id.swipehand);
        themePrefs = new ThemePreferences(requireActivity().getApplicationContext());


        progressBar = rootView.findViewById(R.id.item_progress_bar);

        //hide keyboard
        AppUtils.hideKeyboard(requireActivity());


        recyclerView = rootView.findViewById(R.id.recycler_view);
        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
        fromDateView = rootView.findViewById(R.id.fromDateID);
        toDateView = rootView.findViewById(R.id.toDateID);
        filterButton = rootView.findViewById(R.id.filterBtn);

        // session manager
        session = new SessionManager(requireActivity());

        progressDialog = new ProgressDialog(requireActivity());

        // Retrieve the extras of the Intent that started the host activity
        BaseBundle extra = requireActivity().getIntent().getExtras();

        // Check if the extra exists and is not null
        if (extra != null) {
            // Retrieve the value associated with the key "user_id"
            this.childId = extra.getString("user_id") ;



        }

        // The user name is read once here and reused by every later fetch from this view.
        userName = session.getUserName();

        ledgerItems = new ArrayList<>();
        // The adapter receives this fragment and the shared list; both fetch methods then update
        // through this same list instance.
        adapter = new LedgerReportAdapter(this,ledgerItems);

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        animateSwipeHand(swipeHand);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Fires when the last visible row is the last list item. With an empty list both
                // sides are -1 (size 0 minus 1, and NO_POSITION), so the condition matches and the
                // size check below blocks the request.
                if (layoutManager != null && layoutManager.findLastVisibleItemPosition() == ledgerItems.size() - 1) {

                    if (!loading) {
                        if (scrollType != null && scrollType.equals("scroll")) {
                            // The next offset equals the rows already shown; with 15 rows loaded
                            // the page request sends start=15.
                            start = ledgerItems.size();
                            if (ledgerItems.size() > 0) {
                                fetchLedgerPage(userName,fromDateView.getText().toString(), toDateView.getText().toString());

                            }
                        }
                    }

                }

            }
        });


        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestRefresh();
            }
        });




        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            // Returning true while the spinner runs consumes touches, so the list cannot be
            // scrolled into a page fetch during a full reload.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Return true if swipe-to-refresh is refreshing to consume touch events
                return swipeRefresh.isRefreshing();
            }
        });

        // Get the current date
        Calendar calendar = Calendar.getInstance();
        System.out.println("Current time => " + calendar.getTime());

        // Pattern "dd-M-yyyy" pads the day but not the month, so the third day of March shows as
        // "03-3-" followed by the year.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-M-yyyy");
        String currentDate = sdf.format(calendar.getTime());
        String s_from_date = sdf.format(calendar.getTime());
        String s_to_date = sdf.format(calendar.getTime());

        fromDateView.setText(s_from_date);
        toDateView.setText(s_to_date);
        // The pickers always open on the date captured here when the view was created, not on the
        // date currently shown in the text views.
        final int mYear = calendar.get(Calendar.YEAR); // current year
        final int mMonth = calendar.get(Calendar.MONTH); // current month
        final int mDay = calendar.get(Calendar.DAY_OF_MONTH); // current day



        //set from text view on the click.
        fromDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // date picker dialog
                DatePickerDialog picker = new DatePickerDialog(requireActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                String strYear = String.valueOf(year);
                                // monthOfYear is zero-based, so picking March gives 2+1=3, which
                                // the padding below turns into "03".
                                String strMonth = String.valueOf(monthOfYear + 1); // Adding 1 because January is represented as 0
                                String strDay = String.valueOf(dayOfMonth);

                                // Ensure month and day are formatted with leading zero if needed
                                if (Integer.parseInt(strMonth) < 10) {
                                    strMonth = "0" + strMonth;
                                }
                                // Days below 10 get a leading zero, so 7 becomes "07" and the text
                                // reads "07-03-" followed by the year.
                                if (Integer.parseInt(strDay) < 10) {
                                    strDay = "0" + strDay;
                                }
                                fromDateView.setText(strDay + "-" + strMonth + "-" + strYear);
                            }
                        }, mYear, mMonth, mDay);
                picker.show();
            }
        });

        toDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // date picker dialog
                DatePickerDialog picker = new DatePickerDialog(requireActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {

                                String strYear = String.valueOf(year);
                                // Same conversion as the from-date picker: zero-based month plus
                                // one, then zero padding for month and day.
                                String strMonth = String.valueOf(monthOfYear + 1); // Adding 1 because January is represented as 0
                                String strDay = String.valueOf(dayOfMonth);

                                // Ensure month and day are formatted with leading zero if needed
                                if (Integer.parseInt(strMonth) < 10) {
                                    strMonth = "0" + strMonth;
                                }
                                if (Integer.parseInt(strDay) < 10) {
                                    strDay = "0" + strDay;
                                }
                                toDateView.setText(strDay + "-" + strMonth + "-" + strYear);


                            }
                        }, mYear, mMonth, mDay);
                picker.show();
            }
        });

        // Set an OnClickListener for the Button
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideWithFadeOut(swipeHand);

                String s_from_date = fromDateView.getText().toString();
                String s_to_date = toDateView.getText().toString();
                // Paging state is fully reset, including loading, so a page request still pending
                // cannot block paging of the new range; the list then scrolls to the top and
                // reloads with the dates currently shown.
                start = 0;
                scrollType = null;
                loading = false;
                // Scroll the list back to the top
                if(ledgerItems.size() > 0){recyclerView.scrollToPosition(0);}

                // Filter the ledger records based on the selected dates
                fetchLedgerWithRefresh(userName,s_from_date, s_to_date);


            }
        });

        // Called last, after filterButton has been found, since the theme colour is applied to
        // that button.
        applyThemeColor();
        return rootView;
    }
}
