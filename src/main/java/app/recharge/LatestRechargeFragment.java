/*
 * Shows the user's latest recharge transactions in a list. When the session has no cached balance,
 * it also fills the wallet balance in the navigation drawer and in a balance label owned by the
 * activity. Loading starts only from the pull-to-refresh gesture: a background thread checks
 * connectivity and pings the server, then returns to the UI thread to post the recharge-list
 * request and, when needed, the balance request through the app's shared Volley queue. Responses
 * fill rechargeList, which the adapter shares. The spinner state also acts as a busy flag that
 * blocks list touches and decides whether the connection-error toast appears.
 */
package app.recharge;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import model.TransactionItem;

import api.ApiUrls;

import app.adapters.RechargeDetailAdapter;
import app.util.AppUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;

// A fragment that displays the latest recharges
public class LatestRechargeFragment extends Fragment {

	/**
	 * Arrow image that hints at the pull gesture; it slides in when the view is created and is
	 * faded out and removed once a load starts.
	 */
	ImageView swipeHandle;
	RecyclerView recyclerView;
	SwipeRefreshLayout swipeRefresh;
	FloatingActionButton fab;
	NavigationView navigationView;
	/**
	 * Balance label in the drawer header; it is assigned only when the session has no cached
	 * balance, and fetchBalance writes to it.
	 */
	TextView  drawerBalanceText;
	/**
	 * Belongs to the hosting activity's layout, not this fragment's, so it is found through
	 * requireActivity.
	 */
	TextView  rechargeBalanceText;
	SessionManager session;

	String userName;
	/**
	 * Same list instance the adapter was built with; the code clears and fills it in place and
	 * then calls adapter.refresh, so it must not be swapped for a new list.
	 */
	private List<TransactionItem> rechargeList;
	private RechargeDetailAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the view of latest recharge fragment
		View rootView = inflater.inflate(R.layout.fragment_latest_recharge, container, false);

		rechargeBalanceText = (TextView) requireActivity().findViewById(R.id.rechargeBalanceTextView);

		AppUtils.hideKeyboard(requireActivity());

		session = new SessionManager(requireActivity());
		// initialize recyclerview
		recyclerView = (RecyclerView) rootView.findViewById(R.id.latestRechargeRecyclerView);

		// The drawer balance label is made visible only when the balance is not cached, since only
		// then is a fresh balance fetched.
		if (!session.isBalanceCached()) {
			navigationView = (NavigationView) requireActivity().findViewById(R.id.navigation);
			View headerView = navigationView.getHeaderView(0);
			drawerBalanceText = (TextView) headerView.findViewById(R.id.rechargebalance);
			drawerBalanceText.setVisibility(View.VISIBLE);
		}

