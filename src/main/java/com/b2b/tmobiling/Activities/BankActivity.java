/*
 * Shows a list of banks fetched from the server, where tapping a bank reveals its account details
 * and tapping a detail row shows it in a toast. onCreate builds the views and session objects,
 * starts a background connectivity check and posts the bank-details request. A successful check
 * refreshes the stored balance and the notification bar on the UI thread. Theme colours come from
 * the saved theme preferences, and a local broadcast receiver, registered only between onResume
 * and onPause, handles registration and push notification events.
 */
package com.b2b.tmobiling.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;

import app.adapters.BankListAdapter;
import app.db.NotificationDbHelper;
import app.util.AppUtils;
import model.NotificationItem;
import theme.ThemePreferences;
import session.SessionManager;
import api.ApiUrls;
import startup.AppInitializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain Activity with no action bar support, so the toolbar is only recoloured here, never
 * installed as an action bar.
 */
public class BankActivity extends Activity {

	// Log tag
	private static final String logTag = HomeActivity.class.getSimpleName();
	// Selected group Index
	int selectedGroup = -1;
	/**
	 * Group labels for the expandable list, kept in server order and parallel to the key order of
	 * bankDetailsMap.
	 */
	List<String> bankNames = new ArrayList<String>(); // String 테이블.
	/**
	 * Reassigned to a fresh one-element list for every bank parsed, so each map entry owns its own
	 * list.
	 */
	List<String> bankDetails;
	ExpandableListAdapter adapter;
	/**
	 * Bank name to details rows, where each row is one child of that bank's group.
	 */
	Map<String, List<String>> bankDetailsMap;
	ExpandableListView bankListView;
	ProgressDialog progressDialog;
	TextView notifyText;
	String userName, loadingLabel, defaultLabel;
	String[] loadingItems = {"Loading"};
	NotificationDbHelper notificationRepository;

	SessionManager userSession;

	private BroadcastReceiver notificationReceiver;

	private Toolbar toolbar;
	private ThemePreferences themePreferences;

	/**
	 * Check internet connection and server status on a background thread.
	 */
	private void checkConnectionAsync() {

		// Both the network check and the server ping run off the main thread, and each outcome is
		// handed back through runOnUiThread by the method it calls.
		new Thread(new Runnable() {

			@Override
			public void run() {

				boolean isConnected = AppUtils.isNetworkConnected(getApplicationContext());
				int serverStatus = AppUtils.pingServer(getApplicationContext());

				// Only an HTTP 200 ping counts as reachable, so a 500 or 404 takes the error path
				// just like having no connection.
				if (!isConnected || serverStatus != 200) {
					showNetworkError(serverStatus);

				} else {
					loadBankDetails(serverStatus);
				}
			}
		}).start();
	}

