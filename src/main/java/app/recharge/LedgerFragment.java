/*
 * Shows a ledger list fetched from the server. A POST carrying the session's user and the "to_id"
 * argument returns entries, and these become AccountItem objects in a list shared with the
 * RecyclerView adapter. onCreateView wires the views, reads to_id and starts the first load, and
 * each swipe-to-refresh runs the same load again. While a load runs, the refresh spinner shows,
 * touches on the list are swallowed and the swipe handle is faded out.
 */
package app.recharge;

import model.AccountItem;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.AccountsInfoAdapter;
import api.ApiUrls;
import app.util.AppUtils;
import session.SessionManager;
import theme.ThemePreferences;
import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LedgerFragment extends Fragment {

    /**
     * Read from the fragment's "to_id" argument. It stays null when no arguments were passed, and
     * it is sent as it is with every request.
     */
    private String toId;

    private RecyclerView mRecyclerView;
    private ImageView swipeHandle;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ProgressDialog progressDialog;
    private SessionManager session;
    private String userName;
    /**
     * The same list instance the adapter was given, so the response handler edits it in place and
     * then calls notifyDataSetChanged. Assigning a new list here would leave the adapter showing
     * the old one.
     */
    private List<AccountItem> lenderList;
    private NavigationView navigationView;
    private AccountsInfoAdapter adapter;
    private ThemePreferences prefs;
    private ProgressBar itemProgressBar;

    public LedgerFragment() {
        // Required empty public constructor
    }


    /**
     * Turns the refresh spinner on. Any reply with a status, or a network error, turns it off
     * again.
     */
    private void loadTransationInfo(final String user_name, final String process_type) {

        mSwipeRefreshLayout.setRefreshing(true);
        hideSwipeHandle(swipeHandle);
        Log.d("Ledger", "Report");

        // Volley delivers both callbacks on the main thread, which lets them touch the views and
        // the adapter directly.
        StringRequest strReq = new StringRequest(Request.Method.POST, new ApiUrls().ledgerUrl, response ->
        {
            Log.d("LedgerFragment", "getLedger: " + response);
            // A reply that comes after the screen has gone has nowhere to show.
            if (getActivity() == null) {
                return;
            }

            try {
                JSONObject jObj = new JSONObject(response);

                String status = jObj.getString("status");
                // Only the exact strings "success" and "failed" are handled. Any other status
                // stops the spinner and shows a generic toast, leaving the list as it was.
                if (status.equals("success")) {

                    // Rows are cleared only when a reply arrives, so a network error keeps the
                    // previous rows on screen.
                    lenderList.clear();
                    mSwipeRefreshLayout.setRefreshing(false);

                    // Here "message" holds a JSON array, while on "failed" it holds a text string.
                    JSONArray jsonarray = (JSONArray) jObj.get("message");

                    for (int i = 0; i < jsonarray.length(); i++) {

                        // Each entry must carry all nine keys. A missing key makes getString throw
                        // JSONException, and control moves to the catch below.
                        JSONObject jsonobject = jsonarray.getJSONObject(i);
                        String user_name_account_info = jsonobject.getString("name");
                        String agency_name_account_info = jsonobject.getString("agency_name");
                        String mobile_account_info = jsonobject.getString("mobile");
                        String acc_id = jsonobject.getString("acc_id");
                        String from_id = jsonobject.getString("ledger_id");
                        String time = jsonobject.getString("date");
                        String total_due = jsonobject.getString("total_due");
                        String paid_due = jsonobject.getString("paid_due");
                        String Total = jsonobject.getString("Total");

                        AccountItem users = new AccountItem(user_name_account_info, agency_name_account_info,
                                mobile_account_info, acc_id, from_id, time, total_due, paid_due, Total);
                        lenderList.add(users);

                    }

                    adapter.notifyDataSetChanged();


                } else if (status.equals("failed")) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    String message = jObj.getString("message");
                    lenderList.clear();
                    adapter.notifyDataSetChanged();
                    // The getActivity check above means requireActivity finds an activity here.
                    // The server's message text is shown exactly as received.
                    Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show();

                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(requireActivity(), "Connection Problem / Server Problem", Toast.LENGTH_SHORT).show();
                }


            } catch (JSONException e) {
                // Parse errors are only logged, after the spinner is stopped.
                mSwipeRefreshLayout.setRefreshing(false);
                e.printStackTrace();
            }

        }, volleyErr ->
        {
            // The error path only stops the spinner and logs. The list keeps its rows, and the
            // swipe handle stays hidden.
            mSwipeRefreshLayout.setRefreshing(false);
            VolleyLog.e("volleyErr", String.valueOf(volleyErr));


        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body, so toId is read at send time.
                // Besides the two method arguments, every ledger request carries the token, the
                // version code, the app token and the session's mobile.
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("process_type", process_type);
                params.put("to_id", toId);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(LedgerFragment.this.requireActivity()));
                params.put("app_token", LedgerFragment.this.getResources().getString(R.string.def_token));
                params.put("user_mob", session.getMobile());
                return params;
            }
        };

        // Returns at once, and the list changes only later, in the response callback above.
        AppController.getInstance().addRequestWithTag(strReq, "req_ledger");

    }

    // Swallows list touches while a refresh is running
    private boolean prefetchList(View v, MotionEvent ev) {
        // Returning true from an OnTouchListener marks the event as consumed. The RecyclerView
        // then neither scrolls nor passes taps to its rows until isRefreshing turns false.
        return mSwipeRefreshLayout.isRefreshing();
    }

    /**
     * The first load and every swipe-to-refresh both come through here, with the process type
     * "acc_list_info".
     */
    private void refreshList() {
        loadTransationInfo(userName,"acc_list_info");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_accounts, container, false);
        swipeHandle = (ImageView) rootView.findViewById(R.id.swipehanda);


        prefs = new ThemePreferences(requireActivity().getApplicationContext());
        itemProgressBar = (ProgressBar) rootView.findViewById(R.id.item_progress_bar);
        AppUtils.hideKeyboard(requireActivity());

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.usersListRecycler);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
        navigationView = (NavigationView) requireActivity().findViewById(R.id.navigation);
        session = new SessionManager(requireActivity());
        progressDialog = new ProgressDialog(requireActivity());

        userName = session.getUserName();
        lenderList = new ArrayList<>();
        adapter = new AccountsInfoAdapter(this, lenderList);

        LinearLayoutManager manager = new LinearLayoutManager(requireActivity());
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(adapter);

        animateSwipeHandle(swipeHandle);

        mSwipeRefreshLayout.setOnRefreshListener(this::refreshList);
        mRecyclerView.setOnTouchListener(this::prefetchList);

        // The first load sends the to_id argument, so it runs once that is read.
        if (getArguments() != null) {
            toId = getArguments().getString("to_id");
        }
        refreshList();
        return rootView;

    }

    /**
     * The fade is started before the view is set INVISIBLE, and INVISIBLE keeps the handle's space
     * in the layout. In this file only animateSwipeHandle, called once from onCreateView, makes
     * the handle visible again.
     */
    public void hideSwipeHandle(View swipeHandle) {
        swipeHandle.startAnimation(AnimationUtils.loadAnimation(requireActivity(), R.anim.fade_out));
        swipeHandle.setVisibility(View.INVISIBLE);
    }

    public void showSwipeHandle() {
        swipeHandle.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the handle visible before sliding it, since hideSwipeHandle may have left it
     * INVISIBLE.
     */
    public void animateSwipeHandle(View swipeHandle) {
        showSwipeHandle();
        swipeHandle.startAnimation(AnimationUtils.loadAnimation(requireActivity(), R.anim.slide_out_down));
    }
}
