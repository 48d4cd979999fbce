/*
 * Shows the user's commission entries from the server in a searchable list. onCreateView builds
 * the list and adapter, then checkConnectionAndFetch tests connectivity on a new thread. If the
 * checks pass it posts requestCommissions to the UI thread, and otherwise it shows a toast. A
 * successful reply fills items and is kept in responseBody, and onQueryTextChange then rebuilds
 * items from that saved JSON instead of asking the server again. items and adapter are shared by
 * every path, and all changes to the list happen on the UI thread, where Volley callbacks and
 * SearchView events arrive.
 */
package app.recharge;

import model.CommissionItem;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CommissionAdapter;
import app.db.NotificationDbHelper;
import app.util.AppUtils;

import api.ApiUrls;
import session.SessionManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommissionFragment extends Fragment implements SearchView.OnQueryTextListener {
    /**
     * Backing list owned by the fragment and handed to the adapter. It is cleared and refilled in
     * place, so the adapter keeps seeing the same list object.
     */
    private List<CommissionItem> items;
    private CommissionAdapter adapter;
    private TextView notifyText;
    /**
     * Raw text of the last reply whose status was "success". It is null when no reply has arrived
     * yet or the latest reply was not a success, and filterCommissions works only from this.
     */
    String responseBody;
    MenuItem searchMenuItem;
    SearchView searchView;
    String requestTag="req_commission";
    NotificationDbHelper loader;
    String userName;
    SessionManager session;
    RecyclerView recyclerView;

    /**
     * Both checks must pass: a connected network and a ping result of exactly 200. Any other code,
     * such as 0 or 503, leads to the error toast. The activity is read once on the new thread, and
     * a detached fragment ends the run with no message.
     */
    private void checkConnectionAndFetch() {
        new Thread(new java.lang.Runnable() {
            public void run() {
                final androidx.fragment.app.FragmentActivity activity = getActivity();
                if( activity == null ) return ;
                boolean connected = AppUtils.isNetworkConnected(activity);
                int pingServer = AppUtils.pingServer(activity);
                if (connected && pingServer == 200)
                    applyFilter();
                else
                    showConnectionError();
            }
        }).start();
    }

    /**
     * Clears the list before queuing, so the screen goes empty while the request is in flight. A
     * reply that cannot be parsed leaves it empty.
     */
    private void requestCommissions(final String userName) {

        items.clear();

        StringRequest strReq = new StringRequest(Request.Method.POST, new ApiUrls().commissionUrl,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Cleared first, so a reply that is not a success or cannot be parsed
                            // leaves no earlier success for the search to filter.
                            responseBody = null; // Reset response body
                            Log.d("commission Response", response);
                            JSONObject jsonObject = new JSONObject(response);
                            if ((jsonObject.getString("status")).equals("success")) {
                                responseBody = response;
                                // On success "message" holds an array of objects. Each object
                                // needs name, rtl_com and op_type, or getString throws and the
                                // loop stops, keeping the entries added so far.
                                JSONArray jsonArray = (JSONArray) jsonObject.get("message");
                                for (int i=0; i<jsonArray.length(); i++){
                                    JSONObject actor = jsonArray.getJSONObject(i);
                                    String name = actor.getString("name");
                                    String com = actor.getString("rtl_com");
                                    String type = actor.getString("op_type");

                                    CommissionItem commissionItems = new CommissionItem(name, com, type);
                                    items.add(commissionItems);
                                    adapter.notifyDataSetChanged();
                                }
                            }else{
                                // On failure "message" is a string shown as a toast, and the toast
                                // is skipped if the fragment has already detached.
                                String message = jsonObject.getString("message");
                                items.clear();
                                adapter.notifyDataSetChanged();
                                if (getActivity() != null)
                                    Toast.makeText(getActivity(), String.valueOf(message), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Volley Response", error);
            }
        }) {

            // Volley calls this when the request body is built, so requireActivity() and getResources() are
            // used at send time and need the fragment still attached.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", userName);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token",getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());
                Log.d("TAG", "getParams: commission " + params.keySet());
                return params;
            }
        };

        // The request is queued under requestTag, and the URL comes from a new ApiUrls on each
        // call.
        AppController.getInstance().addRequestWithTag(strReq, requestTag);
    }

    /**
     * Rebuilds items from the saved reply instead of the network. A null or empty query keeps
     * every entry. Otherwise matching is case-insensitive on name or op_type only, not on the
     * commission value. For example, query "MOB" becomes "mob" and keeps an entry with type
     * "Mobile" whatever its name. With no saved reply the current list is left as it is.
     */
    private void filterCommissions(final String newText) {
        if (responseBody != null) {
            items.clear();
            try {
                JSONObject jsonObject = new JSONObject(responseBody);
                if (jsonObject.getString("status").equals("success")) {
                    JSONArray jsonArray = (JSONArray) jsonObject.get("message");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject actor = jsonArray.getJSONObject(i);
                        String name = actor.getString("name");
                        String com = actor.getString("rtl_com");
                        String type = actor.getString("op_type");

                        if (newText == null || newText.isEmpty()) {
                            CommissionItem commissionItems = new CommissionItem(name, com, type);
                            items.add(commissionItems);
                        } else {
                            if (name.toLowerCase().contains(newText.toLowerCase()) || type.toLowerCase().contains(newText.toLowerCase())) {
                                CommissionItem commissionItems = new CommissionItem(name, com, type);
                                items.add(commissionItems);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Called from the worker thread, so the toast is posted to the UI thread. Once the fragment has
     * detached there is nothing to post to.
     */
    private void showConnectionError() {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new java.lang.Runnable() {
            public void run() {
                Toast.makeText(activity, "Check your internet Connection / Server Not Responding. Tryagain", Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Only posts requestCommissions to the UI thread, using the user name read in onCreateView. A
     * detached fragment skips it.
     */
    private void applyFilter() {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new java.lang.Runnable() {
            public void run() {
                requestCommissions(userName);
            }
        });
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters on every keystroke, so clearing the search box restores the full saved list.
        filterCommissions(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView handle submission with its default behaviour. The
        // list is already filtered by the text changes.
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // search_menu must contain action_search with a SearchView action view, or the cast or the
        // calls below fail.
        inflater.inflate(R.menu.search_menu, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(requireActivity().getComponentName()));
        searchView.setOnQueryTextListener(this);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_commission, container, false);
        if (requireActivity()==null)
            return null;
        recyclerView = view.findViewById(R.id.commissionRecyclerView);
        session = new SessionManager(requireActivity());
        // The user name is read once here and reused by each later request.
        userName = session.getUserName();
        notifyText = view.findViewById(R.id.notifyID);
        items = new ArrayList<>();
        adapter = new CommissionAdapter(this, items);
        LinearLayoutManager layoutManager=new LinearLayoutManager(requireActivity(),RecyclerView.VERTICAL,false);
        loader = new NotificationDbHelper(requireActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Started after the adapter is attached, because the request callback adds to items and
        // notifies the adapter.
        checkConnectionAndFetch();
        // Without this, onCreateOptionsMenu is not called and the search box never appears.
        setHasOptionsMenu(true);
        return view;
    }
}
