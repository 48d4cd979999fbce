/*
 * Runs the signed-in home screen: onCreate binds the toolbar, navigation drawer and drawer header,
 * fills the header from the local user table, shows HomeTabFragment4, applies a stored colour
 * palette and may raise email-verification and rating dialogs. A background connectivity check
 * refreshes the wallet balance and notification ticker on the UI thread, but only if the network
 * is up and the server ping returns 200. The refresh menu item re-fetches notifications, balance,
 * banks and the version response through the shared Volley queue, storing results in local tables,
 * session preferences and the response cache. A local broadcast receiver, registered only between
 * onResume and onPause, handles push registration and shows incoming push messages.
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

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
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
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import api.ApiUrls;
import app.db.BankDbHelper;
import app.db.DataHelper;
import app.db.NotificationDbHelper;
import app.db.UserDbHelper;
import app.recharge.HomeTabFragment4;
import app.util.AppUtils;
import theme.ThemePreferences;
import session.ResponseCache;
import session.SessionManager;
import startup.AppInitializer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuHomeActivity extends AppCompatActivity {

    final String className = getClass().getName();
    TextView notifyText,balanceText;
    private BroadcastReceiver messageReceiver;
    FragmentTransaction fragmentTransaction;
    FragmentManager fragmentManager;
    /**
     * Set true by the first back press and cleared again by a delayed runnable two seconds later,
     * so only a second press inside that window exits.
     */
    boolean backPressedOnce;
    NotificationDbHelper notificationDao;
    /**
     * Role code read from the session in onCreate; any value other than "1" hides the fund request
     * drawer item.
     */
    String userRole;
    BankDbHelper bankDao;
    TextView nameText,mobileText,userTypeText;
    TextView walletText;
    ImageView notifyIcon;
    SessionManager sessionPrefs;
    UserRecord userModel;
    DataHelper appHelper;
    private static final String TAG = SuHomeActivity.class.getSimpleName();
    private ThemePreferences sessionHelper;
    private Toolbar toolbar;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    UserDbHelper userDbHelper;
    /**
     * Compared against the stored notification count in onResume to decide whether the
     * new-notification marker is shown.
     */
    int lastNotificationCount = 0;


    /**
     * Exits on a double press. For example, a press at t=0 shows the toast and sets the flag; a
     * second press at t=1.5s finds it true and calls finishAffinity and System.exit(0). A second
     * press at t=2.5s comes after the reset, so it only shows the toast again and re-arms the
     * flag.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "click");
        if (backPressedOnce) {
            finishAffinity();
            System.exit(0);
        }
        Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();
        // Handler is bound to the main looper here, so the reset runs on the UI thread; each press
        // posts its own reset, and an earlier one may clear the flag sooner than two seconds after
        // a later press.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
                Log.d(TAG, "twice:"+backPressedOnce);
            }
        }, 2000);


        // Set after the toast and the scheduled reset; on this path the reset runs two seconds
        // later and clears it.
        backPressedOnce = true;
    }

    /**
     * Posts a version check and, on a "success" status, keeps the whole raw response in
     * ResponseCache for other code to read; a failed request or unparseable body leaves the cache
     * unchanged and shows nothing.
     */
    private void checkAppVersion()
    {
        Log.d("Log ", "checkAppVersion: ");
        // Runs before the request is queued, so the session is prepared even if the request later
        // fails.
        sessionPrefs.prepareVersionCheck();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, new ApiUrls().checkVersionUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String ResponseFromServer) {
                        Log.d(TAG, "Version Response : "+ResponseFromServer);
                        JSONObject obj = null;
                        try {
                            obj = new JSONObject(ResponseFromServer);
                            if ("success".equals(obj.getString("status")))
                            {
                                // The full response string is stored, not just selected fields, so
                                // readers of the cache parse it again.
                                ResponseCache sh = new ResponseCache(getApplicationContext());
                                sh.saveResponse(ResponseFromServer);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }
        ) {@Override
        protected Map<String, String> getParams() {
            Map<String, String> map = new HashMap<>();
            map.put("key_pwd", "test");

            return map;
        }
        };
        // The tag lets the shared queue identify or cancel this request by name.
        AppController.getInstance().addRequestWithTag(stringRequest, "check_version");
    }
    /**
     * Network checks run on a worker thread because pinging the server is blocking I/O, which
     * Android forbids on the main thread. Both results are passed on to the handlers, which post
     * back to the UI thread themselves.
     */
    private void checkConnectivity() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isConnected = AppUtils.isNetworkConnected(getApplicationContext());
                int error = AppUtils.pingServer(getApplicationContext());
                // Both conditions must hold; a connected device with a non-200 ping result, or no
                // network at all, goes to the error toast.
                if (isConnected && (error == 200))
                {
                    refreshOnUi(error);
                }
                else
                {
                    showNetworkError(error);
                }
            }
        });

        thread.start();
    }

    /**
     * Shows the rate dialog only when the stored rating status is "1" and the rating count is
     * exactly 5. With a count of 4 or 6 nothing is shown, and the rating check flag stays true as
     * set on entry.
     */
    private void checkRating()
    {
        sessionPrefs.setRatingCheck(true);
        Log.d(TAG, "checkRating: "+sessionPrefs.getRatingCount());
        Log.d(TAG, "checkRating: count "+sessionPrefs.getRatingCount());

        if ("1".equals(sessionPrefs.getRatingStatus()) && (sessionPrefs.getRatingCount() == 5))
        {
            // The check flag is cleared once the dialog is about to be shown, so the flag records
            // that this path was reached.
            sessionPrefs.setRatingCheck(false);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SuHomeActivity.this);
            alertDialog.setTitle("Rate us");
            alertDialog.setMessage("Rate us on play store");

            alertDialog.setPositiveButton("Rate now",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id)
                {
                    // Each button stores its own status: "2" after opening the store, "0" for
                    // never and "1" for later. Only "1" lets the dialog appear again, and only
                    // while the count is 5.
                    sessionPrefs.setRatingStatus("2");
                    AppUtils.openPlayStore(SuHomeActivity.this);
                }
            });

            alertDialog.setNegativeButton("Never", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    sessionPrefs.setRatingStatus("0");
                }
            });
            alertDialog.setNeutralButton("Later", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    sessionPrefs.setRatingStatus("1");
                }
            });

            alertDialog.show();


        }
    }
    /**
     * Recolours the toolbar, the notification ticker and the status bar from a named palette array
     * when the stored theme status is the string "true". The colour name is lowercased, so "Blue"
     * and "BLUE" both select R.array.blue. It must be non-null when the status is "true", or
     * toLowerCase throws.
     */
    private void applyThemeColor()
    {
        String theme_status,theme_color;
        TypedArray typedArray = null;
        theme_status = sessionHelper.getThemeStatus();
        theme_color = sessionHelper.getThemeColor();
        if ("true".equals(theme_status))
        {
            Resources resources = getResources();
            switch (theme_color.toLowerCase())
            {
                case "dark":
                    typedArray = resources.obtainTypedArray(R.array.dark);

                    break;
                case "light":
                    typedArray = resources.obtainTypedArray(R.array.light);
                    break;
                case "blue":
                    typedArray = resources.obtainTypedArray(R.array.blue);
                    break;
                case "red":
                    typedArray = resources.obtainTypedArray(R.array.red);
                    break;
                case "green":
                    typedArray = resources.obtainTypedArray(R.array.green);
                    break;
                case "pink":
                    typedArray = resources.obtainTypedArray(R.array.pink);
                    break;
                case "grey":
                    typedArray = resources.obtainTypedArray(R.array.grey);
                    break;
                case "brown":
                    typedArray = resources.obtainTypedArray(R.array.brown);
                    break;
                case "purple":
                    typedArray = resources.obtainTypedArray(R.array.purple);
                    break;
                case "orange":
                    typedArray = resources.obtainTypedArray(R.array.orange);
                    break;
                case "lime":
                    typedArray = resources.obtainTypedArray(R.array.lime);
                    break;
                // An unknown colour name leaves typedArray null, so the default layout colours
                // stay in place.
                default:
                    break;
            }

            if (typedArray != null)
            {
                // Index 0 of each palette holds the primary colour and index 2 the status bar
                // colour; both must be strings Color.parseColor accepts, such as "#RRGGBB", or it
                // throws IllegalArgumentException.
                String primaryColor = typedArray.getString(0);

                toolbar.setBackgroundColor(Color.parseColor(primaryColor));
                notifyText.setBackgroundColor(Color.parseColor(primaryColor));

                String statusBarColor = typedArray.getString(2);

                ColorStateList.valueOf(Color.parseColor(primaryColor));

                int current = Color.parseColor(statusBarColor);
                Window window = getWindow();
                // setStatusBarColor only takes effect while the window draws the system bar
                // backgrounds, so the flag is added first.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(current);



                // TypedArray is a shared resource and must be recycled after its values are read;
                // it is not used after this point.
                typedArray.recycle();
            }
        }
    }
    /**
     * Chooses the dialog's shape from the email status code in the session: "2" or "4" give a
     * non-cancelable dialog whose only button is Update. "0" and "3" add a Later button and allow
     * dismissal, with "3" swapping in a shorter message. Any other code returns without showing
     * anything.
     */
    private void showVerifyEmailDialog()
    {

        String userRole = sessionPrefs.getEmailStatus();
        AlertDialog.Builder verifyEmailDialog = new AlertDialog.Builder(SuHomeActivity.this);
        verifyEmailDialog.setTitle("!! Verify Your Email !!");
        verifyEmailDialog.setMessage("Dear user, Update and verify your Email Address now to get your fund transaction details");
        verifyEmailDialog.setPositiveButton("Update",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Update opens the profile screen in AccountDetails; this activity is not
                // finished, so back returns here.
                Intent intent = new Intent(SuHomeActivity.this,AccountDetails.class);
                intent.putExtra("request_type","my_profile");
                startActivity(intent);
            }
        });

        if ("2".equals(userRole) || ("4".equals(userRole)))
        {
            verifyEmailDialog.setCancelable(false);
        }
        else if("0".equals(userRole))
        {
            verifyEmailDialog.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                public void onClick (DialogInterface dialog, int clickedButton){
                    // Later only shows a reminder toast; the dialog is dismissed by the button and
                    // will be built again the next time onCreate runs.
                    Toast.makeText(getApplicationContext(),"You will get alert dialog often.Kindly update your email address", Toast.LENGTH_LONG).show();

                }
            });
            verifyEmailDialog.setCancelable(true);
        }
        else if ("3".equals(userRole))
        {
            verifyEmailDialog.setMessage("Verify your Email");
            verifyEmailDialog.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                public void onClick (DialogInterface dialog, int clickedButton){
                    Toast.makeText(getApplicationContext(),"You will get alert dialog often.Kindly verify your email address", Toast.LENGTH_LONG).show();

                }
            });
            verifyEmailDialog.setCancelable(true);
        }
        else
        {
            return;
        }
        verifyEmailDialog.show();
    }

    /**
     * Reads the stored push registration id from the "ah_firebase" preferences in private mode (0)
     * and logs it; a missing key logs null.
     */
    private void logRegistrationId()
    {
        SharedPreferences pref;
        pref = getApplicationContext().getSharedPreferences(
                "ah_firebase", 0);
        String regId = pref.getString("regId", null);

        Log.e(TAG, "Firebase reg id: " + regId);
    }

    /**
     * Order matters here. sessionPrefs must exist before the role is read and the header views
     * must be found before loadUserInfo fills them. The toolbar must be assigned before
     * applyThemeColor colours it, and the connectivity thread's refresh writes to views that are
     * already bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.su_activity_home);
        sessionHelper = new ThemePreferences(getApplicationContext());

        balanceText = findViewById(R.id.rechargeBalanceTextView);
        userModel = new UserRecord();
        appHelper = new DataHelper();
        drawerLayout = findViewById(R.id.drawerLayout);
        notifyIcon = findViewById(R.id.notify_icon);
        navigationView = findViewById(R.id.navigation);
        // A null tint list keeps the drawer icons in their own drawable colours instead of a
        // single tint.
        navigationView.setItemIconTintList(null);
        userDbHelper = new UserDbHelper(getApplicationContext());
        notifyText = findViewById(R.id.notifyID);
        notificationDao = new NotificationDbHelper(getApplicationContext());
        bankDao = new BankDbHelper(getApplicationContext());
        // A TextView only scrolls as a marquee while selected, when its layout uses marquee
        // ellipsizing.
        notifyText.setSelected(true);
        sessionPrefs = new SessionManager(getApplicationContext());

        View hView =  navigationView.getHeaderView(0);
        walletText = hView.findViewById(R.id.rechargebalance);
        nameText = hView.findViewById(R.id.nameOfUser);
        userTypeText = hView.findViewById(R.id.userType);
        mobileText = hView.findViewById(R.id.mobnoOfUser);

        notifyIcon.setOnClickListener(view -> openNotifications(view));

        userRole = sessionPrefs.getUserRole();

        if (!"1".equals(userRole)) {
            hideFundRequestMenu();
        }


        loadUserInfo();
        // Starts the background check; its refresh of balance and notifications arrives later on
        // the UI thread, not before onCreate finishes.
        checkConnectivity();


            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            // Replaces whatever is in containerView with a new HomeTabFragment4 each time onCreate
            // runs.
            fragmentTransaction.replace(R.id.containerView, new HomeTabFragment4()).commit();

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                // The drawer closes first for every item, including ones that start no screen.
                drawerLayout.closeDrawers();
                if (menuItem.getItemId() == R.id.usersMenu) {

                    Intent intent = new Intent(getApplicationContext(), UsersActivity.class);
                    startActivity(intent);
                    // The users, create-user and settings items finish this activity after
                    // starting their screen, so back from there does not return here; the other
                    // items leave it on the back stack.
                    finish();

                }
                if (menuItem.getItemId() == R.id.userscreate) {

                    Intent intent = new Intent(getApplicationContext(), CreateUserActivity.class);
                    startActivity(intent);
                    finish();

                }
                if (menuItem.getItemId() == R.id.fundrequest) {

                    Intent intent = new Intent(getApplicationContext(), ComplaintsActivity.class);
                    // The fund request and complaints items open the same ComplaintsActivity and
                    // differ only in the activity_type extra.
                    intent.putExtra("activity_type","fund_req");
                    startActivity(intent);

                }

                if (menuItem.getItemId() == R.id.ComplaintsMenu) {

                    Intent intent = new Intent(getApplicationContext(), ComplaintsActivity.class);
                    intent.putExtra("activity_type","comp_req");
                    startActivity(intent);

                }
                if (menuItem.getItemId() == R.id.acc_info) {

                    Intent intent = new Intent(getApplicationContext(), AccountDetails.class);
                    intent.putExtra("request_type","accounts_list");
                    intent.putExtra("title","Accounts Report");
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
                if (menuItem.getItemId() == R.id.rateUsMenu)
                {
                    AppUtils.openPlayStore(SuHomeActivity.this);
                }
                if (menuItem.getItemId() == R.id.logoutNav) {

                    logout();

                }
                if (menuItem.getItemId() == R.id.CommissionMenu) {

                    Intent intent = new Intent(getApplicationContext(), CommissionActivity.class);
                    startActivity(intent);

                }

                // Returning false tells NavigationView not to mark the tapped item as selected.
                return false;
            }
        });
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);



        // The toggle links the toolbar's navigation button to the drawer; syncState sets the icon
        // to match the drawer's current open or closed state.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout,toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        // One receiver serves both local broadcast actions. It is only created here; registration
        // happens in onResume and removal in onPause.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String title;
                // checking for type intent filter
                if (intent.getAction().equals("registrationComplete")) {
                    // On registrationComplete the device joins the "global" topic so topic-wide
                    // pushes reach it, then the stored registration id is logged.
                    FirebaseMessaging.getInstance().subscribeToTopic("global");

                    logRegistrationId();

                } else if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received
                    String message = intent.getStringExtra("message");
                    title = intent.getStringExtra("title");
                    AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(
                            SuHomeActivity.this);
                    // A push with no title gets the heading "Notification"; the dialog is not
                    // cancelable, so only Okay dismisses it.
                    alertDialog1.setTitle(title == null ? "Notification" : title);
                    alertDialog1.setMessage(message);
                    alertDialog1.setCancelable(false);
                    alertDialog1.setPositiveButton("Okay", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog1.show();
                }
            }
        };

        applyThemeColor();
        logRegistrationId();

        Log.d(TAG,"onCreate: SuHomeActivity");
        // Both dialogs may be shown in the same onCreate; the rating dialog, shown last, appears
        // above the email one.
        showVerifyEmailDialog();
        checkRating();



        // Tapping the ticker shows stored notification text as HTML. The loop overwrites
        // notification on each pass, so only the last row's text is shown, and an empty table
        // shows an empty string.
        notifyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("Update", "Notifications");
                String notification="";
                for(NotificationItem itm: notificationDao.getAllNotifications()){
                    String date = itm.getText();
                    notification = date;
                    Log.d(TAG, "onClick: notif "+notification);
                }

                AppUtils.showHtmlDialog(SuHomeActivity.this,"Notifications",notification);

            }
        });
    }

    /**
     * Opens AccountDetails in notifications mode, the same screen the profile dialog uses with a
     * different request_type.
     */
    private void openNotifications(View view)
    {
        Intent intent = new Intent(getApplicationContext(),AccountDetails.class);
        intent.putExtra("request_type","notifications");
        intent.putExtra("title","Notifications");
        startActivity(intent);

    }



    /**
     * Hides rather than removes the fund request item, so its id still resolves in the drawer
     * listener.
     */
    private void hideFundRequestMenu()
    {
        Menu nav_Menu = navigationView.getMenu();
        nav_Menu.findItem(R.id.fundrequest).setVisible(false);
    }
    /**
     * Clears the logged-in state and the saved username, password and PIN, empties the local user
     * table and resets the rating check before moving to SignInNew. Finishing this activity keeps
     * back from returning to the home screen.
     */
    private void logout() {
        ProgressDialog progressDialog;
        progressDialog = new ProgressDialog(SuHomeActivity.this);
        progressDialog.setMessage("Logging out...");
        sessionPrefs.setLoggedOut(true);
        sessionPrefs.setLoggedIn(false);
        sessionPrefs.setSavedUsername("");
        sessionPrefs.setSavedPassword("");
        sessionPrefs.setSavedPin("");
        userDbHelper.deleteAllUsers();
        sessionPrefs.setRatingCheck(false);

        Intent intent = new Intent(getApplicationContext(), SignInNew.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both handled items return true so the base class does not process them further.
        if (id == R.id.logOutBtn) {
            logout();
            return true;
        }
        if (id == R.id.refreshBtn)
        {
            // fetchNotifications clears the notification table synchronously before its request is
            // queued, so the displayNotifications call just below finds no rows and leaves the
            // ticker text as it was. The ticker is refreshed again from the response once it
            // arrives.
            fetchNotifications();
            fetchBalance(sessionPrefs.getUsername());
            displayNotifications();
            fetchBanks();
            checkAppVersion();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    @Override
    protected void onPause() {
        // Paired with the registrations in onResume so the receiver only gets broadcasts while
        // this screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // register registration complete receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("registrationComplete"));

        // register new push message receiver
        // by doing this, the activity will be notified each time a new message arrives
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("pushNotification"));
        // Runs on every resume, not just the first, so repeated trips back to this screen repeat
        // the initialisation.
        AppInitializer.initialize(getApplicationContext());
        String newCount = sessionPrefs.getNotificationCount();
        // The stored count must be a decimal integer string; anything else, including null or an
        // empty value, throws NumberFormatException here.
        int currentCount = Integer.parseInt(newCount);

        // The marker is visible only when lastNotificationCount is greater than the stored count;
        // with equal values, such as both 0, it is hidden.
        if (lastNotificationCount > currentCount)
        {
            findViewById(R.id.new_notification).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.new_notification).setVisibility(View.GONE);
        }

    }

    /**
     * Fills the drawer header from every row in the local user table. With several rows the last
     * one's values stay; with none the header keeps its layout text.
     */
    private void loadUserInfo()
    {

        Log.d("Reading Name", " from Database");
        List<UserRecord> userlist = userDbHelper.getAllUsers();
        for (UserRecord user: userlist) {

            nameText.setText(user.getName());
            String mobno = user.getMobile();
            mobileText.setText(mobno);
            String utype = user.getUserType();

            // The stored type must be non-null or equals throws. The exact strings
            // "super-distributor", "distributor" and "retailer" map to their labels, and anything
            // else, including a different case, blanks the label.
            if(utype.equals("super-distributor")) {
                userTypeText.setText(R.string.sudist_text);
            }
            else if(utype.equals("distributor")) {
                userTypeText.setText(R.string.dist_text);
            }
            else if(utype.equals("retailer")) {
                userTypeText.setText(R.string.retailer_text);
            }
            else
            {
                userTypeText.setText("");
            }

        }


    }
    /**
     * Clears the local notification table and then requests fresh notification strings. On a
     * "success" status it clears again, inserts one row per array element and refreshes the
     * ticker. If the request fails the table stays empty.
     */
    private void fetchNotifications(){

        notificationDao.deleteAllNotifications();
        Log.d("Update", "Notifications");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, new ApiUrls().notificationsUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String ResponseFromServer) {
                        Log.d("Notifications", "Response");
                        JSONObject obj = null;
                        try {
                            obj = new JSONObject(ResponseFromServer);
                            String sts = obj.getString("status");
                            if (sts.equals("success")) {

                                // The second clear drops any rows added between the request and
                                // this response, so the table holds exactly this response's array.
                                notificationDao.deleteAllNotifications();

                                JSONArray notificationArray = (JSONArray) obj.get("message");
                                for (int i = 0; i < notificationArray.length(); i++) {
                                    // Each array element must be a JSON string; another type makes
                                    // the cast throw ClassCastException, which the JSONException
                                    // handler does not catch.
                                    String notification = (String) notificationArray.get(i);
                                    NotificationItem newNotification = new NotificationItem(notification);
                                    notificationDao.addNotification(newNotification);
                                }
                                displayNotifications();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures surface as a long toast with Volley's error message.
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();

            }
        }
        ) {@Override
            protected Map<String, String> getParams() {
            Map<String, String> map = new HashMap<String, String>();
            map.put("username", "");
            map.put("token", AppController.fallbackTag);
            map.put("version_code", AppUtils.getFixedCode(SuHomeActivity.this));
            map.put("app_token", getResources().getString(R.string.def_token));
            map.put("user_mob",sessionPrefs.getMobile());




            return map;
        }
        };
        AppController.getInstance().addRequestWithTag(stringRequest, "req_notifications");

    }

    /**
     * Posts the given username to the balance endpoint. On a "success" status the message is saved
     * as the session balance and written to both balance views. For example, message "1500.00"
     * gives "Wallet Balance: LKR 1500.00" in the drawer header and "LKR 1500.00" on the home
     * screen.
     */
    private void fetchBalance(String username) {
        Log.d("Get", "balance");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, new ApiUrls().balanceUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String ResponseFromServer) {
                        Log.d("Response", ResponseFromServer);
                        JSONObject obj = null;
                        try {
                            obj = new JSONObject(ResponseFromServer);
                            String sts = obj.getString("status");
                            Log.d("Status :",sts);
                            if (sts.equals("success")) {
                               // The balance is kept as the server's string without parsing, so no
                               // numeric formatting or rounding is applied.
                               String bal = obj.getString("message");
                                Log.d("Balance :",bal);
                                sessionPrefs.setBalance(bal);
                                walletText.setText("Wallet Balance: LKR "+bal);
                                balanceText.setText("LKR "+bal);

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; both balance views keep their previous text.
                VolleyLog.e("volleyErr", error.getMessage());

            }
        }
        ) {@Override
            protected Map<String, String> getParams() {
            Map<String, String> map = new HashMap<String, String>();
            map.put("user_name", username);
            map.put("token", AppController.fallbackTag);
            map.put("version_code",  AppUtils.getFixedCode(SuHomeActivity.this));
            map.put("app_token", getResources().getString(R.string.def_token));
            map.put("user_mob",sessionPrefs.getMobile());


            return map;
        }
        };
        AppController.getInstance().addRequestWithTag(stringRequest, "req_balance");

    }
    /**
     * Called from the connectivity worker thread, so the toast is posted to the UI thread; the
     * error code is not shown to the user.
     */
    private void showNetworkError(int err)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),"Check your internet Connection / Server Not Responding. Tryagain",Toast.LENGTH_SHORT).show();
            }
        });

    }
    /**
     * Requests the bank list and, on a "success" status, adds one Bank2 row per object from its
     * "id" and "name" fields. Unlike notifications, the bank table is not cleared first. If an
     * object lacks either key, JSONException ends the loop, and banks already added stay in the
     * table.
     */
    private void fetchBanks(){
        Log.d("Update", "Banks");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, new ApiUrls().banksUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String ResponseFromServer) {
                        Log.d("Banks", "Response");
                        JSONObject obj = null;
                        try {
                            obj = new JSONObject(ResponseFromServer);
                            String sts = obj.getString("status");
                            if (sts.equals("success")) {

                                JSONArray bankArray = (JSONArray) obj.get("message");
                                for (int i = 0; i < bankArray.length(); i++) {
                                    JSONObject explrObject = bankArray.getJSONObject(i);
                                    String bankId = explrObject.getString("id");
                                    String bankName = explrObject.getString("name");
                                    Bank2 bank2 = new Bank2(bankId,bankName);
                                    bankDao.addBank(bank2);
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
        }
        ) {@Override
            protected Map<String, String> getParams() {
            Map<String, String> map = new HashMap<String, String>();
            map.put("pin", "105");


            return map;
        }
        };
        // The queue tag for this request is "req_eb_zone" rather than a bank-specific name.
        AppController.getInstance().addRequestWithTag(stringRequest, "req_eb_zone");
    }
    /**
     * Each non-null stored text is written to the ticker with every "<br>" removed, so the last
     * non-null row is what remains. For example, "Offer<br>today" shows as "Offertoday". An empty
     * table leaves the ticker unchanged.
     */
    private void displayNotifications()
    {
        Log.d("Update", "Notifications");
        for(NotificationItem itm: notificationDao.getAllNotifications()){
            String notification = itm.getText();
            if (notification != null)
            notifyText.setText(notification.replace("<br>",""));

        }
    }
    /**
     * Reached from the connectivity worker thread only after a 200 ping; it moves the balance
     * request and ticker update to the UI thread because both touch views. The status code passed
     * in is not used.
     */
    private void refreshOnUi(int err)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                fetchBalance(sessionPrefs.getUsername());


                // This shows whatever notifications are already in the local table; it does not
                // fetch new ones from the server.
                displayNotifications();

            }
        });


    }
}
