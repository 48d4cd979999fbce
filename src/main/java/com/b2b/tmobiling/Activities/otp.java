/*
 * Runs one-time-password sign-in for the user stored on the device. On creation it reads the saved
 * user, builds a device label and a hashed retailer number, then posts an OTP request at once and
 * starts a two-minute countdown that keeps the send button disabled. Typing exactly eight
 * characters enables the confirm button, which posts the entered code to the same endpoint with
 * the stored password and device token. A successful verification stores the returned token and,
 * after two seconds, routes by the stored role; retailers whose provider or zone tables are empty
 * first download the provider list. A local broadcast receiver, registered in onResume and removed
 * in onPause, handles messaging registration and push messages while the screen is in front.
 */
package com.b2b.tmobiling.Activities;

import model.OperatorItem;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.AppUtils;

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import app.db.ServiceProviderDbHelper;
import app.db.UserDbHelper;
import app.db.ZoneDbHelper;

import model.UserRecord;

import api.ApiUrls;

import session.SessionManager;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import startup.AppInitializer;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

public class otp extends AppCompatActivity {
    private static final String TAG = otp.class.getSimpleName();
    private Toolbar toolbar;
    /**
     * Only its zone count is read, in navigateByRole, to decide whether retailer data must be
     * downloaded before going home.
     */
    ZoneDbHelper retailerStore;

    /**
     * Filled in onCreate: userName, userPassword and userRole from the user table, manufacturer
     * and deviceModel from the build info, retailerNo as the hash of userName, and imei from the
     * app token helper. otpValue is set from the input when confirming.
     */
    String userName, manufacturer, deviceModel, userPassword, deviceName, userRole, retailerNo,imei,otpValue;


    UserDbHelper userDatabase;


