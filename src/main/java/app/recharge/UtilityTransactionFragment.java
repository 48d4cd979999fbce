/*
 * Shows the user's utility transactions in a vertical list, with pull-to-refresh and a numeric
 * search dialog opened from a button that lives in the host activity. onCreateView wires the
 * views, the shared transaction list, its adapter and the listeners, but starts no request itself.
 * A pull-to-refresh goes through refreshData and checkServerThenFetch, which probes the network on
 * a worker thread. It then returns to the UI thread through retryLatest, which calls
 * requestLatest, or through showFetchFailure. requestLatest and requestSearch post the same form
 * keys with filter_type "utility_all" and differ only in txn_no. Both refill the one list the
 * adapter was built with.
 */
package app.recharge;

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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import theme.ThemePreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import model.TransactionItem;

import api.ApiUrls;

import app.adapters.TransactionAdapter3;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;

public class UtilityTransactionFragment extends Fragment {
    RecyclerView latestRecyclerView;
    /**
     * The same instance is handed to the adapter in onCreateView. Both requests mutate it in place
     * and then call notifyDataSetChanged, so it is never reassigned after creation.
     */
    private List<TransactionItem> transactions;
    private TransactionAdapter3 adapter;
    /**
     * Read once from the session in onCreateView. It is then used as user_name by the refresh path
     * and by the search dialog.
     */
    String userName;
    private ThemePreferences localStore;
    SwipeRefreshLayout swipeRefresh;
    ImageView swipeHandle;
    /**
     * Found in the host activity's layout, not in this fragment's view. The click listener and
     * background tint set here apply to the activity's button.
     */
    FloatingActionButton transactionFab;
    SessionManager sessionManager;

    /**
     * Checks connectivity and server reachability in the background and only calls
     * requestLatest() when both succeed; otherwise reports the failure.
     */
    private void checkServerThenFetch() {
        // The activity is captured on the UI thread before the worker starts. requireActivity
        // throws IllegalStateException when the fragment is detached, so a detached fragment fails
        // here rather than inside the thread.
        final FragmentActivity activity = requireActivity();
        new Thread(() -> {
            boolean online = AppUtils.isNetworkConnected(activity);
            int pingCode = AppUtils.pingServer(activity);
            // Only an exact 200 from pingServer together with a connected network counts as
            // reachable; any other code, such as 404 or 500, goes to showFetchFailure. Both
            // helpers post their work back to the UI thread.
            if (online && pingCode == 200) {
                retryLatest();
            } else {
                showFetchFailure();
            }
        }).start();
    }

    /**
     * Tints the floating button with the first colour of the chosen theme's resource array, but
     * only when theming is switched on.
     */
    private void applyThemeColor() {
        String isThemeEnabled = localStore.isThemeEnabled();
        String themeName = localStore.getThemeColor();

        // Comparing from the literal side means any value other than exactly "true" skips theming.
        // That includes null, which this comparison does not throw on.
        if ("true".equals(isThemeEnabled)) {
            Resources res = requireActivity().getResources();
            TypedArray colorArray = null;

            // Case-insensitive
            switch (themeName.toLowerCase()) {
                case "red": colorArray = res.obtainTypedArray(R.array.red); break;
                case "green": colorArray = res.obtainTypedArray(R.array.green); break;
                case "blue": colorArray = res.obtainTypedArray(R.array.blue); break;
                case "purple": colorArray = res.obtainTypedArray(R.array.purple); break;

                case "orange": colorArray = res.obtainTypedArray(R.array.orange); break;
                case "pink": colorArray = res.obtainTypedArray(R.array.pink); break;
                case "brown": colorArray = res.obtainTypedArray(R.array.brown); break;
                case "grey": colorArray = res.obtainTypedArray(R.array.grey); break;
                case "light": colorArray = res.obtainTypedArray(R.array.light); break;
                case "dark": colorArray = res.obtainTypedArray(R.array.dark); break;
                case "lime": colorArray = res.obtainTypedArray(R.array.lime); break;

                // An unrecognised name leaves colorArray null, so the button keeps the tint it
                // already has.
                default: colorArray = null; // fallback to default XML colors
            }

            if (colorArray != null) {
                // Entry 0 is treated as the main colour. Color.parseColor accepts forms like
                // "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException on anything else.
                String mainColor = colorArray.getString(0);

                int color = Color.parseColor(mainColor);
                ColorStateList buttonBgColor = ColorStateList.valueOf(Color.parseColor(mainColor));

                transactionFab.setBackgroundTintList(buttonBgColor);

                // Returns the TypedArray to the framework pool. This is reached only on the branch
                // where one was obtained.
                colorArray.recycle();
            }
        }
    }


