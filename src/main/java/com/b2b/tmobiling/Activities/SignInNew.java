/*
 * Drives the sign-in screen: it validates the two fields, hashes them, posts them to the login
 * endpoint and then routes by the server's reply. When the reply's app_location flag is "1", the
 * flow first runs a settings check, a Dexter permission request, LocationPermissionListener,
 * LocationResultCallback and uploadLocation, and only then reaches processLogin. processLogin
 * stores the account fields, refreshes cached operator, bank and notification tables, and opens a
 * home or OTP screen. One ProgressDialog spans the chain, and attemptId, loginResponse and
 * loginPassword carry state between the asynchronous steps.
 */
package com.b2b.tmobiling.Activities;

import model.Bank2;
import model.NotificationItem;
import model.OperatorItem;
import model.UserRecord;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.DefaultDatabase;
import app.db.BankDbHelper;
import app.db.LoginSession;
import app.db.NotificationDbHelper;
import app.db.ServiceProviderDbHelper;
import app.db.UserDbHelper;
import app.db.ZoneDbHelper;
import app.util.AppUtils;

import api.ApiUrls;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import theme.ThemePreferences;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import session.ResponseCache;
import session.SessionManager;

import startup.AppInitializer;

public class SignInNew extends AppCompatActivity {




    final String className = this.getClass().getName();
    BankDbHelper bankStore;
    Button signinButton;
    CoordinatorLayout coordinatorLayout;
    UserDbHelper userSession;
    /**
     * Set only when the user opens app settings from the snackbar in onRequestPermissionsResult.
     */
    boolean returnedFromSettings = false;
    /**
     * True for two seconds after a back press; a second press inside that window closes the task.
     */
    boolean backPressedOnce;
    SessionManager sessionPrefs;
    /**
     * Shared by every step of the login chain; its message is rewritten per stage, and
     * showProgress and dismissProgress guard against showing or dismissing it twice.
     */
    ProgressDialog progressDialog;
    List<String> pendingSteps = new ArrayList<>();
    EditText usernameInput;
    EditText passwordInput;
    DefaultDatabase defaultDatabase;
    String phoneNumber;
    TextInputLayout usernameLayout;
    TextInputLayout passwordLayout;
    TextView createAccountButton;
    ServiceProviderDbHelper operatorStore;
    ZoneDbHelper beneficiaryStore;
    NotificationDbHelper notificationStore;
    /**
     * spVersion and bankVersion are filled from the cached bundle list in processLogin. They stay
     * null when the cache has no matching row, and the later parseInt then throws
     * NumberFormatException, which is caught there.
     */
    String spVersion = null;
    String bankVersion = null;
    TextView helpLink;
    TextView forgotPasswordLink;
    UserRecord deviceInfo;
    /**
     * Holds AppUtils.getOrCreateToken's value, set in onCreate and sent as the imei login
     * parameter.
     */
    String imei;
    ThemePreferences themeStore;
    private Toolbar toolbar;
    CheckBox rememberMeCheck;
    TextView contactText;
    /**
     * These three carry the login reply across the asynchronous location steps.
     * requestLocationUpdates reads loginResponse and loginPassword when the settings check
     * completes, and uploadLocation sends attemptId.
     */
    private String attemptId = "";
    private String loginPassword = "";
    private String loginResponse = "";

    /**
     * Registered in onResume for two local actions and removed in onPause, so broadcasts are
     * handled only while this screen is in the foreground.
     */
    private BroadcastReceiver messageReceiver;

    /* LOCATION VARIABLE */
    LocationManager locationManager;
    /**
     * Set by requestLocationUpdates and read by LocationPermissionListener, so that method must
     * run before a permission grant can start updates.
     */
    LocationRequest locationRequest;


    public SignInNew() {
        pendingSteps.add("Registration");
    }

    boolean loginPending = false;
    /**
     * Package-visible so the location helper classes log under this activity's class name.
     */
    final String logTag = this.getClass().getName();
    LoginSession deviceStore;
    /**
     * manufacturer and deviceModel are filled by getDeviceName. onCreate builds deviceName from
     * them, and login sends it as the Model parameter.
     */
    String manufacturer = "";
    String deviceModel = "";
    String deviceName = "";

