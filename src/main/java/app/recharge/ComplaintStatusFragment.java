/*
 * Shows the signed-in user's complaints in a list that can be refreshed by swipe and filtered from
 * a search box in the options menu. onCreateView wires up the list and the refresh gesture.
 * checkConnectionAndFetch then probes the network and server on a background thread and goes back
 * to the UI thread to either post the complaints request or stop the spinner with a toast. A
 * success reply is parsed into the shared complaints list and also cached in rawResponse. Each
 * change to the search text re-parses that cache into the same list, so filtering never contacts
 * the server.
 */
package app.recharge;

import app.adapters.ComplaintAdapter;
import app.model.ComplaintItem;
import app.util.AppUtils;

import api.ApiUrls;

import session.SessionManager;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the query listener of the menu's SearchView in onCreateOptionsMenu, which routes
 * each text change to filterComplaints.
 */
public class ComplaintStatusFragment extends Fragment  implements SearchView.OnQueryTextListener {
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Backing list handed to the adapter. fetchComplaints and filterComplaints both clear and
     * refill it from UI-thread callbacks, and each change is followed by notifyDataSetChanged.
     */
    private List<ComplaintItem> complaints;
    private ComplaintAdapter adapter;
    SessionManager session;

    String userName;
    FloatingActionButton fab;
    MenuItem searchItem;
    /**
     * Holds the last reply whose status was success. It is reset to null at the start of every
     * reply, so after a non-success or unparsable reply there is nothing to filter and
     * filterComplaints does nothing.
     */
    String rawResponse;
    SearchView searchView;
    /**
     * The activity is captured with requireActivity before the thread starts, which throws if the
     * fragment is not attached. The probe itself runs off the UI thread.
     */
    private void checkConnectionAndFetch() {
        final FragmentActivity activity = requireActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isConnectedToNetwork = AppUtils.isNetworkConnected(activity);
                int statusCode = AppUtils.pingServer(activity);
                // Only a connected network together with a ping status of exactly 200 counts as
                // reachable. Both outcomes post back to the UI thread themselves.
                if (!isConnectedToNetwork || statusCode != 200) {
                    onConnectionFailed();
                } else {
                    onConnectionOk();
                }
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_complaint_status, container, false);

        recyclerView = (RecyclerView)rootView. findViewById(R.id.complaintRecycler);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
        // The session and user name are read once per view creation, and this user name is the one
        // sent with every fetch from this view.
        session=new SessionManager(requireActivity());
        userName=session.getUserName();
        complaints = new ArrayList<>();
        adapter = new ComplaintAdapter(ComplaintStatusFragment.this,complaints);
        // Looked up in the hosting activity's layout, not in this fragment's view.
        fab = (FloatingActionButton) requireActivity().findViewById(R.id.fab);

