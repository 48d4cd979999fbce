/*
 * Shows a pull-to-refresh list of fund transfer records fetched from the server for the signed-in
 * user. Each load first runs a connectivity and server check on a background thread. It then
 * returns to the UI thread to post a form request, whose success listener turns the JSON array
 * into FundTransfer objects appended to the users list behind the RecyclerView adapter. The
 * swipeRefresh spinner also serves as shared busy state: loadUserList turns it on, the response
 * and error handlers turn it off, the touch listener blocks list input while it is on, and
 * showConnectionError reports a failure only while it is on.
 */
package app.recharge;

import android.app.Activity;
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

import app.adapters.FundListAdapter;
import app.util.AppUtils;

import model.FundTransfer;

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;

import com.android.volley.toolbox.StringRequest;

import api.ApiUrls;

public class FundUserListFragment extends Fragment {
  RecyclerView usersRecycler;
  SwipeRefreshLayout swipeRefresh;

  /**
   * Read from the session in onCreateView and passed to loadUserList, which sends it as user_name.
   */
  String userName;
  private FundListAdapter userListAdapter;
  /**
   * Cleared at the start of each load and refilled one entry at a time as the response is parsed;
   * every change is followed by userListAdapter.notifyDataChanged().
   */
  private List<FundTransfer> users;
  private SessionManager sessionManager;

