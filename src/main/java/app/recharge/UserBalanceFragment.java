/*
 * Lists the users under the current account with their balances and lets the list be filtered
 * through a search field. A pull-to-refresh also updates the wallet balance shown in the activity
 * and the drawer. Every load goes through checkNetworkThenLoad, which checks connectivity and
 * pings the server on a background thread, then posts to the UI thread. The first load after the
 * view is created fetches only users, while a pull-to-refresh also fetches the balance. The server
 * reply fills userList in place, search hands the adapter a separate filtered list, and clearing
 * the search reloads the full list from the server.
 */
package app.recharge;

import model.UserItem;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import api.ApiUrls;

import app.adapters.BalanceAdapter;
import app.util.AppUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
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

import session.SessionManager;

/**
 * A simple {@link Fragment} subclass.
 */
public class UserBalanceFragment extends Fragment {

    /**
     * Its refreshing state is the busy flag read by the touch blocker and by the connection-error
     * check.
     */
    SwipeRefreshLayout swipeRefresh;
    SessionManager session;
    NavigationView navigationView;
    /**
     * Looked up without condition in onCreateView, because any refresh that passes the network
     * check fetches the balance and writes here.
     */
    TextView drawerBalanceText;
    /**
     * Belongs to the hosting activity's layout, so it is found through requireActivity.
     */
    TextView rechargeBalanceText;
    EditText searchEdit;
    RecyclerView recyclerView;
    String userName;

    /**
     * Full list as last parsed; search only reads it, while parseUserList clears and refills it in
     * place.
     */
    private List<UserItem> userList;

