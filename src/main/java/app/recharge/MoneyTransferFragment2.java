/*
 * Drives a multi-step money transfer screen: it looks up a remitter by mobile number and amount,
 * then either collects KYC details and an OTP or lists saved recipients and banks so a transfer
 * can be verified and sent. Every step posts a form to the same money transfer endpoint through
 * Volley, with its own req_type plus the same login and app fields, and a matching handler parses
 * the JSON status and shows or hides the step layouts. Values returned by one response feed later
 * requests: the remitter id and session from the beneficiary lookup, the kyc_id from onboarding,
 * the IFSC flag from the bank check, and the bank key and recipient id chosen in the spinners. One
 * shared ProgressDialog covers the requests and is also reused to show a message before the screen
 * relaunches itself.
 */
package app.recharge;

import model.Bank;
import model.Beneficiary;
import model.UserRecord;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import api.ApiUrls;
import app.adapters.SpinnerAdapter;
import app.db.UserDbHelper;
import app.util.AppUtils;
import com.b2b.tmobiling.Activities.MoneyActivity;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import theme.ThemePreferences;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import session.SessionManager;

import com.android.volley.toolbox.StringRequest;

public class MoneyTransferFragment2 extends Fragment {
    /**
     * Used only as the log tag when the beneficiary response arrives.
     */
    final String activityName = MoneyActivity.class.getSimpleName();
    /**
     * The resend OTP countdown runs for one minute (60000 ms) and ticks once per second, so the
     * resend label counts down from 59 to 0 before it becomes clickable.
     */
    private final long resendDelayMillis = DateUtils.MINUTE_IN_MILLIS;
    private final long tickIntervalMillis = DateUtils.SECOND_IN_MILLIS;
    SessionManager userSession;
    TextView resendOtpView, ekoDetailsView;
    private View fragmentView;
    private TextInputLayout otpLayout, amountLayout, remitterMobileLayout, bankLayout,
            beneNameLayout, beneMobileLayout, panLayout, firstNameLayout,
            middleNameLayout, lastNameLayout, emailLayout, addressLayout, dobLayout, districtLayout, cityLayout,
            stateLayout, pincodeLayout, recipientLayout, beneAccountLayout, beneIfscLayout, shopNameLayout;
    private RelativeLayout step1Layout, step2Layout, step3Layout, step4Layout;
    private EditText otpField, beneNameField, beneAccountField, beneIfscField, beneMobileField, amountField,
            panField, firstNameField, middleNameField, lastNameField, emailField, addressField, dobField,
            districtField, cityField, stateField, pincodeField, shopNameField, remitterMobileField;
    private Spinner  recordSpinner;
    private SearchableSpinner bankSpinner;
    private RadioButton impsRadio, neftRadio;
    private Button verifyButton, getBeneficiaryButton, otpVerifyButton, registerKycButton, transferButton;
    private SegmentedGroup dmrTypeGroup;
    private UserDbHelper userDatabase;
    /**
     * Remitter and transfer state shared across requests: customerNumber and amount are copied
     * from the form in submitRemitter, remitterId and remitterSession come from the beneficiary
     * response, kycId from the onboarding response, selectedBankKey and selectedRecipientId from
     * the spinners. transferMode starts as IMPS and ifscRequired starts empty, so the IFSC check
     * in validateTransferForm only applies once a bank check has set it to "1".
     */
    private String remitterId, customerNumber, remitterSession, storedPassword, transferMode = "IMPS", hashedName, userName, selectedBankKey, ifscRequired = "", selectedRecipientId, amount, kycId;
    private ProgressDialog progressDialog;
    private ArrayList<String> bankNames;
    private List<Beneficiary> recipients;
    private ArrayList<Bank> banks;
    private Bank selectedBank;
    private CountDownTimer resendTimer;
    private ThemePreferences themePrefs;

    /**
     * Checks isShowing so that the several error and response paths can call this repeatedly
     * without dismissing a dialog that is not shown.
     */
    private void hideProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Guarded the same way, so a request started while the dialog is already up just keeps the
     * current dialog.
     */
    private void showProgress() {
        if (!progressDialog.isShowing())
            progressDialog.show();
    }


