/*
 * Hosts a screen that fills a navigation drawer header with the signed-in user's name, mobile,
 * role and wallet balance, shows a transaction-tabs fragment, and routes drawer items to other
 * screens. onCreate binds the views, reads the user rows from the local user database and starts a
 * background check of network and server. Only when the ping returns 200 does it, back on the UI
 * thread, post a balance request and show the last non-null stored notification in a banner. A
 * local broadcast receiver handles registration-complete and push-notification actions; it is
 * registered in onResume and unregistered in onPause. Theme colours from the theme preferences are
 * applied once the toolbar and banner views are bound.
 */
package com.b2b.tmobiling.Activities;

import model.UserRecord;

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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import model.NotificationItem;
import api.ApiUrls;
import app.db.NotificationDbHelper;
import app.db.UserDbHelper;
import app.recharge.TransactionTabsFragment3;
import app.util.AppUtils;
import theme.ThemePreferences;
import session.SessionManager;
import com.android.volley.VolleyLog;
import startup.AppInitializer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SuMoneyActivity extends androidx.appcompat.app.AppCompatActivity {
    private static final String TAG = SuMoneyActivity.class.getSimpleName();
    private Toolbar toolbar;
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    FloatingActionButton transactionFab;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    TextView balanceText;
    TextView userNameText;
    TextView mobileText;
    TextView notificationText;
    TextView rechargeBalanceText;
    SessionManager sessionManager;
    UserDbHelper userDatabase;
    NotificationDbHelper notificationDatabase;
    ThemePreferences themePreferences;
    TextView userTypeText;
    /**
     * Read from the session in onCreate before checkServerStatus runs, so the worker path through
     * refreshAll can pass it to fetchBalance.
     */
    String userName;

    /**
     * Built in onCreate, registered for two actions in onResume and removed in onPause, so
     * broadcasts reach it only while the activity is in the foreground.
     */
    private BroadcastReceiver registrationReceiver;

    private void logRegistrationId() {
        // Reads "regId" from the private "ah_firebase" preferences; if nothing was stored the null
        // default is logged as "null".
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        String regId = pref.getString("regId", null);
        Log.e(TAG,"Firebase reg id: "+regId);
    }

    /**
     * Each user row overwrites the same header views, so with several rows the last one is what
     * stays visible; with no rows the header keeps whatever the layout set.
     */
    private void showUserInfo() {
        UserRecord user;
        Log.d("Reading Name"," from Database");
        List<UserRecord> nameList = userDatabase.getAllUsers();
        for (UserRecord user1 : nameList) {
            user = user1;
            userNameText.setText(user.getName());
            String mobs = user.getMobile();
            mobileText.setText(mobs);
            String type = user.getUserType();
            // Maps the stored role string to a label resource; any role other than these three
            // clears the label.
            if (type.equals("super-distributor")) {
                userTypeText.setText(R.string.sudist_text);
            } else if (type.equals("distributor")) {
                userTypeText.setText(R.string.dist_text);
            } else if (type.equals("retailer")) {
                userTypeText.setText(R.string.retailer_text);
            } else
                userTypeText.setText("");
        }
    }
    /**
     * Does nothing unless the stored flag is exactly "true"; theme names match case-insensitively,
     * e.g. "Blue" selects R.array.blue.
     */
    private void applyTheme(){
        String enabled = themePreferences.getThemeEnabled();
        String theme = themePreferences.getThemeName();
        if("true".equals(enabled)){
            Resources resources = getResources();
            TypedArray colorArray = null;
            switch (theme.toLowerCase()){
                case "orange":
                    colorArray = resources.obtainTypedArray(R.array.orange);
                    break;
                case "red":
                    colorArray = resources.obtainTypedArray(R.array.red);
                    break;
                case "blue":
                    colorArray = resources.obtainTypedArray(R.array.blue);
                    break;
                case "green":
                    colorArray = resources.obtainTypedArray(R.array.green);
                    break;
                case "light":
                    colorArray = resources.obtainTypedArray(R.array.light);
                    break;
                case "lime":
                    colorArray = resources.obtainTypedArray(R.array.lime);
                    break;
                case "dark":
                    colorArray = resources.obtainTypedArray(R.array.dark);
                    break;
                case "pink":
                    colorArray = resources.obtainTypedArray(R.array.pink);
                    break;
                case "purple":
                    colorArray = resources.obtainTypedArray(R.array.purple);
                    break;
                case "grey":
                    colorArray = resources.obtainTypedArray(R.array.grey);
                    break;
                case "brown":
                    colorArray = resources.obtainTypedArray(R.array.brown);
                    break;
                case "skyblue":
                    colorArray = resources.obtainTypedArray(R.array.skyblue);
                    break;
            }
            // A theme name that matched no case leaves the array null, so the current colours stay
            // as they are.
            if(colorArray != null){
                // index 0: primary colour, index 2: status bar colour
                String color = colorArray.getString(0);
                // The same primary colour goes to the toolbar and the notification banner, keeping
                // them visually matched.
                toolbar.setBackgroundColor(Color.parseColor(color));
                notificationText.setBackgroundColor(Color.parseColor(color));
                ColorStateList myColorStateList = ColorStateList.valueOf(Color.parseColor(color));
                int darkColor = Color.parseColor(colorArray.getString(2));
                Window window = getWindow();
                // The window must draw system bar backgrounds for the status bar colour set on the
                // next line to take effect.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(darkColor);
                // Recycling releases the TypedArray; it must come after both reads at index 0 and
                // 2.
                colorArray.recycle();
            }

        }
    }

    /**
     * Every non-null message overwrites the banner, so the last non-null item in the list is what
     * remains; "<br>" tags are removed, e.g. "Offer<br>today" becomes "Offertoday".
     */
    private void updateNotifications() {
        Log.d("Update", "Notifications");
        List<NotificationItem> allNotifications = notificationDatabase.getAllNotifications();
        for (NotificationItem not : allNotifications) {
            String notification = not.getMessage();
            if (notification != null)
                notificationText.setText(notification.replace("<br>", ""));
        }
    }

    /**
     * Posts a form request; only a JSON reply with status "success" updates the balance, taken
     * from the "message" field, in both the session and the header. Any other status is ignored.
     */
    private void fetchBalance(final String userName) {

        Log.d("Get", "balance");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, new ApiUrls().balanceUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);
                        try {
                            JSONObject j = new JSONObject(response);
                            // A missing key throws JSONException, which the catch below prints,
                            // leaving the balance unchanged.
                            String status = j.getString("status");
                            Log.d("Status :", status);
                            if (status.equals("success")) {
                                String balance = j.getString("message");
                                Log.d("Balance :", balance);

                                sessionManager.setBalance(balance);
                                // For example, message "1500.00" shows as "Wallet Balance: LKR
                                // 1500.00".
                                balanceText.setText("Wallet Balance: LKR " + balance);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; the previously shown balance stays.
                VolleyLog.e("volleyErr", error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when building the request body, so the session mobile is read
                // at send time rather than when fetchBalance was called.
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(SuMoneyActivity.this));
                params.put("app_token", SuMoneyActivity.this.getResources().getString(R.string.def_token));
                String mob = sessionManager.getMobile();
                params.put("user_mob", mob);
                return params;
            }
        };
        // on below line we are calling add to request queue method.
        AppController.getInstance().addToRequestQueue(stringRequest, "req_balance");

    }



    /**
     * Both checks run on a new thread, and the ping runs even when the network check fails, since
     * both are evaluated before the branch. Results reach the UI only through refreshAll or
     * showConnectionError, which hop back to the main thread.
     */
    private void checkServerStatus() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean n = AppUtils.isNetworkConnected(getApplicationContext());
                int err = AppUtils.pingServer(getApplicationContext());
                if (n) {
                    // Only 200 counts as reachable; any other code, such as 500 or a failed
                    // network check, gives the same toast.
                    if (err == 200) {
                        refreshAll(err);
                    } else {
                        //pingError
                        showConnectionError(err);
                    }
                } else {
                    //netError
                    showConnectionError(err);
                }
            }
        }).start();
    }

    private void showConnectionError(final int err1) {

        // A Toast started from the worker thread must be posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "Check your internet Connection / Server Not Responding. Try" +
                        "again", Toast.LENGTH_SHORT).show();

            }
        });
    }

    private void refreshAll(final int er1) {
        // updateNotifications sets text on a view directly, so this work must run on the UI thread
        // rather than the checking thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fetchBalance(userName);
                updateNotifications();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, opens SuHomeActivity and finishes this one, so back
        // always leads to that home screen.
        super.onBackPressed();
        startActivity(new Intent(getApplicationContext(), SuHomeActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must contain every id looked up below, or the casts and later calls fail.
        setContentView(R.layout.su_activity_home);

        transactionFab = (FloatingActionButton) findViewById(R.id.ebtransactionFab);
        themePreferences = new ThemePreferences(getApplicationContext());
        rechargeBalanceText = (TextView) findViewById(R.id.rechargeBalanceTextView);
        notificationText = (TextView) findViewById(R.id.notifyID);
        notificationDatabase = new NotificationDbHelper(getApplicationContext());
        // Selecting the banner lets a marquee-style TextView scroll its text.
        notificationText.setSelected(true);

        fragmentManager = getSupportFragmentManager();

        fragmentTransaction = fragmentManager.beginTransaction();
        // Places the tabs fragment into containerView, replacing anything already there.
        fragmentTransaction.replace(R.id.containerView, new TransactionTabsFragment3()).commit();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        navigationView = (NavigationView) findViewById(R.id.navigation);

        // The user info views live in the drawer's first header view, not in the activity layout.
        final View headerView = navigationView.getHeaderView(0);

        userNameText = (TextView) headerView.findViewById(R.id.nameOfUser);
        mobileText = (TextView) headerView.findViewById(R.id.mobnoOfUser);
        balanceText = (TextView) headerView.findViewById(R.id.rechargebalance);
        userTypeText = (TextView) headerView.findViewById(R.id.userType);
        sessionManager = new SessionManager(getApplicationContext());
        userDatabase = new UserDbHelper(getApplicationContext());
        userName = sessionManager.getUserName();
        // Runs only after the header views and userDatabase are assigned above, since it writes to
        // them.
        showUserInfo();
        checkServerStatus();

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // The drawer closes for any item, before the matching screen opens.
                drawerLayout.closeDrawers();

                // The home, users and create-user items finish this activity; the remaining items
                // start on top of it and leave it in the back stack.
                if (menuItem.getItemId() == R.id.recharge) {
                    Intent i = new Intent(getApplicationContext(), SuHomeActivity.class);
                    startActivity(i);
                    finish();
                }

                if (menuItem.getItemId() == R.id.usersMenu) {
                    Intent i = new Intent(getApplicationContext(), UsersActivity.class);
                    startActivity(i);
                    finish();
                }

                if (menuItem.getItemId() == R.id.userscreate) {
                    Intent i = new Intent(getApplicationContext(), CreateUserActivity.class);
                    startActivity(i);
                    finish();
                }
                if (menuItem.getItemId() == R.id.fundrequest) {
                    Intent i = new Intent(getApplicationContext(), ComplaintsActivity.class);
                    // Fund requests and complaints share ComplaintsActivity; the "activity_type"
                    // extra tells the two apart.
                    i.putExtra("activity_type","fund_req");
                    startActivity(i);
                }
                if (menuItem.getItemId() == R.id.ComplaintsMenu) {
                    Intent i = new Intent(getApplicationContext(), ComplaintsActivity.class);
                    i.putExtra("activity_type","comp_req");
                    startActivity(i);
                }
                if (menuItem.getItemId() == R.id.AccountsettingsMenu) {
                    Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
                    startActivity(i);
                }
                if (menuItem.getItemId() == R.id.AboutusMenu) {
                    Intent i = new Intent(getApplicationContext(), AboutusActivity.class);
                    startActivity(i);
                }
                if (menuItem.getItemId() == R.id.addwallet) {
                    Intent i = new Intent(getApplicationContext(), AddWalletActivity.class);
                    startActivity(i);
                }
                // Returning false leaves the tapped item unmarked as selected in the drawer.
                return false;
            }
        });

        // applyTheme later colours this toolbar, so it must be bound before that call.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBarDrawerToggle actionBarDrawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle
                (this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        // The toggle listens to drawer moves to animate its icon; syncState then aligns the icon
        // with the drawer's current open or closed state.
        drawerLayout.setDrawerListener(actionBarDrawerToggle);

        actionBarDrawerToggle.syncState();

        // registering push notifications
        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // checking for type intent filter
                if (intent.getAction().equals("registrationComplete")) {
                    // gcm successfully registered
                    // now subscribe to `global` topic to receive app wide notifications
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                    // Logs the stored registration id right after subscribing to the "global"
                    // topic.
                    logRegistrationId();

                } else if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received
                    String message = intent.getStringExtra("message");
                    String title = intent.getStringExtra("title");

                    androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(SuMoneyActivity.this);
                    // A push without a title still gets a dialog heading.
                    if(title == null)
                        title = "Notification";
                    alertDialogBuilder.setTitle(title);
                    alertDialogBuilder.setMessage(message);
                    // The dialog ignores back and outside taps; only the Okay button, whose
                    // handler does nothing extra, dismisses it.
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alertDialogBuilder.show();

                }
            }
        };

        // Called after the toolbar and banner are bound, since it colours both.
        applyTheme();
        logRegistrationId();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Logging out marks the session logged out, deletes every stored user row, opens SignInNew
        // and finishes this screen.
        if (item.getItemId() == R.id.logOutBtn) {

            ProgressDialog progressDialog = new ProgressDialog(SuMoneyActivity.this);
            progressDialog.setMessage("Logging out...");
            sessionManager.setLoggedIn(false);
            userDatabase.deleteAllUsers();
            Intent intent = new Intent(getApplicationContext(), SignInNew.class);
            startActivity(intent);
            finish();


            return true;
        }


        // Items other than log out fall back to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Removing the receiver drops both filters added in onResume, keeping registration and
        // removal balanced across pause and resume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                registrationReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // register the receiver for firebase notification
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,new IntentFilter("registrationComplete"));

        // The same receiver is registered a second time with its own filter, so onReceive branches
        // on the action string.
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,new IntentFilter("pushNotification"));

        // Runs on every resume with the application context, after the receiver registrations.
        AppInitializer.initialize(getApplicationContext());

    }

}
