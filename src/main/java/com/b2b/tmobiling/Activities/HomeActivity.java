/*
 * Runs the main screen after sign-in: a navigation drawer, a toolbar and one container that shows
 * either the recharge fragment or the bill-payment tabs, chosen from the "activity_type" intent
 * extra. onCreate binds views, opens the local database helpers and SessionManager, fills the
 * drawer header from the user table, hides menu items the session disallows, then applies theme
 * colors and may show an email dialog. On the first onStart a background thread checks
 * connectivity and, when online, refreshes balance and notifications on the UI thread. The toolbar
 * refresh button fires five independent Volley requests through AppController, each writing its
 * result into a local table, the session or a cache. Push broadcasts reach this screen only
 * between onResume and onPause.
 */
package com.b2b.tmobiling.Activities;

import model.Bank2;
import model.NotificationItem;
import model.OperatorItem;
import model.UserRecord;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import api.ApiUrls;

import app.db.BankDbHelper;
import app.db.NotificationDbHelper;
import app.db.ServiceProviderDbHelper;
import app.db.UserDbHelper;
import app.db.ZoneDbHelper;
import app.recharge.BillPayTabsFragment;
import app.recharge.HomeFragment2;
import app.util.AppUtils;

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import theme.ThemePreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import session.ResponseCache;
import session.SessionManager;

import com.android.volley.toolbox.StringRequest;

import startup.AppInitializer;

public class HomeActivity extends AppCompatActivity {

    private static final String TAG = "HomeActivity";

    /**
     * Cleared by the first onStart, so the connectivity check runs once per activity instance and
     * not each time the screen returns to the foreground.
     */
    boolean firstStart = true;
    /**
     * True for two seconds after a back press outside Utility mode; a second back press inside
     * that window exits the app.
     */
    boolean exitPressed;

    ZoneDbHelper cacheDb;
    BankDbHelper bankDb;
    NotificationDbHelper notificationDb;
    ServiceProviderDbHelper providerDb;
    UserDbHelper userDb;
    /**
     * Extras of the launching intent; null when the activity was started without extras, which
     * selects the recharge fragment.
     */
    Bundle intentExtras;

    TextView notifyView;
    TextView rechargeBalanceView;
    TextView walletBalanceView;
    TextView userNameView;
    TextView userTypeView;
    TextView mobileView;

    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    Fragment currentFragment;
    /**
     * Either "Recharge" or "Utility", set in onCreate from the intent extra; it decides what back
     * does and whether a drawer choice relaunches the activity.
     */
    private String activityType;

    UserRecord userRecord;
    String userName;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    private Toolbar toolbar;

    SessionManager session;

    final String className = getClass().getName();

    /**
     * Status strings copied from the session in onCreate; only the exact value "1" counts as
     * enabled, so null or any other value is treated as off.
     */
    String moneyTransferActive;
    String fundRequestAllowed;

    /**
     * Created in onCreate, registered in onResume for two actions and unregistered in onPause.
     */
    private BroadcastReceiver pushReceiver;

    /**
     * Supplies the theme flag and theme name read by applyThemeColors.
     */
    private ThemePreferences firebasePrefs;

