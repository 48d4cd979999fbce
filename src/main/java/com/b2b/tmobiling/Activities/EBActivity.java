/*
 * Hosts a single fragment in the screen's container and wraps it in a navigation drawer, a toolbar
 * and a scrolling notification line. onCreate fills the drawer header from the local user table,
 * then starts a background connectivity check. If the device is online and the server ping returns
 * 200, it posts back to the UI thread to request the wallet balance over a Volley POST and to show
 * the stored notification text. Theme colors from preferences are applied last, once the toolbar
 * and notification view exist. A local broadcast receiver is registered in onResume and
 * unregistered in onPause; it handles registration-complete and push-notification messages.
 */
package com.b2b.tmobiling.Activities;

import model.UserRecord;
import model.NotificationItem;

import android.annotation.SuppressLint;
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

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import theme.ThemePreferences;

import app.util.AppUtils;
import app.db.UserDbHelper;
import app.db.NotificationDbHelper;
import app.db.ZoneDbHelper;
import app.recharge.TnebTabFragment;
import session.SessionManager;
import api.ApiUrls;
import startup.AppInitializer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view field below is assigned in onCreate before any callback that reads it can run; the
 * background connectivity thread reaches the views only through runOnUiThread.
 */
public class EBActivity extends AppCompatActivity {
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    /**
     * Session store that supplies the login flag, user name and mobile, and receives the fetched
     * balance; logout clears it.
     */
    SessionManager preferences;
    UserDbHelper userDatabase;
    /**
     * Only consulted through checkNetwork, which asks whether any zones are stored.
     */
    ZoneDbHelper networkChecker;
    NotificationDbHelper notificationDatabase;

    FragmentManager fragmentManager;
    /**
     * Begun and committed once in onCreate; a FragmentTransaction cannot be committed a second
     * time.
     */
    FragmentTransaction fragmentTransaction;

    TextView mobileView, userTypeView, walletBalanceView,notifyText, userNameView, rechargeBalanceView;

    private Toolbar toolbar;

    /**
     * Read once in onCreate and used later as the user_name parameter of the balance request.
     */
    String userName;
    /**
     * Created in onCreate, but it only receives broadcasts between onResume and onPause.
     */
    private BroadcastReceiver connectionReceiver;
    private ThemePreferences themePreferences;
    private static final String TAG = MoneyActivity.class.getSimpleName();

    /**
     * Does nothing unless isThemeEnabled returns exactly the string "true". It must run after
     * toolbar and notifyText are assigned, which is why onCreate calls it last. themeColor has to
     * be non-null here, since toLowerCase is called on it.
     */
    private void applyThemeColors() {
        String isThemeEnabled = themePreferences.isThemeEnabled();
        String themeColor = themePreferences.getThemeColor();

        if ("true".equals(isThemeEnabled)) {
            TypedArray backgroundColors = null;
            TypedArray statusBarColors = null;


            // Fetch the color arrays based on the theme color
            Resources resources = getResources();
            // The match ignores case, so "Blue" becomes "blue" and selects R.array.blue. Any name
            // not listed falls to the default branch, which leaves both arrays null, so no view is
            // recolored.
            switch (themeColor.toLowerCase()) {
                case "red":
                    backgroundColors = resources.obtainTypedArray(R.array.red);
                    statusBarColors = backgroundColors;
                    break;
                case "blue":
                    backgroundColors = resources.obtainTypedArray(R.array.blue);
                    statusBarColors = backgroundColors;
                    break;
                case "green":
                    backgroundColors = resources.obtainTypedArray(R.array.green);
                    statusBarColors = backgroundColors;
                    break;
                case "skyblue":
                    backgroundColors = resources.obtainTypedArray(R.array.skyblue);
                    statusBarColors = backgroundColors;
                    break;
                case "orange":
                    backgroundColors = resources.obtainTypedArray(R.array.orange);
                    statusBarColors = backgroundColors;
                    break;
                case "grey":
                    backgroundColors = resources.obtainTypedArray(R.array.grey);
                    statusBarColors = backgroundColors;
                    break;
                case "lime":
                    backgroundColors = resources.obtainTypedArray(R.array.lime);
                    statusBarColors = backgroundColors;
                    break;
                case "pink":
                    backgroundColors = resources.obtainTypedArray(R.array.pink);
                    statusBarColors = backgroundColors;
                    break;
                case "brown":
                    backgroundColors = resources.obtainTypedArray(R.array.brown);
                    statusBarColors = backgroundColors;
                    break;
                case "purple":
                    backgroundColors = resources.obtainTypedArray(R.array.purple);
                    statusBarColors = backgroundColors;
                    break;
                case "light":
                    backgroundColors = resources.obtainTypedArray(R.array.light);
                    statusBarColors = backgroundColors;
                    break;
                case "dark":
                    backgroundColors = resources.obtainTypedArray(R.array.dark);
                    statusBarColors = backgroundColors;
                    break;
                case "default":
                default:
                    // If no theme color is selected, keep the default XML colors
                    backgroundColors = null;
                    statusBarColors = null;
                    break;
            }

            // Apply the colors to the toolbar, the notification text and the status bar
            if (backgroundColors != null) {
                // Entry 0 is used as the toolbar and notification background, and entry 2 as the
                // status bar color, so each chosen array needs at least three color strings that
                // Color.parseColor accepts. statusBarColors is the same TypedArray as
                // backgroundColors in every branch, so the single recycle at the end releases
                // both.
                int backgroundColor = Color.parseColor(backgroundColors.getString(0));
                toolbar.setBackgroundColor(backgroundColor);
                notifyText.setBackgroundColor(backgroundColor);
                int backgroundColorStateList = Color.parseColor(backgroundColors.getString(0));
                ColorStateList.valueOf(backgroundColorStateList);

                // Status bar color is the third entry of the array
                int statusBarColor = Color.parseColor(statusBarColors.getString(2));
                Window window = getWindow();
                // setStatusBarColor only takes effect when the window draws the system bar
                // backgrounds itself, so this flag is set first.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(statusBarColor);

                // Recycle the TypedArray
                backgroundColors.recycle();
            }
        }
    }