    /**
     * Built over userList, but applySearch gives it a separate filtered list through updateItems.
     */
    private BalanceAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_balance, container, false);

        rechargeBalanceText = (TextView) requireActivity().findViewById(R.id.rechargeBalanceTextView);

        session = new SessionManager(requireActivity());

        // initialize swiperefresh
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);

        // Search field watched by SearchWatcher; each change to its text filters the list again.
        searchEdit = (EditText) rootView.findViewById(R.id.searchUserEdit);

        // Attach the search text watcher to the search field
        searchEdit.addTextChangedListener(new SearchWatcher(searchEdit));

        // fetch current user name
        userName = session.getUserName();
        // initialize recyclerview
        recyclerView = (RecyclerView) rootView.findViewById(R.id.usersListRecycler);

        //creating empty list
        userList = new ArrayList<>();
        adapter = new BalanceAdapter(UserBalanceFragment.this, userList);

        navigationView = (NavigationView) requireActivity().findViewById(R.id.navigation);
        View headerView = navigationView.getHeaderView(0);
        drawerBalanceText = (TextView) headerView.findViewById(R.id.rechargebalance);

        // Set Linear layout manager to recyclerview
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(requireActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);

        // Initial load with isRefresh false, so only the user list is requested, not the balance.
        checkNetworkThenLoad(false);

        // Do The refresh listener
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshUsers();
            }
        });

        // disable touch when refreshing
        recyclerView.setOnTouchListener((v, event) -> blockTouchWhileRefreshing(v, event));

        return rootView;
    }

    // A method to load the user list
    private void fetchUsers(final String username) {
        // Turns the spinner on here, so the first load shows it even without a pull gesture; the
        // response and error handlers turn it off.
        swipeRefresh.setRefreshing(true);

        Request<String> fetchUserListReq = new StringRequest(Request.Method.POST, new ApiUrls().userListUrl,
                response -> parseUserList(response),
                new Response.ErrorListener() {

                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.e("Error", error.getMessage());
                        swipeRefresh.setRefreshing(false);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the url
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", username);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getMobile());
                return params;
            }


        };

        // The arguments are a 20000 ms timeout, zero retries and a backoff multiplier of 1.0, so
        // the request is sent once and waits up to 20 seconds rather than being resent to a slow
        // server.
        fetchUserListReq.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                1.0F));
        AppController.getInstance().addRequestWithTag(fetchUserListReq, "req_userlist");
    }// end of fetchUsers

    private void refreshUsers() {
        // A pull-to-refresh passes true so the balance is refreshed along with the user list.
        checkNetworkThenLoad(true);
    }

    private void fetchBalance(final String username) {
        Log.d("Get","balance");
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                new ApiUrls().balanceUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.d("Response Userbalance",response);

                try {

                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    Log.d("Status :",status);

                    // Only a success status changes anything; other statuses are ignored without a
                    // message.
                    if (status.equals("success")) {

                        String balance = jsonObject.getString("message");
                        Log.d("Balance :",balance);
                        // Saved in the session before display; for example, message "1200" shows
                        // "Wallet Balance: LKR 1200" in the drawer and "LKR 1200" on the activity
                        // label.
                        session.saveBalance(balance);

                        drawerBalanceText.setText("Wallet Balance: LKR " + balance );
                        rechargeBalanceText.setText("LKR " + balance);

                    }

                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();

                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Failures are only logged, and both labels stay unchanged.
                VolleyLog.e("volleyErr", error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the url
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", username);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getMobile());
                return params;
            }

        };

        AppController.getInstance().addRequestWithTag(stringRequest, "req_balance");


    }

    private boolean blockTouchWhileRefreshing(View v, MotionEvent e) {
        if (swipeRefresh.isRefreshing()) {

            return true;
        }
        return false;
    }

    private void applySearch() {
        // Runs on every text change through SearchWatcher and filters the in-memory list without a
        // server call.
        String query = searchEdit.getText().toString();
        List<UserItem> filteredList = filterUsers(userList, query);
        adapter.updateItems(filteredList);

        // Jumps back to the top, because the filtered list may be shorter than the current scroll
        // position.
        recyclerView.scrollToPosition(0);

        // An empty field matches every user in filterUsers, and the full list is then also
        // reloaded from the server, which turns the spinner on.
        if (query.isEmpty()) {
            fetchUsers(userName);
        }
    }

    private List<UserItem> filterUsers(List<UserItem> list, String query) {
        // Only the query and the name are lowercased, and the phone is compared as it is. For
        // example, query "Sam" becomes "sam" and matches the name "Samantha" through "samantha",
        // while query "077" matches the mobile "0771234567".
        String lowerCaseQuery = query.toLowerCase();
        List<UserItem> filteredList = new ArrayList<>();

        for (UserItem user : list) {
            String phone = user.getMobile();
            String name = user.getName().toLowerCase();

            // A user is kept when either field contains the query anywhere, not only at its start;
            // an empty query is contained in every string, so it keeps every user.
            if (phone.contains(lowerCaseQuery) || name.contains(lowerCaseQuery)) {
                filteredList.add(user);
            }
        }
        return filteredList;
    }

    private void parseUserList(String response){
        // Emptied before parsing, whatever the outcome; adapter.refresh is called only after a
        // successful parse.
        userList.clear();
        Log.d("User List Response",response);

        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");

            if (status.equals("success")) {
                swipeRefresh.setRefreshing(false);
                // On success, message holds an array of user objects; on other statuses it is not
                // read.
                JSONArray jsonArray = (JSONArray) jsonObject.get("message");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);

                    //getting data in array
                    String uid = jsonObject1.getString("uid");
                    String type = jsonObject1.getString("type");
                    String name = jsonObject1.getString("name");
                    String agency_name = jsonObject1.getString("agency_name");
                    String username = jsonObject1.getString("username");
                    String mobile = jsonObject1.getString("mobile");
                    String balance = jsonObject1.getString("balance");
                    String joinedDate = jsonObject1.getString("joined_date");
                    // create UserItem object
                    UserItem userItem = new UserItem(uid, type, name, agency_name,
                            username, mobile, balance, joinedDate
                    );

                    //Adding items to userList
                    userList.add(userItem);


                }// end for

                // Refreshed once after the loop, so the adapter is notified once per load rather
                // than once per row.
                adapter.refresh();
            }
            else {
                swipeRefresh.setRefreshing(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed body leaves userList with only the rows parsed before the failure, and
            // the spinner stops.
            swipeRefresh.setRefreshing(false);
        }

    }

    private void showConnectionError() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The toast needs the spinner to be on; on the first load fetchUsers has not
                    // run yet, so the spinner is off and a failed first check shows nothing.
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                        Toast.makeText(requireActivity(), "Check your internet Connection / Server Not Responding. Tryagain", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void checkNetworkThenLoad(boolean isRefresh) {
        // Captured on the UI thread, because requireActivity throws once the fragment is detached,
        // and the thread may run after that.
        final FragmentActivity activity = requireActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean hasNetwork = AppUtils.isNetworkConnected(activity);

                int statusCode = AppUtils.pingServer(activity);
                // Only an exact 200 counts as reachable; any other code, such as 204 or 301, takes
                // the error path.
                boolean isServerOk = statusCode == 200;

                if (hasNetwork && isServerOk) {
                    updateUi(isRefresh);
                } else {
                    showConnectionError();
                }
            }
        }).start();
    }

    private void updateUi(boolean isRefresh) {
        // Called from the checker thread, which may finish after the fragment is detached; with no
        // activity no request is posted.
        if (getActivity() != null) {
            Log.d("TAG", "updateUI: ");
            // Switches to the UI thread because fetchUsers turns on the spinner and both requests
            // read the activity and its resources.
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fetchUsers(userName);
                    if (isRefresh) fetchBalance(userName);
                }
            });
        }
    }

    /**
     * TextWatcher tied to one view; only onTextChanged acts, and only when the watched view is the
     * search field.
     */
    private class SearchWatcher implements TextWatcher {

        View watchedView;
        public SearchWatcher(View view) {
            watchedView = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Comparing ids lets the watcher ignore any other view; it is attached only to
            // searchUserEdit here, so each text change calls applySearch.
            int id = watchedView.getId();

            if (id == R.id.searchUserEdit) {
                applySearch();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