        LinearLayoutManager layoutManager=new LinearLayoutManager(requireActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshComplaints();
            }
        });

        // Consumes every touch on the list while the spinner shows. This stops the user from
        // scrolling or tapping rows while the list has been cleared and is being refilled.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(swipeRefresh.isRefreshing()) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        setHasOptionsMenu(true);
        // The first load starts as soon as the view is built. A swipe refresh goes through the
        // same probe-then-fetch path.
        checkConnectionAndFetch();
        return rootView;
    }

    /**
     * getActivity returns null if the fragment was detached while the probe thread ran. In that
     * case the result is dropped.
     */
    private void onConnectionOk() {

            final FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // fetchComplaints changes views and the adapter, so it has to run on the
                        // UI thread.
                        fetchComplaints(userName);
                    }
                });
            }

    }

    /**
     * The toast shows only if the spinner is already on, as during a swipe refresh. A failed first
     * load shows nothing, because the spinner is turned on only inside fetchComplaints.
     */
    private void onConnectionFailed() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                        Toast.makeText(activity, "Check your internet Connection / Server Not Responding. Tryagain", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Turns the spinner on, empties the list and posts the request. The listeners below refill the
     * list and turn the spinner off on every path.
     */
    private void fetchComplaints(final String userName) {
        swipeRefresh.setRefreshing(true);
        // The list is cleared before the request is sent and the adapter is notified of the
        // clear.
        complaints.clear();
        adapter.notifyDataSetChanged();
        ApiUrls apiUrls = new ApiUrls();
        StringRequest taskRequest=new StringRequest(Request.Method.POST,apiUrls.complaintsUrl,new Response.Listener<String>(){

            @Override

            public void onResponse(String response) {
                Log.d("Complaint Response",response);
                // Cleared first, so a reply that fails to parse or reports another status cannot
                // leave an older cached reply for the search to filter.
                rawResponse=null;
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    if (status.equals("success")){
                        // cached for filtering by the search view
                        rawResponse=response;
                        swipeRefresh.setRefreshing(false);
                        // On success, message holds the array of complaint objects. Every key read
                        // below must be present, or getString throws and the catch stops the loop,
                        // keeping the items already added.
                        JSONArray msgarray= (JSONArray) jsonObject.get("message");
                        int i = 0;
                        for(i=0;i<msgarray.length();i++){

                            JSONObject key=msgarray.getJSONObject(i);

                            String id=key.getString("id");
                            String type=key.getString("type");
                            String title=key.getString("title");
                            String comments=key.getString("comments");
                            String status2=key.getString("status");
                            String raiseddate=key.getString("raised_date");
                            String repliedDate = key.getString("replied_date");
                            String replyComment = key.getString("reply_comment");
                            ComplaintItem item =new ComplaintItem(id,raiseddate,title,comments,status2,type, repliedDate,replyComment);
                            complaints.add(item);

                            // The adapter is notified after each added item, so a reply with three
                            // complaints triggers three refreshes.
                            adapter.notifyDataSetChanged();

                        }

                    }else {
                        // For any status other than success, the spinner stops and the list,
                        // already cleared above, stays empty.
                        swipeRefresh.setRefreshing(false);
                        String message=jsonObject.getString("message");

                    }

                }catch (JSONException e) {
                    swipeRefresh.setRefreshing(false);
                    e.printStackTrace();
                }
            }
        },new Response.ErrorListener(){

            @Override

            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error the spinner stops and the cleared list stays empty.
                swipeRefresh.setRefreshing(false);
                VolleyLog.e("Volley Response",error.getMessage());

            }
        }){
                    // Volley calls this when it builds the request body. requireActivity and
                    // getResources therefore need the fragment to still be attached at that
                    // moment.
                    @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                // the POST parameters:
                params.put("user_name",userName);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token",getResources().getString(R.string.def_token));
                params.put("user_mob",session.getUserMobile());

                return params;
            }

        };
        AppController.getInstance().addRequestWithTag(taskRequest, "req_view_complaints");


    }
    // Rebuilds the list from the cached response, keeping entries whose id, title or type match the query
    private void filterComplaints(String query) {
        // With no cached success reply the current list is left exactly as it is.
        if (rawResponse != null) {
            complaints.clear();
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(rawResponse);
                String status = jsonObject.getString("status");
                if (status.equals("success")) {
                    JSONArray msgarray = (JSONArray) jsonObject.get("message");
                    int i = 0;
                    for (i = 0; i < msgarray.length(); i++) {

                        JSONObject key = msgarray.getJSONObject(i);

                        String id = key.getString("id");
                        String type = key.getString("type");
                        String title = key.getString("title");
                        String comments = key.getString("comments");
                        String status2 = key.getString("status");
                        String raiseddate = key.getString("raised_date");
                        String repliedDate = key.getString("replied_date");
                        String replyComment = key.getString("reply_comment");

                        if (query == null && query.isEmpty()) {
                            ComplaintItem item = new ComplaintItem(id, raiseddate, title, comments, status2, type, repliedDate, replyComment);
                            complaints.add(item);
                        } else {
                            // Title and type are lowered before matching, so those match
                            // regardless of case, while the id is compared as it is. For example,
                            // the query "Rec" becomes "rec" and keeps a complaint titled "Recharge
                            // failed". An empty query also reaches this branch and keeps every
                            // complaint, since every string contains the empty string.
                            String queryText = query.toLowerCase();
                            if (id.contains(queryText) || title.toLowerCase().contains(queryText) || type.toLowerCase().contains(queryText)) {
                                ComplaintItem item = new ComplaintItem(id, raiseddate, title, comments, status2, type, repliedDate, replyComment);
                                complaints.add(item);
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
     * Swipe refresh goes through the same network and server probe as the first load.
     */
    private void refreshComplaints() {
        checkConnectionAndFetch();
    }

    @Override
    public boolean onQueryTextChange(String s) {
        filterComplaints(s);
        return true;

    }




    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returns false, so the SearchView applies its default submit handling. Filtering has
        // already happened on text change.
        return false;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the fragment manager calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        Log.d("", "onCreateOptionsMenu: viewComplaints");
        // The menu must contain action_search with an androidx SearchView as its action view, or
        // the cast below fails.
        inflater.inflate(R.menu.search_menu, menu);
        searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Searchable info is taken from the hosting activity's component, which ties the search
        // box to that activity's search configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
        searchView.setOnQueryTextListener(this);
        super.onCreateOptionsMenu(menu,inflater);
    }

}
