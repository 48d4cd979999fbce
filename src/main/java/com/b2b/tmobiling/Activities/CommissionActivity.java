package com.b2b.tmobiling.Activities;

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
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.firebase.messaging.FirebaseMessaging;

import app.db.NotificationDbHelper;
import app.db.UserDbHelper;
import app.recharge.CommissionFragment;
import app.util.AppUtils;
import model.NotificationItem;
import theme.ThemePreferences;
import session.SessionManager;
import api.ApiUrls;
import startup.AppInitializer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that hosts CommissionFragment in containerView and refreshes balance and notifications
 * after the connection check passes.
 */
public class CommissionActivity extends AppCompatActivity {

	private static final String logTag = CommissionActivity.class
			.getSimpleName();
	/**
	 * Notification TextView
	 */
	TextView notifyText;

	/**
	 * Fragment holder FrameLayout
	 */
	Fragment contentFragment;

	/**
	 * Broadcast receiver to get the broadcast messages
	 */
	private BroadcastReceiver notificationReceiver;

	/**
	 * Session manager
	 */
	SessionManager userSession;

	/**
	 * Notification database for storing notifications locally.
	 */
	NotificationDbHelper notificationRepository;

	/**
	 * User database.
	 */
	UserDbHelper notificationCache;

	private Toolbar toolbar;
	private ThemePreferences themePreferences;

	/**
	 * Check internet connection and server status on a background thread.
	 */
	private void checkConnectionAsync() {

		new Thread(new Runnable() {

			@Override
			public void run() {

				boolean isConnected = AppUtils.isNetworkConnected(getApplicationContext());
				int serverStatus = AppUtils.pingServer(getApplicationContext());

				// Any ping status other than 200 is treated like having no connection.
				if (!isConnected || serverStatus != 200) {
					showNetworkError();

				} else {
					// Called on the worker thread; refreshContent posts its work to the UI thread.
					refreshContent();
				}
			}
		}).start();
	}

	private void applyThemeColors() {
		String is_theme_enabled = themePreferences.getThemeEnabled();
		String actual_theme_color = themePreferences.getThemeColor();
		// Theming applies only for the exact string "true"; an unmatched color name changes
		// nothing.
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
					selected_theme_color = res
							.obtainTypedArray(R.array.light);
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
					selected_theme_color = res
							.obtainTypedArray(R.array.skyblue);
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

			if (selected_theme_color != null) {
				// Index 0 of the theme array colors the toolbar and banner and index 2 the status
				// bar, so each array needs at least three colors.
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
				// The status bar color takes effect only with this flag set.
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
		Log.e(logTag, "Firebase reg id: " + regId);
	}

	/**
	 * Get balance from server
	 */
	private void fetchBalance(final String userName) {

		Log.d("Get", "balance");

		// Making request string to get the balance
		StringRequest strReq = new StringRequest(Method.POST, new ApiUrls().balanceUrl,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.d("req_balance Response", response);

						try {
							JSONObject jsonObjec = new JSONObject(response);
							String status = jsonObjec.getString("status");
							Log.d("Status :", status);
							if (status.equals("success")) {

								String message = jsonObjec.getString("message");
								Log.d("Balance :", message);
								// The raw message text becomes the stored balance only on success.
								userSession.setBalance(message);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.d("volleyErr", error.getMessage());
					}
				}) {

			// Passing parameters
			@Override
			protected Map<String, String> getParams() {

				Map<String, String> params = new HashMap<String, String>();
				params.put("user_name", userName);
				params.put("token", AppController.fallbackTag);
				params.put("version_code", AppUtils.getFixedCode(CommissionActivity.this));
				params.put("app_token", getResources().getString(R.string.def_token));
				params.put("user_mob",
						userSession.getUserMobile());
				return params;
			}
		};
		// Adding request to request queue
		AppController.getInstance().addRequestWithTag(strReq, "req_balance");
	}

	/**
	 * Show network errors and server status not responding errors.
	 */
	private void showNetworkError() {

		CommissionActivity.this.runOnUiThread(new Runnable() {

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

		String message = " ";

		// Show each stored message in the notification bar
		for (NotificationItem notification : notifications) {
			message = notification.getMessage();
			if (message != null) {
				// Line-break tags are stripped because the banner shows plain single-line text;
				// only the last non-null message remains visible.
				notifyText.setText(message.replace("<br>", ""));
			}
		}
	}

	/*
	 * Fetches the balance and updates notifications on the UI thread.
	 */
	private void refreshContent() {

		CommissionActivity.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Fetch user balance
				fetchBalance(userSession.getUserName());
				// Update notifications
				updateNotifications();

			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_commision);

		notificationCache = new UserDbHelper(getApplicationContext());

		themePreferences = new ThemePreferences(getApplicationContext());

		notifyText = (TextView) findViewById(R.id.notifyID);

		// Toolbar customization
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		notifyText.setSelected(true);

		// Notification db
		notificationRepository = new NotificationDbHelper(
				getApplicationContext());

		// session manager
		userSession = new SessionManager(getApplicationContext());

		// Check server connection in background thread
		checkConnectionAsync();

		// getting fragment manager to add fragments
		FragmentManager fm = getSupportFragmentManager();

		// Looking up the tag avoids adding a second fragment when the activity is recreated and
		// the manager restores the old one.
		String fragmentName = "commission";

		// checking if there is any fragment with tag name
		contentFragment = fm.findFragmentByTag(fragmentName + "Tag");

		// if contentfragment is null,we will create a new fragment
		if (contentFragment == null) {

			// fragment action will get here
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			// checking fragment name and adding corresponding fragment to our
			// layout
			switch (fragmentName) {

				case "commission":
					// Added with the tag that the lookup above uses, so a recreated activity
					// reuses the restored copy.
					contentFragment = new CommissionFragment();
					fragmentTransaction.add(R.id.containerView,
							contentFragment, fragmentName + "Tag");
					break;
			}

			// adding the fragment
			fragmentTransaction.commit();
		} else {
			// if the fragment is already loaded we are skipping the task
		}

		notificationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// checking for type intent filter
				if (intent.getAction().equals("registrationComplete")) {
					// registration complete, subscribe to the `global` topic

					FirebaseMessaging.getInstance().subscribeToTopic("global");
					logRegistrationId();

				} else if (intent.getAction().equals(
						"pushNotification")) {
					// new push notification is received


					String message = intent.getStringExtra("message");
					String title = intent.getStringExtra("title");

					AlertDialog.Builder builder = new AlertDialog.Builder(
							CommissionActivity.this);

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

		applyThemeColors();
		logRegistrationId();
	}

	@Override
	protected void onPause() {
		// Paired with registration in onResume so push dialogs only appear while the screen is in
		// the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// registering the receiver for new notification
		LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
				new IntentFilter("registrationComplete"));
		// One receiver under two filters; the single unregister in onPause removes both.
		LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
				new IntentFilter("pushNotification"));
		AppInitializer.initialize(getApplicationContext());
	}
}
