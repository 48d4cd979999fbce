/*
 * Shows the user's fund requests in a pull-to-refresh list. A pull starts a background thread that
 * checks the network and pings the server, then either shows a connection toast or, back on the
 * main thread, sends a Volley POST. Its JSON reply is turned into FundTransfer rows added to the
 * list the adapter shares. The list loads only when the user pulls to refresh, because the only
 * path into fetchUserList begins in the refresh listener. The spinner state drives both the touch
 * blocking and whether the connection error toast appears.
 */
package app.recharge;

import model.FundTransfer;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import api.ApiUrls;

import app.adapters.FundListAdapter;
import app.util.AppUtils;

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import session.SessionManager;

import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListFragment2 extends Fragment {

    RecyclerView userList;
    String userName;
    /**
     * The same list instance is given to the adapter, so clearing or adding here changes what it
     * shows once it is notified.
     */
    private List<FundTransfer> users;
    private FundListAdapter userAdapter;
    SwipeRefreshLayout refreshLayout;

    SessionManager session;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.viewfund, container, false);
        session=new SessionManager(requireActivity());
        userList = (RecyclerView)rootView.findViewById(R.id.usersListRecycler);
        refreshLayout=(SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefresh);
        // Read once when the view is built and sent as the user_name field of every later request.
        userName=new SessionManager(requireActivity()).getUserName();
        users=new ArrayList<>();
        userAdapter = new FundListAdapter( this, (ArrayList<FundTransfer>) users,"hide");
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(requireActivity());
        userList.setLayoutManager(mLayoutManager);
        userList.setAdapter(userAdapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                restartCheck();

            }
        });


        // Returning true while the spinner runs consumes every touch, so the list cannot be
        // scrolled or tapped during a load.
        userList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (refreshLayout.isRefreshing())
                    return true;
                else
                    return false;
            }
        });

        return rootView;
    }

    private void checkConnectionAndLoad() {
        // Taken on the main thread before the worker starts, because the worker only needs a
        // context for the checks.
        final FragmentActivity activity = requireActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // check if internet connected and server is reachable
                boolean connected = AppUtils.isNetworkConnected(activity);
                int code = AppUtils.pingServer(activity);
                // Both checks must pass; for example, being connected while the ping returns 503
                // still shows the connection error.
                if (!connected || code != 200) {
                    showConnectionError();
                } else {
                   loadUsersOnUi();
                }
            }
        }).start();
    }



    private void fetchUserList(final String username) {

        // The list is cleared before the response arrives, and the adapter is told at once, so
        // the old rows go even if the response has no rows.
        refreshLayout.setRefreshing(true);
        // Clearing comes before the request, so a failed or empty reply leaves an empty list
        // rather than the old rows.
        users.clear();
        userAdapter.notifyDataSetChanged();
        // Its parameters come from the getParams override below.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                new ApiUrls().myFundRequestsUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("User List Response", response);
                        // A reply that comes after the screen has gone has nowhere to show.
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject jObj = new JSONObject(response);
                            String success = jObj.getString("status");

                            // Any status other than "success" shows the server's message text as a
                            // long toast.
                            if (success.equals("success")) {
                                // The spinner stops before parsing, which also ends the touch
                                // blocking set up in onCreateView.
                                refreshLayout.setRefreshing(false);

                                // On success, message holds the array of rows; on failure, the
                                // else branch reads it as text instead.
                                JSONArray userFundList = (JSONArray) jObj.get("message");

                                // Every field is required: a row missing one makes getString or
                                // getInt throw, which ends the loop, keeps the rows already added
                                // and goes to the catch.
                                for (int i=0; i<userFundList.length(); i++){

                                    JSONObject jsonobject = userFundList.getJSONObject(i);

                                    String paymentmode = jsonobject.getString("paymentmode");
                                    String request = jsonobject.getString("requested_type");
                                    String amount1 = jsonobject.getString("amount");
                                    String refference_id = jsonobject.getString("refference_id");
                                    String date = jsonobject.getString("date");
                                    String bank = jsonobject.getString("bank");
                                    String branch = jsonobject.getString("branch");
                                    String ourbankaccount = jsonobject.getString("ourbankaccount");
                                    String remark = jsonobject.getString("remarks");
                                    String created_id= jsonobject.getString("created_id");
                                    String transferred_amount = jsonobject.getString("transferred_amount");
                                    String created_type= jsonobject.getString("created_type");
                                    String status= jsonobject.getString("status");
                                    String agency_name= jsonobject.getString("agency_name");
                                    String fund_transferred_by_name= jsonobject.getString("fund_transferred_by_name");
                                    String bef_bal= jsonobject.getString("bef_bal");
                                    String aft_bal= jsonobject.getString("aft_bal");
                                    String mobile=jsonobject.getString("mobile");
                                    String by_id=jsonobject.getString("by_id");
                                    int fundId=jsonobject.getInt("id");

                                     // The constructor's argument order differs from the order the
                                     // fields are read above, so any change must keep it matched
                                     // to FundTransfer.
                                     FundTransfer bean=new FundTransfer(created_id,request,by_id,bank,branch,refference_id,paymentmode,date,
                                            amount1,remark,transferred_amount,status,agency_name,fund_transferred_by_name,ourbankaccount,
                                            created_type,bef_bal,aft_bal,mobile,fundId);

                                   users.add(bean);
                                    userAdapter.notifyDataSetChanged();



                                }
                            } else {
                                refreshLayout.setRefreshing(false);
                                String ack = jObj.getString("message");
                                Toast.makeText(requireActivity(), ack, Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            // The spinner is turned off here too, because a parse failure may
                            // happen before the success branch reaches its own call.
                            refreshLayout.setRefreshing(false);
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Any network or server error only logs the message and stops the spinner; the
                // list stays as cleared above.
                VolleyLog.e("Error", error.getMessage());
                refreshLayout.setRefreshing(false);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body, after queuing, so the
                // fragment must still be attached for requireActivity and getResources to work
                // then.
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", username);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob",
                        session.getUserMobile());

                return params;
            }
        };
        // Queued under the tag "req_userlist" through the app's shared request queue.
        AppController.getInstance().addRequestWithTag(strReq, "req_userlist");
    }

    // called from the SwipeRefreshLayout.OnRefreshListener
    private void restartCheck() {

        checkConnectionAndLoad();

    }

    private void showConnectionError() {
        // getActivity may be null here, because the worker thread can finish after the fragment
        // has detached.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The toast shows only while the spinner is on, which holds for every pull,
                    // since each run starts from onRefresh.
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                           Toast.makeText(activity, "Check your internet Connection / Server Not Responding."
                                + " Tryagain" , Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void loadUsersOnUi() {
        // The fragment may have detached while the checks ran, so nothing is sent without an
        // activity.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Runs on the main thread because fetchUserList changes views and the adapter
                    // directly.
                    fetchUserList(userName);
                }
            });
        }
    }
}