		// initialize swiperefresh
		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);

		// fab
		fab = (FloatingActionButton) requireActivity().findViewById(R.id.fab);

		// fetch current user name
		userName = session.getUserName();

		//creating empty list
		rechargeList = new ArrayList<>();
		adapter = new RechargeDetailAdapter(LatestRechargeFragment.this, rechargeList);

		// Set Linear layout manager to recyclerview
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(requireActivity());
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setAdapter(adapter);

		swipeHandle = (ImageView) rootView.findViewById(R.id.swipehandlr);

		animateSwipeHandle(swipeHandle);


		// Do The refresh listener
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				restRefresh();
			}
		});

		// disable touch when refreshing

		recyclerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Returning true consumes the touch, so the list cannot be scrolled or tapped
				// while its rows are cleared and refilled.
				if (swipeRefresh.isRefreshing()) {
					return true;
				}

				return false;
			}

		});
		return rootView;
	}// end of on create view


	public void fadeOutView(View view) {
		Animation fadeOut = AnimationUtils.loadAnimation(requireActivity(), R.anim.fade_out);
		view.startAnimation(fadeOut);
		view.setVisibility(View.GONE); // Must remove view from layout
	}

	/**
	 * Entry point for the pull-to-refresh listener; every load goes through the network check
	 * first.
	 */
	private void restRefresh(){
		checkNetworkThenLoad();
	}


	private void loadLatestAndBalance(){
		// Called from the checker thread, which may finish after the fragment is detached; with no
		// activity nothing is posted.
		if (getActivity() != null) {
			// Switches to the UI thread because loading touches the spinner, the adapter and
			// views.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadLatestRecharges(userName);
					// The cache flag is read again at load time rather than taken from
					// onCreateView.
					if (!session.isBalanceCached()) {
						fetchBalance(userName);
					}
				}
			});
		}
	}
	// A method to get  latest  recharge details
	private void loadLatestRecharges(final String username) {
		// start loading circle
		swipeRefresh.setRefreshing(true);
		// clear list if it is not empty
		rechargeList.clear();
		// Notifies the adapter right after clearing, so old rows disappear while the request is in
		// flight.
		adapter.refresh();
		// start hide swipehandle when swiping
		fadeOutView(swipeHandle);

		// POST request whose form body comes from getParams; the reply is a JSON object holding
		// status and message.
		StringRequest fetchLatestRechargesReq = new StringRequest(Request.Method.POST,
				new ApiUrls().latestRechargesUrl, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d("Latest Response",response);

				try {

					JSONObject jsonObject = new JSONObject(response);
					String status = jsonObject.getString("status");

					// On success, message is an array of transaction objects; any other status
					// carries a text message that is shown as a toast.
					if (status.equals("success")) {
						swipeRefresh.setRefreshing(false);
						JSONArray jsonArray = (JSONArray) jsonObject.get("message");
						for (int i = 0; i < jsonArray.length(); i++) {

							JSONObject jsonObject1 = jsonArray.getJSONObject(i);

							//getting data in array
							String id = jsonObject1.getString("id");
							String type = jsonObject1.getString("type");
							String serviceProvider = jsonObject1.getString("serviceprovider");
							String phonenumber = jsonObject1.getString("mobilenumber");
							String amount = jsonObject1.getString("amount");
							String date = jsonObject1.getString("rdate");
							String result = jsonObject1.getString("result");

							// create TransactionItem object
							TransactionItem transactionItem = new TransactionItem(id, type, serviceProvider, 
									phonenumber, amount,
									date, result);

							//Adding items to rechargeList
							rechargeList.add(transactionItem);
							// The adapter is refreshed once per row; an empty array adds no rows
							// here, so the list stays as cleared before the request.
							adapter.refresh();

						}// end for

					} else {
						swipeRefresh.setRefreshing(false);
						// get message from server
						String error_message = jsonObject.getString("message");
						Toast.makeText(requireActivity(), error_message, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// A malformed body only stops the spinner and logs the error; rows added
					// before the bad element stay shown, since the adapter was refreshed after
					// each one.
					swipeRefresh.setRefreshing(false);
					e.printStackTrace();
				}

			}
		}, new Response.ErrorListener() {

			public void onErrorResponse(VolleyError error) {

				// Network or HTTP errors only stop the spinner, leaving the list empty as it was
				// cleared at the start.
				swipeRefresh.setRefreshing(false);
			}
		}) {

			@Override
			protected Map<String, String> getParams() {
				// Posting parameters to the url
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_name", username);
				// The balance request sends the same five parameters, so both calls identify the
				// user and the app the same way.
				params.put("token", AppController.fallbackTag);
				params.put("version_code", AppUtils.getFixedCode(requireActivity()));
				params.put("app_token", getResources().getString(R.string.def_token));
				params.put("user_mob", session.getMobile());
				return params;
			}

		};
		AppController.getInstance().addRequestWithTag(fetchLatestRechargesReq, "req_latest_recharges");

	}

	// A method to load user balance

	private void fetchBalance(final String username) {
		Log.d("Get","balance LatestRechargeFragment");
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				new ApiUrls().balanceUrl, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				Log.d("Response LatestRecharge",response);
				try {

					JSONObject jsonObject = new JSONObject(response);

					String status = jsonObject.getString("status");

					Log.d("Status :",status);

					// Only a success status updates anything; other statuses are ignored without a
					// message.
					if (status.equals("success")) {
						String balance = jsonObject.getString("message");
						Log.d("Balance :",balance);
						// Stored in the session before display; for example, message "250.00"
						// shows "Wallet Balance: LKR 250.00" in the drawer and "LKR 250.00" on the
						// activity label.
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
				// Failures are only logged, and both labels keep their previous text.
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
		// Adding request to request queue
		AppController.getInstance().addRequestWithTag(stringRequest, "req_balance");

	}



	public void showSwipeHandle() {
		swipeHandle.setVisibility(View.VISIBLE);
	}

	/**
	 * Makes the handle visible before sliding it, which undoes an earlier fadeOutView that set it
	 * to GONE.
	 */
	public void animateSwipeHandle(View view) {
		showSwipeHandle();
		Animation slideDown = AnimationUtils.loadAnimation(requireActivity(), R.anim.slide_out_down);
		view.startAnimation(slideDown);
	}


	private void showConnectionError() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The toast appears only while the spinner shows; a pull gesture turns it on,
					// so a failed check after a pull stops the spinner and shows the message.
					if (swipeRefresh.isRefreshing()) {
						swipeRefresh.setRefreshing(false);
						Toast.makeText(requireActivity(), "Check your internet Connection / Server Not Responding. Tryagain", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	private void checkNetworkThenLoad() {
		// Captured on the UI thread, because requireActivity throws once the fragment is detached,
		// and the background thread may run after that.
		final FragmentActivity activity = requireActivity();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Both checks run on a new thread so the UI thread is not held while the server is
				// pinged.
				boolean hasNetwork = AppUtils.isNetworkConnected(activity);

				int statusCode = AppUtils.pingServer(activity);
				// Only an exact 200 counts as reachable; any other code, such as 204 or 301, takes
				// the error path.
				boolean isServerOk = statusCode == 200;

				if (hasNetwork && isServerOk) {
					loadLatestAndBalance();
				} else {
					showConnectionError();
				}
			}
		}).start();
	}

}// end of fragment
