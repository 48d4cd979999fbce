/*
 * Shows one account screen: it displays the wallet balance and a scrolling notification line,
 * applies the saved theme colour, and hosts a single fragment chosen from the "request_type"
 * extra. onCreate wires the views and helpers, then asks the server for the balance, refreshes the
 * notification text and starts a background connectivity check that fetches the balance again when
 * it succeeds. The request type is mapped to a number and then to a fragment or to another
 * activity. One receiver, registered in onResume and removed in onPause, handles FCM registration
 * and push-alert broadcasts while the screen is in the foreground.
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
import android.view.View;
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

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;

import api.ApiUrls;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.db.NotificationDbHelper;
import app.db.UserDbHelper;
import app.recharge.BillPayTabsFragment;
import app.recharge.HomeTabsFragment;
import app.recharge.TransactionTabsFragment2;
import fragments.ChallanFragment;
import app.recharge.ChangePasswordFragment;
import app.recharge.CommissionFragment;
import app.recharge.ComplaintStatusFragment;
import app.recharge.HomeTabFragment5;
import app.recharge.CustomerCareFragment;
import app.recharge.FastagTabFragment;
import app.recharge.HomeTabFragment2;
import app.recharge.LedgerFragment;
import app.recharge.LedgerFragment2;
import app.recharge.LedgerReportFragment2;
import app.recharge.MyParentsFragment;
import app.recharge.NotificationReportFragment;
import app.recharge.TransactionTabsFragment;
import app.recharge.ProfileFragment;
import app.recharge.RechargeTabsFragment;
import app.recharge.RechargeTabFragment;
import app.recharge.ReceiptFragment;
import app.recharge.TnebTabFragment;
import app.recharge.TnebTransactionFragment;
import app.recharge.TransactionStatusFragment2;
import app.recharge.TransactionStatusFragment4;
import app.recharge.UserLedgerFragment;
import app.recharge.WalletReportFragment;
import model.NotificationItem;
import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import session.SessionManager;
import startup.AppInitializer;
import theme.ThemePreferences;
import app.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountDetails extends AppCompatActivity {

    private static final String LOG_TAG = HomeActivity.class.getSimpleName();
    TextView rechargeBalanceText;
    SessionManager userPrefs;
    /**
     * Despite its name this holds the local user database helper; the preference-backed session is
     * userPrefs. Its rows are wiped with deleteAllUsers when the balance call reports a failed
     * session.
     */
    UserDbHelper sessionManager;
    Bundle intentExtras;
    /**
     * Null when onCreate runs; set only by the request-type switch and added to the container only
     * if non-null, so types 24, 25 and unknown types leave the container empty.
     */
    Fragment currentFragment;
    NotificationDbHelper notificationStore;
    TextView notifyText;
    /**
     * toId is assigned only for the "accounts_info" request type.
     */
    String accountStatus, toId;
    String userName;
    private Toolbar toolbar;
    private ThemePreferences themePrefs;
    /**
     * Created in onCreate, registered for two actions in onResume and unregistered in onPause, so
     * broadcasts are handled only while the activity is resumed.
     */
    private BroadcastReceiver notificationReceiver;

    /**
     * Runs the network check and server ping on a new worker thread, off the main thread. Both
     * branches go back to the UI thread through runOnUiThread helpers, because they touch views,
     * start a request or show a Toast.
     */
    private void checkInternetInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isNet = AppUtils.isNetworkConnected(getApplicationContext());
                int responseCode = AppUtils.pingServer(getApplicationContext());

                // A reload needs both a connected network and a ping result of exactly 200; for
                // example, connected with a ping of 503 shows the error toast and skips the
                // balance refresh.
                if (isNet && responseCode == 200) {
                    reloadBalanceOnUiThread(responseCode);
                } else {
                    showConnectionError(responseCode);
                }
            }
        }).start();
    }

    /**
     * Does nothing unless the stored flag is the literal string "true". The colour name is
     * lowercased directly, so getThemeColor must not return null while the theme is active.
     */
    private void applyThemeColor() {
        String themeActive = themePrefs.getThemeActive();
        String themeColor = themePrefs.getThemeColor();

        if ("true".equals(themeActive)) {
            TypedArray colorSet = null;

            Resources resources = getResources();

            // Matching ignores case; for example, "Blue" becomes "blue" and selects R.array.blue.
            // A name that matches no case leaves colorSet null.
            switch (themeColor.toLowerCase()) {

                case "red":
                    colorSet = resources.obtainTypedArray(R.array.red);
                    break;
                case "blue":
                    colorSet = resources.obtainTypedArray(R.array.blue);

                    break;
                case "green":
                    colorSet = resources.obtainTypedArray(R.array.green);

                    break;
                case "light":
                    colorSet = resources.obtainTypedArray(R.array.light);

                    break;
                case "dark":
                    colorSet = resources.obtainTypedArray(R.array.dark);

                    break;
                case "orange":
                    colorSet = resources.obtainTypedArray(R.array.orange);

                    break;
                case "pink":
                    colorSet = resources.obtainTypedArray(R.array.pink);

                    break;
                case "purple":
                    colorSet = resources.obtainTypedArray(R.array.purple);

                    break;
                case "grey":
                    colorSet = resources.obtainTypedArray(R.array.grey);

                    break;
                case "lime":
                    colorSet = resources.obtainTypedArray(R.array.lime);

                    break;
                case "brown":
                    colorSet = resources.obtainTypedArray(R.array.brown);

                    break;
            }

            // Null here means the colour name was unrecognised, and the default colours stay in
            // place.
            if (colorSet != null) {
                // Entry 0 of each colour array is the primary colour for the toolbar and the
                // notification strip.
                String primary = colorSet.getString(0);

                // Apply to toolbar and text view
                toolbar.setBackgroundColor(Color.parseColor(primary));
                notifyText.setBackgroundColor(Color.parseColor(primary));

                ColorStateList stateList = ColorStateList.valueOf(Color.parseColor(primary));

                // Status bar
                int statusColor = Color.parseColor(colorSet.getString(2));
                Window window = getWindow();
                // setStatusBarColor only takes effect when the window draws the system bar
                // backgrounds, so this flag is added first.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(statusColor);

                // Recycled only after the last read from the array, since a TypedArray cannot be
                // read once it is recycled.
                colorSet.recycle();

                ColorStateList colorList = new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_checked},
                                new int[]{android.R.attr.state_checked}
                        },
                        new int[]{
                                Color.parseColor("#cccccc"), // Unchecked
                                Color.parseColor(primary)    // Checked
                        }
                );
            }
        }
    }

    /**
     * Reads the stored FCM registration id from the "ah_firebase" preferences, which is null if
     * none was saved, and logs it. Called from onCreate and again when a "registrationComplete"
     * broadcast arrives.
     */
    private void logFirebaseRegId() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        String regId = pref.getString("regId", null);
        Log.e(LOG_TAG, "Firebase reg id: " + regId);
    }

    /**
     * POSTs form parameters to the balance URL through the shared Volley queue. A "success" status
     * puts the balance in the "message" field. Any other status is treated as an expired session:
     * credentials, user rows and notifications are cleared and the user is sent to sign-in.
     * Network errors are only logged.
     */
    private void fetchBalance(final String userName) {
        Log.d("Get", "balance");
        ApiUrls AppUrl = new ApiUrls();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppUrl.balanceUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Response", response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    // getString throws JSONException when "status" is missing; that exception is
                    // caught below, so a malformed reply only prints a stack trace and leaves the
                    // screen unchanged.
                    String status = jObj.getString("status");

                    Log.d("Status :", status);
                    // For example, {"status":"success","message":"1250.00"} stores "1250.00" in
                    // userPrefs and shows "LKR 1250.00".
                    if (status.equals("success")) {
                        String balance = jObj.getString("message");

                        Log.d("Balance :", balance);

                        userPrefs.setBalance(balance);
                        rechargeBalanceText.setText("LKR " + balance);
                    } else {
                        Toast.makeText(AccountDetails.this, "Session Expired Kindly Login Again", Toast.LENGTH_LONG).show();

                        final ProgressDialog progressDialog = new ProgressDialog(AccountDetails.this.getApplicationContext());
                        progressDialog.setMessage("Logging out...");
                        // Clears the login flag, the saved name, password and token, and the
                        // remember-login flag, so the sign-in screen does not log the user back in
                        // automatically.
                        userPrefs.setLoggedIn(false);
                        userPrefs.setSavedUserName("");
                        userPrefs.setSavedPassword("");
                        userPrefs.setSavedToken("");
                        userPrefs.setRememberLogin(false);
                        sessionManager.deleteAllUsers();
                        notificationStore.deleteAllNotifications();
                        Intent intent = new Intent(getApplicationContext(), SignInNew.class);
                        // finish only schedules this activity for destruction, so startActivity on
                        // the next line still opens the sign-in screen.
                        finish();
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("volleyErr", error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body, so the mobile number is read
                // from userPrefs at send time, not when fetchBalance was called.
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                // The token sent here comes from a static AppController field, not from the token
                // saved in userPrefs.
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(AccountDetails.this));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", userPrefs.getUserMobile());
                return params;
            }
        };
        AppController.getInstance().addRequestWithTag(strReq, "req_balance");
    }

    /**
     * Posted to the UI thread because the caller runs on the worker thread started by
     * checkInternetInBackground.
     */
    private void showConnectionError(int responseCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(
                        getApplicationContext(),
                        "Check your internet Connection / Server Not Responding. Tryagain",
                        Toast.LENGTH_SHORT
                ).show();
            }
        });
    }

    /**
     * Each stored message overwrites the text view in turn, so the last non-null message wins; for
     * example, ["Hi<br>there", null] shows "Hithere". An empty store leaves the text unchanged.
     */
    private void refreshNotifications() {
        Log.d("Update", "Notifications");
        for (NotificationItem item : notificationStore.getAllNotifications()) {
            String message = item.getMessage();
            if (message != null) {
                notifyText.setText(message.replace("<br>", ""));
            }
        }
    }

    /**
     * Called from the worker thread; both steps run on the UI thread because they update views.
     */
    private void reloadBalanceOnUiThread(int responseCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the userName field captured in onCreate, not a fresh read from preferences.
                fetchBalance(userName);
                refreshNotifications();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The status is read again on every press, so a change saved in preferences takes effect
        // without restarting the activity. For "2" or "4", back is swallowed and an indefinite
        // snackbar is shown; its empty Okay action only dismisses the snackbar.
        accountStatus = userPrefs.getAccountStatus();
        if ("2".equals(accountStatus) || "4".equals(accountStatus)) {
            Snackbar.make(notifyText, "Verify your Email to continue", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Okay", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    })
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide rechargeBalanceTextView, notifyID, toolbar and containerView,
        // since all of them are looked up and used below.
        setContentView(R.layout.activity_changepassword);

        rechargeBalanceText = (TextView) findViewById(R.id.rechargeBalanceTextView);
        sessionManager = new UserDbHelper(getApplicationContext());

        intentExtras = getIntent().getExtras();
        notifyText = (TextView) findViewById(R.id.notifyID);
        themePrefs = new ThemePreferences(getApplicationContext());
        // A TextView set to marquee in its layout scrolls only while it is selected.
        notifyText.setSelected(true);
        userPrefs = new SessionManager(getApplicationContext());
        userName = userPrefs.getUserName();
        notificationStore = new NotificationDbHelper(getApplicationContext());

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Must follow the creation of userPrefs and notificationStore, which these calls use. When
        // the background check succeeds it requests the balance again, so two balance requests can
        // be sent at startup.
        fetchBalance(userPrefs.getUserName());
        refreshNotifications();
        checkInternetInBackground();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Always true at this point, because nothing assigns currentFragment before this line.
        if (currentFragment == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();


            // With no extras, no fragment is chosen and the container stays empty.
            if (intentExtras != null) {
                String requestType = intentExtras.getString("request_type");

                Log.d(LOG_TAG, "onCreate: request_type " + requestType);
                // The title extra is applied first; a later case may set it again, or replace it,
                // as "recharge_report" does with "Reports".
                if (requestType != null) {
                    String title = intentExtras.getString("title");
                    toolbar.setTitle(title);
                    // Two steps: the string is mapped to a number here, and the number picks the
                    // screen below. An unrecognised string leaves -1, which matches no case.
                    int requestTypeInt = -1;
                    switch (requestType) {
                        case "my_profile":
                            requestTypeInt = 0;
                            break;
                        case "eb_report":
                            requestTypeInt = 1;
                            break;
                        case "recharge_report":
                            requestTypeInt = 2;
                            break;
                        case "others":
                            requestTypeInt = 3;
                            break;
                        case "change_password":
                            requestTypeInt = 4;
                            break;
                        case "payment_report":
                            requestTypeInt = 5;
                            break;
                        case "user_ledger":
                            requestTypeInt = 6;
                            break;
                        case "money_transfer_report":
                            requestTypeInt = 7;
                            break;
                        case "prepaid":
                            requestTypeInt = 8;
                            break;
                        case "tneb":
                            requestTypeInt = 9;
                            break;
                        case "cashsend":
                            requestTypeInt = 10;
                            break;
                        case "accounts_info":
                            requestTypeInt = 11;
                            break;
                        case "accounts_list":
                            requestTypeInt = 12;
                            break;
                        case "contact_us":
                            requestTypeInt = 13;
                            break;
                        case "cashwithdraw":
                            requestTypeInt = 14;
                            break;
                        case "challon":
                            requestTypeInt = 15;
                            break;
                        case "register_complaint":
                            requestTypeInt = 16;
                            break;
                        case "bank_details":
                            requestTypeInt = 17;
                            break;
                        case "fast_tag":
                            requestTypeInt = 18;
                            break;
                        case "receipt":
                            requestTypeInt = 19;
                            break;
                        case "reports":
                            requestTypeInt = 20;
                            break;
                        case "trans_history":
                            requestTypeInt = 21;
                            break;
                        case "ledger_report":
                            requestTypeInt = 22;
                            break;
                        case "notifications":
                            requestTypeInt = 23;
                            break;
                        case "payment_gateway":
                            requestTypeInt = 24;
                            break;
                        case "request_for_fund":
                            requestTypeInt = 25;
                            break;
                        case "commissions":
                            requestTypeInt = 26;
                            break;
                        case "open_bbps":
                            requestTypeInt = 27;
                            break;
                        case "list_complaint":
                            requestTypeInt = 28;
                            break;
                        case "parent_details":
                            requestTypeInt = 29;
                            break;

                    }

                    Intent intent;
                    // Cases 24 and 25 start another activity instead of choosing a fragment; this
                    // activity stays open with an empty container underneath.
                    switch (requestTypeInt) {
                        case 0:
                            currentFragment = new ProfileFragment();
                            toolbar.setTitle(intentExtras.getString("title"));
                            break;
                        case 1:
                            currentFragment = new TnebTransactionFragment();
                            break;
                        case 2:
                            Log.d(LOG_TAG, "onCreate: request_type1 " + requestType);
                            toolbar.setTitle("Reports");
                            currentFragment = new RechargeTabsFragment();
                            break;
                        case 3:
                            currentFragment = new TransactionTabsFragment();
                            break;
                        case 4:
                            currentFragment = new ChangePasswordFragment();
                            toolbar.setTitle(intentExtras.getString("title"));
                            break;
                        case 5:
                            currentFragment = new WalletReportFragment();
                            break;
                        case 6:
                            toolbar.setTitle(intentExtras.getString("title"));
                            currentFragment = new UserLedgerFragment();
                            break;
                        case 7:
                            currentFragment = new TransactionStatusFragment4();
                            break;
                        case 8:
                            Log.d(LOG_TAG, "onCreate: request_type1 " + requestType);
                            currentFragment = new RechargeTabFragment();
                            break;
                        case 9:
                            currentFragment = new TnebTabFragment();
                            break;
                        case 10:
                            Log.d(LOG_TAG, "onCreate: request_type1 " + requestType);
                            currentFragment = new HomeTabsFragment();
                            break;
                        case 11:
                            toolbar.setTitle(intentExtras.getString("title"));
                            // The whole extras bundle, including "to_id", is passed to the ledger
                            // fragment as its arguments.
                            toId = intentExtras.getString("to_id");
                            intentExtras.putString("to_id", toId);
                            currentFragment = new LedgerFragment();
                            currentFragment.setArguments(intentExtras);
                            break;
                        case 12:
                            toolbar.setTitle(intentExtras.getString("title"));
                            currentFragment = new LedgerFragment2();
                            break;
                        case 13:
                            currentFragment = new CustomerCareFragment();
                            break;
                        case 14:
                            Log.d(LOG_TAG, "onCreate: request_type1 " + requestType);
                            currentFragment = new TransactionTabsFragment2();
                            break;
                        case 15:
                            currentFragment = new ChallanFragment();
                            break;
                        case 16:
                            currentFragment = new HomeTabFragment5();
                            break;
                        case 17:
                            currentFragment = new CommissionFragment();
                            break;
                        case 18:
                            currentFragment = new FastagTabFragment();
                            break;
                        // The receipt view hides the toolbar and the notification strip and
                        // receives all extras as fragment arguments.
                        case 19:
                            toolbar.setTitle(intentExtras.getString("title"));
                            toolbar.setVisibility(View.GONE);
                            notifyText.setVisibility(View.GONE);
                            Log.d(LOG_TAG, "onCreate: " + intentExtras);
                            currentFragment = new ReceiptFragment();
                            currentFragment.setArguments(intentExtras);
                            break;
                        case 20:
                            currentFragment = new HomeTabFragment2();
                            break;
                        case 21:
                            currentFragment = new TransactionStatusFragment2();
                            break;
                        case 22:
                            currentFragment = new LedgerReportFragment2();
                            break;
                        case 23:
                            currentFragment = new NotificationReportFragment();
                            toolbar.setTitle(intentExtras.getString("title"));
                            break;
                        case 24:
                            intent = new Intent(getApplicationContext(), AddWalletActivity.class);
                            startActivity(intent);
                            break;
                        case 25:
                            intent = new Intent(getApplicationContext(), ComplaintsActivity.class);
                            // ComplaintsActivity gets the mode "fund_req_ret" through the
                            // "activity_type" extra.
                            intent.putExtra("activity_type", "fund_req_ret");
                            startActivity(intent);
                            break;
                        case 26:
                            currentFragment = new CommissionFragment();
                            break;
                        case 27:
                            currentFragment = new BillPayTabsFragment();
                            // The bill-pay tabs receive the full extras bundle, as in cases 11 and
                            // 19.
                            currentFragment.setArguments(intentExtras);
                            break;
                        case 28:
                            currentFragment = new ComplaintStatusFragment();
                            break;
                        case 29:
                            currentFragment = new MyParentsFragment();
                            toolbar.setTitle(intentExtras.getString("title"));
                            break;
                    }
                }



            }
            // add rather than replace is used because the container holds nothing yet in this code
            // path.
            if (currentFragment != null) {
                transaction.add(R.id.containerView, currentFragment);
                transaction.commit();
            }
        }


        // A "registrationComplete" broadcast subscribes this device to the "global" FCM topic and
        // logs the registration id. A "pushNotification" broadcast shows its title and message in
        // a dialog.
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("registrationComplete")) {
                    FirebaseMessaging.getInstance()
                            .subscribeToTopic("global");
                    logFirebaseRegId();
                } else if (intent.getAction().equals("pushNotification")) {
                    // Show popup alert for new notification
                    String message = intent.getStringExtra("message");
                    String title = intent.getStringExtra("title");

                    AlertDialog.Builder alert = new AlertDialog.Builder(AccountDetails.this);
                    // A missing title falls back to "Notification"; a missing message gives an
                    // empty dialog body.
                    alert.setTitle(title == null ? "Notification" : title);
                    alert.setMessage(message);
                    // The dialog cannot be dismissed with back or an outside tap; the positive
                    // button, which dismisses by default, is the only way to close it.
                    alert.setCancelable(false);
                    alert.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alert.show();
                }
            }
        };

        // Apply selected theme color from preferences
        applyThemeColor();

        // Log Firebase registration token (if available)
        logFirebaseRegId();
    }

    @Override
    protected void onPause() {
        // A single unregisterReceiver call removes both filter registrations made in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver is registered under two filters, one per action, and onReceive tells
        // them apart by the intent action.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter("registrationComplete")
        );

        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("pushNotification"));
        // Runs on every resume, not only on the first start.
        AppInitializer.initialize(getApplicationContext());

    }

}
