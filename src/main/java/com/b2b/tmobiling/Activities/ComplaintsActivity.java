/*
 * Hosts HomeTabFragment under a themed toolbar and a notification text strip, and refreshes the
 * user's balance and that text once the server is reachable. onCreate wires up views and helpers
 * and starts checkServerConnection on a background thread. That thread hops back to the UI thread
 * to call requestBalance and showNotifications, or to show an error toast. A local broadcast
 * receiver, live between onResume and onPause, subscribes to the global Firebase topic on
 * registrationComplete and shows a modal dialog on pushNotification. requestBalance POSTs user and
 * app identifiers through Volley and stores the returned balance in SessionManager.
 */
package com.b2b.tmobiling.Activities;

import model.NotificationItem;
import model.UserRecord;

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
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import api.ApiUrls;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.db.DataHelper;
import app.db.NotificationDbHelper;
import app.db.UserDbHelper;
import startup.AppInitializer;
import theme.ThemePreferences;
import app.recharge.HomeTabFragment;
import app.util.AppUtils;

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.firebase.messaging.FirebaseMessaging;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import session.SessionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ComplaintsActivity extends AppCompatActivity {
    private static final String TAG = HomeActivity.class.getSimpleName();
    /**
     * Supplies the user name and mobile for the balance request and receives the fetched balance.
     */
    SessionManager sessionManager;
    String userName;
    UserDbHelper userDb;
    UserRecord userRecord;
    DataHelper dataHelper;
    /**
     * Shows the latest notification message; it is also tinted with the theme's primary color.
     */
    TextView notifyText;
    /**
     * Created in onCreate, registered only in onResume and removed in onPause.
     */
    private BroadcastReceiver receiver;
    NotificationDbHelper notificationStore;
    private ThemePreferences themePrefs;


    DrawerLayout drawerLayout;
    FragmentManager supportFragmentManager;
    FragmentTransaction fragmentTransaction;

    private Toolbar toolbar;

    /**
     * The connectivity check and the ping run off the UI thread. Anything other than being online
     * with a ping result of exactly 200 leads to the toast. Each call starts a new thread.
     */
    private void checkServerConnection() {
        Thread connectionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isOnline = AppUtils.isNetworkConnected(getApplicationContext());
                int serverStatus = AppUtils.pingServer(getApplicationContext());
                if (isOnline && serverStatus == 200) {
                    ComplaintsActivity.this.refreshData();
                } else {
                    ComplaintsActivity.this.showNetworkError();
                }
            }
        });
        connectionThread.start();
    }

    /**
     * Acts only when getColorChangeEnabled is exactly "true". The theme name is lower-cased and
     * mapped to a color array; an unmatched name leaves themeColors null, so nothing changes. For
     * example, "Green" selects R.array.green: index 0 colors the toolbar and notification strip,
     * and index 2 colors the status bar.
     */
    private void applyToolbarTheme() {
        String colorChangeEnabled = themePrefs.getColorChangeEnabled();
        String themeName = themePrefs.getThemeName();
        TypedArray themeColors = null;

        if ("true".equals(colorChangeEnabled)) {
            Resources res = getResources();

            switch (themeName.toLowerCase()) {
                case "purple":
                    themeColors = res.obtainTypedArray(R.array.purple);
                    break;
                case "green":
                    themeColors = res.obtainTypedArray(R.array.green);
                    break;
                case "dark":
                    themeColors = res.obtainTypedArray(R.array.dark);
                    break;
                case "orange":
                    themeColors = res.obtainTypedArray(R.array.orange);
                    break;
                case "blue":
                    themeColors = res.obtainTypedArray(R.array.blue);
                    break;
                case "red":
                    themeColors = res.obtainTypedArray(R.array.red);
                    break;
                case "pink":
                    themeColors = res.obtainTypedArray(R.array.pink);
                    break;
                case "light":
                    themeColors = res.obtainTypedArray(R.array.light);
                    break;
                case "brown":
                    themeColors = res.obtainTypedArray(R.array.brown);
                    break;
                case "lime":
                    themeColors = res.obtainTypedArray(R.array.lime);
                    break;
                case "grey":
                    themeColors = res.obtainTypedArray(R.array.grey);
                    break;
            }

            if (themeColors != null) {
                String valuePrimary = themeColors.getString(0);
                String valuePrimaryDark = themeColors.getString(2);


                toolbar.setBackgroundColor(Color.parseColor(valuePrimary));
                notifyText.setBackgroundColor(Color.parseColor(valuePrimary));

                ColorStateList csl = ColorStateList.valueOf(Color.parseColor(valuePrimary));

                int normalColor = Color.parseColor(valuePrimaryDark);
                Window window = this.getWindow();
                // setStatusBarColor takes effect only while the window draws the system bar
                // backgrounds, so this flag is set first.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(normalColor);

                // A TypedArray has to be recycled after use; it exists only when a theme matched.
                themeColors.recycle();
            }
        }
    }

    /**
     * Logs the stored registration id, or null when none was saved.
     */
    private void logFirebaseRegId() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        String regId = pref.getString("regId", null);

        Log.e(TAG, "Firebase reg id: " + regId);
    }

    /**
     * Queues a POST and returns at once; the result arrives later on Volley's listener.
     */
    private void requestBalance(final String userName) {
        Log.d("Get", "balance");
        ApiUrls urlGetter = new ApiUrls();
        String url = urlGetter.balanceUrl;
        // As a POST, the map from getParams becomes the form body.
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("Response", response);
                JSONObject jObj = null;
                try {
                    jObj = new JSONObject(response);
                    // getString throws JSONException if status or message is missing, and that is
                    // caught below. Any status other than success leaves the stored balance
                    // unchanged.
                    String status = jObj.getString("status");
                    Log.d("Status :", status);
                    if (status.equals("success")) {
                        String balance = jObj.getString("message");
                        Log.d("Balance :", balance);
                        sessionManager.setBalance(balance);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the previous balance stays in SessionManager.
                VolleyLog.d("volleyErr", error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", userName);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(ComplaintsActivity.this));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", sessionManager.getUserMobile());
                return params;
            }
        };

        // req_balance tags this request in AppController's shared queue.
        AppController.getInstance().addToRequestQueue(strReq, "req_balance");
    }

    private void showNetworkError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "Check your internet Connection / Server Not Responding. Tryagain", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each stored notification overwrites notifyText in turn, so the last non-null message wins;
     * an empty list leaves the text unchanged. <br> markers are removed because the view shows
     * plain text.
     */
    private void showNotifications() {
        Log.d("Update", "Notifications");
        List<NotificationItem> notificationItems = notificationStore.getNotifications();
        for (NotificationItem item : notificationItems) {
            String notifyContent = item.getMessage();
            if (notifyContent != null) {
                notifyText.setText(notifyContent.replace("<br>",""));
            }
        }
    }

    /**
     * Posted to the UI thread because the caller is the background thread from
     * checkServerConnection, and showNotifications touches views.
     */
    private void refreshData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ComplaintsActivity.this.requestBalance(userName);
                ComplaintsActivity.this.showNotifications();
            }
        });
    }


    /**
     * Works only after onCreate has assigned toolbar.
     */
    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaints);
        themePrefs = new ThemePreferences(getApplicationContext());
        userRecord = new UserRecord();
        dataHelper = new DataHelper();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        userDb = new UserDbHelper(getApplicationContext());
        notifyText = (TextView) findViewById(R.id.notifyID);
        notificationStore = new NotificationDbHelper(getApplicationContext());
        // Being selected lets the TextView run marquee scrolling if its layout enables it.
        notifyText.setSelected(true);
        sessionManager = new SessionManager(getApplicationContext());
        userName = sessionManager.getUserName();
        // notifyText, notificationStore, sessionManager and userName are assigned above, before
        // the background path can use them.
        checkServerConnection();
        supportFragmentManager = getSupportFragmentManager();
        fragmentTransaction = supportFragmentManager.beginTransaction();
        // The fragment is replaced without a back-stack entry, so Back isn't used up by a fragment
        // pop.
        fragmentTransaction.replace(R.id.containerView, new HomeTabFragment()).commit();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Broadcasts sent while the activity is paused are never delivered here, because the
        // receiver is registered only while resumed.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // checking for type intent filter
                if (intent.getAction().equals("registrationComplete")) {
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                    logFirebaseRegId();

                } else if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received
                    final String message = intent.getStringExtra("message");
                    String title = intent.getStringExtra("title");

                    // The dialog can't be dismissed by Back or an outside tap; the button only
                    // closes it.
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ComplaintsActivity.this);
                    alertBuilder.setTitle(title != null ? title : "Notification");
                    alertBuilder.setMessage(message);
                    alertBuilder.setCancelable(false);
                    alertBuilder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do Nothing
                        }
                    });
                    alertBuilder.show();

                }
            }
        };
        // Change Toolbar theme
        applyToolbarTheme();
        // Runs on every onCreate, so the id is logged again after each recreation.
        logFirebaseRegId();
    }

    @Override
    protected void onPause() {
        // One unregisterReceiver call drops both filters registered in onResume; it runs before
        // super.onPause.
        LocalBroadcastManager.getInstance(ComplaintsActivity.this).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Two registrations of the same receiver, one per action; onReceive tells them apart by
        // getAction.
        LocalBroadcastManager.getInstance(ComplaintsActivity.this).registerReceiver(receiver, new IntentFilter("registrationComplete"));
        LocalBroadcastManager.getInstance(ComplaintsActivity.this).registerReceiver(receiver, new IntentFilter("pushNotification"));
        // Runs on every resume, not only the first.
        AppInitializer.initialize(getApplicationContext());
    }
}
