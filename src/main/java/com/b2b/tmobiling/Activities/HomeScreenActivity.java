/*
 * Hosts the main signed-in screen: a top bar with balance, notification banner and account-status
 * icons, a user card, and a bottom navigation that swaps Home, Dashboard and Settings fragments
 * into containerView. onCreate binds the views, fills them from the local user table and session
 * values, and starts the first network refreshes. Volley POST requests then fetch the balance,
 * notifications, bank list and version data, and their callbacks write results back into
 * SessionManager, the SQLite helpers and the views. The token read from AppController.fallbackTag
 * goes into the balance and notification requests. A null token before a balance request, or a
 * balance reply without success, ends the session through logout. A local broadcast receiver,
 * registered in onResume and removed in onPause, handles Firebase registration and push messages
 * while the screen is in front.
 */
package com.b2b.tmobiling.Activities;

import model.Bank2;
import model.NotificationItem;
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
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import api.ApiUrls;

import app.db.BankDbHelper;
import app.db.NotificationDbHelper;
import app.db.UserDbHelper;
import app.recharge.DashboardFragment;
import app.recharge.HomeFragment;
import app.recharge.HomeFragment2;
import app.recharge.SettingsFragment;
import app.util.AppUtils;

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import theme.ThemePreferences;

import java.security.Security;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import session.ResponseCache;
import session.SessionManager;

import com.android.volley.toolbox.StringRequest;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import startup.AppInitializer;

public class HomeScreenActivity extends AppCompatActivity {
    ImageView refreshIcon;
    TextView rechargeBalanceText;
    CardView userDetailsCard;
    TextView agencyNameText;
    ImageView secureLoginImg;
    ImageView emailVerifyImg;
    ImageView moneyTransferImg;
    ImageView paymentGatewayImg;
    BottomNavigationView bottomNav;
    ImageView notifyIcon;
    TextView notifyText;
    /**
     * Helper for the local bank table; fetchBanks inserts each bank from a successful server reply
     * into it.
     */
    BankDbHelper bankList;
    TextView nameText;
    TextView mobileNoText;
    TextView retailerText;
    UserDbHelper userDatabase;
    NotificationDbHelper notificationDatabase;
    UserRecord accountInfo;

    private static final String TAG = HomeScreenActivity.class.getSimpleName();
    /**
     * Fragment currently in containerView; set when onCreate adds or finds one and each time a
     * bottom tab replaces it.
     */
    Fragment currentFragment;
    String username;
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    /**
     * True for two seconds after a back press outside the Utility section; a second press while it
     * is true exits the app.
     */
    boolean backPressedOnce = false;
    /**
     * Created in onCreate, registered in onResume and removed in onPause, so push dialogs appear
     * only while this screen is resumed.
     */
    private BroadcastReceiver registrationReceiver;
    private ThemePreferences themePreferences;
    /**
     * When it equals Utility, back returns to HomeFragment2 instead of starting the exit sequence.
     */
    private String currentSection;
    SessionManager userPreferences;
    ConstraintLayout toolbarLayout,topConstraint;

