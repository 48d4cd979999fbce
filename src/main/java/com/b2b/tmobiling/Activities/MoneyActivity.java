package com.b2b.tmobiling.Activities;

import model.NotificationItem;
import model.UserRecord;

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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import api.ApiUrls;
import app.db.NotificationDbHelper;
import app.db.UserDbHelper;
import app.recharge.MoneyTransferTabsFragment;
import app.util.AppUtils;
import session.SessionManager;
import startup.AppInitializer;
import theme.ThemePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retailer money transfer (DMR) screen: hosts MoneyTransferTabsFragment under the drawer, the
 * balance header and the notification ticker. The hosted fragments look up the balance label,
 * the drawer header and the money transaction FAB on this layout.
 */
public class MoneyActivity extends AppCompatActivity {
    private static final String TAG = MoneyActivity.class.getSimpleName();

    DrawerLayout drawerLayout;
    NavigationView navigationView;
    SessionManager preferences;
    UserDbHelper userDatabase;
    NotificationDbHelper notificationDatabase;
    ThemePreferences themePreferences;

    TextView userNameView, mobileView, userTypeView, walletBalanceView, rechargeBalanceView, notifyText;

    private Toolbar toolbar;
    private BroadcastReceiver pushReceiver;
    String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money);

        themePreferences = new ThemePreferences(getApplicationContext());
        rechargeBalanceView = findViewById(R.id.rechargeBalanceTextView);
        notifyText = findViewById(R.id.notifyID);
        notifyText.setSelected(true);
        notificationDatabase = new NotificationDbHelper(getApplicationContext());

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.containerView, new MoneyTransferTabsFragment()).commit();

        drawerLayout = findViewById(R.id.drawerLayout);
        navigationView = findViewById(R.id.navigation);
        navigationView.setItemIconTintList(null);
        View header = navigationView.getHeaderView(0);
        userNameView = header.findViewById(R.id.nameOfUser);
        mobileView = header.findViewById(R.id.mobnoOfUser);
        walletBalanceView = header.findViewById(R.id.rechargebalance);
        userTypeView = header.findViewById(R.id.userType);

        preferences = new SessionManager(getApplicationContext());
        userDatabase = new UserDbHelper(getApplicationContext());
        userName = preferences.getUserName();
        loadUserInfo();
        checkInternetConnection();

        navigationView.setNavigationItemSelectedListener(this::onDrawerItemSelected);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        pushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("registrationComplete")) {
                    // registration finished: `global` topic for app wide notifications
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                    logRegistrationId();
                } else if (intent.getAction().equals("pushNotification")) {
                    String message = intent.getStringExtra("message");
                    String title = intent.getStringExtra("title");
                    AlertDialog.Builder builder = new AlertDialog.Builder(MoneyActivity.this);
                    builder.setTitle(title == null ? "Notification" : title);
                    builder.setMessage(message);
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

        logRegistrationId();
        applyThemeColors();
    }

    private void logRegistrationId() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        String regId = pref.getString("regId", null);
        Log.e(TAG, "Firebase reg id: " + regId);
    }

    private void applyThemeColors() {
        String enabled = themePreferences.getThemeEnabled();
        String themeColor = themePreferences.getThemeColor();
        if ("true".equals(enabled)) {
            Resources resources = getResources();
            TypedArray colors = null;
            switch (themeColor.toLowerCase()) {
                case "orange":
                    colors = resources.obtainTypedArray(R.array.orange);
                    break;
                case "red":
                    colors = resources.obtainTypedArray(R.array.red);
                    break;
                case "blue":
                    colors = resources.obtainTypedArray(R.array.blue);
                    break;
                case "green":
                    colors = resources.obtainTypedArray(R.array.green);
                    break;
                case "light":
                    colors = resources.obtainTypedArray(R.array.light);
                    break;
                case "lime":
                    colors = resources.obtainTypedArray(R.array.lime);
                    break;
                case "dark":
                    colors = resources.obtainTypedArray(R.array.dark);
                    break;
                case "pink":
                    colors = resources.obtainTypedArray(R.array.pink);
                    break;
                case "purple":
                    colors = resources.obtainTypedArray(R.array.purple);
                    break;
                case "grey":
                    colors = resources.obtainTypedArray(R.array.grey);
                    break;
                case "brown":
                    colors = resources.obtainTypedArray(R.array.brown);
                    break;
                case "skyblue":
                    colors = resources.obtainTypedArray(R.array.skyblue);
                    break;
            }
            if (colors != null) {
                // index 0: primary colour, index 2: status bar colour
                int color = Color.parseColor(colors.getString(0));
                toolbar.setBackgroundColor(color);
                notifyText.setBackgroundColor(color);
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(colors.getString(2)));
                colors.recycle();
            }
        }
    }

    private void loadUserInfo() {
        for (UserRecord userRecord : userDatabase.getAllUsers()) {
            userNameView.setText(userRecord.getName());
            mobileView.setText(userRecord.getMobile());
            String type = userRecord.getType();
            if ("super-distributor".equals(type)) {
                userTypeView.setText(R.string.sudist_text);
            } else if ("distributor".equals(type)) {
                userTypeView.setText(R.string.dist_text);
            } else if ("retailer".equals(type)) {
                userTypeView.setText(R.string.retailer_text);
            } else {
                userTypeView.setText("");
            }
        }
    }

    private boolean onDrawerItemSelected(MenuItem item) {
        drawerLayout.closeDrawers();
        // moneytransfer is this screen, so it has no case here.
        if (item.getItemId() == R.id.recharge) {
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
            finish();
        }
        if (item.getItemId() == R.id.utility) {
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            intent.putExtra("activity_type", "utility_open");
            startActivity(intent);
            finish();
        }
        if (item.getItemId() == R.id.CommissionMenu) {
            startActivity(new Intent(getApplicationContext(), CommissionActivity.class));
        }
        if (item.getItemId() == R.id.fundrequest) {
            Intent intent = new Intent(getApplicationContext(), ComplaintsActivity.class);
            intent.putExtra("activity_type", "fund_req_ret");
            startActivity(intent);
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
        if (item.getItemId() == R.id.rateUsMenu) {
            AppUtils.openPlayStore(this);
        }
        if (item.getItemId() == R.id.logoutNav) {
            logout();
        }
        return false;
    }

    private void logout() {
        preferences.setLoggedIn(false);
        preferences.setUserName("");
        preferences.setUserMobile("");
        preferences.setSessionFlag(false);
        userDatabase.deleteAllUsers();
        notificationDatabase.deleteAllNotifications();
        startActivity(new Intent(getApplicationContext(), SignInNew.class));
        finish();
    }

    /**
     * The drawer item that opened this screen finished the home screen, so back opens the home
     * screen the session uses, as sign-in does.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (preferences.isHomeScreenEnabled()) {
            startActivity(new Intent(getApplicationContext(), HomeScreenActivity.class));
        } else {
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.logOutBtn) {
            preferences.setLoggedIn(false);
            userDatabase.deleteAllUsers();
            startActivity(new Intent(getApplicationContext(), SignInNew.class));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Balance and notifications are refreshed only when a network is present and the ping returns
     * 200.
     */
    private void checkInternetConnection() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean connected = AppUtils.isNetworkConnected(getApplicationContext());
                final int code = AppUtils.pingServer(getApplicationContext());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (connected && code == 200) {
                            requestBalance(userName);
                            updateNotifications();
                        } else {
                            Toast.makeText(getApplicationContext(), "Check your internet Connection / Server Not Responding. Tryagain", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    private void updateNotifications() {
        // The last stored notification stays in the ticker.
        for (NotificationItem item : notificationDatabase.getAllNotifications()) {
            String text = item.getMessage();
            if (text != null) {
                notifyText.setText(text.replace("<br>", ""));
            }
        }
    }

    private void requestBalance(final String username) {
        StringRequest strReq = new StringRequest(Request.Method.POST, new ApiUrls().balanceUrl,
                this::onBalanceResponse, MoneyActivity::onVolleyError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", username);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(MoneyActivity.this));
                params.put("app_token", MoneyActivity.this.getResources().getString(R.string.def_token));
                params.put("user_mob", preferences.getUserMobile());
                return params;
            }
        };
        AppController.getInstance().addRequestWithTag(strReq, "req_balance");
    }

    private void onBalanceResponse(String response) {
        Log.d("Response", response);
        try {
            JSONObject resp = new JSONObject(response);
            if (resp.getString("status").equals("success")) {
                String balance = resp.getString("message");
                preferences.setBalance(balance);
                walletBalanceView.setText("Wallet Balance: LKR " + balance);
                rechargeBalanceView.setText("LKR " + balance);
            } else {
                Toast.makeText(getApplicationContext(), "Problem while getting balance", Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void onVolleyError(VolleyError error) {
        VolleyLog.e("volleyErr", error.getMessage());
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter("registrationComplete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter("pushNotification"));
        AppInitializer.initialize(getApplicationContext());
    }
}
