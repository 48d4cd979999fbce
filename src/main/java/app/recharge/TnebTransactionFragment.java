/*
 * Lists the logged-in user's TNEB transactions, fetched from the API URL by a Volley POST and
 * shown in a RecyclerView through TransactionAdapter2. onCreateView wires the views, the search
 * button, swipe-to-refresh and the theme tint, then starts the first fetch if a session exists.
 * Both fetch methods clear the transactions list, show the spinner and hide the swipe hint; on a
 * "success" reply they parse each entry of the message array into a TransactionItem, and other
 * replies show their message as a toast. A swipe checks network and server on a background thread,
 * then returns to the UI thread to fetch again or report the failure.
 */
package app.recharge;

import android.app.ProgressDialog;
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
import android.widget.EditText;
import android.widget.ImageView;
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
import com.google.android.material.navigation.NavigationView;

import model.TransactionItem;
import api.ApiUrls;
import app.adapters.TransactionAdapter2;
import app.util.AppUtils;
import theme.ThemePreferences;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import session.SessionManager;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TnebTransactionFragment extends Fragment {
    /**
     * Created in onCreateView and given to the adapter; the fetch methods clear and refill this
     * list and then notify the adapter.
     */
    private List<TransactionItem> transactions;
    private TransactionAdapter2 adapter;
    RecyclerView transactionList;

    TextView rechargeBalance;
    NavigationView navigationView;
    SessionManager session;
    SwipeRefreshLayout swipeRefresh;
    ProgressDialog progressDialog;
    /**
     * Lives in the activity's layout, not in this fragment's view, so it is looked up through
     * requireActivity().
     */
    FloatingActionButton searchFab;

    ImageView swipeHand;
    /**
     * Taken from the session once in onCreateView and sent as user_name by both fetches.
     */
    String userNumber;
    private ThemePreferences themePrefs;


    private void applyThemeColor() {
        String isThemeEnabled = themePrefs.getThemeEnabled();
        String savedTheme = themePrefs.getThemeColor();

        if ("true".equals(isThemeEnabled)) {
            Resources resources = this.requireActivity().getResources();
            TypedArray colorArray = null;

            // An unknown theme name leaves colorArray null, so the button keeps its layout tint;
            // for "Dark", lowercasing selects R.array.dark.
            switch (savedTheme.toLowerCase()) {
                case "light":
                    colorArray = resources.obtainTypedArray(R.array.light);
                    break;
                case "dark":
                    colorArray = resources.obtainTypedArray(R.array.dark);
                    break;
                case "red":
                    colorArray = resources.obtainTypedArray(R.array.red);
                    break;
                case "green":
                    colorArray = resources.obtainTypedArray(R.array.green);
                    break;
                case "blue":
                    colorArray = resources.obtainTypedArray(R.array.blue);
                    break;
                case "purple":
                    colorArray = resources.obtainTypedArray(R.array.purple);
                    break;
                case "orange":
                    colorArray = resources.obtainTypedArray(R.array.orange);
                    break;
                case "pink":
                    colorArray = resources.obtainTypedArray(R.array.pink);
                    break;
                case "brown":
                    colorArray = resources.obtainTypedArray(R.array.brown);
                    break;
                case "grey":
                    colorArray = resources.obtainTypedArray(R.array.grey);
                    break;
                case "lime":
                    colorArray = resources.obtainTypedArray(R.array.lime);
                    break;
            }

            if (colorArray != null) {
                String primaryColor = colorArray.getString(0);
                int primaryColorInt = Color.parseColor(primaryColor);

                // Set the color for the FAB button
                ColorStateList selectedColorStateList = ColorStateList.valueOf(Color.parseColor(primaryColor));

                // Only the floating search button is recoloured here, with entry 0 of the chosen
                // array as its tint.
                searchFab.setBackgroundTintList(selectedColorStateList);
                colorArray.recycle();


                // Checked/unchecked color state list (built but not applied)
                ColorStateList tabTextColors = new ColorStateList(
                        new int[][] {
                                new int[] { -android.R.attr.state_checked },  // Non-selected
                                new int[] { android.R.attr.state_checked }    // Selected
                        },
                        new int[] {
                                Color.parseColor("#cccccc"),  // Non-selected color
                                Color.parseColor(primaryColor) // Selected color
                        }
                );


            }
        }

    }






    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tneb_transaction, container, false);
        themePrefs = new ThemePreferences(requireActivity().getApplicationContext());
        // These lookups search the host activity's views and return null if that layout lacks the
        // ids.
        rechargeBalance = (TextView) requireActivity().findViewById(R.id.rechargeBalanceTextView);
        navigationView = (NavigationView) requireActivity().findViewById(R.id.navigation);

        transactionList = view.findViewById(R.id.tnepreportrecyclerView);
        session = new SessionManager(requireActivity());
        progressDialog = new ProgressDialog(requireActivity());
        userNumber = session.getUserNumber();
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);


        //searchbar
        searchFab = requireActivity().findViewById(R.id.ebtransactionFab);
        // The button is shown only with a session; otherwise it keeps whatever visibility the
        // activity gave it.
        if (session.isLoggedIn()) {
            searchFab.show();
        }

        transactions = new ArrayList<>();
        // The cast holds because the line above assigns an ArrayList.
        adapter = new TransactionAdapter2(this, (ArrayList<TransactionItem>) transactions);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        transactionList.setLayoutManager(layoutManager);
        transactionList.setAdapter(adapter);

        // swipe hand hint
        swipeHand = view.findViewById(R.id.swipehandtnts);
        // Shows the hint and plays the slide animation; a fetch started below then fades it and
        // hides it, so it stays on screen only when no fetch starts.
        slideOutView(swipeHand);



        // Lets this fragment take part in the host's options menu.
        setHasOptionsMenu(true);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh the transactions when swipe-to-refresh is triggered
                refreshTransactions();
            }
        });
        // Set touch listener to disable touches during refresh
        transactionList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true while the spinner runs consumes every touch, so the list cannot
                // be scrolled or tapped; once refreshing stops, false passes touches on as usual.
                return swipeRefresh.isRefreshing();
            }
        });

        searchFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                final EditText input = new EditText(requireActivity());
                // Number input limits typing to digits, so a search key containing letters cannot
                // be entered.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);


                builder.setTitle("TNEB Search");
                builder.setMessage("Transaction ID / EB No. / Retailer Mobile No.");

                builder.setView(input);
                builder.setPositiveButton("Search", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Handle the "Search" button click
                        String inputValue = input.getText().toString();


                        // The text goes out unchanged as txn_no; an empty box still sends a
                        // request, with an empty value.
                        fetchFilteredTransactions(userNumber,inputValue);

                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing to do on cancel
                    }
                });
                builder.show();
            }
        });


        applyThemeColor();
        if (session.isLoggedIn()) {
            fetchTransactions(userNumber);
        }
        return view;
    }



    /**
     * Same request and parsing as fetchTransactions, with the typed text added as txn_no; the
     * results replace whatever the list showed.
     */
    private void fetchFilteredTransactions(String mobileNumber, String inputValue)
    {
        // The list is cleared before the request, so it stays empty if the request fails or
        // returns a non-success status.
        transactions.clear();
        adapter.notifyDataSetChanged();
        swipeRefresh.setRefreshing(true);
        // Each request hides the swipe hint, because fadeOut starts the fade and sets the view
        // GONE at once.
        fadeOut(swipeHand);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                new ApiUrls().url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d("Latest Response", response);
                // A reply that comes after the screen has gone has nowhere to show.
                if (getActivity() == null) {
                    return;
                }
                try {
                    // The early return above also keeps requireActivity() in the toast below from
                    // throwing once the fragment is detached.
                    JSONObject obj = new JSONObject(response);
                    // A missing status field throws JSONException, which the catch below turns
                    // into stopping the spinner.
                    String status = obj.getString("status");

                    if (status.equals("success")) {
                        // The spinner stops before parsing, so it is off even if a later row
                        // fails.
                        swipeRefresh.setRefreshing(false);
                        JSONArray messageArray = (JSONArray) obj.get("message");
                        for (int i = 0; i < messageArray.length(); i++) {
                            JSONObject transaction = messageArray.getJSONObject(i);
                            // Every field is read with getString, which throws if a key is absent;
                            // rows added before the failing one stay in the list, and that row and
                            // the rest are dropped.
                            String ptype = transaction.getString("id");
                            String e_name = transaction.getString("e_name");
                            String amount = transaction.getString("e_amount");
                            String regionCode = transaction.getString("region_code");
                            String ebStatus = transaction.getString("e_status");
                            String ebNumber = transaction.getString("e_number");
                            String totalDebit = transaction.getString("ret_tot_debit");
                            String retailerName= transaction.getString("ret_name");
                            String retailerMobile = transaction.getString("mobile_number");
                            String ebdebit_amount= transaction.getString("before_bal");
                            String remark = transaction.getString("e_remark");
                            String batchId=transaction.getString("batch_id");
                            String date=transaction.getString("date");
                            String eb_debit_amount = transaction.getString("after_bal");
                            String commission_amount= transaction.getString("ret_comm");

                            // The constructor takes these by position, and the local names do not
                            // follow the keys (before_bal goes third, id fourth, after_bal
                            // fourteenth), so the argument order must match TransactionItem's
                            // parameters; the last argument is always the fixed string "tneb".
                            TransactionItem item = new TransactionItem(retailerName,retailerMobile,ebdebit_amount,ptype, e_name,regionCode,ebNumber,amount,date,ebStatus,totalDebit,batchId,commission_amount,eb_debit_amount,remark,"tneb");
                            transactions.add(item);
                            // Notifies once per row, so n rows cause n full rebinds.
                            adapter.notifyDataSetChanged();
                        }


                    } else {
                        swipeRefresh.setRefreshing(false);
                        // On a non-success status, message is read as a string and shown as a
                        // toast, and the list stays empty.
                        String message = obj.getString("message");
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

                // Network or HTTP errors only stop the spinner; no message is shown and the list
                // stays empty.
                swipeRefresh.setRefreshing(false);

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body, so these values are read
                // at send time, not when the request is created.
                String app_token = getResources().getString(R.string.def_token);
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", mobileNumber);
                params.put("txn_no", inputValue);

                // Besides the search text, the body carries the session number,
                // AppController.fallbackTag, the code from AppUtils.getFixedCode, the def_token
                // string resource and the session mobile.
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", app_token);
                params.put("user_mob", session.getUserMobile());

                return params;
            }
        };

        //  Adding request to request queue
        AppController.getInstance().addRequestWithTag(strReq, "req_latest_recharges");

    }




        /**
         * Loads the full list with no search text; called from onCreateView and, after a passing
         * connectivity check, from retryFetch.
         */
        private void fetchTransactions(String mobileNumber) {
            // Clearing first means a refresh that fails shows an empty list rather than the
            // earlier rows.
            transactions.clear();
            adapter.notifyDataSetChanged();
            swipeRefresh.setRefreshing(true);
            fadeOut(swipeHand);
        // Both fetches share the tag "req_latest_recharges".
        StringRequest strReq = new StringRequest(Request.Method.POST,
                new ApiUrls().url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d("Latest Response", response);
                // A reply that comes after the screen has gone has nowhere to show.
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(response);
                    String status = obj.getString("status");

                    // Parsing matches the search: success fills the list row by row, and any other
                    // status shows message as a toast.
                    if (status.equals("success")) {
                        swipeRefresh.setRefreshing(false);
                        JSONArray messageArray = (JSONArray) obj.get("message");
                        for (int i = 0; i < messageArray.length(); i++) {
                            JSONObject transaction = messageArray.getJSONObject(i);
                            String ptype = transaction.getString("id");
                            String e_name = transaction.getString("e_name");
                            String amount = transaction.getString("e_amount");
                            String regionCode = transaction.getString("region_code");
                            String ebStatus = transaction.getString("e_status");
                            String ebNumber = transaction.getString("e_number");
                            String totalDebit = transaction.getString("ret_tot_debit");
                            String retailerName= transaction.getString("ret_name");
                            String retailerMobile = transaction.getString("mobile_number");
                            String ebdebit_amount= transaction.getString("before_bal");
                            String remark = transaction.getString("e_remark");
                            String batchId=transaction.getString("batch_id");
                            String date=transaction.getString("date");
                            String eb_debit_amount = transaction.getString("after_bal");
                            String commission_amount= transaction.getString("ret_comm");

                            TransactionItem item = new TransactionItem(retailerName,retailerMobile,ebdebit_amount,ptype, e_name,regionCode,ebNumber,amount,date,ebStatus,totalDebit,batchId,commission_amount,eb_debit_amount,remark,"tneb");
                            transactions.add(item);
                            adapter.notifyDataSetChanged();
                        }


                    } else {
                        swipeRefresh.setRefreshing(false);
                        String message = obj.getString("message");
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
                String app_token = getResources().getString(R.string.def_token);
                Map<String, String> params = new HashMap<String, String>();
                // Same body as the search, without txn_no.
                params.put("user_name", mobileNumber);

                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", app_token);
                params.put("user_mob", session.getUserMobile());

                return params;
            }
        };

        //  Adding request to request queue
        AppController.getInstance().addRequestWithTag(strReq, "req_latest_recharges");

    }

    /**
     * Called by the swipe gesture, when SwipeRefreshLayout already shows its spinner; the check
     * decides whether to fetch or to stop it.
     */
    private void refreshTransactions() {
        // Check connectivity before fetching again
            checkConnectionAndRefresh();

    }

    private void checkConnectionAndRefresh() {
        // Running a background thread to check network connectivity
        final FragmentActivity activity = requireActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both checks run off the main thread because they may block; a refresh goes ahead
                // only when a connection is reported and the ping returns 200, so a 500 or a
                // failed ping both take the error path.
                boolean isConnected = AppUtils.isNetworkConnected(activity);
                int serverStatus = AppUtils.pingServer(activity);

                if (isConnected && serverStatus == 200) {
                    // Retry fetching transactions
                    retryFetch();
                } else {
                    // Stop the refresh animation and show an error
                    showConnectionError();
                }
            }
        }).start();
    }

    // Shows connection error messages and stops the refresh spinner
    private void showConnectionError() {
        // The activity may be gone by the time the background check ends; the one looked up here
        // is also the one the toast uses.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // Views may be touched only on the main thread, so both outcomes of the check hop back
            // with runOnUiThread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The toast appears only while the spinner still runs, so a refresh already
                    // stopped elsewhere ends silently.
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                        Toast.makeText(activity, "Check your internet Connection / Server Not Responding. Tryagain", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
    private void retryFetch() {
        // Retry fetching transactions
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                        fetchTransactions(userNumber);
                }
            });
        }
    }
    /**
     * Starts the fade_out animation and sets the view GONE in the same call, so layout treats it
     * as gone at once.
     */
    public void fadeOut(View view) {

        Animation anim = AnimationUtils.loadAnimation(requireActivity(), R.anim.fade_out);

        view.startAnimation(anim);

        view.setVisibility(View.GONE);

    }

    public void showSwipeHand()
    {
        // Acts on the swipeHand field only, whatever view a caller is working with.
        swipeHand.setVisibility(View.VISIBLE);
    }

    /**
     * showSwipeHand targets the swipeHand field whatever view is passed; at its one call in
     * onCreateView both are the same view, and the slide animation leaves visibility unchanged, so
     * the view stays VISIBLE after it ends.
     */
    public void slideOutView(View view) {

        showSwipeHand();
        Animation anim = AnimationUtils.loadAnimation(requireActivity(), R.anim.slide_out_down);

        view.startAnimation(anim);



    }
}
