/*
 * Shows a user list screen and keeps the account balance and notice bar current. onCreate wires
 * the views and helpers, places a UserListFragment in the container and starts a background check.
 * If the network is up and the server ping returns 200, that check hops to the UI thread to post a
 * balance request and fill the notice text from stored notifications. Theme colours are read from
 * a named typed array and applied to the toolbar, notice bar, FAB and status bar. A local
 * broadcast receiver, live between onResume and onPause, subscribes to the "global" topic on
 * registration events and shows a modal dialog for push messages.
 */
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
import android.view.View;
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

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import app.db.DataHelper;
import app.db.NotificationDbHelper;
import app.db.UserDbHelper;
import app.recharge.UserListFragment;
import app.util.AppUtils;
import api.ApiUrls;
import session.SessionManager;
import theme.ThemePreferences;
import model.NotificationItem;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import startup.AppInitializer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import com.android.volley.toolbox.StringRequest;

public class UsersActivity extends AppCompatActivity {

    private Toolbar toolbar;
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    UserListFragment homeFragment;
    FloatingActionButton fab;
    /**
     * Only assigned in onCreate; the user name and balance come from balanceStore instead.
     */
    UserDbHelper sessionManager;

    SessionManager balanceStore;
    String userName;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    NotificationDbHelper notificationManager;
    TextView notifyText;
    /**
     * Built in onCreate, registered for two actions in onResume and removed in onPause, so
     * broadcasts are handled only while the screen is in the foreground.
     */
    private BroadcastReceiver receiver;
    DataHelper dataHelper;
    ThemePreferences themePrefs;
    private static final String TAG = HomeActivity.class.getSimpleName();

    /**
     * The network test and ping run on a new worker thread, so any UI work they lead to goes
     * through runOnUiThread in refreshBalance or showConnectionToast.
     */
    private void checkConnection() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean connectionStatus = AppUtils.isNetworkConnected(getApplicationContext());
                int pingStatus = AppUtils.pingServer(getApplicationContext());

