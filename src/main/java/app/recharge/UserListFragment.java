/*
 * Lists the users under the session account in a RecyclerView, with a search box and
 * pull-to-refresh. On view creation and on each refresh, a worker thread checks connectivity and
 * pings the server. Only when both pass does it return to the UI thread and call fetchUsers, which
 * clears the list and refills it from the response. Search text filters the loaded users into a
 * separate list handed to the adapter, and clearing the box reloads the list from the server.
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.AppUtils;

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import app.adapters.UserListAdapter;

import session.SessionManager;

import api.ApiUrls;

import com.android.volley.toolbox.StringRequest;

public class UserListFragment extends Fragment {
    RecyclerView usersRecycler;
    /**
     * Passed to the adapter at creation. fetchUsers clears it and parseUserList appends to it,
     * each followed by notifyDataSetChanged.
     */
    private List<UserItem> users;
    private UserListAdapter adapter;
    SessionManager session;
    String userName;
    SwipeRefreshLayout refreshLayout;
    EditText searchEdit;
    public UserListFragment() {

        // Required empty public constructor
    }

    /**
     * Routes text changes from the view it was built for to applyFilter; only afterTextChanged
     * acts.
     */
    private class SearchTextWatcher implements TextWatcher {

        View view;

        public SearchTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            // The id check means filtering happens only when the watcher is attached to the search
            // box.
            switch (view.getId()) {

                case R.id.searchUserEdit:

                    applyFilter();

            }
        }
    }

    /**
     * Filters from the full users list, so both narrowing and widening the query work without a
     * reload. An empty query shows all loaded users and then also calls fetchUsers, which clears
     * the list and turns the spinner on.
     */
    private void applyFilter() {

        String filterText = searchEdit.getText().toString();
        List<UserItem> filteredUserItemsList = filterUsers(users, filterText);
        adapter.updateItems(filteredUserItemsList);
        usersRecycler.scrollToPosition(0);

        // An empty search reloads the full list from the server
        if (filterText.isEmpty()) {

            fetchUsers(userName);
        }

    }

    /**
     * Name matching ignores case, while the mobile is compared as stored. A query like 98 matches
     * any mobile containing those digits, and an empty query matches every user.
     */
    private List<UserItem> filterUsers(List<UserItem> usersList, String query) {
        query = query.toLowerCase();

        final List<UserItem> filteredUserList = new ArrayList<>();
        for (UserItem use : usersList) {

            final String text = use.getName().toLowerCase();
            final String mob = use.getMobile();


            if (text.contains(query) || mob.contains(query)) {

                filteredUserList.add(use);
            }
        }
        return filteredUserList;
    }

    /**
     * pingServer does network I/O, which Android does not allow on the main thread, so the check
     * runs on a new thread. The activity is captured here while the fragment is still attached.
     */
    private void runNetworkCheck() {
        final FragmentActivity activity = requireActivity();
        Thread t= new Thread(() -> checkNetwork(activity));

        t.start();
    }

    // Consumes list touches while a refresh is running
    private boolean onListTouch(View v, MotionEvent event) {
        // Returning true while refreshing consumes the event, so items can't be tapped while the
        // list is being cleared and refilled.
        return refreshLayout.isRefreshing();
    }

    /**
     * Clears the list before sending, so the screen stays empty until the response arrives.
     */
    private void fetchUsers(String userName) {
        refreshLayout.setRefreshing(true);
        users.clear();
        adapter.notifyDataSetChanged();
        ApiUrls apiUrls = new ApiUrls();
        String url = apiUrls.userListUrl;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                this::parseUserList,
                this::onUserListError)
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getMobile());

                return params;
            }
        };
        AppController.getInstance().addRequestWithTag(stringRequest, "req_userlist");

    }

    /**
     * Only a success status fills the list; any other status toasts the server's message. If an
     * entry lacks a field, getString throws, the entries after it are skipped, and earlier ones
     * stay.
     */
    private void parseUserList(String response) {
        Log.d("User List Response", response);
        try {
            JSONObject obj = new JSONObject((String) response);
            String status = obj.getString("status");

            if (status.equals("success")) {

                refreshLayout.setRefreshing(false);

                JSONArray arr = (JSONArray) obj.get("message");

                for (int i = 0; i < arr.length(); i++) {


                    final JSONObject resp = arr.getJSONObject(i);
                    final UserItem userItem = new UserItem(resp.getString("uid"), resp.getString("type"), resp.getString("name"), resp.getString("agency_name"), resp.getString("username"), resp.getString("mobile"), resp.getString("balance"),resp.getString("joined_date"));
                    users.add(userItem);
                    adapter.notifyDataSetChanged();
                }
            } else {
                refreshLayout.setRefreshing(false);
                String message = obj.getString("message");
                Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            refreshLayout.setRefreshing(false);
            e.printStackTrace();
        }

    }

    /**
     * Only logs and stops the spinner. The list stays empty because fetchUsers already cleared it.
     */
    private void onUserListError(VolleyError error) {
        VolleyLog.e("Error", error.getMessage());
        refreshLayout.setRefreshing(false);

    }

    // Runs on a worker thread: checks connectivity and pings the server
    private void checkNetwork(FragmentActivity activity)
    {
        final boolean connected = AppUtils.isNetworkConnected(activity);
        final int responseCode = AppUtils.pingServer(activity);
        // Counts as success only when the device reports a connection and the ping returns exactly
        // 200.
        if(connected && responseCode == 200)
        {
            onConnected();
        }
        else
        {
            showConnectionError();
        }
    }

    /**
     * The toast appears only while the refresh spinner is showing. A failed check at view
     * creation, when nothing is refreshing, is therefore silent.
     */
    private void showConnectionError() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {

            activity.runOnUiThread(() -> {
                if(refreshLayout.isRefreshing()){
                    refreshLayout.setRefreshing(false);
                    Toast.makeText(activity, "Check your internet Connection / Server Not Responding. Tryagain", Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    private void onRefresh() {
        runNetworkCheck();
    }

    private void onConnected() {
        // getActivity can be null if the fragment was detached while the worker thread ran, and
        // then nothing is loaded.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                reloadUsers();
            });
        }
    }
    private void reloadUsers() {

        fetchUsers(userName);
    }

    /**
     * Sets up the list, adapter and listeners, then starts the first network check, which loads
     * the users if it passes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View convertView = inflater.inflate(R.layout.fragment_users_list, container, false);
        session = new SessionManager(requireActivity());
        searchEdit = convertView.findViewById(R.id.searchUserEdit);
        refreshLayout = convertView.findViewById(R.id.swipeRefresh);
        userName = session.getUsername();
        usersRecycler = convertView.findViewById(R.id.usersListRecycler);
        users = new ArrayList<>();
        adapter = new UserListAdapter(this,users);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireActivity());
        usersRecycler.setLayoutManager(linearLayoutManager);
        usersRecycler.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(this::onRefresh);
        usersRecycler.setOnTouchListener(this::onListTouch);
        searchEdit.addTextChangedListener(new SearchTextWatcher(searchEdit));
        runNetworkCheck();

        return convertView;
    }
}
