/*
 * Static helpers that the activities call directly; the only state they keep is the preferences
 * file holding the device id. The version code and device id feed request parameters. The
 * connectivity check and the server ping decide whether a screen loads its data. The dialog
 * builders show messages and send the user to system settings. The hash helpers turn UTF-8 bytes
 * into lowercase hex through one shared encoder.
 */
package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.pm.PackageInfoCompat;

import com.b2b.tmobiling.Activities.HomeScreenActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import api.ApiUrls;

/**
 * Small helpers shared by the screens: app version, network checks, dialogs and hashing.
 */
public class AppUtils {

    private static final int PING_TIMEOUT_MS = 3000;

    /**
     * The app's version code as text, sent with every request as "version_code".
     */
    public static String getFixedCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // PackageInfoCompat gives the version code as one long on every API level; a missing
            // package yields "0" instead of an exception.
            return String.valueOf(PackageInfoCompat.getLongVersionCode(info));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "0";
        }
    }

    public static boolean isNetworkConnected(Context context) {
        // Only the active network is asked; no network at all and a network that is not yet
        // connected both give false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Requests the API base address and returns the HTTP response code, or -1 when the server
     * cannot be reached. Callers also run it on the main thread, so network access is permitted
     * there.
     */
    public static int pingServer(Context context) {
        // The permit-all policy stays on the calling thread after this returns, so later network
        // calls on that thread are not flagged either.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(ApiUrls.BASE_URL).openConnection();
            connection.setRequestMethod("GET");
            // Connecting and reading each have their own 3000 ms limit, so an unreachable server
            // costs a few seconds before -1 comes back.
            connection.setConnectTimeout(PING_TIMEOUT_MS);
            connection.setReadTimeout(PING_TIMEOUT_MS);
            // Any HTTP status is returned as is, for example 500 or 404; only an IOException gives
            // -1, so callers compare the result against 200.
            return connection.getResponseCode();
        } catch (IOException e) {
            return -1;
        } finally {
            if (connection != null) {
                // Disconnect runs on success and failure alike, after the response code has been
                // read.
                connection.disconnect();
            }
        }
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // When nothing has focus, a new View is created so there is still a view whose window
            // token can be passed on.
            view = new View(activity);
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showHtmlDialog(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        // The message is parsed as HTML, so tags such as <b> or <br> are rendered rather than
        // shown as text.
        builder.setMessage(Html.fromHtml(message));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Tells the user that a permission was denied for good and offers the app's settings page.
     */
    public static void showAppSettingsDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Need Permissions");
        builder.setMessage("This app needs permission to use this feature. You can grant it in app settings.");
        builder.setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // A package URI carrying this app's package name opens the app's own details page,
                // where its permissions can be switched on.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    public static void showSettingsDialog(Activity activity) {
        // Shows exactly the dialog of showAppSettingsDialog under a second name.
        showAppSettingsDialog(activity);
    }

    /**
     * Shown at sign-in when location is switched off; offers the location settings.
     */
    public static void showLocationPermissionDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Location Required");
        builder.setMessage("Turn on location to sign in.");
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    public static String sha1Hex(String text) throws NoSuchAlgorithmException {
        // Unlike md5Hex and sha512Hex, a missing algorithm here reaches the caller as the checked
        // NoSuchAlgorithmException.
        return toHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String md5Hex(String text) {
        return hash("MD5", text);
    }

    public static String sha512Hex(String text) {
        return hash("SHA-512", text);
    }

    // MD5 and SHA-512 are available on every Android device.
    private static String hash(String algorithm, String text) {
        try {
            return toHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Wrapped as an unchecked exception so md5Hex and sha512Hex need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff keeps negative bytes from sign-extending, and %02x pads to two
            // lowercase digits: byte -1 becomes "ff", and byte 10 becomes "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * A random id made once per installation and kept, sent as the device id ("imei").
     */
    public static String getOrCreateToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
        // A null here marks the first call for this installation; the key is written only then.
        String token = prefs.getString("device_uuid", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            // apply stores the value in memory at once and writes it to disk in the background, so
            // an immediate second call already gets the same id; clearing app data makes a new
            // one.
            prefs.edit().putString("device_uuid", token).apply();
        }
        return token;
    }

    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Only the first char is upper-cased, so "hello world" becomes "Hello world".
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    public static void openPlayStore(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            // The market: scheme needs an installed store app; without one,
            // ActivityNotFoundException switches to the store's web page.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Loads the given menu into the bottom navigation of the home screen.
     */
    public static void selectTab(HomeScreenActivity activity, int menuRes, BottomNavigationView bottomNav) {
        // Clearing first keeps items of the previous menu from piling up next to the new ones.
        bottomNav.getMenu().clear();
        bottomNav.inflateMenu(menuRes);
    }

}