	private void applyThemeColors() {
		String is_theme_enabled = themePreferences.getThemeEnabled();
		String actual_theme_color = themePreferences.getThemeColor();
		// Only the exact string "true" enables theming; any other value leaves the layout's
		// default colours.
		if ("true".equals(is_theme_enabled)) {
			// Change the toolbar color
			Resources res = getResources();
			TypedArray selected_theme_color = null;
			// Choose selected theme from resources
			switch (actual_theme_color.toLowerCase()) {
			case "blue":
				selected_theme_color = res.obtainTypedArray(R.array.blue);
				break;
			case "light":
				selected_theme_color = res.obtainTypedArray(R.array.light);
				break;
			case "dark":
				selected_theme_color = res.obtainTypedArray(R.array.dark);
				break;
			case "red":
				selected_theme_color = res.obtainTypedArray(R.array.red);
				break;
			case "grey":
				selected_theme_color = res.obtainTypedArray(R.array.grey);
				break;
			case "green":
				selected_theme_color = res.obtainTypedArray(R.array.green);
				break;
			case "orange":
				selected_theme_color = res.obtainTypedArray(R.array.orange);
				break;
			case "lime":
				selected_theme_color = res.obtainTypedArray(R.array.lime);
				break;
			case "purple":
				selected_theme_color = res.obtainTypedArray(R.array.purple);
				break;
			case "skyblue":
				selected_theme_color = res.obtainTypedArray(R.array.skyblue);
				break;
			case "brown":
				selected_theme_color = res.obtainTypedArray(R.array.brown);
				break;
			case "pink":
				selected_theme_color = res.obtainTypedArray(R.array.pink);
				break;
			default:
				break;
			}

			// A colour name outside the listed cases leaves the array null, so nothing is
			// recoloured. Matching ignores case, so "Blue" and "blue" both pick R.array.blue.
			if (selected_theme_color != null) {
				// Index 0 of the theme array colours the toolbar and notification bar, and index 2
				// colours the status bar.
				String theme_color = selected_theme_color.getString(0);
				int status_bar_color = Color
						.parseColor(selected_theme_color.getString(2));

				toolbar.setBackgroundColor(Color.parseColor(theme_color));
				notifyText.setBackgroundColor(Color.parseColor(theme_color));
				final ColorStateList csl = ColorStateList.valueOf(Color
						.parseColor(theme_color));

				// Create a new ColorStateList for state checked (selected) and
				// state unchecked (normal)
				ColorStateList sel_unsel_csl = new ColorStateList(
						new int[][] {
								new int[] { -android.R.attr.state_checked }, // unchecked
								new int[] { android.R.attr.state_checked } // checked
						},
						new int[] { Color.parseColor("#cccccc"), // Not
																	// checked
								Color.parseColor(theme_color) // Checked
						});

				// Change status bar color
				Window window = getWindow();
				// setStatusBarColor only takes effect while the window draws the system bar
				// backgrounds, so this flag is set first.
				window.addFlags(LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(status_bar_color);

				// Recycle it
				selected_theme_color.recycle();
			}
		}
	}

	private void logRegistrationId() {
		SharedPreferences pref = getApplicationContext()
				.getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);

		// get the reg id and log it for manual notification
		String regId = pref.getString("regId", null);
		// Logs "null" when no registration id has been saved under "ah_firebase".
		Log.e(logTag, "Firebase reg id: " + regId);
	}

