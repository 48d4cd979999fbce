/*
 * onCreate sets up the views, the session and theme helpers, the tabs fragment, the one-time
 * payment-result flag and a broadcast receiver. It then starts a background server check. When the
 * device is online and the ping returns 200, the UI thread sends a Volley balance request and
 * fills the ticker from the notification store; otherwise a toast appears. The receiver only
 * listens between onResume and onPause. The payment result saved in onCreate is acted on in
 * onStart.
 */
package com.b2b.tmobiling.Activities;

import model.NotificationItem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.firebase.messaging.FirebaseMessaging;

import api.ApiUrls;
import app.db.NotificationDbHelper;
import app.recharge.HomeTabsFragment2;
import app.util.AppUtils;
import session.SessionManager;
import startup.AppInitializer;
import theme.ThemePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Add money to the wallet through the payment gateway: hosts HomeTabsFragment2 (Online Payment,
 * Online Paid Report) under a toolbar with the balance and the notification ticker. Opened from the
 * drawers, HomeFragment's "Add Wallet" tile and AccountDetails "payment_gateway"; CommonWebActivity
 * reopens it with view_type "genie_transaction", a message and a title once the gateway reaches its
 * payment_status page, and then the message is shown over the report tab.
 */
public class AddWalletActivity extends AppCompatActivity {
    private static final String TAG = AddWalletActivity.class.getSimpleName();
    SessionManager sessionManager;
    NotificationDbHelper notificationStore;
    String userName;
    TextView notifyText;
    TextView rechargeBalanceText;
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    private Toolbar toolbar;
    private BroadcastReceiver receiver;
    private ThemePreferences themePrefs;
    /**
     * True only for a fresh launch; onStart clears it before acting, so a later stop and start of
     * the same instance does not repeat the dialog or the tab switch.
     */
    private boolean showPaymentResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_wallet);
        rechargeBalanceText = (TextView) findViewById(R.id.rechargeBalanceTextView);
        themePrefs = new ThemePreferences(getApplicationContext());
        notificationStore = new NotificationDbHelper(getApplicationContext());
        notifyText = (TextView) findViewById(R.id.notifyID);
        // Selection is set so the marquee ticker scrolls.
        notifyText.setSelected(true);
        sessionManager = new SessionManager(getApplicationContext());
        userName = sessionManager.getUserName();

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // Using replace rather than add means that after a recreation the restored fragment in
        // containerView is swapped for a new one instead of a second being stacked on it.
        fragmentTransaction.replace(R.id.containerView, newTabsFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Back from the payment page: the result is shown once, not again after a recreation.
        showPaymentResult = savedInstanceState == null
                && "genie_transaction".equals(getIntent().getStringExtra("view_type"));

        // The receiver is created here but registered in onResume and removed in onPause, so
        // broadcasts sent while the screen is paused are not received.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("registrationComplete")) {
                    // On registration the app subscribes to the "global" topic and logs the stored
                    // registration id.
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                    logFirebaseRegId();
                } else if (intent.getAction().equals("pushNotification")) {
                    String message = intent.getStringExtra("message");
                    String title = intent.getStringExtra("title");
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(AddWalletActivity.this);
                    // A push without a title still gets the heading "Notification".
                    alertBuilder.setTitle(title != null ? title : "Notification");
                    alertBuilder.setMessage(message);
                    // Back or an outside tap cannot close it, only Okay; that button dismisses the
                    // dialog by itself, which is why its listener is empty.
                    alertBuilder.setCancelable(false);
                    alertBuilder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertBuilder.show();
                }
            }
        };

        // The check runs on its own thread and returns at once, so the theme and logging steps
        // below do not wait for the ping.
        checkServerConnection();
        applyToolbarTheme();
        logFirebaseRegId();
    }

    /** The tabs this screen hosts: online payment and its report. */
    protected Fragment newTabsFragment() {
        return new HomeTabsFragment2();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The tabs fragment has its view from here on. Its tabs are linked to the pager in a
        // runnable posted on tabLayout, so the report tab is selected by a runnable posted after it.
        if (showPaymentResult) {
            showPaymentResult = false;
            // The tab switch is queued, while the dialog below is built and shown within this
            // call, before the queued switch runs.
            HomeTabsFragment2.tabLayout.post(HomeTabsFragment2::selectSecondTab);
            showPaymentMessage(getIntent().getStringExtra("title"), getIntent().getStringExtra("message"));
        }
    }

    private void showPaymentMessage(String title, String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(AddWalletActivity.this);
        // An empty or missing title leaves the dialog untitled; the message is set even when it is
        // null.
        if (!TextUtils.isEmpty(title)) {
            alertBuilder.setTitle(title);
        }
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertBuilder.show();
    }

    /**
     * The network check and the server ping run off the main thread; the refresh goes back to it.
     */
    private void checkServerConnection() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both checks run on this worker thread; the ping blocks it for as long as its
                // timeouts allow.
                boolean isOnline = AppUtils.isNetworkConnected(getApplicationContext());
                int serverStatus = AppUtils.pingServer(getApplicationContext());
                // Both conditions must hold: any other status, for example 500, or -1 when the
                // server cannot be reached, leads to the toast and no balance request.
                if (isOnline && serverStatus == 200) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // userName was read from the session in onCreate, before this thread
                            // started.
                            requestBalance(userName);
                            showNotifications();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Check your internet Connection / Server Not Responding. Tryagain", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * On "success" the balance in "message" is stored in the session and shown in the toolbar.
     */
    private void requestBalance(final String userName) {
        Log.d("Get", "balance");
        // Volley delivers to both method references on the main thread, so the handlers can touch
        // the views directly.
        StringRequest strReq = new StringRequest(Request.Method.POST, new ApiUrls().balanceUrl,
                this::onBalanceResponse, this::onVolleyError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", userName);
                params.put("token", AppController.fallbackTag);
                // The version code is worked out again each time the request builds its form body.
                params.put("version_code", AppUtils.getFixedCode(AddWalletActivity.this));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", sessionManager.getUserMobile());
                return params;
            }
        };
        AppController.getInstance().addRequestWithTag(strReq, "req_balance");
    }

    private void onBalanceResponse(String response) {
        Log.d("Response", response);
        try {
            JSONObject jObj = new JSONObject(response);
            // A body without "status", or a success without "message", throws JSONException, which
            // is only logged, so the shown balance stays unchanged.
            String status = jObj.getString("status");
            if (status.equals("success")) {
                String balance = jObj.getString("message");
                sessionManager.setBalance(balance);
                // Example: {"status":"success","message":"1500.00"} stores "1500.00" in the
                // session and shows "LKR 1500.00".
                rechargeBalanceText.setText("LKR " + balance);
            } else {
                Toast.makeText(getApplicationContext(), "Problem while getting balance", Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onVolleyError(VolleyError error) {
        // Network and server errors are only logged; the user sees no message and the balance text
        // stays as it was.
        VolleyLog.d("volleyErr", String.valueOf(error));
    }

    /**
     * Only the last stored notification with text stays in the ticker, without "<br>" tags.
     */
    private void showNotifications() {
        // Each item with text overwrites the ticker, so the last one in the order
        // getAllNotifications returns wins; with no such item the ticker keeps its layout text.
        for (NotificationItem item : notificationStore.getAllNotifications()) {
            String text = item.getMessage();
            if (text != null) {
                // Tags are removed with no space in their place, so "Hi<br>there" shows as
                // "Hithere".
                notifyText.setText(text.replace("<br>", ""));
            }
        }
    }

    private void logFirebaseRegId() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        // The id comes from the "ah_firebase" preferences, which this screen never writes; the log
        // shows null until another part of the app stores it.
        String regId = pref.getString("regId", null);
        Log.e(TAG, "Firebase reg id: " + regId);
    }

    /**
     * Entry 0 of the theme's colour array colours the toolbar and the ticker, entry 2 the status bar.
     */
    private void applyToolbarTheme() {
        String themeEnabled = themePrefs.getThemeEnabled();
        String themeColor = themePrefs.getThemeColor();

        // Theming applies only when the stored flag is exactly "true"; any other value keeps the
        // layout's colours.
        if ("true".equals(themeEnabled)) {
            Resources res = getResources();
            TypedArray themeColors = null;

            // Names match case-insensitively, so "Blue" picks R.array.blue; a name not listed
            // leaves themeColors null and nothing is recoloured.
            switch (themeColor.toLowerCase()) {
                case "red":
                    themeColors = res.obtainTypedArray(R.array.red);
                    break;
                case "blue":
                    themeColors = res.obtainTypedArray(R.array.blue);
                    break;
                case "green":
                    themeColors = res.obtainTypedArray(R.array.green);
                    break;
                case "light":
                    themeColors = res.obtainTypedArray(R.array.light);
                    break;
                case "dark":
                    themeColors = res.obtainTypedArray(R.array.dark);
                    break;
                case "grey":
                    themeColors = res.obtainTypedArray(R.array.grey);
                    break;
                case "orange":
                    themeColors = res.obtainTypedArray(R.array.orange);
                    break;
                case "pink":
                    themeColors = res.obtainTypedArray(R.array.pink);
                    break;
                case "lime":
                    themeColors = res.obtainTypedArray(R.array.lime);
                    break;
                case "skyblue":
                    themeColors = res.obtainTypedArray(R.array.skyblue);
                    break;
                case "purple":
                    themeColors = res.obtainTypedArray(R.array.purple);
                    break;
                case "brown":
                    themeColors = res.obtainTypedArray(R.array.brown);
                    break;
            }

            if (themeColors != null) {
                int primaryColor = Color.parseColor(themeColors.getString(0));
                toolbar.setBackgroundColor(primaryColor);
                notifyText.setBackgroundColor(primaryColor);
                Window window = getWindow();
                // This flag lets the window draw the status bar background, which
                // setStatusBarColor needs before the colour shows.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(themeColors.getString(2)));
                // The array is recycled only after both reads, since a recycled TypedArray can no
                // longer be read.
                themeColors.recycle();
            }
        }
    }

    @Override
    protected void onPause() {
        // The receiver is removed before super.onPause, pairing with the registrations made in
        // onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("registrationComplete"));
        // The same receiver is registered twice with one action each; the single unregister in
        // onPause removes both.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("pushNotification"));
        // This runs every time the screen comes back to the foreground, not just on first launch.
        AppInitializer.initialize(getApplicationContext());
    }
}