    /**
     * Provider table: counted in navigateByRole, then wiped and refilled by fetchProviders.
     */
    ServiceProviderDbHelper providerStore;
    private SessionManager sessionManager;
    /**
     * Shared by verification and provider download. It is shown and hidden through showProgress
     * and dismissProgress, which check isShowing first so that repeated calls do nothing.
     */
    private ProgressDialog progressDialog;
    TextView infoText;
    CoordinatorLayout coordinatorLayout;
    EditText otpInput;
    TextInputLayout otpLayout;
    Button sendOtpButton,confirmOtpButton;
    /**
     * Created in onCreate but registered only between onResume and onPause, so broadcasts sent
     * while the screen is paused are not handled here.
     */
    private BroadcastReceiver registrationReceiver;
    /**
     * One ResendTimer instance is reused for every send. The send button stays disabled while it
     * runs, so it is only started again after onFinish has re-enabled sending.
     */
    private CountDownTimer timer;
    /**
     * Set by a back press and cleared two seconds later; a second press inside that window closes
     * the app.
     */
    boolean exitPending;
    private boolean timerRunning = false;
    /**
     * A 120000 ms countdown with 1000 ms ticks, so the label counts down from 120 seconds.
     */
    private final long timeoutMillis = 120000;
    private final long tickMillis = 1000;
    public TextView timerText;
    @SuppressLint({"HardwareIds", "SetTextI18n"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        userDatabase = new UserDbHelper(getApplicationContext());

        providerStore = new ServiceProviderDbHelper(getApplicationContext());
        sessionManager = new SessionManager(getApplicationContext());

        Log.d(TAG, "onCreate: otp: "+sessionManager.getUserMobile());

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        retailerStore = new ZoneDbHelper(getApplicationContext());
        setSupportActionBar(toolbar);
        sendOtpButton = (Button) findViewById(R.id.sendotp);
        progressDialog = new ProgressDialog(this);
        confirmOtpButton = (Button) findViewById(R.id.confirm_otp);
        otpInput = (EditText) findViewById(R.id.otp);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordi);
        infoText = (TextView) findViewById(R.id.otptext);
        otpLayout = (TextInputLayout) findViewById(R.id.otplayout);
        timerText = (TextView) findViewById(R.id.timer);
        timer = new ResendTimer(timeoutMillis, tickMillis);
        // Appends the timeout in seconds to the label's layout text, e.g. 120000 / 1000 gives 120.
        timerText.setText(timerText.getText() + String.valueOf(timeoutMillis / 1000));
        otpInput.addTextChangedListener(new OtpTextWatcher(otpInput));
        // These two calls must come first. They set userName, userPassword, userRole, manufacturer
        // and deviceModel, which the device label, the hashing and both requests below read.
        loadUserFromDatabase();
        getDeviceName();
        // Confirm starts disabled; only the text watcher enables it, once eight characters are
        // typed.
        disableConfirmButton();
        // The manufacturer is matched case-insensitively and replaced before being joined with the
        // model, e.g. "Samsung" with model "X1" gives "samsng (X1)".
        if(manufacturer.equalsIgnoreCase("samsung"))
            manufacturer = "samsng";
        deviceName = manufacturer+" ("+deviceModel+")";
        if (userName != null && userName != "") {
            infoText.setText("For Your Retailer Number : " + userName);}

        // The retailer number is sent hashed: md5, md5, then sha1
        try {
            // If a digest algorithm is unavailable, the exception is only printed. retailerNo then
            // keeps the result of the last step that succeeded, or stays null if the first step
            // failed.
            retailerNo = AppUtils.md5Hex(userName);
            retailerNo = AppUtils.md5Hex(retailerNo);
            retailerNo = AppUtils.sha1Hex(retailerNo);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Resend posts a new request with the same hashed number and password. It then disables
        // sending and restarts the countdown, whose onFinish enables the button again.
        sendOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(otp.this);
                requestOtp(retailerNo, userPassword, "14511412");
                disableSendButton();
                timer.start();
                timerRunning = true;
            }
        });
        // A failed validation only shows an error on the input layout. The digest exception is
        // declared by submitOtp and is only printed here.
        confirmOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(otp.this);
                try {
                    submitOtp();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
        });
        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both actions are routed to this one receiver through the two filters registered
                // in onResume.
                if (intent.getAction().equals("registrationComplete")) {
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                    logFirebaseRegId();
                } else if (intent.getAction().equals("pushNotification")) {
                    String message = intent.getStringExtra("message");
                    String title = intent.getStringExtra("title");
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(otp.this);
                    // A push without a title falls back to "Notification". The dialog cannot be
                    // cancelled, and its Okay button only closes it.
                    title = (title != null)?title:"Notification";
                    alertDialogBuilder.setTitle(title);

                    alertDialogBuilder
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                }
            }
        };
        // The device token is read before the first request because verifyOtp sends it later. The
        // first OTP is then requested automatically, repeating what the send button's click does.
        logFirebaseRegId();
         imei= AppUtils.getOrCreateToken(getApplicationContext());
        requestOtp(retailerNo, userPassword, "14511412");
        disableSendButton();
        timer.start();
        timerRunning = true;
    }


    /**
     * Posts the hashed number, password, type code, device label, session mobile number, version
     * code and app token to the OTP endpoint. Both status branches show the server message in an
     * indefinite snackbar that stays until Okay is tapped, and neither changes any button state. A
     * JSON parse failure is only printed, and a network error is only logged.
     */
    private void requestOtp(final String dealerNumber, final String password, String type) {
        Log.d("Pass", "Number");
        StringRequest strReq = new StringRequest(Request.Method.POST,
                new ApiUrls().otpUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("Response", response);


                try {
                    JSONObject jobj = new JSONObject(response);
                    String status = jobj.getString("status");
                    Log.d("Status :", status);
                    if (status.equals("success")) {
                        String msg = jobj.getString("message");
                        Log.d("Otp Response :", msg);
                        Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_INDEFINITE)
                                .setAction("Okay", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).show();
                    } else {
                        String msg = jobj.getString("message");
                        Log.d("Otp Response :", msg);
                        Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_INDEFINITE)
                                .setAction("Okay", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, error -> logVolleyError(error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap();
                params.put("ret_no", dealerNumber);
                params.put("password", password);
                params.put("type", type);
                params.put("Model", deviceName);
                params.put("user_mob", sessionManager.getUserMobile());
                params.put("version_code", AppUtils.getFixedCode(otp.this));
                params.put("app_token", getResources().getString(R.string.def_token));
                // Only the parameter keys are logged, not their values.
                Log.d(TAG, "getParams: " + params.keySet());
                return params;
            }
        };
        // A 20 second timeout, zero retries and a backoff multiplier of 1, so the request is
        // attempted exactly once.
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
        AppController.getInstance().addRequestWithTag(strReq, "Pass Number for OTP");
    }

    /**
     * Uppercases only the first character. Null or empty input gives an empty string, and text
     * that already starts with an uppercase letter is returned unchanged, e.g. "pixel 7" becomes
     * "Pixel 7".
     */
    private String capitalize(String s) {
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
     * The enabled state and the background colour change together here and in the three matching
     * helpers, so the button's look follows whether it can be pressed.
     */
    private void disableSendButton() {
        sendOtpButton.setEnabled(false);
        sendOtpButton.setBackgroundColor(getResources().getColor(R.color.otpbtndisable));
    }
    private void disableConfirmButton() {
        confirmOtpButton.setEnabled(false);
        confirmOtpButton.setBackgroundColor(getResources().getColor(R.color.otpbtndisable));
    }
    /**
     * Reads "regId" from the "ah_firebase" preferences and logs it; it logs null when nothing has
     * been stored yet.
     */
    private void logFirebaseRegId() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        String regId = pref.getString("regId", null);
        Log.e(TAG, "Firebase reg id: " + regId);
    }

    private void enableSendButton() {
        sendOtpButton.setEnabled(true);
        sendOtpButton.setBackgroundColor(getResources().getColor(R.color.otpbtnenable));
    }
    private void enableConfirmButton() {
        confirmOtpButton.setEnabled(true);
        confirmOtpButton.setBackgroundColor(getResources().getColor(R.color.otpbtnenable));
    }
    /**
     * Counts down from the timeout, updating timerText each tick, and enables sending again when
     * it runs out.
     */
    public class ResendTimer extends CountDownTimer {
        public ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds remaining by integer division, e.g. 45300 ms shows 45.
            timerText.setText(millisUntilFinished / 1000 + "");
        }

        @Override
        public void onFinish() {
            // Replaces the countdown with a retry hint. The confirm button is not touched, so an
            // OTP that has already been typed can still be submitted.
            timerText.setText("Click Resend OTP and Try again");
            enableSendButton();
        }
    }
    /**
     * Reads otpInput directly rather than the view it was given, so it only works for that field.
     */
    public class OtpTextWatcher implements TextWatcher {

        private View view;

        public OtpTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Exactly eight characters enables confirm. Seven or nine characters, or clearing the
            // field, disables it again.
            if (otpInput.getText().toString().length() == 8) {
                enableConfirmButton();
            } else {
                disableConfirmButton();
            }
        }

        public void afterTextChanged(Editable editable) {
        }
    }
    /**
     * Rebuilds the provider table. It clears it, inserts prompt rows, then downloads the server
     * list and appends each operator; on success it stores the version and opens the home screen.
     */
    private void fetchProviders() {
        providerStore.deleteAllServiceProviders();
        Log.d("Get Providers", "method");
        progressDialog.setMessage("Downloading Retailer Data's...");
        showProgress();

        // Nine placeholder rows go in before the download, with ids 200 to 1000, types 1 to 9 and
        // the marker "nosms", so each type from 1 to 9 gets one "Select ..." prompt row.
        providerStore.insertServiceProvider(new OperatorItem("200","1","Select Prepaid Operator", "nosms"));
        providerStore.insertServiceProvider(new OperatorItem("300","2","Select Postpaid Operator", "nosms"));
        providerStore.insertServiceProvider(new OperatorItem("400","3","Select DTH Operator", "nosms"));
        providerStore.insertServiceProvider(new OperatorItem("500","4","Select Operator", "nosms"));
        providerStore.insertServiceProvider(new OperatorItem("600","5","Select Operator", "nosms"));
        providerStore.insertServiceProvider(new OperatorItem("700","6","Select Card", "nosms"));
        providerStore.insertServiceProvider(new OperatorItem("800","7","Select Utility Operator", "nosms"));
        providerStore.insertServiceProvider(new OperatorItem("900","8","Select Fasttag Operator", "nosms"));
        providerStore.insertServiceProvider(new OperatorItem("1000","9","Select Area", "nosms"));

        StringRequest strReq = new StringRequest(Request.Method.POST,
        new ApiUrls().serviceProvidersUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jobj = new JSONObject(response);

                    String status = jobj.getString("status");
                    if (status.equals("success")) {
                        // The server version is stored before the list is parsed, so it is saved
                        // even if a later row fails to parse.
                        sessionManager.setVersion(jobj.getString("version"));
                        // The progress dialog is dismissed on success and on a non-success status,
                        // on a network error, but not on a JSON parse failure.
                        dismissProgress();

                        // Each array element needs id, type, name and smscode. A missing key
                        // throws JSONException, which skips the remaining rows and the navigation
                        // but keeps the rows already inserted.
                        JSONArray arr = (JSONArray) jobj.get("message");

                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject jobj1 = arr.getJSONObject(i);
                            String providerCode = jobj1.getString("id");
                            String providerType = jobj1.getString("type");
                            String providerName = jobj1.getString("name");
                            String smscode = jobj1.getString("smscode");
                            OperatorItem serviceProvider = new OperatorItem(providerCode, providerType, providerName,smscode);
                            providerStore.insertServiceProvider(new OperatorItem(providerCode, providerType, providerName,smscode));
                        }
                        Intent intent;
                        // The stored session setting decides between the two home activities, as
                        // it does in navigateByRole.
                        if (sessionManager.isHomeScreenEnabled()){
                            intent = new Intent(getApplicationContext(), HomeScreenActivity.class);
                        }
                        else {
                            intent = new Intent(getApplicationContext(), HomeActivity.class);
                        }
                        startActivity(intent);
                        finish();
                    } else {
                        dismissProgress();


                        Log.d("Get SP","Failed");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logVolleyError(error);
                dismissProgress();
                Toast.makeText(getApplicationContext(), "Unable to download retailer data. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
        /**
         * Calling Volley Add Request method for Volley Server request
         */

        AppController.getInstance().addRequest(strReq);
    }

    /**
     * When the table has several users, the last record returned wins. An empty table leaves
     * userName, userPassword and userRole null.
     */
    private void loadUserFromDatabase() {
        Log.d("Reading Name", " from Database");
        List<UserRecord> resName = userDatabase.getAllUsers();
        for (UserRecord cn : resName) {
            userName = cn.getUserName();
            Log.d(TAG, "getusrName: " + userName);
            userPassword = cn.getPassword();
            userRole = cn.getRole();
        }

    }


    private void dismissProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }



    /**
     * Sets manufacturer and deviceModel as a side effect, and onCreate relies on that. The
     * returned label avoids repeating the brand, e.g. "Google" with "Pixel 7" gives "Google Pixel
     * 7", while a model that starts with the manufacturer, compared case-sensitively, is only
     * capitalized.
     */
    public String getDeviceName() {
        manufacturer = Build.MANUFACTURER;
        deviceModel = Build.MODEL;
        if (deviceModel.startsWith(manufacturer)) {
            return capitalize(deviceModel);
        } else {
            return capitalize(manufacturer) + " " + deviceModel;
        }
    }
    private static void logVolleyError(VolleyError error) {
        VolleyLog.e("volleyErr", error.getMessage());
    }
    private static void logVerifyVolleyError(VolleyError error) {
        VolleyLog.e("volleyErr", error.getMessage());
    }

    /**
     * Both distributor roles open SuHomeActivity. An unrecognised role shows "Not available" and
     * stays on this screen.
     */
    private void navigateByRole() {
        Intent intent;
        switch(userRole) {

            case "super-distributor":
                intent = new Intent(getApplicationContext(), SuHomeActivity.class);
                startActivity(intent);
                finish();
                break;
            case "retailer":
                String retailerFlag = providerStore.countServiceProviders();
                String zoneFlag = retailerStore.countZones();

                // The counts come back as strings. A zero or empty count in either table triggers
                // the download, which navigates on its own when it succeeds; otherwise the stored
                // home-screen setting picks the destination.
                if(retailerFlag.equals("0") || retailerFlag.isEmpty() || zoneFlag.equals("0") || zoneFlag.isEmpty()){
                    fetchProviders();
                }
                else {
                    if(sessionManager.isHomeScreenEnabled()){
                        intent = new Intent(getApplicationContext(), HomeScreenActivity.class);
                    }
                    else{
                        intent = new Intent(getApplicationContext(), HomeActivity.class);
                    }
                    startActivity(intent);
                    finish();
                }
                break;
            case "distributor":
                intent = new Intent(getApplicationContext(), SuHomeActivity.class);
                startActivity(intent);
                finish();
                break;
            default:
                Toast.makeText(getApplicationContext(), "Not available", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Posts the entered OTP as temp, together with the hashed number, password, type code, device
     * token, device label, version, app token and mobile number. Success stores the token and
     * routes by role after a delay. A failure status shows the server message. A network error
     * dismisses the dialog and shows a toast, while a JSON parse failure leaves the dialog
     * showing.
     */
    private void verifyOtp(final String dealerNumber, final String password, final String temp, String type) {
        progressDialog.setMessage("Verifying OTP...");
        showProgress();
        Log.d("Pass", "Number");
        StringRequest strReq = new StringRequest(Request.Method.POST,
                new ApiUrls().otpUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("register_otp Response", response);


                try {
                    JSONObject jobj = new JSONObject(response);


                    String status = jobj.getString("status");
                    Log.d("Status :", status);
                    if (status.equals("success")) {
                        // optString gives an empty string when the response has no token, and the
                        // static field is still overwritten.
                        AppController.fallbackTag = jobj.optString("token");
                        String msg = jobj.getString("message");
                        dismissProgress();
                        Log.d("Otp Response :", msg);
                        Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_INDEFINITE).show();
                        // Navigation waits 2000 ms so the success snackbar can be seen. Volley
                        // delivers responses on the main thread, so this Handler posts back to it.
                        Handler handler1 = new Handler();
                        handler1.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                navigateByRole();
                            }
                        }, 2000);
                    } else {
                        String msg = jobj.getString("message");
                        Log.d("Otp Response :", msg);
                        dismissProgress();
                        Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_INDEFINITE).setAction("Okay", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, error -> {
            logVerifyVolleyError(error);
            dismissProgress();
            Toast.makeText(getApplicationContext(), "Unable to verify OTP. Please try again.", Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap();
                params.put("ret_no", dealerNumber);
                params.put("password", password);
                params.put("temp", temp);
                params.put("type", type);
                // The token read at the end of onCreate; this request is the only one that sends
                // it.
                params.put("imei_val1", imei);
                params.put("Model", deviceName);
                params.put("version_code", AppUtils.getFixedCode(otp.this));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", sessionManager.getUserMobile());
                Log.d(TAG, "getParams: " + params.keySet());

                return params;
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
        AppController.getInstance().addRequestWithTag(strReq, "Pass Number for OTP");
    }
    /**
     * The keyboard is only forced visible when the view actually takes focus.
     */
    private void focusAndShowKeyboard(View v) {
        if (v.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    private void showProgress() {
        if (!progressDialog.isShowing())
            progressDialog.show();
    }
    private boolean validateOtpInput() {
        // Blank input, or the literal text "null", is rejected. The length is not checked here,
        // but the text watcher only enables confirm at eight characters.
        if (otpInput.getText().toString().trim().isEmpty() || otpInput.getText().toString().equals("null")) {
            otpLayout.setError(getString(R.string.fill_otp));
            focusAndShowKeyboard(otpInput);
            return false;
        } else {
            otpLayout.setError(null);
        }
        return true;
    }
    private void submitOtp() throws NoSuchAlgorithmException {
        if (!validateOtpInput()) {
            return;
        }
        // The raw text is sent, not the trimmed text, so surrounding spaces reach the server.
        otpValue = otpInput.getText().toString();
        verifyOtp(retailerNo, userPassword, otpValue, "123Rew");
    }


    @Override
    protected void onPause() {
        // LocalBroadcastManager removes every filter registered for this receiver in one call, so
        // both actions stop together.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The two actions are registered with separate filters for the same receiver, and both
        // reach onReceive.
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                new IntentFilter("registrationComplete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                new IntentFilter("pushNotification"));
        // Runs on every resume, not only on the first one.
        AppInitializer.initialize(getApplicationContext());
    }

    @Override
    public void onBackPressed()
    {
        // The first press sets exitPending and schedules a reset after 2000 ms. A second press
        // within that window calls finishAffinity, although the toast and the reset are still
        // scheduled on that press as well.
        if(exitPending){
            finishAffinity();
        }
        Toast.makeText(this,"Press back again to exit",Toast.LENGTH_SHORT).show();
        Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exitPending=false;
            }
        },2000);
        exitPending=true;
    }
}