  /**
   * Both checks run on a new thread so the UI thread is not held while they complete.
   * requireActivity is evaluated here, on the calling thread, before that thread starts. A false
   * connection flag or any ping result other than 200 counts as a failure.
   */
  private void checkNetworkAndLoad() {
    final FragmentActivity activity = requireActivity();
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                boolean isConnected = AppUtils.isNetworkConnected(activity);
                int serverCode = AppUtils.pingServer(activity);

                if (!isConnected || serverCode != 200) {

                  showConnectionError();

                } else {
                  retryLoadUsers();
                }
              }
            })
        .start();
  }

  /**
   * Clears the current rows and turns on the spinner before queuing the POST, so old rows never
   * sit beside a load in progress. It touches views, so it must run on the UI thread, which
   * retryLoadUsers ensures. getParams reads the userName parameter, which callers fill from the
   * field.
   */
  private void loadUserList(String userName) {
    swipeRefresh.setRefreshing(true);
    users.clear();
    userListAdapter.notifyDataChanged();
    StringRequest stringRequest =
        new StringRequest(
            Request.Method.POST,
            new ApiUrls().receivedFundRequestsUrl,
            new Response.Listener<String>() {
              @Override
              public void onResponse(String response) {
                Log.d("User List Response", response);
                try {
                  JSONObject jsonObject = new JSONObject(response);
                  String statusValue = jsonObject.getString("status");
                  if (statusValue.equals("success")) {
                    swipeRefresh.setRefreshing(false);
                    // On success, message holds the array of transfer records; in the other branch
                    // the same key carries an error text.
                    JSONArray jsonArray = (JSONArray) jsonObject.get("message");
                    for (int i = 0; i < jsonArray.length(); i++) {
                      // Every key read with getString or getInt is required. A missing one throws
                      // JSONException, which ends the loop, and entries already appended stay in
                      // the list.
                      JSONObject pendingTransfer = jsonArray.getJSONObject(i);
                      String paymentmode = pendingTransfer.getString("paymentmode");
                      String requiredType = pendingTransfer.getString("requested_type");
                      String amount = pendingTransfer.getString("amount");
                      String reference = pendingTransfer.getString("refference_id");
                      String bankName = pendingTransfer.getString("by_id");
                      String date = pendingTransfer.getString("date");
                      String ourBank = pendingTransfer.getString("bank");
                      String ourBranch = pendingTransfer.getString("branch");
                      String ourAccountNumber = pendingTransfer.getString("ourbankaccount");
                      String remarks = pendingTransfer.getString("remarks");
                      String byID = pendingTransfer.getString("created_id");
                      String transferredAmount = pendingTransfer.getString("transferred_amount");
                      String createDTO = pendingTransfer.getString("created_type");
                      String status = pendingTransfer.getString("status");
                      String parentName = pendingTransfer.getString("agency_name");
                      String transferred_by_name = pendingTransfer.getString("fund_transferred_by_name");
                      String bef_bal = pendingTransfer.getString("bef_bal");
                      String aft_bal = pendingTransfer.getString("aft_bal");
                      String mobile = pendingTransfer.getString("mobile");
                      // getInt accepts either a number or a numeric string for id.
                      int fund_id = pendingTransfer.getInt("id");

                      // Arguments follow the constructor's positional order, which differs from
                      // the order in which the keys are read above.
                      FundTransfer newTransfer = new FundTransfer(
                          byID,
                          requiredType,
                          bankName,
                          ourBank,
                          ourBranch,
                          reference,
                          paymentmode,
                          date,
                          amount,
                          remarks,
                          transferredAmount,
                          status,
                          parentName,
                          transferred_by_name,
                          ourAccountNumber,
                          createDTO,
                          bef_bal,
                          aft_bal,
                          mobile,
                          fund_id);
                      users.add(newTransfer);
                      // The adapter is notified after each append, so rows appear as they are
                      // parsed.
                      userListAdapter.notifyDataChanged();
                    }
                  } else {
                    // Any status other than success lands here. The server's message text is shown
                    // only if the fragment is still attached.
                    swipeRefresh.setRefreshing(false);
                    String messageValue = jsonObject.getString("message");
                    if (getActivity() != null) {
                      Toast.makeText(getActivity(), messageValue, Toast.LENGTH_LONG).show();
                    }
                  }
                } catch (JSONException e) {
                  // A malformed body only stops the spinner; no message is shown.
                  swipeRefresh.setRefreshing(false);
                  e.printStackTrace();
                }
              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError volleyError) {
                VolleyLog.e("Error", volleyError.getMessage());
                // Transport and HTTP failures only stop the spinner. The list stays empty because
                // it was cleared before the request was queued.
                swipeRefresh.setRefreshing(false);
              }
            }) {
          @Override
          protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<>();
            params.put("user_name", userName);
            params.put("token", AppController.fallbackTag);
            params.put("version_code", AppUtils.getFixedCode(requireActivity()));
            params.put("app_token", getResources().getString(R.string.def_token));
            params.put("user_mob", sessionManager.getUserMobile());

            return params;
          }
        };

    AppController.getInstance().addRequestWithTag(stringRequest, "req_userlist");
  }

  /**
   * Pull-to-refresh repeats the connectivity check before loading. SwipeRefreshLayout has already
   * turned its spinner on when onRefresh fires, which lets showConnectionError report a failure on
   * this path.
   */
  private void reloadUsers() {
    checkNetworkAndLoad();
  }

  /**
   * Posts to the UI thread because it is called from the checker thread. The toast appears only
   * while the spinner is on, so a failed check from the first load in onCreateView, where the
   * spinner is still off, shows nothing. A null activity means the fragment is detached, and
   * nothing is done.
   */
  private void showConnectionError() {

    final FragmentActivity activity = getActivity();
    if (activity != null) {
      activity
          .runOnUiThread(
              new Runnable() {
                @Override
                public void run() {
                  if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                    Toast.makeText(
                            activity,
                            "Check your internet Connection / Server Not Responding. Try"
                                + "again",
                            Toast.LENGTH_SHORT)
                        .show();
                  }
                }
              });
    }
  }

  /**
   * Moves back to the UI thread because loadUserList changes views and the adapter. It does
   * nothing once the fragment has been detached.
   */
  private void retryLoadUsers() {
    final Activity activity = getActivity();
    if (activity != null) {
      activity
          .runOnUiThread(
              new Runnable() {

                @Override
                public void run() {
                  loadUserList(userName);
                }
              });
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    final View rootView = inflater.inflate(R.layout.viewfund, container, false);

    sessionManager = new SessionManager(requireActivity());

    usersRecycler = rootView.findViewById(R.id.usersListRecycler);
    swipeRefresh = rootView.findViewById(R.id.swipeRefresh);

    SessionManager sessionManager = new SessionManager(requireActivity());
    userName = sessionManager.getUserName();
    users = new ArrayList<>();
    userListAdapter = new FundListAdapter(this, users, "show");
    LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
    usersRecycler.setLayoutManager(layoutManager);
    usersRecycler.setAdapter(userListAdapter);

    swipeRefresh.setOnRefreshListener(
        new SwipeRefreshLayout.OnRefreshListener() {
          @Override
          public void onRefresh() {
            reloadUsers();
          }
        });
    // Swallow touches on the list while a refresh is running
    usersRecycler.setOnTouchListener(
        new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            if (swipeRefresh.isRefreshing()) {
              return true;
            } else {
              // Returning false lets the RecyclerView scroll and handle taps as usual.
              return false;
            }
          }
        });
    // The first load starts with the spinner off; loadUserList turns it on once the check passes.
    checkNetworkAndLoad();
    return rootView;
  }
}