    /**
     * Runs in two rounds with the same form: "verification_charge" asks for the cost and shows it
     * in a Proceed/Cancel dialog, and Proceed calls this again with "account_verification", whose
     * response fills in the beneficiary name the server returns. validateTransferForm must pass
     * before the first round, so bank or recipient, name and account are already set.
     */
    private void verifyAccount(final String reqType) {
        progressDialog.setMessage("Verifying Account Details");
        progressDialog.setCancelable(false);
        showProgress();
        Request<String> verify_request_ = new StringRequest(Request.Method.POST, new ApiUrls().moneyTransferUrl,
                response -> {
                    Log.d("TAG", "onResponse: verify_account : " + response);
                    try {
                        // The progress dialog is hidden before parsing, so it goes away even when
                        // the body is not valid JSON and the JSONException below is only logged.
                        hideProgress();
                        JSONObject jsonResponse = new JSONObject(response);
                        // Lower-casing makes "Success" or "FAILED" match the cases below; any
                        // other status, or a missing one, lands in the default branch.
                        String status = jsonResponse.getString("status").toLowerCase();
                        switch (status) {
                            case "success":
                                String msg = jsonResponse.optString("message");
                                if (reqType.equals("verification_charge")) {
                                   showChargesDialog("Charges",msg);
                                     } else if (reqType.equals("account_verification")) {
                                    String bene_name = jsonResponse.getString("name");
                                    // An empty name from the server leaves whatever the user typed
                                    // in the name field unchanged.
                                    if (! "".equals(bene_name)) {
                                        beneNameField.setText(bene_name);
                                    }
                                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                                    builder.setMessage(msg);
                                    builder.setPositiveButton("OK", (dialog, which) -> dismissAccountAlert(dialog, which));
                                    builder.show();
                                }
                                break;
                            case "failed":
                                String message_ = jsonResponse.getString("message");
                                Toast.makeText(requireActivity(), message_, Toast.LENGTH_LONG).show();
                                // A failure flagged with provider "changed" does not just show the
                                // message: it locks the screen with it and relaunches the activity
                                // four seconds later through showMessageAndExit.
                                if (jsonResponse.optString("provider").equals("changed")) {
                                    showMessageAndExit(message_);
                                } else {

                                    Snackbar snackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content),
                                            message_, Snackbar.LENGTH_LONG)
                                            .setAction("Okay", MoneyTransferFragment2::dismissDialog);
                                    snackbar.show();
                                }

                                break;
                            default:
                                Toast.makeText(requireActivity(), "No response", Toast.LENGTH_LONG).show();
                                break;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, this::onVerifyAccountError) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("password", loadStoredCredentials());
                params.put("customer_number", customerNumber);
                params.put("req_type", reqType);
                params.put("user_name", userName);
                params.put("dmr_session", remitterSession);
                params.put("dmr_bid", "new");
                params.put("amount", amount);
                params.put("banks", selectedBankKey);
                params.put("ifsc_req", ifscRequired);
                params.put("dmr_id", remitterId);
                params.put("dmr_name", beneNameField.getText().toString());
                params.put("dmr_acc", beneAccountField.getText().toString());
                params.put("dmr_ifsc", beneIfscField.getText().toString());
                params.put("bene_phone", customerNumber);
                params.put("dmr_address", "INDIA");
                Log.d("TAG", "getParams: " + params.keySet());
                // The last four values (token, version code, app token, user mobile) are added
                // after the key log and are sent with every request in this class.
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(MoneyTransferFragment2.this.requireActivity()));
                params.put("app_token", MoneyTransferFragment2.this.getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());

                return params;
            }
        };
        // 60 second timeout, zero retries, backoff multiplier 1: a request that times out fails
        // once and reaches the error handler instead of being sent again.
        verify_request_.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1));
        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(verify_request_, "verify_account ");
    }

    /**
     * Network errors only close the progress dialog; nothing is shown to the user.
     */
    private void onVerifyAccountError(VolleyError error) {
        hideProgress();
    }


    /**
     * The Snackbar action needs a click handler; tapping a Snackbar action already dismisses the
     * bar, so this one has nothing to do.
     */
    private static void dismissSnackbar(View view) {

    }

    /**
     * Handles the "benef" lookup. Type "open_kyc" means the remitter must be onboarded first, so
     * the KYC form (step 2) is shown; any other success type carries the remitter id, session,
     * saved recipients and banks, and opens the transfer form (step 3). Either way the mobile and
     * amount fields are locked and the lookup button is hidden.
     */
    private void handleBenefResponse(String response) {
        Log.d(activityName, "getBenef: " + response);
        try {
            hideProgress();
            Log.d("response", response);
            JSONObject jsonResponse = new JSONObject(response);
            String status = jsonResponse.optString("status").toLowerCase();
            if ("success".equals(status)) {
                String type = jsonResponse.optString("type");
                Log.d("TAG", "doBenef: type " + type);
                if ("open_kyc".equals(type)) {
                    remitterMobileField.setEnabled(false);
                    amountField.setEnabled(false);
                    step2Layout.setVisibility(View.VISIBLE);
                    getBeneficiaryButton.setVisibility(View.GONE);
                } else {
                    // These two values are sent back later as dmr_id and dmr_session by
                    // verifyAccount and submitEnrolment, so they must be stored before any
                    // transfer is attempted.
                    remitterId = jsonResponse.getString("id");
                    remitterSession = jsonResponse.getString("session");
                    // Fills the recipient spinner and, from the same response, the bank spinner.
                    parseRecipients(response);
                    remitterMobileField.setEnabled(false);
                    amountField.setEnabled(false);
                    step3Layout.setVisibility(View.VISIBLE);
                    getBeneficiaryButton.setVisibility(View.GONE);
                    transferButton.setVisibility(View.VISIBLE);
                    // A missing available_limit counts as 0. Example: limit 2000 and amount "5000"
                    // gives 2000 < 5000, so the message is shown and the screen relaunches after
                    // four seconds; limit 10000 with the same amount shows the limit and remitter
                    // name instead.
                    Integer available_limit = Integer.parseInt(jsonResponse.optString("available_limit", "0"));
                    String remitter_name = jsonResponse.optString("name", "");
                    if (available_limit == 0 || available_limit < Integer.parseInt(amount)) {
                        String msg = "Remitter Available Limit is LKR " + available_limit + ". You Entered LKR " + amount + ".";
                        showMessageAndExit(msg);
                    } else {
                        // The limit is shown in red through Html.fromHtml, which turns the font
                        // and br tags into styled text.
                        String msg = "Remitter Available Limit: <font color='red'>LKR " + available_limit + "</font><br>Remitter Name: " + remitter_name;
                        ekoDetailsView.setText(Html.fromHtml(msg));
                    }
                }
            } else if ("failed".equals(status)) {
                Snackbar snackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content),
                        jsonResponse.getString("message"), Snackbar.LENGTH_LONG)
                        .setAction("Okay", MoneyTransferFragment2::dismissSnackbar);
                snackbar.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onBenefError(VolleyError error) {
        hideProgress();
    }


    private static void dismissKycSnackbar(View view) {

    }

    /**
     * Handles the "onboard" request. kyc_id is stored on every success, even when the type is not
     * "open_otp", because the OTP authenticate and resend requests send it as their id.
     */
    private void handleKycResponse(String response) {
        try {
            hideProgress();
            Log.d("kyc response", response);
            JSONObject jsonResponse = new JSONObject(response);
            String status = jsonResponse.optString("status").toLowerCase();
            if ("success".equals(status)) {
                String type = jsonResponse.optString("type");
                kycId = jsonResponse.optString("kyc_id");
                Log.d("TAG", "doBenef: type " + type);
                // "open_otp" swaps the KYC form for the OTP steps and starts the one-minute
                // countdown before a resend is allowed.
                if ("open_otp".equals(type)) {
                    step1Layout.setVisibility(View.VISIBLE);
                    step2Layout.setVisibility(View.GONE);
                    step4Layout.setVisibility(View.VISIBLE);
                    resendTimer.start();
                }
            } else if ("failed".equals(status)) {
                Snackbar snackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content),
                        jsonResponse.getString("message"), Snackbar.LENGTH_LONG)
                        .setAction("Okay", MoneyTransferFragment2::dismissKycSnackbar);
                snackbar.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onKycError(VolleyError error) {
        hideProgress();
    }


    /**
     * Finishes the activity and starts it again with its own intent; the zero transitions make the
     * relaunch look like a refresh rather than a new screen.
     */
    private void restartActivity(View v) {
        requireActivity().finish();
        requireActivity().overridePendingTransition(0, 0);
        startActivity(requireActivity().getIntent());
        requireActivity().overridePendingTransition(0, 0);
    }

    private static void dismissFailedSnackbar(View view) {

    }

    /**
     * Handles the OTP "authenticate" request. On success the countdown stops, the OTP steps are
     * hidden and kycId is cleared, and the message stays up until the user taps Okay, which
     * relaunches the activity so the remitter can be looked up again.
     */
    private void handleAuthenticateResponse(String response) {
        try {
            hideProgress();
            Log.d("response", response);
            JSONObject jsonResponse = new JSONObject(response);
            String status = jsonResponse.optString("status").toLowerCase();
            if ("success".equals(status)) {
                resendTimer.cancel();
                step1Layout.setVisibility(View.GONE);
                step4Layout.setVisibility(View.GONE);
                kycId = "";
                Snackbar snackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content),
                        jsonResponse.getString("message"), Snackbar.LENGTH_INDEFINITE)
                        .setAction("Okay", MoneyTransferFragment2.this::restartActivity);
                snackbar.show();
            } else if ("failed".equals(status)) {
                Snackbar snackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content),
                        jsonResponse.getString("message"), Snackbar.LENGTH_LONG)
                        .setAction("Okay", MoneyTransferFragment2::dismissFailedSnackbar);
                snackbar.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onAuthenticateError(VolleyError error) {
        hideProgress();
    }


    private static void dismissEnrolmentSnackbar(View view) {

    }

    /**
     * Handles the "enrolment" request that sends the money. On success the remitter state is
     * cleared and the transfer button hidden, so a second tap cannot resend the same transfer, and
     * the static selectRecentTab of MoneyTransferTabsFragment is called. A status other than
     * success or failed shows nothing.
     */
    private void handleEnrolmentResponse(String response) {
        try {
            hideProgress();
            Log.d("response", response);
            JSONObject jsonResponse = new JSONObject(response);
            String status = jsonResponse.optString("status").toLowerCase();
            switch (status) {
                case "success":
                    customerNumber = "";
                    amount = "";
                    remitterId = "";
                    remitterSession = "";
                    transferButton.setVisibility(View.GONE);
                    Snackbar snackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content),
                            jsonResponse.getString("message"), Snackbar.LENGTH_LONG)
                            .setAction("Okay", MoneyTransferFragment2::dismissEnrolmentSnackbar);
                    snackbar.show();
                    MoneyTransferTabsFragment.selectRecentTab();
                    break;

                case "failed": {
                    Snackbar snackbar1 = Snackbar.make(requireActivity().findViewById(android.R.id.content),
                            jsonResponse.getString("message"), Snackbar.LENGTH_LONG)
                            .setAction("Okay", MoneyTransferFragment2::dismissEnrolmentFailure);

                    snackbar1.show();
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onEnrolmentError(VolleyError error) {
        hideProgress();
    }


    private static void dismissEnrolmentFailure(View view) {

    }

    private static void dismissIfscFailure(View view) {

    }

    /**
     * Handles "bank_check" for the bank picked in the bank spinner. An ifsc_status of "4" sets
     * ifscRequired to "1", which makes validateTransferForm reject an IFSC shorter than 3
     * characters; any other value sets "0" and the IFSC may be left blank.
     */
    private void handleIfscResponse(String response) {
        try {
            hideProgress();
            Log.d("response", response);
            JSONObject jsonResponse = new JSONObject(response);
            String status = jsonResponse.optString("status").toLowerCase();
            switch (status) {
                case "success":
                    if (jsonResponse.optString("ifsc_status").equals("4")) {
                        ifscRequired = "1";
                        // Clears any hint on the field and on its TextInputLayout, then puts the
                        // new text on the field only.
                        beneIfscField.setHint(null);
                        beneIfscLayout.setHint(null);
                        beneIfscField.setHint("IFSC Code (Required)");
                    } else {
                        ifscRequired = "0";
                        beneIfscField.setHint(null);
                        beneIfscLayout.setHint(null);
                        beneIfscField.setHint("IFSC Code (Optional)");
                    }
                    break;

                case "failed":
                    Snackbar snackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content),
                            jsonResponse.getString("message"), Snackbar.LENGTH_LONG)
                            .setAction("Okay", MoneyTransferFragment2::dismissIfscFailure);
                    snackbar.show();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onIfscError(VolleyError error) {
        hideProgress();
    }

    private static void dismissResendSuccess(View view) {

    }

    private static void dismissResendFailure(View view) {

    }

    /**
     * Handles the "resend" OTP request; on success the resend label is hidden, so only one resend
     * is offered after the countdown.
     */
    private void handleResendResponse(String response) {
        try {
            hideProgress();
            Log.d("resend response", response);
            JSONObject jsonResponse = new JSONObject(response);
            String status = jsonResponse.optString("status").toLowerCase();
            switch (status) {
                case "success":
                    resendOtpView.setVisibility(View.GONE);
                    Snackbar snackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content),
                            jsonResponse.getString("message"), Snackbar.LENGTH_LONG)
                            .setAction("Okay", MoneyTransferFragment2::dismissResendSuccess);
                    snackbar.show();
                    break;

                case "failed":
                    Snackbar snackbar1 = Snackbar.make(requireActivity().findViewById(android.R.id.content),
                            jsonResponse.getString("message"), Snackbar.LENGTH_LONG)
                            .setAction("Okay", MoneyTransferFragment2::dismissResendFailure);
                    snackbar1.show();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onResendError(VolleyError error) {
        hideProgress();
    }

    /**
     * Builds the recipient list with a "Choose Recipient" placeholder at index 0 whose id is "0",
     * so list index equals spinner position and position 0 means no saved recipient. A missing
     * "records" array, or a record without one of the required keys, throws and leaves both
     * spinners unset.
     */
    private void parseRecipients(String response) {
        JSONArray records = null;
        try {
            JSONObject r = new JSONObject(response);
            if ("success".equals(r.getString("status"))) {
                records = (JSONArray) r.get("records");
                recipients = new ArrayList<>();
                Beneficiary select_rec = new Beneficiary("0", "Choose Recipient", "", "", "", "");
                recipients.add(select_rec);
                if (records.length() > 0) {
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject record = records.getJSONObject(i);
                        String account = record.getString("account");
                        String name = record.getString("recipient_name");
                        String ifsc = record.getString("ifsc");
                        String recipient_id = record.getString("recipient_id");
                        // Only address has a default; account, name, ifsc, id and mobile are
                        // required in each record.
                        String address = record.optString("address", "India");
                        String mobile = record.getString("recipient_mobile");
                        Beneficiary beneficiary = new Beneficiary(recipient_id, name, account, ifsc, address, mobile);
                        recipients.add(beneficiary);
                    }
                }
                // The bank list is parsed from the same response, so both spinners are ready once
                // the beneficiary lookup succeeds.
                setupRecipientSpinner();
                parseBankList(response);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The window is switched to keep the soft keyboard visible only when the view actually took
     * focus.
     */
    private void focusAndShowKeyboard(View view) {
        if (view.requestFocus()) {
            requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
    /**
     * Position 0 of bankNames is the "Select Bank" label, so spinner position p maps to
     * banks.get(p - 1): picking position 3 uses the third parsed bank, banks.get(2).
     */
    private void setupBankSpinner() {
        Activity activity = requireActivity();
        if (activity != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    activity,
                    android.R.layout.simple_spinner_item,
                    bankNames
            );
            adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            bankSpinner.setAdapter(adapter);
            bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Log.d("TAG", "onItemSelected: ");
                    // Choosing a real bank starts a bank check for its key, shows the verify
                    // button, and hides and resets the recipient spinner, so a new bank and a
                    // saved recipient are not both in play.
                    if (position > 0) {
                        selectedBankKey = banks.get(position - 1).getBankKey();
                        requestBankCheck(selectedBankKey);
                        verifyButton.setVisibility(View.VISIBLE);
                        recordSpinner.setVisibility(View.GONE);
                        recordSpinner.setSelection(0);
                    } else {
                        Log.d("TAG", "onItemSelected: 0");
                        // "0~0" keeps the same code~id shape as a real bank key while marking that
                        // no bank is chosen; the recipient spinner becomes available again.
                        selectedBankKey = "0~0";
                        verifyButton.setVisibility(View.GONE);
                        recordSpinner.setVisibility(View.VISIBLE);
                    }
                    Log.d("TAG", "onItemSelected: " + selectedBankKey);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }
    /**
     * Only when the custom theme flag is "true" and the name matches one of the listed themes is
     * the first entry of that theme's colour array used; it also tints the transfer mode toggle.
     * Any other case returns the default colour without tinting.
     */
    private int getThemeColor() {
        String customFlag = themePrefs.getCustomThemeFlag();
        String themeName = themePrefs.getThemeName();
        if ("true".equals(customFlag)) {
            TypedArray themeValues = null;
            Resources res = getResources();

            int themeResId;
            switch (themeName.toLowerCase()) {
                case "blue":
                    themeResId = R.array.blue;
                    themeValues = res.obtainTypedArray(themeResId);
                    break;
                case "red":
                    themeResId = R.array.red;
                    themeValues = res.obtainTypedArray(themeResId);
                    break;
                case "dark":
                    themeResId = R.array.dark;
                    themeValues = res.obtainTypedArray(themeResId);
                    break;
                case "green":
                    themeResId = R.array.green;
                    themeValues = res.obtainTypedArray(themeResId);
                    break;
                case "pink":
                    themeResId = R.array.pink;
                    themeValues = res.obtainTypedArray(themeResId);
                    break;
                case "orange":
                    themeResId = R.array.orange;
                    themeValues = res.obtainTypedArray(themeResId);
                    break;
                case "purple":
                    themeResId = R.array.purple;
                    themeValues = res.obtainTypedArray(themeResId);
                    break;
                case "light":
                    themeResId = R.array.light;
                    themeValues = res.obtainTypedArray(themeResId);
                    break;
                case "lime":
                    themeResId = R.array.lime;
                    themeValues = res.obtainTypedArray(themeResId);
                    break;
                case "grey":
                    themeResId = R.array.grey;
                    themeValues = res.obtainTypedArray(themeResId);
                    break;
                case "brown":
                    themeResId = R.array.brown;
                    themeValues = res.obtainTypedArray(themeResId);
                    break;
            }
            if ((themeValues != null)) {
                String hexString = themeValues.getString(0);
                // The TypedArray is recycled right after reading the one value needed, as the
                // resources API requires.
                themeValues.recycle();
                int color = Color.parseColor(hexString);
                dmrTypeGroup.setTintColor(color);
                return color;
            } else
                return Color.parseColor("#391856");
        } else
            return Color.parseColor("#391856");
    }

    /**
     * The cast holds because parseRecipients always assigns an ArrayList before calling this.
     */
    private void setupRecipientSpinner() {
        int themeColor = getThemeColor();
        SpinnerAdapter adapter = new SpinnerAdapter(requireActivity(), R.layout.mt_spinner_layout, R.id.txt, (ArrayList<Beneficiary>) recipients,themeColor);
        recordSpinner.setAdapter(adapter);
        recordSpinner.setOnItemSelectedListener(new RecipientSelectionListener());
    }


    /**
     * Disables the resend label and greys it; enableResendButton undoes both when the countdown
     * finishes.
     */
    private void disableResendButton() {
        resendOtpView.setEnabled(false);
        resendOtpView.setBackgroundColor(getResources().getColor(R.color.otpbtndisable));
    }

    private void enableResendButton() {
        resendOtpView.setEnabled(true);
        resendOtpView.setBackgroundColor(getResources().getColor(R.color.otpbtnenable));
    }

    /**
     * Any checked id other than the NEFT button, including the IMPS one, selects IMPS; the value
     * is sent as dmr_type in submitEnrolment.
     */
    private void onTransferModeChanged(RadioGroup group, int checkedId) {
        String mode = checkedId == R.id.neft ? "NEFT" : "IMPS";
        transferMode = mode;
    }

    /**
     * The label is disabled first so repeated taps do not queue more resend requests while one is
     * running.
     */
    private void onResendClicked(View v) {
        disableResendButton();
        resendOtp();
    }

    /**
     * Opens the date picker when the birth date field gains focus, starting at the date captured
     * in onCreateView.
     */
    private void onDobFocusChanged(int year, int month, int day, View v, boolean hasFocus) {
        Log.d("TAG", "onFocusChange: " + hasFocus);
        if (hasFocus) {
            DatePickerDialog dialog = new DatePickerDialog(requireActivity(), MoneyTransferFragment2.this::setDobFromPicker, year, month, day);
            dialog.show();
        }
    }

    /**
     * Starts the first, charge-enquiry round of verifyAccount; the second round only runs if the
     * user chooses Proceed in the charges dialog.
     */
    private void onVerifyClicked(View view) {
        String beneficiaryName = beneNameField.getText().toString();
        String beneficiaryAcc = beneAccountField.getText().toString();
        String beneficiaryIfsc = beneIfscField.getText().toString();
        if (validateTransferForm()) {
            verifyAccount("verification_charge");
        }
    }

    private void onTransferConfirmed(DialogInterface dialog, int which) {
        submitEnrolment();
    }

    /**
     * AlertDialog buttons close the dialog themselves, so Cancel needs no action.
     */
    private static void onTransferCancelled(DialogInterface dialog, int which) {

    }

    /**
     * The form is checked before the confirmation dialog so the user only confirms a complete
     * transfer; Transfer then posts the enrolment request.
     */
    private void onTransferClicked(View view) {
        if (validateTransferForm()) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
            builder.setTitle("Confirm Transfer");
            builder.setMessage("Are you sure want to Transfer Amount ?");
            builder.setPositiveButton("Transfer", (dialog, which) -> onTransferConfirmed(dialog, which));
            builder.setNegativeButton("Cancel", (dialog, which) -> onTransferCancelled(dialog, which));
            builder.show();
        }
    }

    private void onOtpVerifyClicked(View view) {
        if (validateOtpField()) {
            submitOtpAuthentication();
        }
    }

    private void onRegisterKycClicked(View view) {
        if (validateKycFields()) {
            submitKycRegistration();
        }
    }


    /**
     * Counts down the wait before an OTP can be resent, writing the whole seconds left into the
     * resend label. Example: 42500 ms left shows "42" because the division truncates.
     */
    public class OtpCountDownTimer extends CountDownTimer {
        public OtpCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            resendOtpView.setText("" + millisUntilFinished / 1000);

        }

        @Override
        public void onFinish() {
            resendOtpView.setText("Click Here To Resend OTP");
            enableResendButton();
        }
    }

    private static void cancelDialog(DialogInterface dialogInterface, int i) {

    }

    private static void dismissDialog(View view) {

    }

    private static void dismissAccountAlert(DialogInterface dialogInterface, int i) {

    }

    /**
     * Position 0 (the placeholder) opens manual entry: the name, account and IFSC fields are
     * enabled, the bank picker is shown and the fields are filled with empty text. A saved
     * recipient locks those fields, hides the bank picker and resets it to "Select Bank", which,
     * if the selection changes, sets selectedBankKey back to "0~0".
     */
    private class RecipientSelectionListener implements AdapterView.OnItemSelectedListener {
        @Override

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            String account_number, recipient_name, ifsc_code;
            Log.d("TAG", "onItemSelected: pos:" + position);
            if (position == 0) {
                beneNameField.setEnabled(true);
                beneAccountField.setEnabled(true);
                beneIfscField.setEnabled(true);
                bankLayout.setVisibility(View.VISIBLE);
                focusAndShowKeyboard(beneNameField);
            } else {
                focusAndShowKeyboard(beneNameField);
                beneNameField.setEnabled(false);
                beneAccountField.setEnabled(false);
                beneIfscField.setEnabled(false);
                bankLayout.setVisibility(View.GONE);
                bankSpinner.setSelection(0);
            }
            // For the placeholder the id is "0", which submitEnrolment sends as the recipient to
            // mean a new account; a saved recipient sends its own id.
            selectedRecipientId = recipients.get(position).getName() != null ? recipients.get(position).getId() : "0";
            // The placeholder label is blanked so "Choose Recipient" is never typed into the name
            // field.
            recipient_name = recipients.get(position).getName() != null && !recipients.get(position).getName().equals("Choose Recipient") ? recipients.get(position).getName() : "";
            account_number = recipients.get(position).getAccount() != null ? recipients.get(position).getAccount() : "";
            ifsc_code = recipients.get(position).getIfsc() != null ? recipients.get(position).getIfsc() : "";
            beneNameField.setText(recipient_name);
            beneAccountField.setText(account_number);
            beneIfscField.setText(ifsc_code);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
    /**
     * Shows the charge quoted by the first verification round; Proceed starts the second round.
     */
    private void showChargesDialog(String title, String message) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Proceed", (dialog, which) -> onAccountVerifyProceed(dialog, which));
        builder.setNegativeButton("Cancel", (dialog, which) -> cancelDialog(dialog, which));
        builder.show();
    }
    private void onAccountVerifyProceed(DialogInterface dialog, int which) {
        verifyAccount("account_verification");
    }

    /**
     * Reuses the progress dialog as a non-cancelable message box, then after 4000 ms relaunches
     * the activity. The Handler is bound to the calling thread's looper, here the main thread of
     * the response callbacks.
     */
    private void showMessageAndExit(String message) {
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        showProgress();
        final Handler handler = new Handler();
        final Runnable runnable = this::navigateBackToActivity;
        handler.postDelayed(runnable, 4000);
    }

    // Closes the screen and relaunches it with the current intent, unless the screen has gone
    // in the meantime
    private void navigateBackToActivity() {
        if (getView() == null) {
            return;
        }
        // Closes the message dialog opened by showMessageAndExit before the activity is finished.
        progressDialog.cancel();
        requireActivity().finish();
        requireActivity().overridePendingTransition(0, 0);
        startActivity(requireActivity().getIntent());
        requireActivity().overridePendingTransition(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.fragment_money_transfer_eko, container, false);
        // The dialog, database helper and session are created before any request can run, since
        // every request and handler uses them.
        themePrefs = new ThemePreferences(requireActivity().getApplicationContext());
        progressDialog = new ProgressDialog(requireActivity());
        userDatabase = new UserDbHelper(requireActivity());
        userSession = new SessionManager(requireActivity());
        bankSpinner = fragmentView.findViewById(R.id.bank);
        banks = new ArrayList<>();
        bankNames = new ArrayList<>();
        bankLayout = fragmentView.findViewById(R.id.err_bank);
        verifyButton = fragmentView.findViewById(R.id.verify);
        remitterMobileLayout = fragmentView.findViewById(R.id.errmobile_kyc);
        remitterMobileField = fragmentView.findViewById(R.id.rem_mobile_kyc);
        impsRadio = fragmentView.findViewById(R.id.imps);
        neftRadio = fragmentView.findViewById(R.id.neft);
        dmrTypeGroup = fragmentView.findViewById(R.id.radiobtndmrtype);
        ekoDetailsView = fragmentView.findViewById(R.id.ekorem_details);
        resendOtpView = fragmentView.findViewById(R.id.resend_otp);
        // The timer is built once and reused: handleKycResponse starts it,
        // handleAuthenticateResponse and onDestroy cancel it.
        resendTimer = new OtpCountDownTimer(resendDelayMillis, tickIntervalMillis);
        // Appends 60 to whatever text the resend label has in the layout.
        resendOtpView.setText(resendOtpView.getText() + String.valueOf(60));
        dmrTypeGroup.setTintColor(Color.parseColor("#391856"), (Color.parseColor("#FFFFFF")));
        verifyButton.setOnClickListener(this::onVerifyClicked);
        dmrTypeGroup.setOnCheckedChangeListener(this::onTransferModeChanged);
        resendOtpView.setOnClickListener(this::onResendClicked);
        panLayout = fragmentView.findViewById(R.id.err_panunumber);
        panField = fragmentView.findViewById(R.id.pan);
        firstNameLayout = fragmentView.findViewById(R.id.err_firstname);
        firstNameField = fragmentView.findViewById(R.id.firstname);
        middleNameLayout = fragmentView.findViewById(R.id.err_middlename);
        middleNameField = fragmentView.findViewById(R.id.middlename);
        lastNameLayout = fragmentView.findViewById(R.id.err_lastname);
        lastNameField = fragmentView.findViewById(R.id.lastname);
        otpLayout = fragmentView.findViewById(R.id.err_otp);
        otpField = fragmentView.findViewById(R.id.otp);
        emailLayout = fragmentView.findViewById(R.id.err_email);
        emailField = fragmentView.findViewById(R.id.email);
        addressLayout = fragmentView.findViewById(R.id.err_address);
        addressField = fragmentView.findViewById(R.id.address);
        districtLayout = fragmentView.findViewById(R.id.err_district);
        districtField = fragmentView.findViewById(R.id.district);
        cityLayout = fragmentView.findViewById(R.id.err_city);
        cityField = fragmentView.findViewById(R.id.city);
        stateLayout = fragmentView.findViewById(R.id.err_state);
        stateField = fragmentView.findViewById(R.id.state);
        pincodeLayout = fragmentView.findViewById(R.id.err_pincode);
        pincodeField = fragmentView.findViewById(R.id.pincode);
        dobLayout = fragmentView.findViewById(R.id.dobLayout);
        dobField = fragmentView.findViewById(R.id.dobkycEdit);
        shopNameLayout = fragmentView.findViewById(R.id.err_shopname);
        shopNameField = fragmentView.findViewById(R.id.shop_name);

        beneAccountLayout = fragmentView.findViewById(R.id.err_bene_account);
        beneAccountField = fragmentView.findViewById(R.id.bene_account);
        beneIfscLayout = fragmentView.findViewById(R.id.err_bene_ifsc);
        beneIfscField = fragmentView.findViewById(R.id.bene_ifsc);

        amountLayout = fragmentView.findViewById(R.id.erramount_kyc);
        amountField = fragmentView.findViewById(R.id.mnytrnsamnt_kyc);

        beneNameLayout = fragmentView.findViewById(R.id.err_bene_name);
        beneNameField = fragmentView.findViewById(R.id.bene_name);

        beneMobileLayout = fragmentView.findViewById(R.id.err_bene_mobile);
        beneMobileField = fragmentView.findViewById(R.id.bene_mobile);

        recipientLayout = fragmentView.findViewById(R.id.err_recipient);
        recordSpinner = fragmentView.findViewById(R.id.recordInput);
        bankLayout = fragmentView.findViewById(R.id.err_bank);
        step1Layout = fragmentView.findViewById(R.id.step1);
        step2Layout = fragmentView.findViewById(R.id.step2);
        step3Layout = fragmentView.findViewById(R.id.step3);
        step4Layout = fragmentView.findViewById(R.id.step4);

        // userName is read once here and sent as user_name by every request.
        userName = userSession.getUserName();
        getBeneficiaryButton = fragmentView.findViewById(R.id.getBenef);
        registerKycButton = fragmentView.findViewById(R.id.register_kyc);


        otpVerifyButton = fragmentView.findViewById(R.id.otpverify);
        transferButton = fragmentView.findViewById(R.id.transfer);


        transferButton.setOnClickListener(this::onTransferClicked);
        otpVerifyButton.setOnClickListener(this::onOtpVerifyClicked);
        registerKycButton.setOnClickListener(this::onRegisterKycClicked);

        // The date picker opens at today's date, captured once when the view is created.
        final Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());

        final SimpleDateFormat df = new SimpleDateFormat("dd-M-yyyy");

        int year = c.get(Calendar.YEAR);
        final int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        dobField.setOnClickListener(v -> {
            DatePickerDialog datePicker = new DatePickerDialog(requireActivity(), MoneyTransferFragment2.this::setDobFromPicker, year, month, day);
            datePicker.show();
        });
        dobField.setOnFocusChangeListener((v, hasFocus) -> onDobFocusChanged(year, month, day, v, hasFocus));

        // When the screen is opened with arguments, the mobile and amount are prefilled and the
        // remitter lookup starts at once; the progress dialog shown here is the one hidden by the
        // beneficiary response handler.
        if (null != getArguments()) {
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            showProgress();
            // This local amount only fills the field; the amount field of the class is set from
            // the form in submitRemitter.
            String amount = getArguments().getString("amount");
            String rem_mob = getArguments().getString("rem_mob");
            remitterMobileField.setText(rem_mob);
            amountField.setText(amount);
            submitRemitter();
        }

        return fragmentView;
    }

    /**
     * The picker gives a zero-based month, so 1 is added and month and day are zero-padded.
     * Example: year 1990, month 2, day 5 becomes "1990-03-05".
     */
    private void setDobFromPicker(DatePicker datePicker, int year, int month, int day) {
        String _year, _month, _day;
        _year = String.valueOf(year);
        _month = String.valueOf(month + 1);
        _day = String.valueOf(day);

        if (Integer.parseInt(_month) < 10)
            _month = "0" + _month;

        if (Integer.parseInt(_day) < 10) {
            _day = "0" + _day;
        }
        dobField.setText(_year + "-" + _month + "-" + _day);

    }


    /**
     * Walks every stored user and keeps the last one's password, which is sent as the password
     * field by each request; hashedName is set to the SHA-1 hex of the name, or left as the plain
     * name if SHA-1 is unavailable. With no stored users the previous storedPassword is returned,
     * null before the first load.
     */
    private String loadStoredCredentials() {
        Log.d("Reading Name", " from Database");
        List<UserRecord> userRecordList = userDatabase.getAllUsers();
        for (UserRecord c : userRecordList) {
            String name = c.getName();
            hashedName = name;
            try {
                hashedName = AppUtils.sha1Hex(name);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            storedPassword = c.getPassword();
        }
        return storedPassword;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its ticks no longer touch the resend label after the fragment is
        // destroyed.
        resendTimer.cancel();
    }

    /**
     * Checks mobile first, then amount, and shows one error at a time by clearing the other
     * layout's error. A mobile under 10 characters fails; an amount below 5 fails, so "4" is
     * rejected and "5" passes.
     */
    public boolean validateRemitterFields() {
        String mobileNumber = remitterMobileField.getText().toString();
        String rupees = amountField.getText().toString();

        if (mobileNumber.isEmpty() || mobileNumber.length() < 10) {
            remitterMobileLayout.setError("Enter Valid Remitter Mobile");
            amountLayout.setError(null);
            focusAndShowKeyboard(remitterMobileField);
            return false;
        }
        if (rupees.isEmpty() || Integer.parseInt(rupees) < 5) {
            remitterMobileLayout.setError(null);
            amountLayout.setError("Enter Amount more than LKR 5");
            focusAndShowKeyboard(amountField);
            return false;
        }
        amountLayout.setError(null);
        remitterMobileLayout.setError(null);

        return true;
    }


    /**
     * Turns the "banks" array into the bank spinner's data. Both lists are cleared first so a
     * repeated response does not duplicate entries, and "Select Bank" is added at index 0 of the
     * labels only, which is why the spinner listener subtracts one. Unlike the other handlers, the
     * status is compared without lower-casing.
     */
    public void parseBankList(final String response) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            String status = jsonResponse.getString("status");
            if (status.equals("success")) {
                bankNames.clear();
                banks.clear();
                hideProgress();

                JSONArray jsonMainNode = (JSONArray) jsonResponse.get("banks");
                bankNames.add("Select Bank");

                for (int i = 0; i < jsonMainNode.length(); i++) {
                    JSONObject bankObj = jsonMainNode.getJSONObject(i);
                    String bankcode = bankObj.getString("bankcode");
                    String bankname = bankObj.getString("bankname");
                    String bankid = bankObj.getString("bankid");
                    String ifsc = bankObj.getString("ifsc");

                    // Each bank key is "bankcode~bankid": code "12" with id "7" gives "12~7", the
                    // value sent as banks in the bank check, verification and enrolment requests.
                    // The label shown is "12. " followed by the bank name.
                    selectedBank = new Bank(bankcode, bankname, ifsc, bankid);
                    selectedBank.setBankKey(bankcode + "~" + bankid);
                    selectedBank.setBankName(bankname);
                    selectedBank.setIfsc(ifsc);
                    selectedBank.setBankId(bankid);
                    banks.add(selectedBank);
                    bankNames.add(bankcode + ". " + bankname);
                }
                // An empty array still builds the spinner, with only the "Select Bank" entry.
                if (banks.isEmpty()) {
                    hideProgress();
                    Toast.makeText(requireActivity(), "Bank List Not Available", Toast.LENGTH_LONG).show();
                }
                Log.d("TAG", "getBankList: " + bankNames);
                setupBankSpinner();

            } else {
                String message = jsonResponse.getString("message");
                hideProgress();
                Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Checks in order: a bank or a saved recipient must be chosen (both spinners at position 0
     * fails), the name must be non-empty, the account must be longer than 4 characters ("1234"
     * fails, "12345" passes), and the IFSC must be at least 3 characters only when ifscRequired is
     * "1". Each failure clears the other errors and focuses the bad field.
     */
    public boolean validateTransferForm() {
        String beneficiaryName = beneNameField.getText().toString();
        String beneficiaryAcc = beneAccountField.getText().toString();
        String beneficiaryIfsc = beneIfscField.getText().toString();
        if (bankSpinner.getSelectedItemPosition() == 0 && recordSpinner.getSelectedItemPosition() == 0) {
            beneNameLayout.setError(null);
            bankLayout.setError("Select Beneficiary Bank Account");
            beneAccountLayout.setError(null);
            amountLayout.setError(null);
            beneIfscLayout.setError(null);
            focusAndShowKeyboard(bankSpinner);
            return false;
        }
        if (beneficiaryName.isEmpty()) {
            beneNameLayout.setError("Enter Beneficiary Name");
            beneAccountLayout.setError(null);
            beneIfscLayout.setError(null);
            amountLayout.setError(null);
            bankLayout.setError(null);
            focusAndShowKeyboard(beneNameField);
            return false;
        }
        if (beneficiaryAcc.isEmpty() || beneficiaryAcc.length() <= 4) {
            beneNameLayout.setError(null);
            beneAccountLayout.setError("Enter Valid Account Number");
            amountLayout.setError(null);
            beneIfscLayout.setError(null);
            bankLayout.setError(null);
            focusAndShowKeyboard(beneAccountField);
            return false;
        }
        if (beneficiaryIfsc.isEmpty() || beneficiaryIfsc.length() < 3) {
            if (ifscRequired.equals("1")) {
                beneNameLayout.setError(null);
                beneAccountLayout.setError(null);
                amountLayout.setError(null);
                bankLayout.setError(null);
                beneIfscLayout.setError("Enter Valid IFSC code");
                focusAndShowKeyboard(beneIfscField);
                return false;
            }
        }
        beneNameLayout.setError(null);
        bankLayout.setError(null);
        beneAccountLayout.setError(null);
        amountLayout.setError(null);
        beneIfscLayout.setError(null);
        return true;
    }

    /**
     * An OTP of 4 characters or fewer is rejected: "1234" fails, "12345" passes.
     */
    public boolean validateOtpField() {
        String otp = otpField.getText().toString();
        if (otp.isEmpty() || otp.length() <= 4) {
            otpLayout.setError("Enter valid OTP");
            focusAndShowKeyboard(otpField);
            return false;
        }
        return true;
    }

    public boolean validateKycFields() {
        String pan = panField.getText().toString();
        String firstName = firstNameField.getText().toString();
        String lastName = lastNameField.getText().toString();
        String middleName = middleNameField.getText().toString();
        String email = emailField.getText().toString();
        String address = addressField.getText().toString();
        String city = cityField.getText().toString();
        String district = districtField.getText().toString();
        String state = stateField.getText().toString();
        String pincode = pincodeField.getText().toString();
        String dob = dobField.getText().toString();
        String shopName = shopNameField.getText().toString();

        return true;
    }


    /**
     * The mobile and amount are copied into state only after they validate, so later requests send
     * the values that passed the check.
     */
    private void submitRemitter() {

        if (validateRemitterFields()) {
            customerNumber = remitterMobileField.getText().toString();
            amount = amountField.getText().toString();
            AppUtils.hideKeyboard(requireActivity());
            requestBeneficiaries();
        }
    }

    /**
     * Sends req_type "benef" for the remitter mobile and amount; the response goes to
     * handleBenefResponse, which decides between the KYC path and the transfer path. This method
     * shows no progress dialog of its own.
     */
    public void requestBeneficiaries() {
        Request<String> benef_request = new StringRequest(Request.Method.POST, new ApiUrls().moneyTransferUrl,
                this::handleBenefResponse,
                this::onBenefError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("password", loadStoredCredentials());
                params.put("req_type", "benef");
                params.put("customer_number", customerNumber);
                params.put("amount", amount);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(MoneyTransferFragment2.this.requireActivity()));
                params.put("app_token", MoneyTransferFragment2.this.getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());
                Log.d("datas : ",   "getParams: " + params.keySet());

                return params;
            }
        };
        // Set the retry policy
        benef_request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1));
        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(benef_request, "get_benef");
    }

    /**
     * Sends req_type "onboard" with every KYC field as typed; handleKycResponse stores the
     * returned kyc_id and opens the OTP step.
     */
    public void submitKycRegistration() {
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        showProgress();

        Request<String> kyc_request = new StringRequest(Request.Method.POST, new ApiUrls().moneyTransferUrl,
                this::handleKycResponse,
                this::onKycError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("password", loadStoredCredentials());
                params.put("req_type", "onboard");
                params.put("customer_number", customerNumber);
                params.put("amount", amount);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(MoneyTransferFragment2.this.requireActivity()));
                params.put("app_token", MoneyTransferFragment2.this.getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());
                params.put("address", addressField.getText().toString());
                params.put("city", cityField.getText().toString());
                params.put("state", stateField.getText().toString());
                params.put("pincode", pincodeField.getText().toString());
                params.put("district", districtField.getText().toString());
                params.put("pan_number", panField.getText().toString());
                params.put("first_name", firstNameField.getText().toString());
                params.put("middle_name", middleNameField.getText().toString());
                params.put("last_name", lastNameField.getText().toString());
                params.put("email", emailField.getText().toString());
                params.put("dob", dobField.getText().toString());
                params.put("shop_name", shopNameField.getText().toString());
                Log.d("datas : ", "getParams: " + params.keySet());

                return params;
            }
        };
        // Set the retry policy
        kyc_request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1));
        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(kyc_request, "kyc");
    }

    /**
     * Sends req_type "authenticate" with the typed OTP and the kycId stored by handleKycResponse;
     * it must follow a successful onboarding or the id is empty or unset.
     */
    public void submitOtpAuthentication() {
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        showProgress();
        Request<String> authenticate_request = new StringRequest(Request.Method.POST, new ApiUrls().moneyTransferUrl,
                this::handleAuthenticateResponse,
                this::onAuthenticateError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("password", loadStoredCredentials());
                params.put("req_type", "authenticate");
                params.put("customer_number", customerNumber);
                params.put("amount", amount);
                params.put("id", kycId);
                params.put("otp_number", otpField.getText().toString());
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(MoneyTransferFragment2.this.requireActivity()));
                params.put("app_token", MoneyTransferFragment2.this.getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());
                Log.d("datas : ", "getParams: " + params.keySet());
                return params;
            }
        };
        // Set the retry policy
        authenticate_request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1));
        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(authenticate_request, "authenticate");
    }

    /**
     * Sends req_type "resend" for the same kycId, so a new OTP is issued for the pending
     * onboarding.
     */
    public void resendOtp() {
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        showProgress();

        Request<String> resend_request = new StringRequest(Request.Method.POST, new ApiUrls().moneyTransferUrl,
                this::handleResendResponse,
                this::onResendError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("password", loadStoredCredentials());
                params.put("req_type", "resend");
                params.put("customer_number", customerNumber);
                params.put("amount", amount);
                params.put("id", kycId);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(MoneyTransferFragment2.this.requireActivity()));
                params.put("app_token", MoneyTransferFragment2.this.getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());
                Log.d("datas : ", "getParams: " + params.keySet());
                return params;
            }
        };
        // Set the retry policy
        resend_request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1));
        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(resend_request, "resend_otp");
    }


    // Asks the server whether the selected bank needs an IFSC code
    private void requestBankCheck(final String bankCodes) {
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        showProgress();
        Request<String> bank_request = new StringRequest(Request.Method.POST, new ApiUrls().moneyTransferUrl,
                this::handleIfscResponse,
                this::onIfscError) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("password", loadStoredCredentials());
                params.put("req_type", "bank_check");
                params.put("customer_number", customerNumber);
                params.put("amount", amount);
                params.put("banks", bankCodes);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(MoneyTransferFragment2.this.requireActivity()));
                params.put("app_token", MoneyTransferFragment2.this.getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());

                Log.d("datas : ", "getBankDetail getParams: " + params.keySet());

                return params;
            }
        };
        AppController.getInstance().addRequestWithTag(bank_request, "getBankDetail");
    }

    /**
     * Sends the transfer with every piece of state gathered so far: the remitter id and session
     * from the lookup, the recipient id ("0" for a new account), the bank key ("0~0" for a saved
     * recipient), the typed beneficiary details, the IMPS or NEFT mode and the IFSC flag from the
     * bank check. The name, account and IFSC are read from the fields at send time, so edits after
     * confirmation are included.
     */
    public void submitEnrolment() {
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        showProgress();

        Request<String> enrolment_request = new StringRequest(Request.Method.POST, new ApiUrls().moneyTransferUrl,
                this::handleEnrolmentResponse,
                this::onEnrolmentError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("password", loadStoredCredentials());
                params.put("req_type", "enrolment");
                params.put("customer_number", customerNumber);
                params.put("amount", amount);
                params.put("dmr_name", beneNameField.getText().toString());
                params.put("dmr_mobile", "7000000000");
                params.put("dmr_address", "India");
                params.put("dmr_session", remitterSession);
                params.put("dmr_id", remitterId);
                params.put("dmr_acc", beneAccountField.getText().toString());
                params.put("recipient", selectedRecipientId);
                params.put("banks", selectedBankKey);
                params.put("dmr_ifsc", beneIfscField.getText().toString());
                params.put("dmr_type", transferMode);
                params.put("remarks", "");
                params.put("ifsc_req", ifscRequired);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(MoneyTransferFragment2.this.requireActivity()));
                params.put("app_token", MoneyTransferFragment2.this.getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());
                Log.d("datas : ", "getParams: " + params.keySet());
                return params;
            }
        };
        // Set the retry policy
        enrolment_request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1));
        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(enrolment_request, "enrolment");
    }
}
