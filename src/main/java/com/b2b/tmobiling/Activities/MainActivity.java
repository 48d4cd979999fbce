/*
 * Acts as a pass-through start screen. It binds two text views, builds a local broadcast receiver
 * for Firebase registration and push messages, shows the stored registration id, and runs
 * AppInitializer. It then starts Splash and finishes itself. The receiver is registered for both
 * actions in onResume and removed in onPause.
 */
package com.b2b.tmobiling.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.b2b.tmobiling.R;
import com.b2b.tmobiling.Splash;
import com.google.firebase.messaging.FirebaseMessaging;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import startup.AppInitializer;

public class MainActivity extends AppCompatActivity {

	private static final String TAG = MainActivity.class.getSimpleName();

	private BroadcastReceiver registrationReceiver;

	private TextView regIdText, pushMessageText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		regIdText = (TextView) findViewById(R.id.txt_reg_id);
		pushMessageText = (TextView) findViewById(R.id.txt_push_message);

		registrationReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// checking for type intent filter
				if (intent.getAction().equals("registrationComplete")) {
					// registration completed
					// now subscribe to `global` topic to receive app wide
					// notifications
					FirebaseMessaging.getInstance().subscribeToTopic("global");
					// After registration completes, the id view is refreshed from preferences.
					showFirebaseRegId();

				} else if (intent.getAction().equals("pushNotification")) {
					// new push notification is received
					String message = intent.getStringExtra("message");
					// A push shows its message both as a long toast and in the message view.
					Toast.makeText(getApplicationContext(),
							"Push notification: " + message, Toast.LENGTH_LONG).show();
					pushMessageText.setText(message);
				}
			}
		};

		showFirebaseRegId();

		AppInitializer.init(getApplicationContext());

		// Splash is started and this activity finished within onCreate, so back from Splash does
		// not return here.
		startActivity(new Intent(getApplicationContext(),Splash.class));
		finish();

	}

	/**
	 * Reads regId from the ah_firebase preferences; TextUtils.isEmpty treats both null and an
	 * empty value as not yet received.
	 */
	private void showFirebaseRegId() {
		// Fetching the FirebaseRegId updated in SharedPreferences
		SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
		String regId = pref.getString("regId", null);

		Log.e(TAG, "Firebase reg id: " + regId);

		if (!TextUtils.isEmpty(regId))
			regIdText.setText("Firebase Reg Id: " + regId);
		else
			regIdText.setText("Firebase Reg Id is not received yet!");
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Both actions share one receiver; the single unregister in onPause removes both filters.
		LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
				new IntentFilter("registrationComplete"));

		LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
				new IntentFilter("pushNotification"));

		AppInitializer.init(getApplicationContext());
	}
}