    /**
     * super.onBackPressed runs first. The activity then opens HomeScreenActivity if the session
     * says the user is logged in, or HomeActivity otherwise.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(preferences.isLoggedIn()){
            startActivity(new Intent(getApplicationContext(), HomeScreenActivity.class));
        }else {
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order below matters: views and helpers are looked up before loadUserInfo and the
        // connectivity thread use them, and the toolbar must exist before applyThemeColors.
        setContentView(R.layout.activity_eb);

        rechargeBalanceView = findViewById(R.id.rechargeBalanceTextView);
        themePreferences = new ThemePreferences(getApplicationContext());
        fragmentManager = getSupportFragmentManager();
        // This transaction is committed right after the fragment is placed into containerView.
        fragmentTransaction = fragmentManager.beginTransaction();

        drawerLayout = findViewById(R.id.drawerLayout);
        notificationDatabase = new NotificationDbHelper(getApplicationContext());
        navigationView = findViewById(R.id.navigation);
        // Passing null keeps each menu icon's own colors instead of tinting them all one color.
        navigationView.setItemIconTintList(null);
        View header = navigationView.getHeaderView(0);

        TnebTabFragment tnebfragment = new TnebTabFragment();
        fragmentTransaction.replace(R.id.containerView,tnebfragment).commit();

        userNameView = header.findViewById(R.id.nameOfUser);


        notifyText = findViewById(R.id.notifyID);
        walletBalanceView = header.findViewById(R.id.rechargebalance);
        // A TextView only scrolls a marquee while it is selected, so selecting it lets long
        // notification text move if the layout asks for a marquee.
        notifyText.setSelected(true);
        userTypeView = header.findViewById(R.id.userType);
        mobileView = header.findViewById(R.id.mobnoOfUser);

        preferences = new SessionManager(getApplicationContext());
        userDatabase = new UserDbHelper(getApplicationContext());

        // Read once here, so a name changed later in the session is not seen until the activity is
        // created again.
        userName = preferences.getUserName();
        networkChecker = new ZoneDbHelper(getApplicationContext());
        loadUserInfo();
        // Starts the network check on its own thread; its result reaches the views later through
        // runOnUiThread.
        checkInternetConnection();


        navigationView.setNavigationItemSelectedListener(this::onDrawerItemSelected);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Links the toolbar's navigation button to the drawer; syncState makes the indicator match
        // whether the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        // receiver for registration and push notification broadcasts
        connectionReceiver = new BroadcastReceiver() {

            // getAction must be non-null here, because equals is called on it. Only the two
            // actions registered in onResume reach this receiver.
            @Override
            public void onReceive(Context context, Intent intent) {

                // checking for type intent filter
                if (intent.getAction().equals("registrationComplete")) {
                    // registration finished: `global` topic for app wide notifications
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                    logRegistrationId();

                } else if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received

                    String message = intent.getStringExtra("message");
                    String title = intent.getStringExtra("title");
                    AlertDialog.Builder builder = new AlertDialog.Builder(EBActivity.this);
                    // A push without a title extra still gets a dialog, titled "Notification".
                    if (title == null) {

                        builder.setTitle("Notification");
                    }else{

                        builder.setTitle(title);
                    }
                    builder.setMessage(message);
                    // The dialog cannot be cancelled by back or outside taps, so the empty Okay
                    // handler is the only way to dismiss it.
                    builder.setCancelable(false);
                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.show();
                }
            }
        };

        // Logs the stored registration id at creation, as well as after each registration-complete
        // broadcast.
        logRegistrationId();
        applyThemeColors();
    }

    /**
     * Reads "regId" from the "ah_firebase" preferences file; it logs null if no id has been stored
     * yet.
     */
    private void logRegistrationId() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        String regId = pref.getString("regId", null);
        Log.e(TAG, "Firebase reg id: " + regId);
    }

    private boolean checkNetwork(){
        return networkChecker.hasZones();
    }

    @SuppressLint("NonConstantResourceId")
    private boolean onDrawerItemSelected(MenuItem item) {
        drawerLayout.closeDrawers();
        if (item.getItemId() == R.id.recharge) {
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
            finish();
        }

        if (item.getItemId() == R.id.moneytransfer) {
            startActivity(new Intent(getApplicationContext(), MoneyActivity.class));
            finish();
        }

        if (item.getItemId() == R.id.utility) {
            // The utility entry reuses HomeActivity and tells it which section to open through the
            // activity_type extra.
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            intent.putExtra("activity_type", "utility_open");
            startActivity(intent);
            finish();
        }

        if (item.getItemId() == R.id.CommissionMenu) {
            startActivity(new Intent(getApplicationContext(), CommissionActivity.class));
        }

        if (item.getItemId() == R.id.fundrequest) {
            // ComplaintsActivity serves both fund requests and complaints; the activity_type extra
            // ("fund_req_ret" or "comp_req") picks the mode.
            Intent ib = new Intent(getApplicationContext(), ComplaintsActivity.class);
            ib.putExtra("activity_type", "fund_req_ret");
            startActivity(ib);
        }


        if (item.getItemId() == R.id.ComplaintsMenu) {
            Intent intent = new Intent(getApplicationContext(), ComplaintsActivity.class);
            intent.putExtra("activity_type", "comp_req");
            startActivity(intent);
        }

        if (item.getItemId() == R.id.AccountsettingsMenu) {
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
        }

        if (item.getItemId() == R.id.AboutusMenu) {
            startActivity(new Intent(getApplicationContext(), AboutusActivity.class));
        }

        if (item.getItemId() == R.id.addwallet) {
            startActivity(new Intent(getApplicationContext(), AddWalletActivity.class));
        }
        if (item.getItemId()==R.id.rateUsMenu){
            AppUtils.openPlayStore(this);
        }
        if (item.getItemId() == R.id.logoutNav) {
            logout();
        }

        return false;
    }

    /**
     * Each stored user overwrites the same header views, so with several rows the last one
     * returned wins. With an empty table, the views keep their layout text. getType must be
     * non-null. An unknown type clears the type label.
     */
    private void loadUserInfo() {
        Log.d("Reading Name", " from Database");

        for (UserRecord userRecord : userDatabase.getAllUsers()) {
            userNameView.setText(userRecord.getName());
            String mobileText = userRecord.getMobile();
            mobileView.setText(mobileText);
            String type = userRecord.getType();
            if (type.equals("super-distributor")) {
                userTypeView.setText(R.string.sudist_text);
            } else if (type.equals("distributor")) {
                userTypeView.setText(R.string.dist_text);
            } else if (type.equals("retailer")) {
                userTypeView.setText(R.string.retailer_text);
            } else {
                userTypeView.setText("");
            }
        }
    }

    /**
     * Clears the login flag, user name, mobile and session flag, and deletes the local user and
     * notification tables before opening SignInNew. finish removes this screen from the back
     * stack.
     */
    private void logout() {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Logging out...");
        preferences.setLoggedIn(false);
        preferences.setUserName("");
        preferences.setUserMobile("");
        preferences.setSessionFlag(false);
        userDatabase.deleteAllUsers();
        notificationDatabase.deleteAllNotifications();
        startActivity(new Intent(getApplicationContext(), SignInNew.class));
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar logout clears only the logged-in flag and the user table. The user name,
        // mobile, session flag and notifications stay as they were.
        if (id == R.id.logOutBtn) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage("Logging out...");
            preferences.setLoggedIn(false);
            userDatabase.deleteAllUsers();
            startActivity(new Intent(getApplicationContext(), SignInNew.class));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Expects JSON with "status" and "message". For example,
     * {"status":"success","message":"150.00"} stores "150.00" as the balance, shows "Wallet
     * Balance: LKR 150.00" in the drawer and "LKR 150.00" on the screen. Any other status shows a
     * toast. A missing key or invalid JSON throws JSONException, which is caught and printed, and
     * the views stay unchanged.
     */
    private void onBalanceResponse(String response) {
        Log.d("Response", response);
        try {
            JSONObject resp = new JSONObject(response);
            String status = resp.getString("status");
            Log.d("Status :", status);
            if (status.equals("success")) {
                String balStr = resp.getString("message");
                Log.d("Balance :", balStr);
                preferences.setBalance(balStr);
                walletBalanceView.setText("Wallet Balance: LKR "+balStr);
                rechargeBalanceView.setText("LKR "+balStr);
            } else {
                Toast.makeText(getApplicationContext(), "Problem while getting balance", Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs only the error's message; the request is not retried here.
     */
    private static void onVolleyError(VolleyError error) {
        VolleyLog.e("volleyErr", error.getMessage());
    }

    /**
     * Sends a POST to ApiUrls().url with form parameters. Volley calls getParams when it builds
     * the body, so the mobile number is read from preferences at send time, not when the request
     * is created.
     */
    private void requestBalance(String username) {
        Log.d("Get", "balance");
        StringRequest strReq = new StringRequest(Request.Method.POST,
                new ApiUrls().url, this::onBalanceResponse, EBActivity::onVolleyError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", username);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(EBActivity.this));
                params.put("app_token", EBActivity.this.getResources().getString(R.string.def_token));
                params.put("user_mob", preferences.getUserMobile());
                return params;
            }
        };
        // Queued through AppController under the tag "req_balance"; the response and error
        // callbacks are the two methods above.
        AppController.getInstance().addRequestWithTag(strReq, "req_balance");
    }


    /**
     * Unregisters before super.onPause so that push dialogs are not raised while the activity is
     * not in the foreground.
     */
    @Override
    protected void onPause() {
        LocalBroadcastManager lb = LocalBroadcastManager.getInstance(this);
        lb.unregisterReceiver(connectionReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager lb = LocalBroadcastManager.getInstance(this);
        // The same receiver is registered under two filters; the single unregisterReceiver in
        // onPause removes it for both.
        lb.registerReceiver(connectionReceiver, new IntentFilter("registrationComplete"));
        lb.registerReceiver(connectionReceiver, new IntentFilter("pushNotification"));
        // Runs the app initializer again on every resume, not only on first creation.
        AppInitializer.init(getApplicationContext());
    }


    /**
     * The connectivity test and ping block, so they run off the main thread. Only a connected
     * network together with a ping code of exactly 200 counts as success; for example, connected
     * with code 503 leads to the error toast.
     */
    private void checkInternetConnection() {
        // The ping runs on a background thread; its results are posted back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean connected = AppUtils.isNetworkConnected(getApplicationContext());
                int pingCode = AppUtils.pingServer(getApplicationContext());
                if (connected && pingCode == 200) {
                    Log.d(TAG, "run: Fine Internet");
                    onConnectionRestored(pingCode);
                } else {
                    showServerError(pingCode);
                }
            }
        }).start();
    }

    /**
     * Every non-null notification text overwrites the same view, so the one returned last is what
     * stays shown. "<br>" tags are removed without a space, so "Offer<br>today" shows as
     * "Offertoday". Null texts are skipped.
     */
    private void updateNotifications() {
        Log.d("Update", "Notifications");
        for (NotificationItem item : notificationDatabase.getAllNotifications()) {
            String text = item.getText();
            if (text != null) {
                notifyText.setText(text.replace("<br>", ""));
            }
        }
    }


    private void showServerError(int pingCode) {
        // Called from the background thread, so the Toast is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "Check your internet Connection / Server Not Responding. Tryagain", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs on the UI thread because the balance response and the notification update both write to
     * views.
     */
    private void onConnectionRestored(int pingCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestBalance(userName);
                updateNotifications();
                checkNetwork();
            }
        });
    }
}