    /**
     * Fetches server notifications and inserts each string of the message array into the local
     * notification table. processLogin calls it only when that table is empty. Non-success replies
     * are dropped without notice.
     */
    private void fetchNotifications() {
        Log.d("Update", "Notifications");
        Request<String> request = new StringRequest(Request.Method.POST, new ApiUrls().notificationsUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d("Notifications", "Response");

                try {
                    JSONObject responseObject = new JSONObject(response);

                    if (responseObject.getString("status").equals("success")) {
                        JSONArray messageArray = (JSONArray) responseObject.get("message");
                        for (int i = 0; i < messageArray.length(); i++) {

                            // Each entry must be a JSON string; the cast throws
                            // ClassCastException, which the JSONException catch does not cover.
                            String mess = (String) messageArray.get(i);
                            notificationStore.insertNotification(new NotificationItem(mess));

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {


                VolleyLog.e("Volley Error", error.getMessage());
                // Any network error only shows a long toast; nothing is retried.
                Toast.makeText(getApplicationContext(), "Check Your Internet Connection/Server May Down", Toast.LENGTH_LONG).show();

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // username is always sent empty here; the session token and stored mobile number
                // are the account values posted.
                params.put("username", "");
                params.put("token", sessionPrefs.getToken());
                params.put("version_code", AppUtils.getFixedCode(SignInNew.this));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", sessionPrefs.getUserMobile());

                return params;
            }
        };

        AppController.getInstance().addRequestWithTag(request, "req_notifications");
    }

    /**
     * Whitespace-only input counts as empty: the layout shows the error, focus moves to the field
     * and the keyboard is forced open. A non-empty value clears any earlier error.
     */
    private boolean validatePassword() {
        if (passwordInput.getText().toString().trim().isEmpty()) {
            passwordLayout.setError(getString(R.string.fill_password));
            focusView(passwordInput);
            return false;
        } else {
            passwordLayout.setError(null);
        }

        return true;
    }


    /**
     * The checks run in order and the first failure stops the attempt. With both fields empty,
     * only the username error is shown.
     */
    private void attemptLogin() throws NoSuchAlgorithmException {

        if (!validateUsername()) {
            return;
        }

        if (!validatePassword()) {
            return;
        }

        loginWithHashedCredentials();
    }


    /**
     * Upper-cases only the first character and leaves the rest alone; null or empty gives "".
     * Example: "foo 9" becomes "Foo 9", while "Foo" comes back unchanged.
     */
    private String capitalizeFirst(String s) {

        if (s == null || s.length() == 0) {
            return "";
        }

        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Receives the already hashed username and password from loginWithHashedCredentials and posts
     * them. A success reply is not applied here. Its location flags are saved, the reply and
     * password are kept in fields, and processLogin runs either at once or after the location
     * steps.
     */
    private void login(final String username, final String password) {
        Log.d("Check", "Login Method");

        progressDialog.setMessage("Logging In...");
        showProgress();

        StringRequest request = new StringRequest(Request.Method.POST, new ApiUrls().loginUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(logTag, "Login Response1 received");
                try {
                    JSONObject responseObject = new JSONObject(response);
                    String status = responseObject.getString("status");
                    Log.d(logTag, "onResponse: status: " + status);
                    if (status.equals("success")) {
                        JSONObject messageObject = responseObject.getJSONObject("message");
                        // app_location holds a JSON object encoded as a string, so it is parsed a
                        // second time. If it is absent, optString returns an empty string, the
                        // parse throws, and the catch below only dismisses the dialog.
                        String app_location = messageObject.optString("app_location");
                        JSONObject appLocationObj = new JSONObject(app_location);
                        // Each flag defaults to "0" when missing. Only signinLoc steers this flow;
                        // the others are just stored in SessionManager here.
                        String signinLoc = appLocationObj.optString("app_location", "0");
                        String rechargeLoc = appLocationObj.optString("recharge_location", "0");
                        String dmrLoc = appLocationObj.optString("dmr_location", "0");
                        String aepsLoc = appLocationObj.optString("aeps_location", "0");
                        String fundLoc = appLocationObj.optString("fund_location", "0");
                        Log.d(logTag, "onResponse: signin_dmr_loc" + dmrLoc);
                        sessionPrefs.setAppLocation(signinLoc);
                        sessionPrefs.setRechargeLocation(rechargeLoc);
                        sessionPrefs.setDmrLocation(dmrLoc);
                        sessionPrefs.setAepsLocation(aepsLoc);
                        sessionPrefs.setFundLocation(fundLoc);

                        Log.d(logTag, "onResponse: app_location: " + app_location);

                        // attempt_id is required; without it getString throws, and the catch ends
                        // the attempt before any routing.
                        attemptId = messageObject.getString("attempt_id");
                        // Kept in fields because the location path resumes from later callbacks
                        // that cannot see these locals.
                        loginResponse = response;
                        loginPassword = password;

                        // Compared as the exact string "1"; any other value, including the "0"
                        // default, skips the location step.
                        if ("1".equals(signinLoc)) {
                            Log.d(logTag, "onResponse: 1");
                            progressDialog.setMessage("Getting Location....");
                            // Location path: settings check, permission, one fix, upload, and only
                            // then processLogin, called from uploadLocation.
                            requestLocationUpdates();
                        } else {
                            Log.d(logTag, "onResponse: 2");
                            processLogin(response, password);
                        }


                    } else if ("failed".equals(status)) {
                        // A failed status shows the server's message text in a short toast.
                        dismissProgress();
                        Toast.makeText(SignInNew.this, responseObject.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed reply only closes the dialog; the user stays on this screen with
                    // no message.
                    dismissProgress();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures close the dialog before the toast so the user can retry.
                dismissProgress();
                Toast.makeText(getApplicationContext(), "Check Your Internet Connection/Server May Down", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_mob", username);
                params.put("password", password);
                params.put("imei", imei);
                params.put("req_from", "login");
                // enc_cred is built from the values already hashed by loginWithHashedCredentials:
                // concatenated, MD5 hex, then SHA-512 hex. The server gets both the hashed pair
                // and this combined digest.
                params.put("enc_cred", AppUtils.sha512Hex(AppUtils.md5Hex(username + password)));
                params.put("version_code", AppUtils.getFixedCode(SignInNew.this));
                params.put("app_token", getResources().getString(R.string.def_token));

                // Model is added after this log, so the logged key set never lists it.
                Log.d(logTag, "getParams: " + params.keySet());
                params.put("Model", deviceName);
                return params;
            }
        };

        // The req_login tag lets onActivityResult and LocationPermissionListener cancel this
        // request through AppController.cancelAll.
        AppController.getInstance().addRequestWithTag(request, "req_login");


    }


    /**
     * Second stage of the location path, reached only after the settings check passes. The dialog
     * is made non-cancelable while the permission prompt and fix are pending.
     * LocationPermissionListener takes over with the stored reply and password, and a Dexter error
     * ends the attempt with a toast.
     */
    private void checkLocationPermission(String loginResult, String password) {
        progressDialog.setMessage("Getting Location...");
        progressDialog.setCancelable(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        showProgress();
        Log.d(logTag, "checkPermission: 0");
        Dexter.withContext(this)
                .withPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
                .withListener(new LocationPermissionListener(this, loginResult, password))
                .withErrorListener(new PermissionRequestErrorListener() {
                    @Override
                    public void onError(DexterError error) {
                        dismissProgress();
                        Toast.makeText(getApplicationContext(), "Error occurred! ", Toast.LENGTH_SHORT).show();
                    }
                })
                .onSameThread()
                .check();
    }

    /**
     * Called from onCreate only on API 33 and later. The grant result itself is not acted on; only
     * a permanent denial opens the app settings dialog.
     */
    private void requestNotificationPermission() {
        Dexter.withContext(this)
                .withPermissions(Manifest.permission.POST_NOTIFICATIONS)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // check if all permissions are granted
                        report.areAllPermissionsGranted();

                        // check if any permission is permanently denied
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            AppUtils.showAppSettingsDialog(SignInNew.this);
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).
                withErrorListener(new PermissionRequestErrorListener() {
                    @Override
                    public void onError(DexterError error) {
                        Toast.makeText(getApplicationContext(), "Error occurred! ", Toast.LENGTH_SHORT).show();
                    }
                })
                .onSameThread()
                .check();
    }

    /**
     * Recolours the toolbar, button, inputs, checkbox and status bar when the stored apply flag is
     * the string "true". The theme name is matched case-insensitively against eleven array
     * resources. Each array is read as colour strings: index 0 is the primary colour and index 2
     * the status-bar colour.
     */
    private void applyTheme() {
        String isApply = themeStore.getApplyTheme();
        String theme = themeStore.getThemeName();
        TypedArray ta = null;
        if ("true".equals(isApply)) {
            Resources resources = getResources();
            switch (theme.toLowerCase()) {
                case "orange":
                    ta = resources.obtainTypedArray(R.array.orange);
                    break;
                case "purple":
                    ta = resources.obtainTypedArray(R.array.purple);
                    break;
                case "blue":
                    ta = resources.obtainTypedArray(R.array.blue);
                    break;
                case "green":
                    ta = resources.obtainTypedArray(R.array.green);
                    break;
                case "lime":
                    ta = resources.obtainTypedArray(R.array.lime);
                    break;
                case "pink":
                    ta = resources.obtainTypedArray(R.array.pink);
                    break;
                case "red":
                    ta = resources.obtainTypedArray(R.array.red);
                    break;
                case "grey":
                    ta = resources.obtainTypedArray(R.array.grey);
                    break;
                case "light":
                    ta = resources.obtainTypedArray(R.array.light);
                    break;
                case "dark":
                    ta = resources.obtainTypedArray(R.array.dark);
                    break;
                case "brown":
                    ta = resources.obtainTypedArray(R.array.brown);
                    break;
            }

            // Names outside the list leave the default look untouched.
            if (ta == null) return;


            String primaryColor = ta.getString(0);
            String secondaryColor = ta.getString(1);
            String tintColor = ta.getString(2);
            // Color.parseColor throws IllegalArgumentException for a string it cannot read, so
            // every array entry must be a colour literal.
            toolbar.setBackgroundColor(Color.parseColor(primaryColor));
            signinButton.setBackgroundColor(Color.parseColor(primaryColor));

            ColorStateList tint = ColorStateList.valueOf(Color.parseColor(primaryColor));
            ViewCompat.setBackgroundTintList(usernameInput, tint);
            ViewCompat.setBackgroundTintList(passwordInput, tint);
            usernameLayout.setDefaultHintTextColor(tint);
            passwordLayout.setDefaultHintTextColor(tint);
            ViewCompat.setBackgroundTintList(rememberMeCheck, tint);

            int window_color = Color.parseColor(tintColor);

            // setStatusBarColor needs API 21 and takes effect only with
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set on the window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window w = getWindow();
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.setStatusBarColor(window_color);

            }


            // The array is released once its strings are read; primaryColor stays usable below
            // because it was already copied out as a String.
            ta.recycle();

            // The checkbox gets a grey box when unchecked and the primary colour when checked.
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_checked}  // checked
            };
            int[] colors = new int[]{
                    Color.parseColor("#cccccc"),
                    Color.parseColor(primaryColor)
            };

            ColorStateList colorStateList = new ColorStateList(states, colors);
            CompoundButtonCompat.setButtonTintList(rememberMeCheck, colorStateList);


        }


    }

    /**
     * Reads the id saved under regId in the ah_firebase preferences; it logs null until something
     * has stored one.
     */
    private void logRegistrationId() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        String regId = pref.getString("regId", null);
        Log.e(logTag, "Firebase reg id: " + regId);
    }


    /**
     * Each field is hashed on its own three times: MD5, MD5 of that hex, then SHA-1 of that hex.
     * login therefore sends two 40-character hex strings instead of the typed text. The
     * remember-login flag is set before the request goes out, whatever the outcome.
     */
    private void loginWithHashedCredentials() throws NoSuchAlgorithmException {

        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();

        username = AppUtils.md5Hex(username);
        password = AppUtils.md5Hex(password);

        username = AppUtils.md5Hex(username);
        password = AppUtils.md5Hex(password);

        username = AppUtils.sha1Hex(username);
        password = AppUtils.sha1Hex(password);

        //Save Login Session Information

        sessionPrefs.setLoginSaved(true);


        login(username, password);
    }

    /**
     * Rebuilds the operator table: it empties it, seeds nine fixed prompt rows at once, then adds
     * the server's operators when the reply arrives. With startActivity true it also opens the
     * home screen and finishes this activity after the reply; with false it only refreshes the
     * table.
     */
    private void fetchProviders(final boolean startActivity) {
        Log.d(logTag, "getProviders: signinfrag");
        progressDialog.setMessage("Getting providers for you...");
        progressDialog.setCancelable(false);
        showProgress();
        operatorStore.deleteAllOperators();
        Log.d("Get Providers", "method");
        // Prompt rows are written before the network call, so they exist even if the request
        // fails.
        operatorStore.addOperator(new OperatorItem("200", "1", "Select Prepaid Operator", "nosms"));
        operatorStore.addOperator(new OperatorItem("300", "2", "Select Postpaid Operator", "nosms"));
        operatorStore.addOperator(new OperatorItem("400", "3", "Select DTH Operator", "nosms"));
        operatorStore.addOperator(new OperatorItem("500", "4", "Select Operator", "nosms"));
        operatorStore.addOperator(new OperatorItem("600", "5", "Select Operator", "nosms"));
        operatorStore.addOperator(new OperatorItem("700", "6", "Select Card", "nosms"));
        operatorStore.addOperator(new OperatorItem("800", "7", "Select Utility Operator", "nosms"));
        operatorStore.addOperator(new OperatorItem("900", "8", "Select Fasttag Operator", "nosms"));
        operatorStore.addOperator(new OperatorItem("1000", "9", "Select Area", "nosms"));
        Request<String> request = new StringRequest(Request.Method.POST, new ApiUrls().serviceProviderUrl, new Response.Listener<String>() {


            @Override
            public void onResponse(String response) {

                // The dialog closes before parsing, so a parse failure leaves neither a dialog nor
                // any navigation.
                dismissProgress();

                try {
                    System.out.println("SignInNew SP response : " + response);
                    JSONObject responseObject = new JSONObject(response);
                    if (responseObject.getString("status").equals("success")) {


                        // version is read before the array; if it is missing, getString throws and
                        // no server operators are added.
                        sessionPrefs.setSpVersion(responseObject.getString("version"));
                        JSONArray messageArray = (JSONArray) responseObject.get("message");

                        for (int i = 0; i < messageArray.length(); i++) {

                            JSONObject operatorObject = messageArray.getJSONObject(i);
                            String spid = operatorObject.getString("id");
                            String sptype = operatorObject.getString("type");
                            String spname = operatorObject.getString("name");

                            // Every row needs id, type, name and smscode. One missing field throws
                            // and ends the loop, keeping only the rows added so far.
                            String sminfo = operatorObject.getString("smscode");

                            OperatorItem operatorItem = new OperatorItem(spid, sptype, spname, sminfo);


                            operatorStore.addOperator(new OperatorItem(spid, sptype, spname, sminfo));

                        }


                    } else {

                        Log.d("Get SP", "Failed");
                    }

                    // Navigation runs for success and non-success statuses alike; only a
                    // JSONException skips it.
                    if (startActivity) {
                        Log.d(logTag, "startActivity: getProviders");
                        if (sessionPrefs.isHomeScreenEnabled())
                            startActivity(new Intent(getApplicationContext(), HomeScreenActivity.class));
                        else
                            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                dismissProgress();
                Toast.makeText(getApplicationContext(), "Check Your Internet Connection/Server May Down", Toast.LENGTH_LONG).show();
            }
        });

        // 20000 ms timeout, zero retries and backoff 1.0 mean one attempt only. The request is
        // queued without a tag.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));

        AppController.getInstance().addRequest(request);

    }


    /**
     * Loads HTML for the contact area on this screen and posts no parameters. A non-success status
     * replaces the text with "Loading...". Network errors are ignored, so the text set in onCreate
     * stays.
     */
    private void fetchBankDesign() {
        StringRequest request = new StringRequest(Request.Method.POST, new ApiUrls().contactDesignUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {

                    JSONObject responseObj = new JSONObject(response);

                    if ("success".equals(responseObj.optString("status"))) {
                        String design = responseObj.getString("design");
                        contactText.setText(Html.fromHtml(design));
                    } else {
                        contactText.setText("Loading...");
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
                Map<String, String> params = new HashMap<>();


                return params;
            }


        };
        AppController.getInstance().addRequestWithTag(request, "request_bank");
    }

    /**
     * Package-visible because the location helpers call it. It hides the dialog only when it is
     * showing and the activity is not finishing, so repeated calls do nothing.
     */
    void dismissProgress() {

        if (!isFinishing() && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Runs two seconds after a back press, through the Handler in onBackPressed, and closes the
     * double-press window.
     */
    private void resetBackPressed() {
        backPressedOnce = false;
        Log.d(logTag, "twice:" + backPressedOnce);

    }


    /**
     * ----------- Activity Listeners -------------
     */

    private void openForgotPasswordLink(View v) {
        // Opens the URL in whatever app handles ACTION_VIEW; startActivity throws
        // ActivityNotFoundException if none does.
        Intent intent = new Intent(Intent.ACTION_VIEW);

        String endpoint_single = new ApiUrls().forgotPasswordUrl;
        intent.setData(Uri.parse(endpoint_single));
        startActivity(intent);
    }

    private void openHelpLink(View v) {
        String endopoint_single = new ApiUrls().helpUrl;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(endopoint_single));
        startActivity(intent);
    }

    /**
     * Stored user rows are cleared before validation, so even a rejected attempt removes the
     * previous session user. A NoSuchAlgorithmException from hashing is only printed, with no
     * feedback shown.
     */
    private void onSigninClicked(View v) {
        AppUtils.hideKeyboard(this);
        // Clear any stored user session
        userSession.clearUsers();
        try {
            attemptLogin();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }


    /**
     * Applies a login reply handed over by login or uploadLocation. Success fields are stored
     * first; then mode decides. olddevice opens a home screen for the account type, newdevice
     * opens the OTP screen, and anything else shows the server message and keeps this screen. mode
     * must be present even on failure, or getString throws and the catch skips the reply.
     */
    private void processLogin(String login_response, final String password) {
        Log.d(logTag, "loginProcess: started");

        try {
            JSONObject responseObject = new JSONObject(login_response);

            String status = responseObject.getString("status");
            String mode = responseObject.getString("mode");


            if (status.equals("success")) {


                JSONObject messageObject = responseObject.getJSONObject("message");
                String id = messageObject.getString("id");
                sessionPrefs.setUserId(id);
                String title = messageObject.getString("name");
                String username = messageObject.getString("agency_name");
                sessionPrefs.setAgencyName(username);
                String accountNumber = messageObject.getString("mobile");
                String secure_pin_status = messageObject.getString("secure_pin_status");
                sessionPrefs.setSecurePinStatus(secure_pin_status);
                String type = messageObject.getString("type");
                String moneyTransferStatus = messageObject.getString("money_transfer");
                String fund_req = messageObject.getString("fund_req");
                String sds = messageObject.getString("sds");
                String dis = messageObject.getString("dis");
                String email_verify = messageObject.getString("email_verify");
                String multiCollect = messageObject.optString("payment_gateway");
                String secure_login = messageObject.optString("secure_login");
                String token = messageObject.optString("token");
                String enc_val = messageObject.optString("enc_val");
                // The login token is kept both in the static AppController.fallbackTag and in
                // SessionManager.
                AppController.fallbackTag = token;
                sessionPrefs.setLoginToken(token);
                String aadharStatus = messageObject.getString("username");
                sessionPrefs.setUsername(aadharStatus);
                sessionPrefs.setUserMobile(accountNumber);
                // The local user table holds exactly one row; it is cleared before the new
                // UserRecord, holding the hashed password, is added.
                userSession.clearUsers();

                UserRecord sessionObj = new UserRecord(id, title, accountNumber, type, password);

                userSession.addUser(sessionObj);


                sessionPrefs.setUserType(type);
                sessionPrefs.setSecureLogin(secure_login);
                sessionPrefs.setPaymentGateway(multiCollect);
                try {
                    // The mobile number is stored as a SHA-1 hex hash; a hashing failure only
                    // skips that value.
                    sessionPrefs.setMobileHash(AppUtils.sha1Hex(accountNumber));
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                sessionPrefs.setEncValue(enc_val);
                sessionPrefs.setSds(sds);
                sessionPrefs.setDis(dis);
                sessionPrefs.setMoneyTransfer(moneyTransferStatus);
                sessionPrefs.setFundRequest(fund_req);
                sessionPrefs.setEmailVerify(email_verify);

            }
            // This branch repeats several writes from above with the same values. It then marks
            // the device logged in and routes by account type.
            if (status.equals("success") && mode.equals("olddevice")) {
                // Remember-me follows the checkbox state at the moment the reply is processed, not
                // when the button was pressed.
                if (rememberMeCheck.isChecked())
                    sessionPrefs.setRememberMe(true);
                else
                    sessionPrefs.setRememberMe(false);
                JSONObject messageObject = responseObject.getJSONObject("message");

                String id = messageObject.getString("id");
                String title = messageObject.getString("name");
                String accountNumber = messageObject.getString("mobile");
                String type = messageObject.getString("type");
                String moneyTransferStatus = messageObject.getString("money_transfer");
                userSession.clearUsers();

                UserRecord sessionObj = new UserRecord(id, title, accountNumber, type, password);

                userSession.addUser(sessionObj);


                sessionPrefs.setUserType(type);

                try {
                    sessionPrefs.setMobileHash(AppUtils.sha1Hex(accountNumber));
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                String enc_val = messageObject.optString("enc_val");
                sessionPrefs.setEncValue(enc_val);
                sessionPrefs.setMoneyTransfer(moneyTransferStatus);
                deviceStore.setLoggedIn(true);
                String exist_not = notificationStore.getNotificationCount();
                // Notifications are fetched only when the local table is empty, reported as "0" or
                // an empty string.
                if (exist_not.equals("0") || exist_not.isEmpty()) {
                    fetchNotifications();
                }

                // Super-distributor and distributor accounts share one pattern: compare the cached
                // bank bundle version with the stored one, refresh banks when it is newer, then
                // open SuHomeActivity.
                if (type.equals("super-distributor")) {
                    ResponseCache rc = new ResponseCache(getApplicationContext());
                    Log.d(logTag, "onResponse: " + rc.getCachedResponse());
                    // A cache that does not parse as JSON throws JSONException; the catch skips
                    // the version refresh but not the navigation below.
                    String sres = rc.getCachedResponse();
                    try {
                        JSONObject sp_json = new JSONObject(sres);
                        if ("success".equals(sp_json.getString("status"))) {
                            JSONArray message_obj = (JSONArray) sp_json.get("message");
                            for (int i = 0; i < message_obj.length(); i++) {
                                JSONObject row_obj = message_obj.getJSONObject(i);
                                String bundleName = row_obj.optString("name");
                                String version = row_obj.optString("version");

                                Log.d(logTag, "bundleName: " + bundleName);

                                if ("bank".equals(bundleName)) {
                                    bankVersion = version;
                                }
                            }
                            String bank_version =
                                    defaultDatabase.getString("bank_version", null);
                            // A missing stored version counts as 0. Example: cached bank version
                            // "5" against stored "3" gives 5 > 3, so banks are cleared, "5" is
                            // stored and the list is fetched again; equal versions do nothing.
                            if (bank_version == null) {
                                bank_version = String.valueOf(Integer.parseInt("0"));
                            }
                            // With no "bank" row in the cache, bankVersion is null, and parseInt
                            // throws NumberFormatException, caught below.
                            if (Integer.parseInt(bankVersion) > Integer.parseInt(bank_version)) {
                                Log.d(logTag, "Bank Update");
                                bankStore.deleteAllBanks();
                                defaultDatabase.putString("bank_version", bankVersion);
                                fetchBankBanks();

                            }
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // Navigation happens right away; the bank fetch, if started, completes in the
                    // background.
                    dismissProgress();
                    Intent startIntent;
                    if (sessionPrefs.isHomeScreenEnabled())
                        startIntent = new Intent(getApplicationContext(), SuHomeActivity.class);
                    else
                        startIntent = new Intent(getApplicationContext(), SuHomeActivity.class);
                    startActivity(startIntent);

                } else if (type.equals("distributor")) {
                    ResponseCache rc = new ResponseCache(getApplicationContext());
                    Log.d(logTag, "onResponse: " + rc.getCachedResponse());
                    String sres = rc.getCachedResponse();
                    try {
                        JSONObject sp_json = new JSONObject(sres);
                        if ("success".equals(sp_json.getString("status"))) {
                            JSONArray message_obj = (JSONArray) sp_json.get("message");
                            for (int i = 0; i < message_obj.length(); i++) {
                                JSONObject row_obj = message_obj.getJSONObject(i);
                                String bundleName = row_obj.optString("name");
                                String version = row_obj.optString("version");

                                Log.d(logTag, "bundleName: " + bundleName);

                                if ("bank".equals(bundleName)) {
                                    bankVersion = version;
                                }
                            }
                            String bank_version =
                                    defaultDatabase.getString("bank_version", null);
                            if (bank_version == null) {
                                bank_version = String.valueOf(Integer.parseInt("0"));
                            }
                            if (Integer.parseInt(bankVersion) > Integer.parseInt(bank_version)) {
                                Log.d(logTag, "Bank Update");
                                bankStore.deleteAllBanks();
                                defaultDatabase.putString("bank_version", bankVersion);
                                fetchBankBanks();

                            }
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }

                    dismissProgress();
                    Intent startIntent;
                    if (sessionPrefs.isHomeScreenEnabled())
                        startIntent = new Intent(getApplicationContext(), SuHomeActivity.class);
                    else
                        startIntent = new Intent(getApplicationContext(), SuHomeActivity.class);
                    startActivity(startIntent);

                } else if (type.equals("retailer")) {
                    // Retailers check both the service-provider and bank bundle versions. They
                    // then make sure both local tables are filled before opening the home screen.
                    ResponseCache rc = new ResponseCache(getApplicationContext());
                    Log.d(logTag, "onResponse: " + rc.getCachedResponse());
                    String sres = rc.getCachedResponse();
                    try {
                        JSONObject sp_json = new JSONObject(sres);
                        if ("success".equals(sp_json.getString("status"))) {
                            JSONArray message_obj = (JSONArray) sp_json.get("message");
                            for (int i = 0; i < message_obj.length(); i++) {
                                JSONObject row_obj = message_obj.getJSONObject(i);
                                String bundleName = row_obj.optString("name");
                                String version = row_obj.optString("version");

                                Log.d(logTag, "bundleName: " + bundleName);

                                if ("service_provider".equals(bundleName)) {
                                    spVersion = version;
                                }
                                if ("bank".equals(bundleName)) {
                                    bankVersion = version;
                                }
                            }
                            String sp_version =
                                    defaultDatabase.getString("sp_version", null);
                            String bank_version =
                                    defaultDatabase.getString("bank_version", null);

                            if (sp_version == null) {
                                sp_version = String.valueOf(Integer.parseInt("0"));
                            }
                            if (bank_version == null) {
                                bank_version = String.valueOf(Integer.parseInt("0"));
                            }
                            // A newer operator version refreshes operators with navigation off;
                            // this branch navigates on its own below.
                            if (Integer.parseInt(spVersion) > Integer.parseInt(sp_version)) {
                                Log.d(logTag, "SP Update");
                                defaultDatabase.putString("sp_version", spVersion);
                                Log.d(logTag, "startActivity: version");
                                fetchProviders(false);

                            }
                            // Banks are refreshed by version only after a version has been stored.
                            // A stored "0", including a missing one, leaves an empty table to the
                            // count check below.
                            if (!bank_version.equals("0")) {
                                if (Integer.parseInt(bankVersion) > Integer.parseInt(bank_version)) {
                                    Log.d(logTag, "Bank Update");
                                    defaultDatabase.putString("bank_version", bankVersion);
                                    fetchBankBanks();

                                }
                            }
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                    String exist = operatorStore.getOperatorCount();

                    String isBankExit = bankStore.getBankCount();

                    Log.d(logTag, "onResponse: isSPExist : " + exist);

                    Log.d(logTag, "onResponse: isBankExist " + isBankExit);


                    // Empty tables, reported as "0" or an empty string, are filled whatever the
                    // versions say.
                    if (isBankExit.equals("0") || isBankExit.isEmpty()) {
                        fetchBankBanks();
                    }

                    // With no operators, fetchProviders(true) opens the home screen itself after
                    // its reply. The return skips the finish below, so this activity lives until
                    // then.
                    if (exist.equals("0") || exist.isEmpty()) {
                        Log.d(logTag, "startActivity: if");
                        fetchProviders(true);
                        return;
                    } else {
                        Log.d(logTag, "startActivity: else");
                        Intent startIntent;
                        if (sessionPrefs.isHomeScreenEnabled())
                            startIntent = new Intent(getApplicationContext(), HomeScreenActivity.class);
                        else
                            startIntent = new Intent(getApplicationContext(), HomeActivity.class);
                        startActivity(startIntent);

                    }
                } else {
                    // Unknown account types stay on this screen with the dialog closed.
                    Toast.makeText(getApplicationContext(), "Not available", Toast.LENGTH_SHORT).show();
                    dismissProgress();
                    return;
                }
            } else if (status.equals("success") && mode.equals("newdevice")) {

                // The OTP screen gets the text typed in the username field, not the hashed value
                // sent to the server.
                phoneNumber = usernameInput.getText().toString();

                dismissProgress();

                Intent punch = new Intent(getApplicationContext(), otp.class);
                punch.putExtra("phnumber", phoneNumber);
                startActivity(punch);

            } else {
                String message = responseObject.getString("message");

                dismissProgress();

                // Indefinite snackbar whose Okay action does nothing besides dismissing it.
                Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_INDEFINITE)
                        .setAction("Okay", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        })
                        .show();

                return;
            }

            // Reached after the olddevice home routes and the newdevice OTP route; the early
            // returns above keep this activity open.
            finish();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forces the soft keyboard visible only when focus actually moved to the view.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }


    /**
     * Same rule as validatePassword, for the username field; also run by FieldTextWatcher on every
     * edit.
     */
    public boolean validateUsername() {
        if (usernameInput.getText().toString().trim().isEmpty()) {
            usernameLayout.setError(getString(R.string.fill_username));
            focusView(usernameInput);
            return false;
        } else {
            usernameLayout.setError(null);
        }

        return true;
    }


    /*****
     * ------ Inner Class for TextView onchange callback-----
     *****/
    private class FieldTextWatcher implements TextWatcher {

        /**
         * The watched view's id picks which validator runs after each edit, so errors appear and
         * clear as the user types. Views with other ids are ignored.
         */
        private View watchedView;

        public FieldTextWatcher(View view) {
            this.watchedView = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            int viewID = watchedView.getId();
            if (viewID == R.id.userNameInput) {
                validateUsername();
            } else if (viewID == R.id.passwordInput) {
                validatePassword();
            }
        }


    }

    /**
     * Shows the shared dialog unless it is already up or the activity is finishing, so each stage
     * can call it without checking.
     */
    private void showProgress() {
        if (!isFinishing() && !progressDialog.isShowing())
            progressDialog.show();

    }

    /**
     * Empties the bank table at once and refills it from the bank list reply. Because the delete
     * comes before the request, a failed or non-success reply leaves the table empty. For
     * retailers, processLogin's count check then fetches again on the next login. Errors are
     * silent, and there is one 20-second attempt.
     */
    private void fetchBankBanks() {


        bankStore.deleteAllBanks();
        Log.d(logTag, "updateFundBanks: ");
        Log.d("Update", "Banks");
        Request<String> request;
        request = new StringRequest(Request.Method.POST, new ApiUrls().bankListUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d("Banks", "Response" + response);


                try {
                    JSONObject responseObject = new JSONObject(response);
                    if (responseObject.getString("status").equals("success")) {


                        JSONArray messageArray = (JSONArray) responseObject.get("message");
                        for (int i = 0; i < messageArray.length(); i++) {

                            JSONObject beneficiaryObject = messageArray.getJSONObject(i);
                            String beneid = beneficiaryObject.getString("id");
                            String benename = beneficiaryObject.getString("name");
                            // Each row must carry id and name; one missing field stops the loop
                            // with the banks added so far kept.
                            bankStore.addBank(new Bank2(beneid, benename));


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
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));

        AppController.getInstance().addRequestWithTag(request, "req_eb_zone");
    }

    /**
     * Last stage of the location path, called by LocationResultCallback. It posts the fix together
     * with attemptId from the login reply. Any successful HTTP reply lets processLogin run with
     * the stored reply, since the body is only logged. A network error ends the attempt with a
     * toast and no login.
     */
    void uploadLocation(final double latitude, final double longitude, final String loginResult, final String password) {
        Log.d("updateLocation", "Login Method");
        StringRequest request = new StringRequest(Request.Method.POST,
                new ApiUrls().updateLocationUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(logTag, "onResponse: " + response);
                        processLogin(loginResult, password);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgress();
                Toast.makeText(getApplicationContext(), "Check Your Internet Connection/Server May Down", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("req_from", "login");
                params.put("version_code", AppUtils.getFixedCode(SignInNew.this));
                params.put("lat", String.valueOf(latitude));
                params.put("long", String.valueOf(longitude));
                // attempt_id links this location to the login reply that asked for it.
                params.put("attempt_id", attemptId);
                params.put("app_token", getResources().getString(R.string.def_token));

                Log.d(logTag, "uploc getParams: " + params);

                return params;
            }

        };
        AppController.getInstance().addRequestWithTag(request, "req_location");
    }


    /**
     * Builds the high-accuracy request that LocationPermissionListener later uses, with a 3000 ms
     * interval and a 2000 ms fastest interval. It then asks the settings client whether the device
     * settings allow it. If they do, the permission stage starts with the reply and password kept
     * by login. If they can be fixed, the system dialog opens, and onActivityResult calls back in
     * here.
     */
    public void requestLocationUpdates() {
        locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(3 * 1000L)
                .setFastestInterval(2 * 1000L);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        // Marks location as required for the check, which changes how the resolution dialog is
        // presented.
        builder.setAlwaysShow(true);

        LocationServices.getSettingsClient(this).checkLocationSettings(builder.build())
                .addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                    @Override
                    public void onComplete(Task<LocationSettingsResponse> task) {
                        try {
                            // getResult rethrows a settings failure as ApiException, which is how
                            // the resolvable case reaches the catch.
                            LocationSettingsResponse response = task.getResult(ApiException.class);
                            Log.d(logTag, "onComplete: onActivityResult");
                            // Reads the fields, not parameters, because onActivityResult re-enters
                            // this method without the reply at hand.
                            checkLocationPermission(loginResponse, loginPassword);
                            // All location settings are satisfied. The client can initialize location
                            // requests here.

                        } catch (ApiException exception) {
                            // Request code 501 must match the check in onActivityResult.
                            if (exception.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                                // Location settings are not satisfied. But could be fixed by showing the user
                                // a dialog.
                                try {
                                    // Cast to a resolvable exception.
                                    ResolvableApiException resolvable = (ResolvableApiException) exception;
                                    // Show the dialog by calling startResolutionForResult(),
                                    // and check the result in onActivityResult().
                                    resolvable.startResolutionForResult(SignInNew.this, 501);
                                } catch (IntentSender.SendIntentException e) {
                                    // Ignore the error.
                                }
                            }
                        }
                    }
                });
    }


    /**
     * Also stores Build.MANUFACTURER and Build.MODEL in fields, which is what onCreate relies on;
     * the returned string is not used there. Example: manufacturer "foo" with model "foo 9" gives
     * "Foo 9", and model "Z9" gives "Foo Z9".
     */
    public String getDeviceName() {
        manufacturer = Build.MANUFACTURER;
        deviceModel = Build.MODEL;
        if (deviceModel.startsWith(manufacturer)) {
            return capitalizeFirst(deviceModel);
        } else {
            return capitalizeFirst(manufacturer) + " " + deviceModel;
        }
    }


    /**
     * Handles the return from the location-settings dialog. Only request 501 with RESULT_OK
     * restarts the settings check. The dismiss and the cancel of req_login below run for every
     * result, including that one; the later permission step reopens the dialog itself.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(logTag, "onActivityResult: " + Integer.toString(requestCode));
        Log.d(logTag, "onActivityResult: " + Integer.toString(resultCode));
        if (requestCode == 501 && resultCode == Activity.RESULT_OK) {
            Log.d(logTag, "onActivityResult: if");
            requestLocationUpdates();
        }
        dismissProgress();
        AppController.getInstance().cancelAll("req_login");
    }

    /*************
     * ACTIVITY LISTENERS
     *******************/
    @Override
    public void onBackPressed() {
        // The first press only arms a two-second window; a second press inside it calls
        // finishAffinity, closing every activity of this task. The toast and timer still run on
        // that second press.
        Log.d(logTag, "click");

        if (backPressedOnce)
            this.finishAffinity();

        Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();
        Handler handler = new Handler();

        handler.postDelayed(() -> resetBackPressed(), 2000);

        backPressedOnce = true;
    }

    /**
     * Wires up stores, views and listeners, builds the device description, applies the theme and
     * starts the contact-design request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        themeStore = new ThemePreferences(getApplicationContext());
        deviceInfo = new UserRecord();
        notificationStore = new NotificationDbHelper(getApplicationContext());
        defaultDatabase = new DefaultDatabase(getApplicationContext());
        createAccountButton = (TextView) findViewById(R.id.createaccount);
        beneficiaryStore = new ZoneDbHelper(getApplicationContext());
        bankStore = new BankDbHelper(getApplicationContext());
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coord);
        deviceStore = new LoginSession(getApplicationContext());

        operatorStore = new ServiceProviderDbHelper(getApplicationContext());

        userSession = new UserDbHelper(getApplicationContext());
        sessionPrefs = new SessionManager(getApplicationContext());
        progressDialog = new ProgressDialog(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        rememberMeCheck = (CheckBox) findViewById(R.id.rememberMeCheck);


        setSupportActionBar(toolbar);

        usernameLayout = (TextInputLayout) findViewById(R.id.usernameInputLayout);
        passwordLayout = (TextInputLayout) findViewById(R.id.passwordInputLayout);
        usernameInput = (EditText) findViewById(R.id.userNameInput);
        passwordInput = (EditText) findViewById(R.id.passwordInput);
        signinButton = (Button) findViewById(R.id.signinBtn);
        // Watchers validate on every edit, so an error shows as soon as a field is cleared.
        usernameInput.addTextChangedListener(new FieldTextWatcher(usernameInput));
        passwordInput.addTextChangedListener(new FieldTextWatcher(passwordInput));
        helpLink = (TextView) findViewById(R.id.textView14);
        forgotPasswordLink = (TextView) findViewById(R.id.forgetpassword);
        contactText = (TextView) findViewById(R.id.contact);
        // The layout's contact text is read as HTML until fetchBankDesign replaces it.
        contactText.setText(Html.fromHtml(contactText.getText().toString()));


        Log.d("unique:", "val:" + AppUtils.getOrCreateToken(getApplicationContext()));
        Toast.makeText(getApplicationContext(),"val:"+AppUtils.getOrCreateToken(getApplicationContext()),Toast.LENGTH_LONG);


        forgotPasswordLink.setOnClickListener((view -> openForgotPasswordLink(view)));
        helpLink.setOnClickListener((view -> openHelpLink(view)));
        signinButton.setOnClickListener((view -> onSigninClicked(view)));

        // FIREBASE BROADCAST RECEIVER

        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // registrationComplete subscribes to the global topic. pushNotification shows the
                // title, or "Notification" when it is null, and the message in a non-cancelable
                // dialog.
                if (intent.getAction().equals("registrationComplete")) {
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                    logRegistrationId();
                } else if (intent.getAction().equals("pushNotification")) {

                    String message = intent.getStringExtra("message");
                    String title = intent.getStringExtra("title");
                    AlertDialog.Builder dialog = new AlertDialog.Builder(SignInNew.this);
                    dialog.setTitle(title == null ? "Notification" : title);
                    dialog.setMessage(message);
                    dialog.setCancelable(false);
                    dialog.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    dialog.show();
                }

            }
        };

        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent updatePassword = new Intent(getApplicationContext(), Signup.class);
                startActivity(updatePassword);
            }
        });
        // Called for its effect on manufacturer and deviceModel; the return value is discarded.
        getDeviceName();

        // One manufacturer value, matched case-insensitively, is rewritten before deviceName is
        // built. deviceName takes the form manufacturer (model), e.g. "foo (Z9)", without the
        // capitalizing that getDeviceName applies.
        if (manufacturer.equalsIgnoreCase("samsung")) {

            manufacturer = "samsng";


        }
        deviceName = manufacturer + " (" + deviceModel + ")";
        applyTheme();
        logRegistrationId();
        // Must be set before any login, since login's parameters send it as imei.
        imei = AppUtils.getOrCreateToken(getApplicationContext());
        fetchBankDesign();


        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestNotificationPermission();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissProgress();
    }


    @Override
    protected void onPause() {
        // One unregister removes the receiver from both filters registered in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);

        super.onPause();
    }

    @Override
    protected void onPostResume() {

        super.onPostResume();
    }


    /**
     * Only request code 1 is handled; any other code closes the whole task with finishAffinity.
     * For code 1, a grant counts only if READ_CONTACTS is also held. Otherwise a snackbar links to
     * this app's settings page, and a denial shows a similar link.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != 1) {
            finishAffinity();
            return;
        }
        Snackbar snack;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                return;
            }
            snack = Snackbar.make(coordinatorLayout, "You Must Allow All Permissions To Access For Login", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Settings", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", getPackageName(), null));
                            // NEW_TASK opens the settings screen in its own task.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            returnedFromSettings = true;

                        }
                    });
        } else {
            snack = Snackbar.make(coordinatorLayout, "Acme Portal needs permissions to access recharge application", Snackbar.LENGTH_INDEFINITE)
                    .setAction("setting", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", getPackageName(), null));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);

                        }
                    });
        }


        snack.show();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The same receiver is registered once per action, so it hears both registrationComplete
        // and pushNotification.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("registrationComplete"));

        // register new push message receiver
        // by doing this, the activity will be notified each time a new message arrives
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("pushNotification"));
        // Runs on every resume, not only on first start.
        AppInitializer.initialize(getApplicationContext());


    }
}
