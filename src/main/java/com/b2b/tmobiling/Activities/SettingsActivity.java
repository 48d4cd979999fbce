/*
 * Settings screen that hosts a SettingsFragment, shows stored notification text in a banner,
 * colors the toolbar, banner and status bar from saved theme preferences, and reacts to local
 * broadcasts. onCreate builds the helpers and starts a background check of the network and server;
 * when both are fine, the notification database is read on the UI thread to fill the banner. The
 * broadcast receiver is built in onCreate, registered in onResume and unregistered in onPause, so
 * broadcasts are handled only while the activity is in the foreground. Back navigation opens one
 * of three home screens, chosen by the session's user type.
 */
package com.b2b.tmobiling.Activities;

import model.NotificationItem;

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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.b2b.tmobiling.R;
import com.google.firebase.messaging.FirebaseMessaging;

import app.db.NotificationDbHelper;
import app.db.UserDbHelper;
import app.recharge.SettingsFragment;
import app.util.AppUtils;
import theme.ThemePreferences;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import session.SessionManager;
import startup.AppInitializer;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Objects;

public class SettingsActivity extends AppCompatActivity {
    UserDbHelper dataHelper;
    NotificationDbHelper notificationDb;
    Fragment settingsFragment;
    TextView notifyText;
    SessionManager userSession;
    ThemePreferences themeSettings;
    private Toolbar toolbar;
    private static final String logTag = "SettingsActivity";
    private BroadcastReceiver notificationReceiver;

    @Override
    protected void onPause() {
        // One unregister call removes the receiver for both filters it was registered with in
        // onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver is registered once per action, so onReceive sees both actions and
        // branches on the action string. notificationReceiver is assigned in onCreate, which
        // always runs before onResume.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter("registrationComplete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter("pushNotification"));
        AppInitializer.initialize(getApplicationContext());
    }

