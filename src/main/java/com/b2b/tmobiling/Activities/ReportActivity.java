/*
 * Hosts the recharge tabs screen: it places a RechargeTabsFragment in the container, shows the
 * user's balance and the latest saved notification text, and tints the toolbar and status bar from
 * the saved theme. At start a background thread checks the network and pings the server. On HTTP
 * 200 it hops to the UI thread to fetch the balance over Volley and reload notifications;
 * otherwise it shows a toast. A local broadcast receiver, registered in onResume and removed in
 * onPause, subscribes to the global messaging topic once registration completes and pops a dialog
 * for each push message. The menu's logout clears the login flag and the stored users, then opens
 * the sign-in screen.
 */
package com.b2b.tmobiling.Activities;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.firebase.messaging.FirebaseMessaging;

import theme.ThemePreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.recharge.RechargeTabsFragment;

import app.db.NotificationDbHelper;
import app.db.UserDbHelper;
import app.db.ZoneDbHelper;
import app.util.AppUtils;
import session.SessionManager;
import api.ApiUrls;
import model.NotificationItem;
import startup.AppInitializer;

public class ReportActivity extends AppCompatActivity {

    private static final String TAG = MoneyActivity.class.getSimpleName();
    private Toolbar toolbar;

    /**
     * Zone store consulted by isNetworkAvailable.
     */
    ZoneDbHelper networkHelper;
    FragmentTransaction fragmentTransaction;
    FragmentManager fragmentManager;
    /**
     * Session values used here: user name, mobile, balance, the home-screen choice and the login
     * flag.
     */
    SessionManager userPrefs;
    /**
     * User database helper whose stored users are all deleted on logout.
     */
    UserDbHelper sessionManager;
    String userName;

    NotificationDbHelper notificationStore;
    TextView balanceText;
    TextView notifyText;

    /**
     * Created once in onCreate and registered only between onResume and onPause, so broadcasts
     * sent while the screen is paused are not received here.
     */
    private BroadcastReceiver receiver;
    private ThemePreferences themePrefs;