    @Override
    public void onBackPressed() {

        Log.d(TAG, "click");
        // Leaving the Utility section takes priority: the container gets HomeFragment2, the
        // section becomes Recharge, and the return skips the exit logic, so only the next back
        // press goes through the double-press check.
        if(currentSection!=null){
            if(currentSection.equals("Utility")){
                currentSection = "Recharge";
                fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.replace(R.id.containerView, new HomeFragment2()).commit();
                return;
            }


        }
        // Example: a press at 0 s shows the toast and sets the flag; a second press at 1.5 s finds
        // it true, closes every activity in the task and ends the process. A second press at 3 s
        // finds the flag already reset by the delayed task and only shows the toast again.
        if (backPressedOnce) {
            finishAffinity();
            System.exit(0);
        }
        Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();

        // Posting the reset before setting the flag is harmless because both run on the main
        // thread, so the Runnable cannot run in between.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                backPressedOnce = false;
                Log.d(TAG, "twice:" + backPressedOnce);

            }
        }, 2000);
        backPressedOnce = true;

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
        bankList = new BankDbHelper(getApplicationContext());
        toolbarLayout = findViewById(R.id.toolbar);
        topConstraint = findViewById(R.id.topConstraint);
        notifyIcon = findViewById(R.id.notify_icon);
        userPreferences = new SessionManager(getApplicationContext());
        userDatabase = new UserDbHelper(getApplicationContext());
        themePreferences = new ThemePreferences(getApplicationContext()); //theme
        // The username is read once here and reused by every later balance request from this
        // screen.
        username = userPreferences.getUsername();
        accountInfo = new UserRecord();
        userDetailsCard = findViewById(R.id.user_details_card_view);
        refreshIcon = findViewById(R.id.refreshIcon);
        // The bell icon and the profile card both open AccountDetails; the request_type extra
        // tells it what to show, notifications here and my_profile in onProfileClick.
        notifyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent jumpToNotifyPage = new Intent(getApplicationContext(), AccountDetails.class);
                jumpToNotifyPage.putExtra("request_type", "notifications");
                jumpToNotifyPage.putExtra("title", "Notifications");
                startActivity(jumpToNotifyPage);
            }
        });
       refreshIcon.setOnClickListener(this::onRefreshClick);
        secureLoginImg = findViewById(R.id.securelogin_img);
        agencyNameText = findViewById(R.id.agency_name_text);
        moneyTransferImg = findViewById(R.id.money_transfer_img);
        emailVerifyImg = findViewById(R.id.email_verify_img);
        paymentGatewayImg = findViewById(R.id.payment_gateway_img);
        userDetailsCard.setOnClickListener(this::onProfileClick);
        bottomNav = findViewById(R.id.nav_view);
        // A null tint list makes the navigation bar draw each icon in its own colors instead of a
        // single tint.
        bottomNav.setItemIconTintList(null);

        // The menu with a dashboard tab is used when the session flag is set; the same flag picks
        // the first fragment below.
        AppUtils.selectTab(this, userPreferences.isDashboard() ? R.menu.bottom_nav_menu_dash : R.menu.bottom_nav_menu, bottomNav);

        notifyText = findViewById(R.id.notify_text);
        notifyText.setOnClickListener(this::onNotifyClick);

        rechargeBalanceText = findViewById(R.id.rechargeBalanceTextView);
        nameText = findViewById(R.id.name_text);
        mobileNoText = findViewById(R.id.mob_no_text);
        retailerText = findViewById(R.id.retailer_text);
        //load user details
        loadUserDetails();
        // The notification helper must exist before fetchNotifications runs, since that method
        // clears the table before sending its request.
        notificationDatabase = new NotificationDbHelper(getApplicationContext());
        fetchNotifications();
        // A TextView runs a marquee only while selected or focused, so this lets the banner scroll
        // if its layout uses marquee ellipsizing.
        notifyText.setSelected(true);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment restored by the fragment manager is reused; otherwise the first fragment is
        // added. The user card is shown only with the dashboard.
        currentFragment = fragmentManager.findFragmentById(R.id.containerView);
        if (currentFragment == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (userPreferences.isDashboard()) {
                userDetailsCard.setVisibility(View.VISIBLE);
                currentFragment = new DashboardFragment();
            } else {
                currentFragment = new HomeFragment();
                userDetailsCard.setVisibility(View.GONE);
            }
            fragmentTransaction.add(R.id.containerView, currentFragment);
            fragmentTransaction.commit();
        } else {
            // For a restored fragment, the card visibility follows its type, matching the rule
            // used when tabs are switched.
            userDetailsCard.setVisibility(currentFragment instanceof DashboardFragment ? View.VISIBLE : View.GONE);
        }


        bottomNav.setOnNavigationItemSelectedListener(
                item -> {
                    return onNavItemSelected(fragmentManager, item);
                }
        );
        //update balance
        fetchBalance(username);
        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the two actions registered in onResume are delivered here;
                // registrationComplete subscribes to the global topic and logs the stored id.
                if (intent.getAction().equals("registrationComplete")) {
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                    logFirebaseRegId();

                } else if (intent.getAction().equals("pushNotification")) {

                    String message = intent.getStringExtra("message");
                    String title = intent.getStringExtra("title");
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeScreenActivity.this);
                    // A push without a title falls back to the Notification heading; since the
                    // dialog is not cancelable, only the Okay button closes it.
                    builder.setTitle(title == null ? "Notification" : title);
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    builder.show();
                }
            }
        };
        // applyTheme runs after toolbarLayout and notifyText are bound, because it colors both.
        applyTheme();



        // Each of the four status icons shows the on image only when its session flag is exactly
        // the string 1; any other value shows off.
        if(userPreferences.getSecureLogin().equals("1"))
            secureLoginImg.setImageResource(R.drawable.on);
        else secureLoginImg.setImageResource(R.drawable.off);

        if(userPreferences.getEmailVerified().equals("1"))
            emailVerifyImg.setImageResource(R.drawable.on);
        else emailVerifyImg.setImageResource(R.drawable.off);

        Log.d(TAG, "onCreate: money : " +userPreferences.getMoneyTransferStatus() );

        if(userPreferences.getMoneyTransferStatus().equals("1"))
            moneyTransferImg.setImageResource(R.drawable.on);
        else moneyTransferImg.setImageDrawable(getResources().getDrawable(R.drawable.off));

        if(userPreferences.getPaymentGatewayStatus().equals("1"))
            paymentGatewayImg.setImageResource(R.drawable.on);
        else paymentGatewayImg.setImageResource(R.drawable.off);

    }


    private void checkAppVersion() {
        // CheckAppVersion
        Log.d("Log ", "checkAppVersion: ");
        // The session cache is cleared before the request regardless of its outcome; the reply is
        // stored only through ResponseCache.
        userPreferences.clearSessionCache();
        StringRequest verRequest = new StringRequest(1 /* POST */, new ApiUrls().checkVersionUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Version Response : " + response);


                try {
                    JSONObject verJsonDetail = new JSONObject(response);

                    // A reply whose status is success is saved whole as the raw string; any other
                    // status, or JSON that fails to parse, stores nothing.
                    if ("success".equals(verJsonDetail.getString("status"))) {
                        new ResponseCache(getApplicationContext()).save(response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            // Network errors are ignored here; no message is shown to the user.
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
        // Queued on the app-wide request queue under the check_version tag.
        AppController.getInstance().addRequestWithTag(verRequest,"check_version");
    }

    //Applying theme
    private void applyTheme() {
        String ch_value = themePreferences.getThemeEnabled();
        String color = themePreferences.getThemeColor();

        // Theme colors apply only when the enabled flag is the string true; otherwise the layout's
        // own colors stay.
        if ("true".equals(ch_value)) {
            Resources res = getResources();
            TypedArray myArray = null;

            // The lower-cased name picks one of twelve color arrays; a name outside the list
            // leaves myArray null, so nothing below runs.
            switch (color.toLowerCase()) {
                case "grey": {
                    myArray = res.obtainTypedArray(R.array.grey);
                    break;
                }
                case "pink": {
                    myArray = res.obtainTypedArray(R.array.pink);
                    break;
                }
                case "red": {
                    myArray = res.obtainTypedArray(R.array.red);
                    break;
                }
                case "orange": {
                    myArray = res.obtainTypedArray(R.array.orange);
                    break;
                }
                case "light": {
                    myArray = res.obtainTypedArray(R.array.light);
                    break;
                }
                case "skyblue": {
                    myArray = res.obtainTypedArray(R.array.skyblue);
                    break;
                }
                case "purple": {
                    myArray = res.obtainTypedArray(R.array.purple);
                    break;
                }
                case "blue": {
                    myArray = res.obtainTypedArray(R.array.blue);
                    break;
                }
                case "green": {
                    myArray = res.obtainTypedArray(R.array.green);
                    break;
                }
                case "brown": {
                    myArray = res.obtainTypedArray(R.array.brown);
                    break;
                }
                case "lime": {
                    myArray = res.obtainTypedArray(R.array.lime);
                    break;
                }
                case "dark": {
                    myArray = res.obtainTypedArray(R.array.dark);
                    break;
                }
            }

            if (myArray != null) {
                // Index 0 holds the bar color for the toolbar and the banner, index 2 the status
                // bar color; both must be strings Color.parseColor accepts, such as #RRGGBB.
                String bar_color = myArray.getString(0);// bar color
                toolbarLayout.setBackgroundColor(Color.parseColor(bar_color));
                notifyText.setBackgroundColor(Color.parseColor(bar_color));

                ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(bar_color));


                String ColorStatus = myArray.getString(2);// status bar color
                int color_status = Color.parseColor(ColorStatus);

                Window window = getWindow();

// let the window draw the status bar background:
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
// finally change the color
                window.setStatusBarColor(color_status);


                // recycle hands the array back for reuse, so it must come after every read from
                // it.
                myArray.recycle(); // Important
            }
        }

    }

    /**
     * fetchBalance calls this first; a null token in AppController.fallbackTag is taken as no
     * session and triggers logout.
     */
    private void ensureSession() {
        if(AppController.fallbackTag==null) {
            logout();
        }
    }

    //Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new, menu);
        return true;
    }

    /**
     * Log out ends the session, refresh reloads balance and notifications, and any other item also
     * reloads notifications before the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();

        if(id==R.id.logOutBtn){
            logout();
            return true;
        }
        else if(id==  R.id.refreshBtn){
            fetchBalance(username);
            fetchNotifications();
            return true;
        }

        else {

            fetchNotifications();

            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads the Firebase id kept under regId in the ah_firebase preferences and only logs it; a
     * missing entry logs null.
     */
    private void logFirebaseRegId() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        String regId = pref.getString("regId", null);

        Log.e(TAG, "Firebase reg id: " + regId);

    }

    /**
     * Clears the login flag, token, user id, user type and registration flag in the session,
     * empties the local user and notification tables, then opens SignInNew and finishes this
     * screen.
     */
    private void logout() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Logging out...");
        userPreferences.setLoggedIn(false);
        userPreferences.setLoginToken(""); //session
        userPreferences.setUserId(""); //session
        userPreferences.setUserType(""); //session
        userPreferences.setRegistered(false); //reg check
        userDatabase.deleteAllUsers(); //user details
        notificationDatabase.deleteAllNotifications(); //notifsession
        Intent loginIntent = new Intent(getApplicationContext(), SignInNew.class);
        startActivity(loginIntent);
        this.finish();
    }

    /**
     * Every user row writes the same views, so with several rows the last one is shown, and with
     * none the views keep their layout text.
     */
    private void loadUserDetails() {
        //read from sqlite database
        Log.d("Reading Name"," from Database");
        List<UserRecord> userAllRecords =  userDatabase.getAllUsers();
        for (UserRecord rec : userAllRecords){

            nameText.setText(rec.getName());
            // The agency name comes from the session, not from the row.
            agencyNameText.setText(userPreferences.getAgencyName()); // retailer name
            String mobile_no = rec.getMobile();
            mobileNoText.setText(mobile_no);
            String retailer_code = rec.getRetailerCode();

            // The retailer line is a fixed string resource, not the row's retailer code.
            retailerText.setText(R.string.retailer_text);
        }
    }

    /**
     * Refresh fires four independent requests: notifications, banks, balance and version data.
     * Their replies may arrive in any order.
     */
    private void onRefreshClick(View v) {
        fetchNotifications();
        Security.getProviders();

        fetchBanks();
        fetchBalance(username);
        checkAppVersion();
    }

    private void onProfileClick(View v) {
        Intent jumpToProfilePage = new Intent(getApplicationContext(), AccountDetails.class);
        jumpToProfilePage.putExtra("request_type", "my_profile");
        jumpToProfilePage.putExtra("title", "My Profile");
        startActivity(jumpToProfilePage);//start activity

    }

    /**
     * The loop leaves the last stored message in notifyMsg, so the dialog shows only that one,
     * passed as is with its <br> tags; with an empty table it shows an empty message.
     */
    private void onNotifyClick(View v) {
        String notifyMsg = "";
        Log.d("Update", "Notifications");
        List<NotificationItem> notifyRecord = notificationDatabase.getAllNotifications();

        for (NotificationItem rec : notifyRecord) {
            notifyMsg = rec.getMessage();
            Log.d(TAG, "onClick: notif " + notifyMsg);

        }
        AppUtils.showHtmlDialog(this, "Notifications", notifyMsg);


    }

    /**
     * Each of the three tab ids replaces the container with a new fragment and shows the user card
     * only for Dashboard; other ids change nothing. The item is checked explicitly because the
     * method returns false to the navigation view.
     */
    private boolean onNavItemSelected(FragmentManager fragmentManager, MenuItem item) {
        item.setChecked(true);

        if (item.getItemId() == R.id.navigation_home) {
            userDetailsCard.setVisibility(View.GONE);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            currentFragment = new HomeFragment();
            fragmentTransaction.replace(R.id.containerView, currentFragment);
            fragmentTransaction.commit();
        }
        if (item.getItemId() == R.id.navigation_dashboard) {
            userDetailsCard.setVisibility(View.VISIBLE);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            currentFragment = new DashboardFragment();
            fragmentTransaction.replace(R.id.containerView, currentFragment);
            fragmentTransaction.commit();
        }
        if (item.getItemId() == R.id.navigation_notifications) {
            userDetailsCard.setVisibility(View.GONE);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            currentFragment = new SettingsFragment();
            fragmentTransaction.replace(R.id.containerView, currentFragment);
            fragmentTransaction.commit();
        }

        return false;
    }

    /**
     * Expects JSON with status and message. On success, message is the balance:
     * {"status":"success","message":"1500.00"} is saved to the session and shown as LKR 1500.00.
     * Any other status is treated as an expired session and logs out; unparseable JSON is only
     * logged.
     */
    private void updateBalance(String response) {
        Log.d("updateBalance", response);
        try {
            JSONObject balObject = new JSONObject(response);
            String status = balObject.getString("status");
            Log.d("Status :", status);
            if (status.equals("success")) {
                String balance = balObject.getString("message");
                Log.d("Balance :", balance);
                userPreferences.setBalance(balance);
                rechargeBalanceText.setText("LKR "+balance);
            } else {
                Toast.makeText(getApplicationContext()," Session Time out.." +
                                " Login Again..",
                        Toast.LENGTH_LONG).show();
                logout();
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }

    }

    /**
     * Any failure of the balance request shows the same short toast; the error details are not
     * read.
     */
    private void onNetworkError(VolleyError error) {
        Toast.makeText(getApplicationContext(), "Error in Network connection", Toast.LENGTH_SHORT).show();
    }


    /**
     * The table is emptied before the request is sent, so after a failed request or a non-success
     * reply, the banner update and onNotifyClick find no rows. On success, message must be an
     * array of strings; ["Maintenance","New offer"] stores two rows and the banner shows New
     * offer.
     */
    private void fetchNotifications() {
        notificationDatabase.deleteAllNotifications();
        Log.d("Update", "Notifications");
        StringRequest notifyRequest = new StringRequest(1 /* POST */, new ApiUrls().notificationsUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Notifications", "Response");
                String notifyMsg = "";
                try {
                    JSONObject notifyObject = new JSONObject(response);
                    String status = notifyObject.getString("status");

                    if (status.equals("success")) {
                        // Cleared again here so that overlapping refreshes do not leave rows from
                        // an earlier reply next to this one.
                        notificationDatabase.deleteAllNotifications();
                        JSONArray records = (JSONArray) notifyObject.get("message");
                        for (int count = 0; count < records.length(); count++) {
                            notifyMsg = (String) records.get(count);
                            notificationDatabase.insertNotification(new NotificationItem(notifyMsg));
                        }
                        updateNotificationText();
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
                // The username is sent empty here, whereas the balance request sends the stored
                // username.
                params.put("username", "");
                // The token is read when Volley builds the body, not when the request is created.
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(HomeScreenActivity.this));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob",userPreferences.getMobile());
                return params;
            }
        };
        AppController.getInstance().addRequestWithTag(notifyRequest,"req_notifications");


    }

    /**
     * userName is captured for getParams, which Volley calls when building the body; the reply
     * goes to updateBalance and errors go to onNetworkError.
     */
    private void fetchBalance(final String userName) {
        ensureSession();
        Log.d("Get", "balance Homeactivity");

        StringRequest balanceRequest = new StringRequest(1 /* POST */, new ApiUrls().balanceUrl, response -> updateBalance(response), error -> onNetworkError(error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", userName);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(HomeScreenActivity.this));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", userPreferences.getMobile());
                // Only the parameter names are logged, not their values.
                Log.d(TAG, "getParams: getBalance "+ params.keySet());

                return params;
            }
        };
        AppController.getInstance().addRequestWithTag(balanceRequest, "req_balance");
    }

    /**
     * On success, message is an array of objects with id and name, and each becomes one Bank2 row.
     * The table is not cleared first, so how a repeated refresh treats existing ids depends on
     * insertBank. A record missing id or name throws JSONException and ends the loop, with earlier
     * rows already stored.
     */
    private void fetchBanks() {
        Log.d("HomeActivity","Banks");
        StringRequest banksRequest = new StringRequest(1 /* POST */, new ApiUrls().banksUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Banks", "Response");

                try {
                    JSONObject bankObject = new JSONObject(response);
                    String status = bankObject.getString("status");
                    if (status.equals("success")) {

                        JSONArray records = (JSONArray) bankObject.get("message");
                        for (int count = 0; count < records.length(); count++) {
                            JSONObject bankRecord = records.getJSONObject(count);

                            String id = bankRecord.getString("id");
                            String name = bankRecord.getString("name");

                            Bank2 bank = new Bank2(id, name);
                            bankList.insertBank(bank);
                        }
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
                params.put("pin", "105");
                return params;
            }
        };
        AppController.getInstance().addRequestWithTag(banksRequest, "req_eb_zone");

    }


    /**
     * Sets the banner for each row, so the last non-null message stays shown with every <br>
     * removed (A<br>B becomes AB); null messages are skipped, and an empty table leaves the old
     * text.
     */
    private void updateNotificationText() {
        String notifyMsg = "";

        Log.d("Update", "Notifications");
        List<NotificationItem> notiRecord = notificationDatabase.getAllNotifications();

        for (NotificationItem rec : notiRecord) {
            notifyMsg = rec.getMessage();

            if (notifyMsg != null) {
                notifyMsg = notifyMsg.replace("<br>","");

                notifyText.setText(notifyMsg);

            }
        }
    }

    @Override
    protected void onPause() {
        // One unregister call drops both registrations made in onResume, since
        // LocalBroadcastManager removes every filter held for the receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver is registered once per action, so it gets both broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                new IntentFilter("registrationComplete"));

        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                new IntentFilter("pushNotification"));
        // AppInitializer runs on every resume, not only at creation.
        AppInitializer.init(getApplicationContext());
        // Shows the balance last stored in the session until a new reply arrives; the stored value
        // is shown as is, while updateBalance adds the LKR prefix.
        rechargeBalanceText.setText(userPreferences.getBalance());
    }
}