    private void checkServerStatus() {
        // The connectivity and ping checks run on a new thread, so every UI work they trigger is
        // posted back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean networkConnected = AppUtils.isNetworkConnected(getApplicationContext());
                int serverStatus = AppUtils.pingServer(getApplicationContext());

                // Both conditions must hold: a connected network whose ping returns 503, for
                // example, still takes the error branch.
                if (networkConnected && serverStatus == HttpURLConnection.HTTP_OK) {
                    // Both network is connected and server is responding properly
                    showNotificationsUi();
                } else {
                    showConnectionError();
                }
            }
        }).start();
    }

    private void applyTheme() {
        // The theme applies only when the stored flag is exactly the string "true"; any other
        // value leaves the default colors.
        String themeEnabled = themeSettings.isThemeEnabled();
        String themeColor = themeSettings.getThemeColor();

        if ("true".equals(themeEnabled)) {
            Resources resources = getResources();
            TypedArray typedArray = null;

            // Matching ignores case, so a stored "SkyBlue" selects R.array.skyblue; a name not
            // listed leaves typedArray null and nothing is recolored.
            switch (themeColor.toLowerCase()) {
                case "red":
                    typedArray = resources.obtainTypedArray(R.array.red);
                    break;
                case "orange":
                    typedArray = resources.obtainTypedArray(R.array.orange);
                    break;
                case "green":
                    typedArray = resources.obtainTypedArray(R.array.green);
                    break;
                case "blue":
                    typedArray = resources.obtainTypedArray(R.array.blue);
                    break;
                case "lime":
                    typedArray = resources.obtainTypedArray(R.array.lime);
                    break;
                case "purple":
                    typedArray = resources.obtainTypedArray(R.array.purple);
                    break;
                case "pink":
                    typedArray = resources.obtainTypedArray(R.array.pink);
                    break;
                case "skyblue":
                    typedArray = resources.obtainTypedArray(R.array.skyblue);
                    break;
                case "brown":
                    typedArray = resources.obtainTypedArray(R.array.brown);
                    break;
                case "dark":
                    typedArray = resources.obtainTypedArray(R.array.dark);
                    break;
                case "grey":
                    typedArray = resources.obtainTypedArray(R.array.grey);
                    break;
                case "light":
                    typedArray = resources.obtainTypedArray(R.array.light);
                    break;
            }

            if (typedArray != null) {
                // Entry 0 of the color array is the primary color, used for both the toolbar and
                // the banner; entry 2 colors the status bar.
                String primaryColorHex = typedArray.getString(0);
                toolbar.setBackgroundColor(Color.parseColor(primaryColorHex));
                notifyText.setBackgroundColor(Color.parseColor(primaryColorHex));

                ColorStateList.valueOf(Color.parseColor(primaryColorHex));

                String statusBarColorHex = typedArray.getString(2);
                int statusBarColor = Color.parseColor(statusBarColorHex);

                Window window = getWindow();
                // Without this flag the window does not draw the status bar background, and
                // setStatusBarColor has no visible effect.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(statusBarColor);

                // Recycling releases the typed array, so it has to stay after the last getString
                // call.
                typedArray.recycle();
            }
        }
    }

    // Log FCM Registration ID
    private void logFirebaseRegId() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        // Returns null when no id has been stored yet, which is then logged as "null".
        String regId = pref.getString("regId", null);
        Log.e(logTag, "Firebase reg id: " + regId);
    }

    private void showConnectionError() {
        // A toast has to be shown from the UI thread, and this method is called from the worker
        // thread in checkServerStatus.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "Check your internet Connection / Server Not Responding. Try" +
                        "again", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showNotifications(){
        Log.d("Update", "Notifications");
        List<NotificationItem> notificationList = notificationDb.getAllNotifications();
        // Each message overwrites the banner text, so after the loop it shows the last non-null
        // message in list order; an empty list leaves the text unchanged.
        for (NotificationItem notificationItem : notificationList) {
            String message = notificationItem.getMessage();
            if (message != null) {
                // Line-break tags are removed without a space, so "Hi<br>there" becomes "Hithere".
                message = message.replace("<br>", "");
                notifyText.setText(message);
            }
        }
    }

    private void showNotificationsUi(){
        // Called from the worker thread, so the database read and the banner update are moved to
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNotifications();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent homeIntent;

        // The comparison is case-sensitive; a null or any other user type goes to SuHomeActivity,
        // and retailers are split by isHomeScreenUser.
        if ("retailer".equals(userSession.getUserType())) {
            // Retailer user, handle retailer-specific logic
            if (userSession.isHomeScreenUser()) {
                homeIntent = new Intent(getApplicationContext(), HomeScreenActivity.class);
            } else {
                homeIntent = new Intent(getApplicationContext(), HomeActivity.class);
            }
        } else {
            // Any other user type
            homeIntent = new Intent(getApplicationContext(), SuHomeActivity.class);
        }

        startActivity(homeIntent);
        // The current screen is closed after the home screen starts, so going back from home does
        // not return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        themeSettings = new ThemePreferences(getApplicationContext());
        toolbar = findViewById(R.id.toolbar);
        notifyText = (TextView) findViewById(R.id.notifyID);
        // A TextView runs its marquee scroll, when the layout enables it, only while it is
        // selected.
        notifyText.setSelected(true);
        dataHelper = new UserDbHelper(getApplicationContext());
        notificationDb = new NotificationDbHelper(getApplicationContext());
        userSession = new SessionManager(getApplicationContext());
        // The check must stay after notificationDb and notifyText are set, because its success
        // path uses both.
        checkServerStatus();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a restore the framework has already re-created the fragment, so it is looked up by
        // tag before creating one.
        settingsFragment = fragmentManager.findFragmentByTag("SettingsTag");

        // Adding only when no fragment was found keeps a second copy from being stacked into
        // containerView.
        if (settingsFragment == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            settingsFragment = new SettingsFragment();
            // The fragment is added with the "SettingsTag" tag, so the lookup above finds it after
            // a restore.
            transaction.add(R.id.containerView, settingsFragment, "SettingsTag");
            transaction.commit();
        }

        // The receiver is only built here; it starts receiving once onResume registers it.
        notificationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // checking for type intent filter
                if (Objects.equals(intent.getAction(), "registrationComplete")) {
                    // registration completed
                    // now subscribe to `global` topic to receive app wide notifications
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                    // Logs the stored id right after registration completes.
                    logFirebaseRegId();

                } else if (Objects.equals(intent.getAction(), "pushNotification")) {
                    // new push notification is received
                    String message = intent.getStringExtra("message");
                    String alertTitle = intent.getStringExtra("title");
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    // Falls back to "Notification" when the broadcast carries no title.
                    builder.setTitle(alertTitle != null ? alertTitle : "Notification");
                    builder.setMessage(message);
                    // The dialog cannot be dismissed by back or an outside tap; only the "Okay"
                    // button closes it, and its listener does nothing more.
                    builder.setCancelable(false);
                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog alert = builder.show();
                }
            }
        };

        // Runs after toolbar and notifyText are looked up, since it colors both.
        applyTheme();
        // Logs whatever registration id is already stored at startup, before any registration
        // broadcast arrives.
        logFirebaseRegId();
    }
}