    /**
     * Both the connectivity check and the server ping run on a background thread. The screen
     * refreshes only when the network is up and the ping returns HTTP 200. Any
     * other code shows a generic toast.
     */
    private void checkConnectivity(){
        // The check and the ping run off the main thread because they may block on I/O, and both
        // result paths post back with runOnUiThread before touching views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean hasInternet = AppUtils.isNetworkConnected(getApplicationContext());
                // The ping is made even when no network is reported. Working Wi-Fi with a 503 from
                // the server still takes the error path.
                final int code = AppUtils.pingServer(getApplicationContext());

                if (hasInternet && code == 200){
                    Log.d(TAG, "run: Fine Internet");
                    refreshScreen(code);

                } else {
                    showConnectionError(code);
                }
            }
        }).start();
    }

    /**
     * Acts only when the saved enabled value is the string "true". The saved color name is matched
     * in lower case against twelve names, each tied to a color array resource, and any other name
     * leaves the default styling.
     */
    private void applyThemeColors(){

        String theme = themePrefs.getThemeEnabled();
        String color = themePrefs.getThemeColor();

        if ("true".equals(theme)){

            Resources resources = getResources();
            TypedArray themeColor = null;

            switch (color.toLowerCase())
            {
                case "red":
                    themeColor = resources.obtainTypedArray(R.array.red);
                    break;
                case "blue":
                    themeColor = resources.obtainTypedArray(R.array.blue);
                    break;
                case "green":
                    themeColor = resources.obtainTypedArray(R.array.green);
                    break;
                case "light":
                    themeColor = resources.obtainTypedArray(R.array.light);
                    break;
                case "dark":
                    themeColor = resources.obtainTypedArray(R.array.dark);
                    break;
                case "grey":
                    themeColor = resources.obtainTypedArray(R.array.grey);
                    break;
                case "orange":
                    themeColor = resources.obtainTypedArray(R.array.orange);
                    break;
                case "pink":
                    themeColor = resources.obtainTypedArray(R.array.pink);
                    break;
                case "lime":
                    themeColor = resources.obtainTypedArray(R.array.lime);
                    break;
                case "skyblue":
                    themeColor = resources.obtainTypedArray(R.array.skyblue);
                    break;
                case "purple":
                    themeColor = resources.obtainTypedArray(R.array.purple);
                    break;
                case "brown":
                    themeColor = resources.obtainTypedArray(R.array.brown);
                    break;
                default:
                    break;
            }

            if (themeColor != null) {
                // Entry 0 of the array is the primary color for the toolbar and the notification
                // strip, and entry 2 is the status bar color. Color.parseColor throws
                // IllegalArgumentException if an entry is not a color string such as "#RRGGBB".
                String primaryColor = themeColor.getString(0);

                toolbar.setBackgroundColor(Color.parseColor(primaryColor));
                notifyText.setBackgroundColor(Color.parseColor(primaryColor));

                ColorStateList csl = ColorStateList.valueOf(Color.parseColor(primaryColor));
                int statusBarColor = Color.parseColor(themeColor.getString(2));

                // Status Bar Theming
                Window window = getWindow();
                // The window must draw the system bar background itself for setStatusBarColor to
                // take effect.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(statusBarColor);

                // Releases the TypedArray once both colors are read; it must not be used after
                // this.
                themeColor.recycle();
            }
        }
    }

    /**
     * Reports whether any network zones are stored locally, not whether the device is online.
     */
    private boolean isNetworkAvailable(){
        boolean response = true;

        if (!networkHelper.hasZones()){
            response = false;
        }
        return response;
    }

    /**
     * Reads the messaging registration id saved under "regId" in the "ah_firebase" preferences and
     * logs it; null is logged when none is stored.
     */
    private void logFirebaseRegId(){
        SharedPreferences firebasePref = getApplicationContext().getSharedPreferences(
                "ah_firebase", Context.MODE_PRIVATE
        );
        String regId = firebasePref.getString("regId", null);
        Log.e(TAG, "Firebase reg id: " + regId);
    }

    /**
     * Posts the fields from getParams to the balance endpoint and expects JSON with status and
     * message. On "success" the message is the balance, which is saved to the session and shown,
     * for example "LKR 1500.00" for a message of "1500.00". Any other status shows a toast, a JSON
     * parse error is only printed and a network error is only logged, so in all three cases the
     * balance text keeps its previous value.
     */
    private void loadBalance(final String userName){
        Log.d("Get", "balance");
        String url = new ApiUrls().balanceUrl;
        StringRequest strReq = new StringRequest(
                Request.Method.POST, url, new Response.Listener<String>() {
            String status;
            JSONObject jObj;
            @Override
            public void onResponse(String response) {
                Log.d("Response", response);
                try {
                    jObj = new JSONObject(response);
                    status = jObj.getString("status");
                    Log.d("Status :", status);
                    if (status.equals("success")){
                        String balance = jObj.getString("message");
                        Log.d("Balance :", balance);
                        userPrefs.setBalance(balance);
                        balanceText.setText("LKR " + balance);
                    } else {
                        Toast.makeText(getApplicationContext(), "Problem while getting balance", Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("volleyErr", error.getMessage());
            }
        }
        ) {
            // Volley calls this while building the request body, so the mobile number is read at
            // send time, while the user name is the one passed to loadBalance.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", userName);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(ReportActivity.this));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", userPrefs.getUserMobile());
                return params;
            }
        };
        // Added to the app-wide request queue under the tag "req_balance".
        AppController.getInstance().addRequestWithTag(strReq,  "req_balance");
    }

    private void showConnectionError(final int code){
        // Called from the connectivity thread, so the toast is posted to the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message;
                message = "Check your internet Connection / Server Not Responding. Tryagain";

                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Walks every stored notification and, for each non-null message, sets the ticker text with
     * "<br>" removed. The text left showing is the last non-null message in list order, and an
     * empty list leaves the text unchanged.
     */
    private void updateNotifications(){
        Log.d("Update", "Notifications");
        List<NotificationItem> items = notificationStore.getAllNotifications();

        for (NotificationItem i : items){
            String msg = i.getMessage();
            if (msg != null){
                msg = msg.replace("<br>", "");
                notifyText.setText(msg);
            }
        }
    }

    /**
     * Runs on the UI thread because loadBalance and updateNotifications touch views and
     * checkConnectivity calls this from a worker thread.
     */
    private void refreshScreen(final int refreshCode){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                loadBalance(userName);
                updateNotifications();
                isNetworkAvailable();
            }
        });
    }

    /**
     * Goes to one of two home screens depending on the session's home-screen setting, then
     * finishes so this screen is not left in the back stack.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (userPrefs.isHomeScreenEnabled()){
            Intent homeIntent = new Intent(getApplicationContext(), HomeScreenActivity.class);
            startActivity(homeIntent);
        } else {
            Intent homeIntent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(homeIntent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        balanceText = (TextView) findViewById(R.id.rechargeBalanceTextView);

        themePrefs = new ThemePreferences(getApplicationContext());
        fragmentManager = getSupportFragmentManager();
        // The transaction is begun and committed once here to put the recharge tabs fragment in
        // containerView.
        fragmentTransaction = fragmentManager.beginTransaction();
        notificationStore = new NotificationDbHelper(getApplicationContext());
        fragmentTransaction.replace(R.id.containerView, new RechargeTabsFragment()).commit();

        notifyText = (TextView) findViewById(R.id.notifyID);
        // A TextView must be selected for marquee ellipsizing, if the layout sets it, to scroll.
        notifyText.setSelected(true);

        // Session manager
        userPrefs = new SessionManager(getApplicationContext());
        sessionManager = new UserDbHelper(getApplicationContext());
        // Read once here and reused by each later balance request.
        userName = userPrefs.getUserName();

        // Network Zones db helper
        networkHelper = new ZoneDbHelper(getApplicationContext());

        // Check for network connection
        checkConnectivity();

        // Toolbar Settings
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action strings must match the two filters registered in onResume. A push without a
        // title falls back to "Notification", and since the dialog is not cancelable it closes
        // only through its Okay button.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // checking for type intent filter
                if (intent.getAction().equals("registrationComplete")) {
                    // subscribe to `global` topic to receive app wide notifications
                    FirebaseMessaging.getInstance().subscribeToTopic("global");

                    logFirebaseRegId();

                } else if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received

                    String message = intent.getStringExtra("message");
                    String title = intent.getStringExtra("title");

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ReportActivity.this);
                    if (title == null)
                        title = "Notification";

                    alertDialog.setTitle(title);
                    alertDialog.setMessage(message);
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alertDialog.show();

                }
            }
        };
        // Logs any registration id already stored, without waiting for the registration broadcast.
        logFirebaseRegId();

        // Runs last because it needs toolbar and notifyText to be bound already.
        applyThemeColors();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Clears the login flag and deletes all stored users before opening the sign-in screen;
        // finish keeps back navigation from returning here.
        if (id == R.id.logOutBtn) {

            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Logging out...");
            // Do logout task here
            userPrefs.setLogin(false);
            sessionManager.deleteAllUsers();
            Intent loginIntent = new Intent(getApplicationContext(), SignInNew.class);
            startActivity(loginIntent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Unregistering here stops the receiver from getting broadcasts while the screen is not in
        // the foreground.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // One receiver is registered under two filters, and the single unregister call in onPause
        // removes it for both.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,  new IntentFilter("registrationComplete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("pushNotification"));

        // Called on every resume with the application context.
        AppInitializer.initialize(getApplicationContext());
    }
}