    /**
     * Fetches the latest utility transactions with an empty txn_no. On a success status it
     * replaces the whole list.
     */
    private void requestLatest(String username) {

        // The spinner starts and the swipe handle fades out. Within this class, only onCreateView
        // makes the handle visible again.
        swipeRefresh.setRefreshing(true);
        hideWithFade(swipeHandle);

        StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, new ApiUrls().url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Latest Response", response);
                        try {

                            JSONObject obj = new JSONObject(response);
                            String status = obj.getString("status");
                            // The list is cleared and the adapter notified before parsing. If,
                            // say, the third element lacks "ticket", getString throws
                            // JSONException after two items were added, so those two stay shown
                            // and the catch stops the spinner.
                            if (status.equals("success")) {
                                transactions.clear();
                                adapter.notifyDataSetChanged();
                                swipeRefresh.setRefreshing(false);
                                JSONArray jsonArray = (JSONArray) obj.get("message");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    String id = object.getString("id");
                                    String type = object.getString("type");
                                    String provider = object.getString("serviceprovider");
                                    String mobilenumber = object.getString("mobilenumber");
                                    String amount = object.getString("amount");
                                    String retName = object.getString("ret_name");
                                    String retMob = object.getString("ret_mobile");
                                    String cur_bal = object.getString("cur_bal");
                                    String rdate = object.getString("rdate");
                                    String ticketId = object.getString("ticket");
                                    String event = object.getString("result");
                                    // Every getString key above is required, and a missing one
                                    // aborts the loop. The three optString keys below return ""
                                    // when absent.
                                    String subAuth = object.getString("auth_code");

                                    String adVal = object.optString("recharge_number");
                                    String eName = object.optString("e_name");
                                    String eCode = object.optString("regional_code");

                                    // The last two constructor arguments are always empty strings
                                    // on this path and in requestSearch.
                                    TransactionItem transactionItem = new TransactionItem(id, type, ticketId,
                                            provider, mobilenumber, amount, rdate, event, subAuth, retName, retMob, cur_bal, adVal, eName, eCode, "", "");
                                    transactions.add(transactionItem);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else if (status.equals("failed")){
                                swipeRefresh.setRefreshing(false);
                                String message = obj.getString("message");
                                Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show();
                            }
                            else {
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
                 // Network or HTTP errors only stop the spinner. No message is shown and the list
                 // keeps its previous contents.
                 swipeRefresh.setRefreshing(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", username);
                params.put("txn_no", "");
                params.put("filter_type", "utility_all");
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", sessionManager.getUserMobile());

                return params;
            }
        };
        // Latest and search requests are both queued under this same tag string.
        AppController.getInstance().addRequestWithTag(jsonObjectRequest, "req_latest_recharges");

    }

    /**
     * The pull-to-refresh entry point. It goes through the connectivity check instead of calling
     * requestLatest directly.
     */
    private void refreshData() {
        checkServerThenFetch();
    }

    /**
     * Unlike requestLatest, the list is cleared before the request is sent. So on an error, a
     * non-success status or an empty result array, the list stays empty.
     */
    private void requestSearch(String username, String txnID) {

        transactions.clear();
        adapter.notifyDataSetChanged();
        swipeRefresh.setRefreshing(true);
        hideWithFade(swipeHandle);

        StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, new ApiUrls().url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("TAG", "onResponse: " + response);
                        try {

                            JSONObject obj = new JSONObject(response);
                            String status = obj.getString("status");
                            // A success with an empty array leaves the list empty and just stops
                            // the spinner.
                            if (status.equals("success")) {
                                swipeRefresh.setRefreshing(false);
                                JSONArray jsonArray = (JSONArray) obj.get("message");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    String id = object.getString("id");
                                    String type = object.getString("type");
                                    String provider = object.getString("serviceprovider");
                                    String mobilenumber = object.getString("mobilenumber");
                                    String amount = object.getString("amount");
                                    String retName = object.getString("ret_name");
                                    String retMob = object.getString("ret_mobile");
                                    String cur_bal = object.getString("cur_bal");
                                    String rdate = object.getString("rdate");
                                    String event = object.getString("result");
                                    String subAuth = object.getString("auth_code");
                                    String ticketId = object.getString("ticket");

                                    String adVal = object.optString("recharge_number");
                                    String eName = object.optString("e_name");
                                    String eCode = object.optString("regional_code");

                                    TransactionItem transactionItem = new TransactionItem(id, type, ticketId,
                                            provider, mobilenumber, amount, rdate, event, subAuth, retName, retMob, cur_bal, adVal, eName, eCode, "", "");
                                    transactions.add(transactionItem);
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", username);
                params.put("txn_no", txnID);
                params.put("filter_type", "utility_all");
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", sessionManager.getUserMobile());

                return params;
            }
        };
        AppController.getInstance().addRequestWithTag(jsonObjectRequest, "req_latest_recharges");
    }

    /**
     * getActivity returns null if the fragment detached while the worker ran, and then nothing
     * happens. The toast appears only if the spinner is still running, which avoids a message when
     * nothing is loading.
     */
    private void showFetchFailure() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                    if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                    Toast.makeText(activity, "Check your internet Connection / Server Not Responding. Tryagain", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Posts requestLatest to the UI thread because Volley queueing and view updates run there. It
     * is skipped when the fragment is no longer attached.
     */
    private void retryLatest() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> requestLatest(userName));
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

    }

    /**
     * The view becomes GONE right after the fade starts, without waiting for the animation to end.
     */
    public void hideWithFade(View view) {
        Animation anim_out = AnimationUtils.loadAnimation(requireActivity(), R.anim.fade_out);
        view.startAnimation(anim_out);
        view.setVisibility(View.GONE);
    }

    public void showHandle() {
        swipeHandle.setVisibility(View.VISIBLE);
    }

    /**
     * The handle is made visible before the slide animation plays on the given view. In
     * onCreateView both are the same view.
     */
    public void showHandleWithSlide(View view) {
        showHandle();
        Animation anim_out = AnimationUtils.loadAnimation(requireActivity(), R.anim.slide_out_down);
        view.startAnimation(anim_out);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_utility_transaction, container, false);
        // Must exist before userName is read below and before any getParams call, which reads the
        // user's mobile from it.
        sessionManager = new SessionManager(requireActivity());
        localStore = new ThemePreferences(requireActivity().getApplicationContext());
        latestRecyclerView = view.findViewById(R.id.latestUtilityRecyclerView);
        swipeHandle = view.findViewById(R.id.swipehandlr);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        AppUtils.hideKeyboard(requireActivity());
        transactionFab = requireActivity().findViewById(R.id.transactionFab);
        userName = sessionManager.getUserName();
        transactions = new ArrayList<TransactionItem>();
        // The adapter receives this fragment and the shared list, so later clear and add calls on
        // transactions are what it displays.
        adapter = new TransactionAdapter3(UtilityTransactionFragment.this, transactions, "show");
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        latestRecyclerView.setLayoutManager(linearLayoutManager);
        latestRecyclerView.setAdapter(adapter);
        showHandleWithSlide(swipeHandle);
        UtilityTransactionFragment.this.setUserVisibleHint(true);
        // Every swipe-down gesture runs refreshData.
        swipeRefresh.setOnRefreshListener(this::refreshData);

        latestRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch on the list while a load is in progress,
                // which blocks scrolling and taps. Returning false lets normal handling continue.
                return swipeRefresh.isRefreshing();
            }
        });

        transactionFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                final EditText input = new EditText(requireActivity());
                // The keyboard is numeric only. Whatever is typed, including an empty string, is
                // sent unchanged as txn_no.
                int inputType = InputType.TYPE_CLASS_NUMBER;
                input.setInputType(inputType);
                builder.setTitle("Recharge Search");

                builder.setMessage("Transaction ID / Recharge Mobile No. / Retailer Mobile No.");
                builder.setView(input);

                builder.setPositiveButton("Search", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String txID = input.getText().toString();
                        requestSearch(userName, txID);
                    }
                });

                // Cancel does nothing beyond the dialog closing, so no request is made.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                builder.show();
            }
        });

        // Runs on every view creation, after the button's listener is set, so the tint follows the
        // stored theme each time.
        applyThemeColor();

        return view;
    }

}