    /**
     * The session's version-check state is reset before the request is queued. Only a response
     * whose "status" is "success" is stored, whole and unparsed, in ResponseCache; other statuses,
     * bad JSON and network errors leave the cache as it was.
     */
    private void checkAppVersion() {
        Log.d("Log ", "checkAppVersion: ");
        session.resetVersionCheck();
        StringRequest versionCheckReq = new StringRequest(Request.Method.POST,
                new ApiUrls().versionUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Version Response : " + response);

                try {
                    JSONObject versionObj = new JSONObject(response);
                    String versionStatus = versionObj.getString("status");
                    if ("success".equals(versionStatus)) {
                        new ResponseCache(getApplicationContext()).save(response);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("key_pwd", "test");
                return params;
            }
        };

        // The "check_version" tag groups this request in AppController's queue under a name
        // separate from the other refresh requests.
        AppController.getInstance().addRequestWithTag(versionCheckReq, "check_version");
    }

    /**
     * A new thread is started on every call and nothing waits for it; results reach the views only
     * through the runOnUiThread calls made by checkConnectivity.
     */
    private void checkNetworkAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkConnectivity();
            }
        }).start();
    }

    /**
     * Apply theme colors from selected theme name
     */
    private void applyThemeColors() {
        // Colors change only when the flag is exactly the string "true". The theme name is matched
        // in lower case, so "Blue" and "BLUE" both pick the blue array; an unknown name leaves
        // themeColors null and the layout colors untouched.
        String isNotificationEnable = firebasePrefs.getThemeFlag();
        String theme = firebasePrefs.getThemeName();
        if ("true".equals(isNotificationEnable)) {
            TypedArray themeColors = null;
            switch (theme.toLowerCase()) {
                case "blue":
                    themeColors = getResources().obtainTypedArray(R.array.blue);
                    break;

                case "red":
                    themeColors = getResources().obtainTypedArray(R.array.red);
                    break;
                case "dark":
                    themeColors = getResources().obtainTypedArray(R.array.dark);
                    break;
                case "brown":
                    themeColors = getResources().obtainTypedArray(R.array.brown);
                    break;
                case "purple":
                    themeColors = getResources().obtainTypedArray(R.array.purple);
                    break;
                case "orange":
                    themeColors = getResources().obtainTypedArray(R.array.orange);
                    break;
                case "green":
                    themeColors = getResources().obtainTypedArray(R.array.green);
                    break;
                case "grey":
                    themeColors = getResources().obtainTypedArray(R.array.grey);
                    break;
                case "lime":
                    themeColors = getResources().obtainTypedArray(R.array.lime);
                    break;
                case "pink":
                    themeColors = getResources().obtainTypedArray(R.array.pink);
                    break;
                case "light":
                    themeColors = getResources().obtainTypedArray(R.array.light);
                    break;
                default:
                    break;
            }
            // Only entries 0 and 2 are read, so every theme array needs at least three entries,
            // each a color string such as "#RRGGBB" that Color.parseColor accepts; a malformed
            // entry throws IllegalArgumentException.
            if (themeColors != null) {
                // index 0: toolbar / notifier color, index 2: status bar color
                String primaryColor = themeColors.getString(0);
                int toolbarColor = Color.parseColor(primaryColor);
                toolbar.setBackgroundColor(toolbarColor);
                notifyView.setBackgroundColor(toolbarColor);
                ColorStateList.valueOf(Color.parseColor(primaryColor));
                int statusBarColor = Color.parseColor(themeColors.getString(2));
                Window window = getWindow();
                // The window must draw its own system bar backgrounds, or the status bar color set
                // next has no effect.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(statusBarColor);
                // Returns the TypedArray to the resource pool; this only happens on the branch
                // where one was obtained.
                themeColors.recycle();
            }
        }
    }

    private void showVerifyEmailDialog() {

        // The email status code decides the dialog: "2" or "4" gives a dialog with only Update
        // that cannot be dismissed; "0" and "3" add a Later button and allow dismissal, and "3"
        // also swaps the message for a shorter one; any other value, null included, shows nothing.
        String emailStatus = session.getEmailVerifyStatus();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("!! Verify Your Email !!");
        builder.setMessage("Dear user, Update and verify your Email Address now to get your fund transaction details");
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(HomeActivity.this, AccountDetails.class);
                intent.putExtra("request_type", "my_profile");
                // Update opens the profile screen of AccountDetails through the "my_profile"
                // request type; the dialog closes on its own after the click.
                startActivity(intent);
            }
        });

        // Example: a status of "4" reaches setCancelable(false), so back and outside taps do
        // nothing and Update is the only way out.
        if ("2".equals(emailStatus) || "4".equals(emailStatus)) {
            builder.setCancelable(false);
        } else if ("0".equals(emailStatus)) {
            builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(getApplicationContext(), "You will get alert dialog often.Kindly update your email address", Toast.LENGTH_LONG).show();
                }
            });
            builder.setCancelable(true);
        } else if ("3".equals(emailStatus)) {
            builder.setMessage("Verify your Email");
            builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(getApplicationContext(), "You will get alert dialog often.Kindly verify your email address", Toast.LENGTH_LONG).show();
                }
            });
            builder.setCancelable(true);
        } else {
            return;
        }

        builder.show();
    }

    private void logFirebaseRegId() {
        // Reads the id stored under "regId" in the "ah_firebase" preferences; it is null if
        // nothing was stored yet, and it is only logged.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        String regId = pref.getString("regId", null);
        Log.e(TAG, "Firebase reg id: " + regId);
    }

    private void logout() {

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Logging out...");
        // The session fields and the user and notification tables are cleared before the sign-in
        // screen starts and this activity finishes. The bank and provider tables are left as they
        // are.
        session.setSessionActive(false);
        session.setToken("");
        session.setUserId("");
        session.setUserMobile("");
        session.setFirstRun(false);
        userDb.deleteAllUsers();
        notificationDb.deleteAllNotifications();

        startActivity(new Intent(getApplicationContext(), SignInNew.class));
        finish();
    }

    /**
     * Displays user name,mobile no and type from database
     */
    private void loadUserProfile() {

        Log.d("Reading Name", " from Database");

        // Each user row overwrites the same header views, so with several rows the last one shows;
        // with an empty table the views keep their layout text.
        for (UserRecord contact : userDb.getAllUsers()) {
            userNameView.setText(contact.getName());

            String mob = contact.getMobile();
            mobileView.setText(mob);

            String uT = contact.getUserType();

            // Only "super-distributor", "distributor" and "retailer" map to a label; any other
            // type leaves the label blank.
            if (uT.equals("super-distributor")) {
                userTypeView.setText(R.string.sudist_text);
            } else if (uT.equals("distributor")) {
                userTypeView.setText(R.string.dist_text);
            } else if (uT.equals("retailer")) {
                userTypeView.setText(R.string.retailer_text);
            } else {
                userTypeView.setText("");
            }

        }
    }

    /**
     * Fetch and request operators from server
     */
    private void fetchProviders() {

        // The table is cleared and the four "Select …" prompt rows are inserted before the
        // request, so they stay in the table even when the request fails.
        providerDb.deleteAllServiceProviders();

        Log.d("Get Providers", "method");

        providerDb.insertServiceProvider(new OperatorItem("200", "1", "Select Prepaid Operator", "nosms"));
        providerDb.insertServiceProvider(new OperatorItem("300", "2", "Select Postpaid Operator", "nosms"));
        providerDb.insertServiceProvider(new OperatorItem("400", "3", "Select DTH Operator", "nosms"));
        providerDb.insertServiceProvider(new OperatorItem("700", "6", "Select Card", "nosms"));

        // No form parameters are sent. On success the server's provider version goes into the
        // session, and each "message" entry with id, type, name and smscode is appended after the
        // prompt rows.
        Request<String> spReq = new StringRequest(Request.Method.POST,
                new ApiUrls().providersUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject spObj = new JSONObject(response);
                    String status = spObj.getString("status");
                    if (status.equals("success")) {
                        session.setProviderVersion(spObj.getString("version"));
                        JSONArray respMsgArr = (JSONArray) spObj.get("message");
                        for (int j = 0; j < respMsgArr.length(); j++) {
                            JSONObject msgArrObj = respMsgArr.getJSONObject(j);
                            String provId = msgArrObj.getString("id");
                            String oprType = msgArrObj.getString("type");
                            String oprName = msgArrObj.getString("name");
                            String oprSMSCode = msgArrObj.getString("smscode");
                            new OperatorItem(provId, oprType, oprName, oprSMSCode);
                            providerDb.insertServiceProvider(new OperatorItem(provId, oprType, oprName, oprSMSCode));
                        }

                    } else {
                        Log.d("Get SP", "Failed");
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // Timeout of 20000 ms, zero retries and a backoff multiplier of 1.0: one attempt, reported
        // as an error after 20 seconds without a response.
        spReq.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                1.0f));

        // Adding request to request queue
        AppController.getInstance().addRequest(spReq);
    }

    private void hideFundRequestMenu() {
        // findItem returns null if the drawer menu lacks this id, and the next line would then
        // throw, so the menu must keep the fundrequest item.
        MenuItem item = navigationView.getMenu().findItem(R.id.fundrequest);
        item.setVisible(false);
    }

    /**
     * This is run on a background thread, so the reachability check and server ping do not block
     * the UI thread. A refresh happens only when the network is up and the ping returns exactly 200.
     */
    private void checkConnectivity() {
        boolean isNetworkConnected = AppUtils.isNetworkConnected(getApplicationContext());
        int code = AppUtils.pingServer(getApplicationContext());
        // Both checks must pass. Example: the network is up but the ping returns 503, so the error
        // toast shows and no refresh happens.
        if (isNetworkConnected && code == 200) {
            Log.d(TAG, "run: Fine Internet");
            refreshOnUiThread(code);
        } else {
            showConnectionErrorAsync(code);
        }
    }

    private void showNetworkError(VolleyError error) {
        Toast.makeText(getApplicationContext(), "Error in Network connection", Toast.LENGTH_SHORT).show();
    }

    private void showConnectionError() {
        Toast.makeText(getApplicationContext(), "Check your internet Connection / Server Not Responding. Try" +
                "again", Toast.LENGTH_SHORT).show();
    }

    private void refreshWallet() {
        // The balance request runs asynchronously, while the notifier is redrawn right away from
        // the local table; no fresh notifications are fetched from the server here.
        fetchBalance(userName);
        showNotifications();
    }

    /**
     * Get notifications from server and display it in Notifier view
     */
    private void fetchNotifications() {

        // The table is emptied before the request and again on success. If the request fails, the
        // table stays empty but the notifier keeps its old text, because showNotifications is only
        // called on success.
        notificationDb.deleteAllNotifications();

        Log.d("Update", "Notifications");

        StringRequest notifyReq = new StringRequest(Request.Method.POST,
                new ApiUrls().notificationsUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Notifications", "Response");

                try {
                    JSONObject balObj = new JSONObject(response);
                    String status = balObj.getString("status");
                    if (status.equals("success")) {
                        notificationDb.deleteAllNotifications();
                        JSONArray respMsgArr = (JSONArray) balObj.get("message");
                        for (int j = 0; j < respMsgArr.length(); j++) {
                            // Each "message" element must be a JSON string; any other type makes
                            // the cast throw ClassCastException, which the JSONException catch
                            // below does not handle.
                            String notifyTxt = (String) respMsgArr.get(j);
                            notificationDb.insertNotification(new NotificationItem(notifyTxt));
                        }
                        showNotifications();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                // The username is sent empty; the user is identified by the mobile number from the
                // session, together with the app token and the version code.
                params.put("username", "");
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(HomeActivity.this));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());

                return params;
            }
        };

        AppController.getInstance().addRequestWithTag(notifyReq, "req_notifications");
    }

    /**
     * Get balance from the server and displays it on wallet balance
     */
    private void fetchBalance(final String userName) {

        Log.d("Get", "balance Homeactivity");

        // On "success" the balance string is stored in the session and shown in both the drawer
        // header and the main balance view. It is never parsed as a number, so the server's
        // formatting shows as is.
        StringRequest balReq = new StringRequest(Request.Method.POST,
                new ApiUrls().balanceUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d("Response HomeActivity", response);

                try {
                    JSONObject balObj = new JSONObject(response);
                    String status = balObj.getString("status");
                    Log.d("Status :", status);

                    // Example: {"status":"success","message":"1250.00"} sets the header to "Wallet
                    // Balance: LKR 1250.00" and the main view to "LKR 1250.00".
                    if (status.equals("success")) {

                        String wBalance = balObj.getString("message");
                        Log.d("Balance :", wBalance);
                        session.setBalance(wBalance);
                        walletBalanceView.setText("Wallet Balance: LKR " + wBalance);
                        rechargeBalanceView.setText("LKR " + wBalance);

                    } else {
                        // Any status other than "success" counts as an expired session; logout
                        // clears the stored credentials and finishes this activity.
                        Toast.makeText(getApplicationContext(), " Session Time out.. Login Again..", Toast.LENGTH_LONG).show();
                        logout();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures only show a toast and never log the user out.
                showNetworkError(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                params.put("user_name", userName);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(HomeActivity.this));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());

                Log.d(TAG, "getParams: " + params.keySet());

                return params;

            }

        };

        AppController.getInstance().addRequestWithTag(balReq, "req_balance");
    }

    private void showConnectionErrorAsync(int code) {
        // checkConnectivity calls this from a background thread, and a Toast must be made on a
        // thread with a Looper, so the toast is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showConnectionError();
            }
        });
    }

    private void fetchBanks() {

        Log.d("HomeActivity", "Banks");

        // Rows from the "message" array of id/name objects are inserted into the bank table;
        // non-success responses and network errors are ignored without notice.
        StringRequest bankReq = new StringRequest(Request.Method.POST,
                new ApiUrls().banksUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Banks", "Response");

                try {
                    JSONObject bnkObj = new JSONObject(response);
                    String status = bnkObj.getString("status");
                    if (status.equals("success")) {
                        JSONArray respMsgArr = (JSONArray) bnkObj.get("message");
                        for (int j = 0; j < respMsgArr.length(); j++) {
                            JSONObject msgArrObj = respMsgArr.getJSONObject(j);
                            String bId = msgArrObj.getString("id");
                            String bName = msgArrObj.getString("name");
                            bankDb.insertBank(new Bank2(bId, bName));
                        }

                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("pin", "105");
                return params;
            }
        };

        AppController.getInstance().addRequestWithTag(bankReq, "req_eb_zone");
    }

    /**
     * Show notifications fetched from notification table in the database
     */
    private void showNotifications() {

        Log.d("Update", "Notifications");

        // Every row overwrites the same view, so the last row with non-null text is the one shown;
        // an empty table leaves the current text.
        List<NotificationItem> notifications = notificationDb.getAllNotifications();

        for (NotificationItem cn : notifications) {

            String notifyTxt = cn.getText();
            if (notifyTxt != null) {
                // Line-break markup is removed, not turned into a space. Example: "Offer<br>today"
                // shows as "Offertoday".
                notifyView.setText(notifyTxt.replace("<br>", ""));
            }
        }
    }

    private void refreshOnUiThread(final int code) {
        // refreshWallet updates views, so it must run on the main thread and not on the background
        // thread that ran checkConnectivity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshWallet();
            }
        });

    }

    @Override
    public
    void onBackPressed() {

        Log.d(TAG, "click");

        // In Utility mode the first back press swaps the container to the recharge fragment and
        // sets the mode to Recharge, so the next press follows the exit logic.
        if (activityType != null && activityType.equals("Utility")) {

            activityType = "Recharge";

            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.containerView,
                    new HomeFragment2()).commit();

        } else {
            // A second press within the two-second window finishes every activity in this task and
            // then ends the process with System.exit(0), so the toast below does not run.
            if (exitPressed) {
                finishAffinity();
                System.exit(0);
            }
            Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();
            // The no-argument Handler uses the current thread's Looper, which here is the main
            // thread, so exitPressed is reset on the UI thread 2000 ms later.
            Handler mPendingRunnable = new Handler();
            mPendingRunnable.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPressed = false;
                    Log.d(TAG, "twice:" + exitPressed);
                }
            }, 2000);
            // The flag is set after the reset is scheduled; any back press before the callback
            // runs counts as the second press.
            exitPressed = true;
        }
    }

    /**
     * The order of steps matters. Views, database helpers and the session are assigned before
     * hideFundRequestMenu, loadUserProfile and the fragment choice use them, and applyThemeColors
     * runs only after the toolbar is looked up, since it paints the toolbar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // READ_CONTACTS is requested on every creation with request code 1, the code
        // onRequestPermissionsResult checks.
        ActivityCompat.requestPermissions(this, new
                String[]{Manifest.permission.READ_CONTACTS}, 1);

        notifyView = (TextView) findViewById(R.id.notifyID);
        // A TextView only scrolls a marquee while it is selected, so the notifier text can move
        // without focus.
        notifyView.setSelected(true);

        userRecord = new UserRecord();
        bankDb = new BankDbHelper(getApplicationContext());
        firebasePrefs = new ThemePreferences(getApplicationContext());
        intentExtras = getIntent().getExtras();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        notificationDb = new NotificationDbHelper(getApplicationContext());
        navigationView = (NavigationView) findViewById(R.id.navigation);
        navigationView.setItemIconTintList(null);
        providerDb = new ServiceProviderDbHelper(getApplicationContext());
        userDb = new UserDbHelper(getApplicationContext());
        session = new SessionManager(getApplicationContext());
        userName = session.getUserName();
        cacheDb = new ZoneDbHelper(getApplicationContext());
        rechargeBalanceView = (TextView) findViewById(R.id.rechargeBalanceTextView);
        View header = navigationView.getHeaderView(0);
        userNameView = (TextView) header.findViewById(R.id.nameOfUser);
        userTypeView = (TextView) header.findViewById(R.id.userType);
        mobileView = (TextView) header.findViewById(R.id.mobnoOfUser);
        walletBalanceView = (TextView) header.findViewById(R.id.rechargebalance);
        moneyTransferActive = session.getMoneyTransferStatus();
        fundRequestAllowed = session.getFundRequestStatus();

        // Only "1" keeps the fund request item; a missing or different status hides it.
        if ("1".equals(fundRequestAllowed)) {

        } else {
            hideFundRequestMenu();
        }

        loadUserProfile();

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        // "utility_open" selects the bill-payment tabs in Utility mode; "recharge_open", any other
        // value or no extras at all select HomeFragment2 in Recharge mode.
        if (intentExtras != null) {

            String fragTxt = intentExtras.getString("activity_type");

            if (fragTxt != null && "recharge_open".equals(fragTxt)) {
                currentFragment = new HomeFragment2();
                activityType = "Recharge";
            } else if (fragTxt != null && "utility_open".equals(fragTxt)) {
                currentFragment = new BillPayTabsFragment();
                activityType = "Utility";
            } else {
                currentFragment = new HomeFragment2();
                activityType = "Recharge";
            }
        } else {
            currentFragment = new HomeFragment2();
            activityType = "Recharge";
        }

        // The fragment replaces the container without a back-stack entry, so back never pops it
        // and onBackPressed handles back alone.
        fragmentTransaction.replace(R.id.containerView, currentFragment).commit();

        // The checks are separate ifs, not else-ifs, so one item can trigger more than one of
        // them. Switching between Recharge and Utility relaunches HomeActivity with the matching
        // extra and finishes this one, so every field is rebuilt. Returning false leaves the
        // tapped item unmarked as selected.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                drawerLayout.closeDrawers();
                Log.d(TAG, "onNavigationItemSelected: " + activityType);

                // When already in Recharge mode, the relaunch is skipped, and the next block asks
                // a new HomeFragment2 instance to select its default tab.
                if (menuItem.getItemId() == R.id.recharge) {
                    if (!activityType.equals("Recharge")) {
                        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                        intent.putExtra("activity_type", "recharge_open");
                        startActivity(intent);
                        finish();
                    }

                }

                if (menuItem.getItemId() == R.id.recharge) {
                    if (activityType.equals("Recharge")) {
                        new HomeFragment2().selectDefaultTab(getApplicationContext());
                    }
                }

                if (menuItem.getItemId() == R.id.utility) {
                    if (!activityType.equals("Utility")) {
                        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                        intent.putExtra("activity_type", "utility_open");
                        startActivity(intent);
                        finish();
                    }
                }

                // Money transfer, the TNEB entry and account settings finish this activity after
                // starting theirs; the other destinations keep HomeActivity below them.
                if (menuItem.getItemId() == R.id.moneytransfer) {
                    Intent intent = new Intent(getApplicationContext(), MoneyActivity.class);
                    startActivity(intent);
                    finish();
                }

                if (menuItem.getItemId() == R.id.moneytransfer && !"1".equals(moneyTransferActive)) {
                    Toast.makeText(getApplicationContext(), "Money Transfer not Active contact Administrator", Toast.LENGTH_LONG).show();
                }

                if (menuItem.getItemId() == R.id.TNEB_Transfer) {
                    Intent intent = new Intent(getApplicationContext(), EBActivity.class);
                    startActivity(intent);
                    finish();
                }

                if (menuItem.getItemId() == R.id.addwalletupi) {
                    Intent intent = new Intent(getApplicationContext(), AddWalletupiActivity.class);
                    startActivity(intent);
                }

                if (menuItem.getItemId() == R.id.CommissionMenu) {

                    Intent intent = new Intent(getApplicationContext(), CommissionActivity.class);
                    startActivity(intent);
                }
                // Fund request and complaints open the same ComplaintsActivity, told apart by the
                // "activity_type" extras "fund_req_ret" and "comp_req".
                if (menuItem.getItemId() == R.id.fundrequest) {

                    Intent intent = new Intent(getApplicationContext(), ComplaintsActivity.class);
                    intent.putExtra("activity_type", "fund_req_ret");
                    startActivity(intent);
                }
                if (menuItem.getItemId() == R.id.ComplaintsMenu) {

                    Intent intent = new Intent(getApplicationContext(), ComplaintsActivity.class);
                    intent.putExtra("activity_type", "comp_req");
                    startActivity(intent);
                }

                if (menuItem.getItemId() == R.id.AccountsettingsMenu) {
                    Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                    startActivity(intent);
                    finish();
                }

                if (menuItem.getItemId() == R.id.AboutusMenu) {
                    Intent intent = new Intent(getApplicationContext(), AboutusActivity.class);
                    startActivity(intent);
                }

                if (menuItem.getItemId() == R.id.bank_details) {
                    Intent intent = new Intent(getApplicationContext(), BankActivity.class);
                    startActivity(intent);
                }

                if (menuItem.getItemId() == R.id.addwallet) {
                    Intent intent = new Intent(getApplicationContext(), AddWalletActivity.class);
                    startActivity(intent);
                }

                if (menuItem.getItemId() == R.id.rateUsMenu) {
                    AppUtils.openPlayStore(HomeActivity.this);
                }

                if (menuItem.getItemId() == R.id.logoutNav) {
                    logout();
                }

                // logout here finishes the activity, but the listener still returns normally.
                return false;

            }
        });

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The same app_name string serves as the open and close accessibility text. syncState
        // after attaching the toggle keeps the drawer icon in step with the drawer's current
        // state.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(HomeActivity.this,
                drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        // Push notification receiver
        pushReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // checking for type intent filter
                if (intent.getAction().equals("registrationComplete")) {
                    // registration finished: subscribe to the `global` topic to receive app wide notifications
                    FirebaseMessaging.getInstance().subscribeToTopic("global");

                    // After registration the device is subscribed to the "global" topic and the
                    // stored registration id is logged.
                    logFirebaseRegId();

                } else if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received

                    String message = intent.getStringExtra("message");
                    // A missing title falls back to "Notification". The dialog cannot be dismissed
                    // except through "Okay", whose handler does nothing beyond closing it.
                    String title = intent.getStringExtra("title");
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HomeActivity.this);
                    alertDialogBuilder.setTitle((title == null) ? "Notification" : title);
                    alertDialogBuilder.setMessage(message);
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    alertDialogBuilder.show();

                }
            }
        };

        // The registration id is logged at creation too, not only after a registration broadcast.
        logFirebaseRegId();

        applyThemeColors();

        // Shown last, after the theme and drawer are ready; it may return without showing anything
        // for unlisted status codes.
        showVerifyEmailDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new, menu);

        return true;
    }

    /**
     * Taking action for Menu item click
     *
     * @param item selected menu item
     * @return action was called
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Logout and refresh consume the click; anything else goes to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.logOutBtn) {
            logout();
            return true;
        } else if (id == R.id.refreshBtn) {
            // The five requests run in parallel and can finish in any order, with no progress
            // shown. Balance uses the user name read in onCreate.
            fetchNotifications();
            fetchProviders();
            fetchBanks();
            fetchBalance(userName);
            checkAppVersion();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // One unregister call removes the receiver for both filters it was registered with, so
        // push dialogs only appear while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        String message;

        switch (requestCode) {
            case 1:
                // For request code 1 a toast appears only when the result array is empty, as it is
                // when the request was interrupted, or when the first permission was denied; a
                // grant returns silently. Any other request code always toasts.
                if (!(grantResults.length > 0) || (!(grantResults[0] == PackageManager.PERMISSION_GRANTED)))
                    message = "Permission denied to Read Contacts";
                else {
                    return;
                }
                break;
            default:
                message = "Permission denied to Read Contacts. Allow Contact Access..";
                break;
        }

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        // The receiver is registered separately for each action and removed in onPause, so it is
        // re-registered on every resume.
        super.onResume();
        // register registration complete receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter("registrationComplete"));

        // register new push message receiver
        // by doing this, the activity will be notified each time a new message arrives
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter("pushNotification"));

        // Called on each resume, not only once.
        AppInitializer.initialize(getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The network check and its follow-up refresh run on the first start of this instance
        // only; later starts skip them until the activity is recreated.
        if (firstStart) {
            Log.d(TAG, "onStart: ");
            firstStart = false;
            checkNetworkAsync();
        }
    }

}