	// 몇번째 리스트를 눌렸는지 알려줌. groupPosition
	private void setupAdapter() {
		// Built only after the bank list has been parsed, so the adapter sees the fully filled
		// bankNames and bankDetailsMap.
		adapter = new BankListAdapter(this, bankNames, bankDetailsMap);
		// setting list adapter

		bankListView.setAdapter((ExpandableListAdapter) adapter);

		bankListView.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View view,
										int groupPosition, int childPosition, long id) {
				// The child is the bankaccountdetails string stored for that bank, so the toast
				// shows that bank's account details.
				final String selected = (String) adapter.getChild(groupPosition,
						childPosition);
				Toast.makeText(getBaseContext(), selected, Toast.LENGTH_LONG)
						.show();

				// Returning true marks the click as handled.
				return true;
			}
		});

	}

	// Get bank details from server
	private void fetchBankDetails() {
		// Set progressBar message
		progressDialog.setMessage("Loading...");
		// Not cancelable, so the dialog only closes through hideProgress when the request succeeds
		// or fails.
		progressDialog.setCancelable(false);

		// Show progressBar
		showProgress();

		// POST whose form fields come from getParams below; the response is parsed on the main
		// thread, where Volley delivers callbacks.
		StringRequest strReq = new StringRequest(Method.POST, new ApiUrls().bankDetailsUrl,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.d(logTag, "getBankDetails onResponse: " + response);

						hideProgress();

						try {
							JSONObject responseOBJ = new JSONObject(response);

							// Read status code
							String status = responseOBJ.optString("status");

							// A status other than "success" or "failed" falls through both
							// branches, so nothing is shown and the list stays empty.
							if ("success".equals(status)) {

								// Each element must carry "name" and "bankaccountdetails". A
								// missing key throws JSONException, which stops the loop, so banks
								// parsed before it stay in the lists but no adapter is set.
								JSONArray jArray = (JSONArray) responseOBJ.get("message");

								for (int i = 0; i < jArray.length(); i++) {
									JSONObject obj = jArray.getJSONObject(i);

									final String name = obj.getString("name");
									final String bankaccountdetails = obj
											.getString("bankaccountdetails");

									// A repeated name is appended to bankNames twice, while the
									// map keeps only the last details list for that name.
									bankNames.add(name);
									bankDetails = new ArrayList<String>();
									bankDetails.add(bankaccountdetails);
									bankDetailsMap.put(name, bankDetails);

								}

								// Example: two elements, "A" and "B", give groups A and B, each
								// with one child holding its details.
								setupAdapter();

							} else if ("failed".equals(status)) {
								String message = responseOBJ
										.getString("message");

								// Indefinite snackbar, so the server's failure message stays on
								// screen until the user presses Okay.
								Snackbar
										.make(notifyText, message, Snackbar.LENGTH_INDEFINITE)
										.setAction("Okay", new View.OnClickListener() {

											@Override
											public void onClick(View view) {

												hideProgress();

											}
										}).show();
							}

						} catch (JSONException e) {

							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Network and HTTP errors only close the dialog; the user gets no message and the
				// list stays empty.
				hideProgress();
			}
		}) {

			// Request parameters
			@Override
			protected Map<String, String> getParams() {
				// Same credentials as the balance request, minus user_name.
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", AppController.fallbackTag);
				params.put("version_code", AppUtils.getFixedCode(BankActivity.this));
				params.put("app_token", getResources().getString(R.string.def_token));
				params.put("user_mob", userSession.getUserMobile());
				return params;
			}
		};

		// The tag "request_bank" lets AppController find this request by name.
		AppController.getInstance().addRequestWithTag(strReq, "request_bank");

	}

	private void hideProgress() {
		// Both helpers check the current state first, so calling them twice in a row does nothing
		// extra.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void showProgress() {
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/**
	 * Sends the balance request; on a "success" status the message string itself is saved as the
	 * session balance.
	 */
	private void fetchBalance(final String userName) {

		Log.d("Get", "balance");

		// Making request string to get the balance
		StringRequest strReq = new StringRequest(Method.POST, new ApiUrls().balanceUrl,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.d("Response", response);

						try {
							JSONObject jsonObjec = new JSONObject(response);
							String status = jsonObjec.getString("status");
							Log.d("Status :", status);
							if (status.equals("success")) {

								String message = jsonObjec.getString("message");
								Log.d("Balance :", message);
								// Only the session is updated here; nothing on this screen shows
								// the balance directly.
								userSession.setBalance(message);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Failures are only logged, so any earlier saved balance stays unchanged.
				VolleyLog.d("volleyErr", error.getMessage());
			}
		}) {

			// Passing parameters
			@Override
			protected Map<String, String> getParams() {

				Map<String, String> params = new HashMap<String, String>();
				params.put("user_name", userName);
				params.put("token", AppController.fallbackTag);
				params.put("version_code", AppUtils.getFixedCode(BankActivity.this));
				params.put("app_token", getResources().getString(R.string.def_token));
				params.put("user_mob", userSession.getUserMobile());
				return params;
			}
		};
		// Adding request to request queue
		AppController.getInstance().addRequestWithTag(strReq, "req_balance");
	}

	/**
	 * Show network errors and server status not responding errors.
	 */
	private void showNetworkError(int serverStatus) {

		// Runs from the connectivity thread, so the toast is posted to the UI thread.
		BankActivity.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(
								getApplicationContext(),
								"Check your internet Connection / Server Not Responding. Tryagain",
								Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Update notifications
	 */
	private void updateNotifications() {
		Log.d("Update", "Notifications");
		// Get all archived notifications
		List<NotificationItem> notifications = notificationRepository
				.getAllNotifications();

		// With no stored notifications the loop does not run and the bar keeps its current text.
		String message = " ";

		// Show each stored message in the notification bar
		for (NotificationItem notification : notifications) {
			// Each non-null message overwrites the bar's text, so the last non-null message in the
			// list is what stays shown.
			message = notification.getMessage();
			if (message != null) {
				notifyText.setText(message);
			}
		}
	}

	/*
	 * Fetches the balance and updates notifications on the UI thread.
	 */
	private void loadBankDetails(int serverStartusCode) {

		// Called from the background thread, so the Volley call and the TextView update are moved
		// onto the UI thread.
		BankActivity.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Fetch user balance
				fetchBalance(userName);
				updateNotifications();
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bank);

		// Created before fetchBankDetails, which configures and shows it.
		progressDialog = new ProgressDialog(this);
		toolbar = findViewById(R.id.toolbar);

		userSession = new SessionManager(getApplicationContext());
		themePreferences = new ThemePreferences(getApplicationContext());

		// Read once here and used later by loadBankDetails for the balance request.
		userName = userSession.getUserName();

		// Notification db
		notificationRepository = new NotificationDbHelper(
				getApplicationContext());

		loadingLabel = "Loading";
		defaultLabel = "Loading";

		notifyText = (TextView) findViewById(R.id.notifyID);

		bankListView = (ExpandableListView) findViewById(R.id.expandableListView1);

		// This will handle the one at a time collapsing of list items
		// When new item expands collapse the previous item
		bankListView
				.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

					@Override
					public void onGroupExpand(int groupPosition) {

						// Example: expand group 0, then group 2, and group 0 collapses while
						// selectedGroup becomes 2. Expanding the group already recorded collapses
						// nothing.
						if (selectedGroup != -1
								&& groupPosition != selectedGroup) {
							bankListView.collapseGroup(selectedGroup);
						}
						// Starts at -1, which means no group has been expanded yet.
						selectedGroup = groupPosition;
					}
				});

		notifyText.setSelected(true);

		// LinkedHashMap keeps banks in insertion order, matching bankNames. It must exist before
		// fetchBankDetails runs below.
		bankDetailsMap = new LinkedHashMap<String, List<String>>();

		// Check server connection in background thread
		checkConnectionAsync();

		//로컬 알림,푸시 알림
		notificationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// checking for type intent filter
				if (intent.getAction().equals("registrationComplete")) {
					// registration complete, subscribe to the `global` topic

					FirebaseMessaging.getInstance().subscribeToTopic("global");
					// After subscribing to the "global" topic, logs whatever registration id is
					// currently saved.
					logRegistrationId();

				} else if (intent.getAction().equals(
						"pushNotification")) {
					// new push notification is received


					String message = intent.getStringExtra("message");
					String title = intent.getStringExtra("title");

					AlertDialog.Builder builder = new AlertDialog.Builder(
							BankActivity.this);
					// A missing title falls back to "Notification"; the dialog can only be closed
					// with Okay.
					builder.setTitle(title != null ? title
							: "Notification");
					builder.setMessage(message);
					builder.setCancelable(false);
					builder.setPositiveButton("Okay",
							new DialogInterface.OnClickListener() {
								// do nothing
								@Override
								public void onClick(DialogInterface dialog,
													int which) {

								}
							});
					;

					builder.show();

				}
			}
		};

		// Theming runs after notifyText and toolbar are found, since both are recoloured.
		applyThemeColors();
		logRegistrationId();
		// Sent regardless of the connectivity check's outcome, which runs on its own thread.
		fetchBankDetails();

	}

	@Override
	protected void onPause() {
		// Removes every filter this receiver was registered with, so broadcasts are ignored while
		// the activity is paused.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// registering the receiver for new notification
		LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
				new IntentFilter("registrationComplete"));
		// One receiver under two filters; onReceive tells them apart by the intent action.
		LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
				new IntentFilter("pushNotification"));

		// Runs on every resume, not only at first launch.
		AppInitializer.initialize(getApplicationContext());
	}


}