                // Both conditions must hold: connected with a ping of 503, or disconnected, gives
                // the toast and leaves the balance and notice text as they were.
                if (connectionStatus && pingStatus == 200) {
                    refreshBalance();
                } else {
                    showConnectionToast();
                }
            }
        }).start();
    }




    /**
     * Does nothing unless the stored status is exactly "true"; the theme name must then be
     * non-null, since it is lowercased before matching.
     */
    private void applyTheme() {

        String themeStatus = themePrefs.getThemeStatus();
        String theme = themePrefs.getThemeName();

        if ("true".equals(themeStatus)) {
            TypedArray themeArray = null;
            Resources res = getResources();

            // Matching is case-insensitive, e.g. "Blue" becomes "blue" and picks R.array.blue,
            // while an unknown name such as "navy" falls to default and leaves every colour
            // unchanged.
            switch (theme.toLowerCase()) {
                case "blue":
                    themeArray = res.obtainTypedArray(R.array.blue);
                    break;
                case "green":
                    themeArray = res.obtainTypedArray(R.array.green);
                    break;
                case "brown":
                    themeArray = res.obtainTypedArray(R.array.brown);
                    break;
                case "red":
                    themeArray = res.obtainTypedArray(R.array.red);
                    break;
                case "grey":
                    themeArray = res.obtainTypedArray(R.array.grey);
                    break;
                case "purple":
                    themeArray = res.obtainTypedArray(R.array.purple);
                    break;
                case "orange":
                    themeArray = res.obtainTypedArray(R.array.orange);
                    break;
                case "pink":
                    themeArray = res.obtainTypedArray(R.array.pink);
                    break;
                case "dark":
                    themeArray = res.obtainTypedArray(R.array.dark);
                    break;
                case "skyblue":
                    themeArray = res.obtainTypedArray(R.array.skyblue);
                    break;
                case "lime":
                    themeArray = res.obtainTypedArray(R.array.lime);
                    break;
                case "light":
                    themeArray = res.obtainTypedArray(R.array.light);
                    break;
                default:
                    themeArray = null;
                    break;
            }

            if (themeArray != null) {
                // Index 0 colours the toolbar, notice bar and FAB, index 2 the status bar; each
                // string must parse with Color.parseColor or an IllegalArgumentException is
                // thrown.
                String color = themeArray.getString(0);
                toolbar.setBackgroundColor(Color.parseColor(color));

                notifyText.setBackgroundColor(Color.parseColor(color));

                ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(color));
                fab.setBackgroundTintList(colorStateList);

                String statusbarColor = themeArray.getString(2);
                int StatusbarcolorInt = Color.parseColor(statusbarColor);

                Window window = getWindow();
                // setStatusBarColor only takes effect when the window draws its own system bar
                // backgrounds, so the flag is added first.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(StatusbarcolorInt);

                // Recycling returns the typed array to the resource pool; it happens only on the
                // non-null path where an array was obtained.
                themeArray.recycle();
            }
        }
    }


    private void logFirebaseRegId() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences(
                "ah_firebase", 0);
        // Reads from the private "ah_firebase" preferences; if no id was ever stored the default
        // null is logged as "null".
        String regId = pref.getString("regId", null);
        Log.e(TAG, "Firebase reg id: " + regId);
    }


    /**
     * Posts the user name to the balance URL through the app-wide Volley queue under the tag
     * "req_balance". The reply arrives later on the main thread, so the stored balance changes
     * after refreshBalance has already returned.
     */
    private void fetchBalance(final String userName) {
        Log.d("Get", "balance");
        StringRequest balanceReq = new StringRequest(Request.Method.POST,
                new ApiUrls().balanceUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);
                        try {
                            JSONObject jObj = new JSONObject(response);
                            String status = jObj.getString("status");

                            Log.d("Status :", status);
                            // Only a "success" status stores the message as the balance, e.g.
                            // {"status":"success","message":"150.00"} saves "150.00"; any other
                            // status is ignored and the old balance stays.
                            if (status.equals("success")) {
                                String balance = jObj.getString("message");
                                Log.d("Balance :", balance);
                                balanceStore.setBalance(balance);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors are only logged; no message reaches the user from this
                // path.
                VolleyLog.e("volleyErr", error.getMessage());
            }
        }) {
            // Volley calls this to build the form body; userName is the final parameter captured
            // when the request was made.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the balance url
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", userName);
                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(balanceReq, "req_balance");
    }

    private void showConnectionToast() {
        // Called from the worker thread in checkConnection, and a Toast must be shown from the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "Check your internet Connection / Server Not Responding. Trya" +
                        "gain", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Every stored message overwrites the same TextView, so the last non-null one in the list
     * stays visible; an empty list leaves the text unchanged.
     */
    private void showNotifications() {
        Log.d("Update", "Notifications");
        List<NotificationItem> notificationList;
        notificationList = notificationManager.getNotifications();
        for (NotificationItem notificationItem : notificationList) {
            String message = notificationItem.getMessage();

            // Display the notification message
            if (message != null) {

                // Line-break tags are removed without a space, e.g. "Offer<br>today" shows as
                // "Offertoday".
                String cleanedMessage = message.replace("<br>", "");

                notifyText.setText(cleanedMessage);
            }
        }
    }

    private void refreshBalance() {

        // Both steps touch views or start the request on the UI thread; the user name is read from
        // balanceStore at this moment, not from the userName field.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fetchBalance(balanceStore.getUserName());
                showNotifications();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Going back always opens SuHomeActivity and then finishes this screen.
        Intent intent = new Intent(getApplicationContext(), SuHomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);

        themePrefs = new ThemePreferences(getApplicationContext());
        fab = (FloatingActionButton) findViewById(R.id.fab);
        drawerLayout =findViewById(R.id.drawerLayout);
        navigationView=findViewById(R.id.navigation);
        sessionManager = new UserDbHelper(getApplicationContext());
        notifyText=(TextView)findViewById(R.id.notifyID);
        balanceStore = new SessionManager(getApplicationContext());
        notificationManager = new NotificationDbHelper(getApplicationContext());
        dataHelper = new DataHelper();
        // Selecting the TextView is what lets a marquee ellipsize, if the layout sets one, scroll
        // its text.
        this.notifyText.setSelected(true);
        userName = this.balanceStore.getUserName();
        // The check can call back at any time, so balanceStore and notificationManager must
        // already be assigned above this call.
        checkConnection();


        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        homeFragment = new UserListFragment();
        // replace drops whatever fragment was in containerView before adding the list.
        fragmentTransaction.replace(R.id.containerView, homeFragment).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getApplicationContext(), CreateUserActivity.class);
                // Opens the create-user screen with request code 2.
                startActivityForResult(intent, 2);
            }
        });
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // checking for type intent filter
                if (intent.getAction().equals("registrationComplete")) {
                    // topic call for "global"
                    FirebaseMessaging.getInstance().subscribeToTopic("global");

                    // Logs the registration id stored under "regId" once registration completes.
                    logFirebaseRegId();

                } else if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received

                    String message = intent.getStringExtra("message");
                    String title = intent.getStringExtra("title");


                    // Build the alert dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(UsersActivity.this);
                    builder.setTitle(title != null ? title : "Notification"); // Set title if available
                    builder.setMessage(message); // Set message
                    // Back and outside taps do not close the dialog; the empty "Okay" handler
                    // still dismisses it, as positive buttons do by default.
                    builder.setCancelable(false); // Set as non-cancelable

                    // Add button to close the dialog
                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int id) {
                        }
                    });

                    // Show the dialog
                    builder.show();

                }

            }
        };

        // Runs last because it colours the toolbar, notifyText and fab, which are looked up
        // earlier in this method.
        applyTheme();
        logFirebaseRegId();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so no dialog is built while the activity is
        // paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                receiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver is registered twice, once per action, and onReceive tells the two
        // apart.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiver, new IntentFilter("registrationComplete"));

        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiver, new IntentFilter("pushNotification"));

        // Runs on every resume, including the first one right after onCreate.
        AppInitializer.initialize(getApplicationContext());
    }

}
