/*
 * Shows CreateUserFragment under a themed toolbar and returns to UsersActivity when Back is
 * pressed. onCreate places the fragment, starts a background reachability check that shows a toast
 * on failure, builds a local broadcast receiver and then applies the stored theme. The receiver is
 * registered in onResume and removed in onPause. It subscribes to the global Firebase topic on
 * registrationComplete and shows a modal dialog on pushNotification.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import startup.AppInitializer;
import theme.ThemePreferences;
import app.recharge.CreateUserFragment;
import app.util.AppUtils;

import com.b2b.tmobiling.R;
import com.google.firebase.messaging.FirebaseMessaging;

public class CreateUserActivity extends AppCompatActivity {
    private static final String TAG = HomeActivity.class.getSimpleName();
    FragmentManager supportFragmentManager;
    FragmentTransaction fragmentTransaction;
    /**
     * Created in onCreate and placed in containerView.
     */
    CreateUserFragment createUserFragment;
    private Toolbar toolbar;
    private ThemePreferences themePrefs;
    /**
     * Built in onCreate and live only between onResume and onPause.
     */
    private BroadcastReceiver receiver;

    /**
     * Checking and pinging happen off the UI thread. Unless the device is online and the ping
     * returns exactly 200, a toast is posted back to the UI thread. Each call starts a new thread.
     */
    private void checkServerConnection() {
        Thread connectionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isOnline = AppUtils.isNetworkConnected(getApplicationContext());
                int serverStatus = AppUtils.pingServer(getApplicationContext());
                if (isOnline && serverStatus == 200) {
                    CreateUserActivity.this.onServerReady();
                } else {
                    CreateUserActivity.this.showNetworkError();
                }
            }
        });
        connectionThread.start();
    }

    /**
     * Acts only when getColorChangeEnabled is exactly "true". The lower-cased theme name picks a
     * color array, and skyblue is accepted here as well. An unmatched name leaves themeColors
     * null, so nothing changes. Index 0 colors the toolbar and index 2 the status bar; for
     * example, "Dark" reads R.array.dark.
     */
    private void applyToolbarTheme() {
        String colorChangeEnabled = themePrefs.getColorChangeEnabled();
        String themeName = themePrefs.getThemeName();
        TypedArray themeColors = null;

        if ("true".equals(colorChangeEnabled)) {
            Resources res = getResources();

            switch (themeName.toLowerCase()) {
                case "dark":
                    themeColors = res.obtainTypedArray(R.array.dark);
                    break;
                case "orange":
                    themeColors = res.obtainTypedArray(R.array.orange);
                    break;
                case "blue":
                    themeColors = res.obtainTypedArray(R.array.blue);
                    break;
                case "purple":
                    themeColors = res.obtainTypedArray(R.array.purple);
                    break;
                case "skyblue":
                    themeColors = res.obtainTypedArray(R.array.skyblue);
                    break;
                case "red":
                    themeColors = res.obtainTypedArray(R.array.red);
                    break;
                case "pink":
                    themeColors = res.obtainTypedArray(R.array.pink);
                    break;
                case "green":
                    themeColors = res.obtainTypedArray(R.array.green);
                    break;
                case "brown":
                    themeColors = res.obtainTypedArray(R.array.brown);
                    break;
                case "lime":
                    themeColors = res.obtainTypedArray(R.array.lime);
                    break;
                case "light":
                    themeColors = res.obtainTypedArray(R.array.light);
                    break;
                case "grey":
                    themeColors = res.obtainTypedArray(R.array.grey);
                    break;
            }

            if (themeColors != null) {
                String valuePrimary = themeColors.getString(0);

                toolbar.setBackgroundColor(Color.parseColor(valuePrimary));

                ColorStateList csl = ColorStateList.valueOf(Color.parseColor(valuePrimary));

                String valuePrimaryDark = themeColors.getString(2);
                int normalColor = Color.parseColor(valuePrimaryDark);
                Window window = this.getWindow();
                // setStatusBarColor takes effect only while the window draws the system bar
                // backgrounds.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(normalColor);

                // Recycled only on the matched path, the only path where a TypedArray was
                // obtained.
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
     * Toasts must be shown on the UI thread, and the caller is the background thread from
     * checkServerConnection.
     */
    private void showNetworkError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "Check your internet Connection / Server Not Responding. Tryagain", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void onServerReady() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Every Back press opens a new UsersActivity and then closes this one, whatever screen lies
     * underneath.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(getApplicationContext(), UsersActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_user);
        // toolbar must be assigned before applyToolbarTheme reads it below.
        toolbar = findViewById(R.id.toolbar);
        themePrefs = new ThemePreferences(getApplicationContext());
        createUserFragment = new CreateUserFragment();
        supportFragmentManager = getSupportFragmentManager();
        fragmentTransaction = supportFragmentManager.beginTransaction();
        // Committed without a back-stack entry, so Back goes straight to onBackPressed's
        // navigation.
        fragmentTransaction.replace(R.id.containerView, createUserFragment).commit();
        checkServerConnection();

        // Only broadcasts sent while the activity is resumed reach this receiver.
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

                    // Non-cancelable, so only the Okay button closes it, and that button does
                    // nothing else.
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(CreateUserActivity.this);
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
        // One unregisterReceiver call drops both filters registered in onResume.
        LocalBroadcastManager.getInstance(CreateUserActivity.this).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver is registered once per action, and onReceive tells the two apart by
        // getAction.
        LocalBroadcastManager.getInstance(CreateUserActivity.this).registerReceiver(receiver, new IntentFilter("registrationComplete"));
        LocalBroadcastManager.getInstance(CreateUserActivity.this).registerReceiver(receiver, new IntentFilter("pushNotification"));
        // Runs on every resume, not only the first.
        AppInitializer.initialize(getApplicationContext());
    }
}
