/*
 * Runs a three-step money transfer screen. It checks a remitter mobile and amount, then loads the
 * remitter's saved recipients and a bank list. Next it enrols or picks a recipient and requests an
 * OTP, validates that OTP with the remitter name, and finally posts the transfer. Each step is a
 * Volley POST whose JSON reply carries a "status" of "success" or "failed"; success handlers chain
 * into the next request or dialog and switch which of step1Layout, step2Layout and step3Layout is
 * visible. Values gathered early, such as remitterMobile, transferAmount, dmrRemitterId,
 * dmrSession, beneficiaryBid and transferMode, are kept in fields and read later when each request
 * builds its parameters. A provider "changed" reply, a failed limit check or a finished transfer
 * ends in showErrorAndReturn, which restarts the host activity after a pause.
 */
package app.recharge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import model.Bank;
import model.Beneficiary;
import model.UserRecord;
import api.ApiUrls;
import app.adapters.SpinnerAdapter;
import app.db.UserDbHelper;
import app.util.AppUtils;
import com.b2b.tmobiling.Activities.MoneyActivity;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import theme.ThemePreferences;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import session.SessionManager;

import com.android.volley.toolbox.StringRequest;

/**
 * Holds the views of all three steps, plus the field state that later requests read when they
 * build their parameters.
 */
public class MoneyTransferFragment3 extends Fragment {

    private TextInputLayout remitterMobileLayout,addressLayout,otpLayout,remitterNameLayout,accountNumberLayout,benefNameLayout,ifscLayout,amountLayout,bankListLayout;
    /**
     * Filled by successive steps: checkAndDeductAmount sets transferAmount, the getbeneficiary
     * reply sets dmrRemitterId and dmrSession, the recipient spinner sets beneficiaryBid, and
     * onValidateClick sets otp and remitterName; senderId comes from the session in onCreateView.
     */
    private String otp,remitterName,beneficiaryBid,dmrRemitterId,dmrSession,transferAmount,senderId;
    private View rootView,snackView;
    String userName;
    SessionManager userSession;
    private UserDbHelper userDbHelper;
    ProgressDialog progressDialog;
    ThemePreferences themePrefs;
    /**
     * Sixty-second OTP resend wait, counted down in one-second ticks; onTick divides the remaining
     * milliseconds by tickIntervalMillis to show whole seconds.
     */
    private final long resendTimeoutMillis =60000;
    private final long tickIntervalMillis =1000;
    /**
     * Empty until the mode group reports a checked button; onCreateView checks IMPS, so it
     * normally starts as "IMPS". It is sent as dmr_type.
     */
    private String transferMode="";
    /**
     * Only one step is meant to be visible at a time; showStep and hideStep switch between them.
     */
    private RelativeLayout step1Layout,step2Layout,step3Layout;

    final String logTag = MoneyActivity.class.getSimpleName();

    private SearchableSpinner bankSpinner;
    /**
     * bankLabels has one leading prompt entry that bankList lacks, so bank spinner position p maps
     * to bankList index p - 1.
     */
    private ArrayList<String> bankLabels;
    private ArrayList<Bank> bankList;
    private Spinner recordSpinner;
    /**
     * After parseBeneficiaries runs, index 0 is the "Choose Recipient" placeholder and real
     * recipients start at 1, matching the recipient spinner positions.
     */
    private List<Beneficiary> beneficiaryList;
    private ArrayList<String> recordNames;
    private Bank bank;

    private RadioButton impsRadio,neftRadio;
    TextView resendOtpButton;
    private SegmentedGroup dmrTypeGroup;
    private CountDownTimer resendTimer;
    private EditText remitterMobileEdit, otpEdit,remitterNameEdit,addressEdit,benefNameEdit,accountNumberEdit,ifscEdit,amountEdit,benefAmountEdit,commentEdit;
    TextView balanceTextView,remitterDetailsTextView;

    private Button getBeneficiaryButton,validateOtpButton,moneyButton,transferButton,verifyAccountButton;
    NavigationView navigationView;
    /**
     * hashedUserName is filled only as a side effect of getUserPassword, so any code that reads it
     * needs that call to have happened first.
     */
    private String userPassword,hashedUserName,remitterMobile;


    /**
     * Called when the resend countdown ends; it makes the control clickable again and gives it the
     * enabled colours.
     */
    private void enableResendButton() {

        resendOtpButton.setEnabled(true);
        resendOtpButton.setTextColor(getResources().getColor(R.color.white));
        resendOtpButton.setBackgroundColor(getResources().getColor(R.color.otpbtnenable));
    }

    /**
     * Only the background is swapped and the text colour stays as it is; clicks are blocked until
     * the timer's onFinish re-enables the button.
     */
    private void disableResendButton() {

        resendOtpButton.setEnabled(false);
        resendOtpButton.setBackgroundColor(getResources().getColor(R.color.otpbtndisable));
    }



    /**
     * Applies the first colour of the themed array to the field tints, hint colours, enrol button
     * and segmented mode group, but only when the stored bar colour flag is the string "true". An
     * unknown theme name leaves colors null, so the views keep their default colours.
     */
    private void applyThemeColor() {
        String bar_color = themePrefs.getBarColor();
        String theme_color = themePrefs.getThemeColor();
        if ("true".equals(bar_color)) {
            Resources res = getResources();

            TypedArray colors = null;

            // toLowerCase makes the match case-insensitive, so "Green" and "green" pick the same
            // array.
            switch (theme_color.toLowerCase()) {
                case "orange":
                    colors = res.obtainTypedArray(R.array.orange);
                    break;
                case "green":
                    colors = res.obtainTypedArray(R.array.green);
                    break;
                case "skyblue":
                    colors = res.obtainTypedArray(R.array.skyblue);
                    break;
                case "lime":
                    colors = res.obtainTypedArray(R.array.lime);
                    break;
                case "blue":
                    colors = res.obtainTypedArray(R.array.blue);
                    break;
                case "red":
                    colors = res.obtainTypedArray(R.array.red);
                    break;
                case "grey":
                    colors = res.obtainTypedArray(R.array.grey);
                    break;
                case "brown":
                    colors = res.obtainTypedArray(R.array.brown);
                    break;
                case "pink":
                    colors = res.obtainTypedArray(R.array.pink);
                    break;
                case "purple":
                    colors = res.obtainTypedArray(R.array.purple);
                    break;
                case "light":
                    colors = res.obtainTypedArray(R.array.light);
                    break;
                case "dark":
                    colors = res.obtainTypedArray(R.array.dark);
                    break;
            }
            if (colors != null) {
                // Only entry 0 is read. It must be a colour string that Color.parseColor accepts,
                // or parsing throws IllegalArgumentException.
                String color = colors.getString(0);
                int primaryCol=Color.parseColor(color);
                String sColorBorderHex = color;
                // Initializing a new ColorStateList
                ColorStateList mColorStateList = ColorStateList.valueOf(
                        Color.parseColor(sColorBorderHex)
                );
                ViewCompat.setBackgroundTintList(benefNameEdit, mColorStateList);
                benefNameLayout.setDefaultHintTextColor(mColorStateList);
                ViewCompat.setBackgroundTintList(accountNumberEdit, mColorStateList);
                accountNumberLayout.setDefaultHintTextColor(mColorStateList);
                ViewCompat.setBackgroundTintList(ifscEdit, mColorStateList);
                ifscLayout.setDefaultHintTextColor(mColorStateList);
                ViewCompat.setBackgroundTintList(amountEdit, mColorStateList);
                amountLayout.setDefaultHintTextColor(mColorStateList);
                ViewCompat.setBackgroundTintList(commentEdit, mColorStateList);
                // The enrol button gets a solid background colour rather than a tint list.
                moneyButton.setBackgroundColor(primaryCol);

                int highlightedColor = Color.parseColor(color);
                int backgroundColor = Color.parseColor("#cccccc");
                ColorStateList colorCheckStates = new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_checked},
                                new int[]{android.R.attr.state_checked},
                        },
                        new int[]{
                                backgroundColor,
                                highlightedColor,
                        }
                );
                dmrTypeGroup.setTintColor(primaryCol);

                // The TypedArray is recycled only in this branch, because nothing was obtained
                // when colors stayed null.
                colors.recycle();
            }
        }
    }

    /**
     * Does nothing when the step is already visible.
     */
    public void showStep(RelativeLayout relativeLayout) {
        if ((relativeLayout.getVisibility() == View.INVISIBLE) || (relativeLayout.getVisibility() == View.GONE)) {
            relativeLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Uses GONE rather than INVISIBLE, so the hidden step takes no layout space.
     */
    public void hideStep(RelativeLayout relativeLayout) {
        if ((relativeLayout.getVisibility() == View.VISIBLE)) {
            relativeLayout.setVisibility(View.GONE);
        }
    }

    private void onTransferClick(View view) {
        showTransferConfirm();
    }

    /**
     * The "Understood" button of the deduction notice is where the remitter lookup starts, using
     * the mobile and amount saved by checkAndDeductAmount.
     */
    private void onUnderstoodClick(DialogInterface dialogInterface, int i) {
        fetchBeneficiary(remitterMobile,transferAmount);
    }

    /**
     * Disabling first stops a second tap while enrolment is pending; a successful reply restarts
     * the countdown, whose onFinish re-enables the button.
     */
    private void onResendClick(View view) {
        disableResendButton();
        submitEnrolment();
    }


    /**
     * Maps the checked segment to the dmr_type value; any id other than the two radios clears the
     * mode.
     */
    private void onTransferModeChanged(RadioGroup radioGroup, int checkedId) {
        switch (checkedId)
        {
            case R.id.neft:
                transferMode = "NEFT";
                break;
            case R.id.imps:
                transferMode = "IMPS";
                break;
            default:
                transferMode="";
        }

    }

    /**
     * Posts the amount together with the session's sender id. On success it shows the server's
     * message in a blocking dialog titled with the amount, and that dialog leads on to
     * fetchBeneficiary. A failure message is toasted, and provider "changed" also schedules the
     * delayed restart. A network error only hides the progress dialog and leaves the user on step
     * 1.
     */
    private void fetchDeductInfo(String amount) {
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        showProgress();
        String urls = new ApiUrls().deductInfoUrl;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, urls, response -> {
            Log.d(logTag, "showDeductInfos: "+response);
            try {
                hideProgress();
                JSONObject obj = new JSONObject(response);
                // Status is lower-cased before comparison, so "Success" and "SUCCESS" both count
                // as success.
                String status = obj.getString("status").toLowerCase();
                if(status.equals("success")){
                    String msg = obj.getString("message");
                    showDeductConfirm("To Transfer LKR "+amount+" ?",msg);

                }else if ("failed".equals(status))
                {
                    String msg = obj.getString("message");

                    Toast.makeText(requireActivity(),msg, Toast.LENGTH_LONG).show();

                    // optString returns an empty string when the key is absent, so replies without
                    // "provider" do not throw here.
                    if (obj.optString("provider").equals("changed"))
                    {
                        showErrorAndReturn(msg);
                    }
                }
            }   catch (JSONException e) {
                // A reply that is not JSON, or lacks status or message, is only logged; the
                // progress dialog was already hidden at the top of the try block.
                e.printStackTrace();
            } }, error -> hideProgress()){
            @Override
            protected Map<String,String> getParams() {
                Map<String,String> params = new HashMap<>();
                params.put("amount",amount);
                params.put("sds",senderId);

                return params;
            }
        };
        AppController.getInstance().addRequestWithTag(stringRequest, "deduct_amount_info");
    }

    /**
     * Reuses the shared progress dialog as a non-cancelable message screen, then after 4000 ms
     * runs restartScreen through a Handler bound to the calling thread's looper. Failures that
     * need a restart and the finished transfer both end here.
     */
    private void showErrorAndReturn(String msg) {
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        showProgress();
        final Runnable r = this::restartScreen;
        new Handler().postDelayed(r, 4000);
    }

    /**
     * remitterMobile and transferAmount are copied into fields only after validation passes, and
     * later requests read these fields rather than the edit texts. For example, an amount of
     * "1500" sets benefAmountEdit to "LKR 1500" and posts 1500 for deduction info.
     */
    private void checkAndDeductAmount() {
        if (validateMobileInput()) {
            remitterMobile = remitterMobileEdit.getText().toString();
            transferAmount = amountEdit.getText().toString();
            benefAmountEdit.setText("LKR " + transferAmount);
            AppUtils.hideKeyboard(requireActivity());
            fetchDeductInfo(transferAmount);
        }
    }


    /**
     * The dialog is non-cancelable and has only a positive button, so the only way forward is to
     * accept it, which calls fetchBeneficiary.
     */
    private void showDeductConfirm(String message, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(message);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("Understood", this::onUnderstoodClick);
        builder.show();
    }

    // Reads the stored credentials; also refreshes the hashed user name.
    public String getUserPassword() {
        // Walks every stored UserRecord and keeps the last one's values, so with several rows the
        // final row wins. With no rows, the previous userPassword (initially null) is returned and
        // hashedUserName is left unchanged.
        Log.d("Reading Name", " from Database");
        List<UserRecord> usersList = userDbHelper.getAllUsers();
        for (UserRecord usr : usersList) {
            hashedUserName = usr.getUserName();
            try {
                // sha1Hex replaces the raw name with its hex SHA-1 digest. If the algorithm is
                // missing, the exception is only logged and hashedUserName keeps the plain name
                // assigned just above.
                hashedUserName = AppUtils.sha1Hex(hashedUserName);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            userPassword = usr.getPassword();
        }
        return userPassword;
    }
    /**
     * Forces the soft keyboard visible for the window only when the view actually took focus.
     */
    private void focusAndShowKeyboard(View view) {
        if (view.requestFocus()) {
            requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
    /**
     * Checks the mobile and then the amount, reporting only the first failing field and clearing
     * the other field's error. The mobile needs at least 10 characters. The amount is parsed as an
     * int and must be at least 5, so "4" is rejected and "5" passes.
     */
    public boolean validateMobileInput() {
        String mobileNumber = remitterMobileEdit.getText().toString();
        String buyerName = amountEdit.getText().toString();

        if (mobileNumber.isEmpty() || mobileNumber.length() < 10) {
            remitterMobileLayout.setError("Enter Valid Remitter Mobile");
            amountLayout.setError(null);
            focusAndShowKeyboard(remitterMobileEdit);
            return false;
        }
        else  if (buyerName.isEmpty() || Integer.parseInt(buyerName)<5) {
            remitterMobileLayout.setError(null);
            amountLayout.setError("Enter Amount more than 5LKR ");
            focusAndShowKeyboard(amountEdit);
            return false;
        }

        else {
            return true;
        }
    }

    /**
     * Requires an OTP of at least 5 characters, so a length of 4 fails, and a remitter name of at
     * least 5 characters. The first failure wins and moves focus to that field.
     */
    public boolean validateOtpInput() {
        String otpInput = otpEdit.getText().toString();
        String uploadFileName = remitterNameEdit.getText().toString();
        if (otpInput.isEmpty() || otpInput.length() <= 4) {
            otpLayout.setError("Enter valid OTP");
            remitterNameLayout.setError(null);
            focusAndShowKeyboard(otpEdit);
            return false;
        }
        else  if (uploadFileName.isEmpty() || uploadFileName.length() < 5) {
            otpLayout.setError(null);
            remitterNameLayout.setError("Enter Remitter Name more than 5 letters");
            focusAndShowKeyboard(remitterNameEdit);
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Checks the recipient name (5 or more characters), account number (5 or more) and IFSC (3 or
     * more) in that order. Each failure clears the other three errors, so only one message shows.
     * IFSC is normally filled from the bank spinner or a saved recipient, which is why its message
     * asks for a bank.
     */
    public boolean validateAccountInput() {
        String benefNameStr = benefNameEdit.getText().toString();
        String accountNumberStr = accountNumberEdit.getText().toString();
        String accountIfscStr = ifscEdit.getText().toString();

        if (benefNameStr.isEmpty() || benefNameStr.length() < 5) {
            benefNameLayout.setError("Enter Name more than 5 letters");
            ifscLayout.setError(null);
            amountLayout.setError(null);
            accountNumberLayout.setError(null);
            focusAndShowKeyboard(benefNameEdit);
            return false;
        } else  if (accountNumberStr.isEmpty() || accountNumberStr.length() < 5) {
            accountNumberLayout.setError("Enter Valid Account Number");
            benefNameLayout.setError(null);
            amountLayout.setError(null);
            ifscLayout.setError(null);
            focusAndShowKeyboard(accountNumberEdit);
            return false;
        } else  if (accountIfscStr.isEmpty() || accountIfscStr.length() < 3){
            accountNumberLayout.setError(null);
            benefNameLayout.setError(null);
            amountLayout.setError(null);
            ifscLayout.setError("Select Bank to get IFSC Code ");
            focusAndShowKeyboard(ifscEdit);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Serves two request types on the same endpoint. "verification_charge" returns a charge
     * message shown in a Proceed/Cancel dialog, and Proceed calls this method again with
     * "account_verification", whose reply may carry the account holder's name. The full recipient
     * and transfer fields are posted on both legs.
     */
    private void verifyBankAccount(String reqType) {

        progressDialog.setMessage("Verifying Bank Account...");
        progressDialog.setCancelable(false);
        showProgress();
        String urls = new ApiUrls().dmrUrl;

        Request<String> stringRequest = new StringRequest(Request.Method.POST, urls, response -> {
            Log.d(logTag, "onResponse: doEnrolment :" + response);
            try {
                hideProgress();
                JSONObject obj = new JSONObject(response);
                String status = obj.getString("status").toLowerCase();
                if ("success".equals(status)) {
                    String msg = obj.optString("message");
                    // Both legs share the success path, and reqType picks the follow-up.
                    if (reqType.equals("verification_charge")) {
                        showConfirmDialog("Charges", msg);
                    } else if (reqType.equals("account_verification")) {

                        String name = obj.getString("name");
                        // A non-empty returned name overwrites whatever the user typed in the
                        // recipient name field; an empty one leaves that field alone.
                        if (!"".equals(name)) {
                            benefNameEdit.setText(name);
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                        builder.setMessage(msg);
                        builder.setPositiveButton("OK", MoneyTransferFragment3::onAccountVerifyOk);
                        builder.show();
                    }

                } else if ("failed".equals(status)) {
                    String msg = obj.getString("message");

                    Toast.makeText(requireActivity(), msg, Toast.LENGTH_LONG).show();

                    if (obj.optString("provider").equals("changed")) {
                        showErrorAndReturn(msg);
                    }
                }  else {
                    // Any status other than success or failed toasts the raw reply text.
                    Toast.makeText(requireActivity(), response + "..Remove Space or Special Characters and try again", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> {
            hideProgress();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("test", "Sampletest");
                params.put("user_name", userName);
                // Volley calls getParams when it builds the request body, so field values and the
                // stored password are read at send time, not when the request object is created.
                params.put("password", getUserPassword());

                params.put("req_type", reqType);
                params.put("dmr_name", benefNameEdit.getText().toString());
                params.put("dmr_acc", accountNumberEdit.getText().toString());
                params.put("dmr_ifsc", ifscEdit.getText().toString());
                params.put("dmr_bid", beneficiaryBid);

                params.put("customer_number", remitterMobile);
                params.put("dmr_address", "INDIA");
                params.put("amount", transferAmount);
                params.put("dmr_type", transferMode);
                params.put("t_comments", commentEdit.getText().toString());

                params.put("dmr_id", dmrRemitterId);
                params.put("dmr_session", dmrSession);

                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(MoneyTransferFragment3.this.requireActivity()));
                params.put("app_token", MoneyTransferFragment3.this.getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());

                return params;
            }
        };

        // A 20-second timeout with zero retries, so a slow POST goes to the error listener instead
        // of being sent a second time.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                1.0F));
        AppController.getInstance().addRequestWithTag(stringRequest, "do_mt");

    }


    private void onProceedTransfer(DialogInterface dialogInterface, int i) {
        submitTransfer();
    }
    /**
     * Reached from the transfer button and also automatically after a successful OTP validation.
     * Only Proceed sends the transfer; Cancel changes nothing.
     */
    private void showTransferConfirm() {

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle("Confirmation");
        builder.setMessage("Are you sure want Transfer Amount " + transferAmount + "?");
        builder.setPositiveButton("Proceed", this::onProceedTransfer);
        builder.setNegativeButton("Cancel", (dialog, which) -> {

        });
        builder.show();

    }

    /**
     * Second leg of verification, reached only after the user accepts the charge dialog.
     */
    private void onProceedVerify(DialogInterface dialogInterface, int i) {
        verifyBankAccount("account_verification");
    }

    private void showConfirmDialog(String message, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(message);
        builder.setMessage(msg);
        builder.setPositiveButton("Proceed", this::onProceedVerify);
        builder.setNegativeButton("Cancel", (dialog, which) -> {
        });

        builder.show();
    }

    private static void onAccountVerifyOk(DialogInterface dialogInterface, int i) {

    }

    /**
     * Validates the recipient fields first; if they fail, nothing is sent.
     */
    private void onEnrolClick(View view) {
        AppUtils.hideKeyboard(requireActivity());
        if (validateAccountInput()) {
            submitEnrolment();
        }
    }

    /**
     * Posts the recipient and transfer details with req_type "enrolment". On success it starts the
     * 60-second resend countdown, refreshes the balance, moves to step 3 where the OTP is entered,
     * and shows the server message in a snackbar. The resend button calls this same method, so
     * each resend posts the current field values again.
     */
    private void submitEnrolment() {

        progressDialog.setMessage("Enrolment Loading...");
        progressDialog.setCancelable(false);
        showProgress();
        String urls = new ApiUrls().dmrUrl;

        Request<String> stringRequest = new StringRequest(Request.Method.POST, urls, response -> {
            Log.d(logTag, "onResponse: doEnrolment :" + response);
            try {
                hideProgress();
                JSONObject obj = new JSONObject(response);
                String status = obj.getString("status").toLowerCase();
                if ("success".equals(status)) {
                    // The countdown starts only after the server accepts the request, not when the
                    // button is tapped.
                    resendTimer.start();
                    String msg = obj.getString("message");
                    fetchBalance(userName);
                    hideStep(step1Layout);
                    hideStep(step2Layout);
                    showStep(step3Layout);

                    // LENGTH_INDEFINITE keeps the message on screen until Okay is tapped; that
                    // handler does nothing else.
                    Snackbar.make(snackView, msg, Snackbar.LENGTH_INDEFINITE).setAction("Okay", MoneyTransferFragment3::onEnrolmentSnackOkay).show();
                } else if ("failed".equals(status)) {
                    String msg = obj.getString("message");

                    Toast.makeText(requireActivity(), msg, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(requireActivity(), response + "..Remove Space or Special Characters and try again", Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> {
            hideProgress();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("test", "Sampletest");
                params.put("user_name", userName);
                params.put("password", getUserPassword());

                params.put("dmr_name", benefNameEdit.getText().toString());
                params.put("req_type", "enrolment");
                params.put("dmr_acc", accountNumberEdit.getText().toString());

                params.put("dmr_ifsc", ifscEdit.getText().toString());
                params.put("dmr_bid", beneficiaryBid);

                params.put("customer_number", remitterMobile);
                params.put("dmr_address", "INDIA");
                params.put("amount", transferAmount);
                params.put("dmr_type", transferMode);
                params.put("t_comments", commentEdit.getText().toString());

                params.put("dmr_id", dmrRemitterId);
                params.put("dmr_session", dmrSession);

                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(MoneyTransferFragment3.this.requireActivity()));
                params.put("app_token", MoneyTransferFragment3.this.getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());

                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                1.0F));
        AppController.getInstance().addRequestWithTag(stringRequest, "do_mt");
    }

    private static void onEnrolmentSnackOkay(View view) {
    }

    /**
     * The OTP and name are captured only after validation, and the mobile and amount stored in
     * step 1 are sent with them.
     */
    private void onValidateClick(View view) {
        if (validateOtpInput()) {
            otp = otpEdit.getText().toString();
            remitterName = remitterNameEdit.getText().toString();
            benefAmountEdit.setText("LKR " + transferAmount);
            AppUtils.hideKeyboard(requireActivity());
            validateRemitterName(otp, remitterName, remitterMobile, transferAmount);
        }
    }

    private void onBeneficiaryError(VolleyError error) {
        hideProgress();
    }

    private void onBankListError(VolleyError error) {
        hideProgress();
    }

    /**
     * Used when the transfer request itself errors, for example on the 20-second timeout. Because
     * the outcome is unknown, the balance is refreshed, the form resets to step 1 and the snackbar
     * points the user to recent transactions.
     */
    private void onTransferError(VolleyError error) {
        hideProgress();
        fetchBalance(userName);
        clearForm();
        hideStep(step3Layout);
        hideStep(step2Layout);
        showStep(step1Layout);
        Snackbar.make(snackView, "MoneyTransfer status could not be confirmed. Please check recent transactions.", Snackbar.LENGTH_INDEFINITE).setAction("Okay", MoneyTransferFragment3::onSubmittedSnackOkay).show();
    }

    private static void onSubmittedSnackOkay(View view) {
        // Okay calls the static MoneyTransferTabsFragment.selectRecentTab.
        MoneyTransferTabsFragment.selectRecentTab();
    }

    /**
     * Posts req_type "transfer" with the recipient bid and the remitter id and session collected
     * earlier. On success it refreshes the balance, clears the form and shows "Transaction Done"
     * before the delayed restart. A reply that cannot be parsed is handled like the network error
     * path, because the outcome cannot be confirmed.
     */
    private void submitTransfer() {

        progressDialog.setMessage("Money Transfer Loading...");
        progressDialog.setCancelable(false);
        showProgress();
        String urls = new ApiUrls().dmrUrl;

        Request<String> stringRequest = new StringRequest(Request.Method.POST, urls, response -> {
            // hideProgress sits outside the try here, so the dialog closes even when parsing
            // fails.
            hideProgress();
            try {
                JSONObject obj = new JSONObject(response);
                String status = obj.getString("status").toLowerCase();
                if ("success".equals(status)) {
                    String msg = obj.getString("message");

                    fetchBalance(userName);
                    clearForm();
                    // The success message also goes through showErrorAndReturn: it appears in the
                    // progress dialog and the screen restarts after 4 seconds, while the toast
                    // shows the server's own message.
                    showErrorAndReturn("Transaction Done");

                    Toast.makeText(requireActivity(), msg, Toast.LENGTH_LONG).show();
                } else if ("failed".equals(status)) {
                    String msg = obj.getString("message");
                    Toast.makeText(requireActivity(), msg, Toast.LENGTH_LONG).show();
                    if (obj.optString("provider").equals("changed")) {
                        showErrorAndReturn(msg);
                    }
                } else {
                    Toast.makeText(requireActivity(), response + "..Remove Space or Special Characters and try again", Toast.LENGTH_LONG).show();
                }


            } catch (JSONException e) {
                e.printStackTrace();

                fetchBalance(userName);
                clearForm();
                hideStep(step3Layout);
                hideStep(step2Layout);
                showStep(step1Layout);
                Snackbar.make(snackView, "MoneyTransfer status could not be confirmed. Please check recent transactions.", Snackbar.LENGTH_INDEFINITE).setAction("Okay", MoneyTransferFragment3::onTransferSnackOkay).show();

            }

        }, error -> onTransferError(error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("test", "Sampletest");
                params.put("user_name", userName);
                params.put("password", getUserPassword());
                params.put("req_type", "transfer");
                params.put("dmr_bid", beneficiaryBid);
                params.put("customer_number", remitterMobile);
                params.put("amount", transferAmount);
                params.put("dmr_id", dmrRemitterId);
                params.put("dmr_session", dmrSession);

                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(MoneyTransferFragment3.this.requireActivity()));
                params.put("app_token", MoneyTransferFragment3.this.getResources().getString(R.string.def_token));

                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                1.0F));
        AppController.getInstance().addRequestWithTag(stringRequest, "do_mt");

    }

    private static void onTransferSnackOkay(View view) {

        MoneyTransferTabsFragment.selectRecentTab();
    }

    /**
     * The dialog is cancelled first so it does not outlive the finishing activity. The same Intent
     * is then relaunched with both transition animations set to 0, so the restart looks like an
     * in-place reset.
     */
    private void restartScreen() {
        progressDialog.cancel();

        requireActivity().finish();
        requireActivity().overridePendingTransition(0, 0);
        startActivity(requireActivity().getIntent());
        requireActivity().overridePendingTransition(0, 0);
    }

    /**
     * Empties every input and the recipient list. beneficiaryList must already exist, which holds
     * on every path that reaches a transfer because parseBeneficiaries has run by then.
     */
    private void clearForm() {

        remitterMobileEdit.setText("");
        otpEdit.setText("");
        remitterNameEdit.setText("");
        addressEdit.setText("");
        benefNameEdit.setText("");
        accountNumberEdit.setText("");
        ifscEdit.setText("");
        amountEdit.setText("");
        commentEdit.setText("");
        benefAmountEdit.setText("");
        beneficiaryList.clear();

    }

    /**
     * Posts req_type "authenticate" with the OTP, the remitter name, and the id and session from
     * the getbeneficiary reply. Success stops the countdown, replaces the validate and resend
     * controls with the transfer button, and opens the transfer confirmation straight away.
     */
    private void validateRemitterName(String otp, String remitterName, String mobileNumber, String amount) {

        progressDialog.setMessage("Validate Remitter Name");
        progressDialog.setCancelable(false);
        showProgress();
        String urls = new ApiUrls().dmrUrl;

        Request<String> stringRequest = new StringRequest(Request.Method.POST, urls, response -> {
            try {
                hideProgress();
                JSONObject obj = new JSONObject(response);
                String status = obj.getString("status").toLowerCase();
                switch (status) {
                    case "success":
                        resendTimer.cancel();
                        resendOtpButton.setVisibility(View.GONE);
                        validateOtpButton.setVisibility(View.GONE);
                        transferButton.setVisibility(View.VISIBLE);

                        showTransferConfirm();
                        break;
                    case "failed":
                        String msg = obj.getString("message");

                        Toast.makeText(requireActivity(), msg, Toast.LENGTH_LONG).show();
                        if (obj.optString("provider").equals("changed")) {
                            showErrorAndReturn(msg);
                            // The countdown is cancelled only when provider "changed" forces a
                            // restart; an ordinary failure leaves it running so the user can still
                            // resend.
                            resendTimer.cancel();
                        }
                        break;
                    default:
                        // Any unrecognised status is reported as "No response" without showing the
                        // reply text.
                        Toast.makeText(requireActivity(), "No response", Toast.LENGTH_LONG).show();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> {
            hideProgress();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("test", "Sampletest");
                params.put("user_name", userName);
                params.put("password", getUserPassword());

                params.put("req_type", "authenticate");
                params.put("customer_number", mobileNumber);
                params.put("amount", amount);
                params.put("dmr_otp_number", otp);
                params.put("rmtt_name", remitterName);
                params.put("dmr_id", dmrRemitterId);
                params.put("dmr_session", dmrSession);

                // Secrets are left out of the log output.
                Map<String, String> loggedParams = new HashMap<>(params);
                loggedParams.remove("password");
                loggedParams.remove("dmr_otp_number");
                Log.d("datas : ", "getParams: " + loggedParams);
                // These four values are added after the log line, so they never appear in it.
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(MoneyTransferFragment3.this.requireActivity()));
                params.put("app_token", MoneyTransferFragment3.this.getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());

                return params;
            }
        };

        // A 60-second timeout, longer than the 20 seconds used for enrolment and transfer, still
        // with no retry.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                0,
                1.0F));
        AppController.getInstance().addRequestWithTag(stringRequest, "do_validate_otp_process ");

    }

    /**
     * Refreshes the balance without waiting on the result. On success the message value is stored
     * in the session and shown with an "LKR " prefix in the activity's balance view; errors and
     * other statuses leave both unchanged.
     */
    private void fetchBalance(String user) {
        Log.d("Get", "balance");

        String urls = new ApiUrls().balanceUrl;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, urls, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Response", response);
                try {
                    JSONObject obj = new JSONObject(response);
                    // Unlike most handlers here, status is compared case-sensitively.
                    String status = obj.getString("status");
                    Log.d("Status :", status);
                    if (status.equals("success")) {
                        String msg = obj.getString("message");
                        Log.d("Moneybal:", msg);
                        userSession.setMoneyBalance(msg);
                        balanceTextView.setText("LKR " + msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("user_name", user);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(MoneyTransferFragment3.this.requireActivity()));
                params.put("app_token", MoneyTransferFragment3.this.getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());

                return params;
            }
        };

        AppController.getInstance().addRequestWithTag(stringRequest, "req_balance");

    }

    /**
     * First leg of account verification, which asks the server for the charge before the real
     * check.
     */
    private void onVerifyAccountClick(View view) {
        AppUtils.hideKeyboard(requireActivity());
        if (validateAccountInput()) {
            verifyBankAccount("verification_charge");
        }
    }

    /**
     * Countdown that drives the resend label; it uses the fragment's button and tick interval
     * fields, so it is an inner class.
     */
    public class ResendTimer extends CountDownTimer {
        public ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long millisUntilFinished) {
            // With 42,500 ms left, dividing by 1000 shows "42", since integer division drops the
            // fraction.
            resendOtpButton.setText(millisUntilFinished / tickIntervalMillis + "");
        }
        @Override
        public void onFinish() {
            resendOtpButton.setText("Resend OTP");
            enableResendButton();
        }
    }

    /**
     * Binds all views, creates the shared dialog, timer and session, wires the click listeners and
     * applies the theme. When arguments carry "amount" and "rem_mob", it fills the step 1 fields
     * and starts the flow at once through checkAndDeductAmount.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_money_transfer, container, false);

        rootView = view;
        // The balance view belongs to the host activity's layout, not this fragment's, so it is
        // looked up through requireActivity.
        balanceTextView = (TextView) requireActivity().findViewById(R.id.rechargeBalanceTextView);
        themePrefs = new ThemePreferences(requireActivity().getApplicationContext());
        recordSpinner = (Spinner) view.findViewById(R.id.recordInput);
        recordNames = new ArrayList<>();
        impsRadio = view.findViewById(R.id.imps);
        neftRadio = view.findViewById(R.id.neft);
        remitterDetailsTextView = view.findViewById(R.id.rem_details);

        remitterMobileEdit = view.findViewById(R.id.rem_mobile);
        otpEdit = view.findViewById(R.id.otp_dmr);
        remitterNameEdit = view.findViewById(R.id.remitter_name);
        addressEdit = view.findViewById(R.id.address);
        benefNameEdit = view.findViewById(R.id.benefname);
        accountNumberEdit = view.findViewById(R.id.mnytrnsaccno);
        ifscEdit = view.findViewById(R.id.mnytrnsifsc);
        amountEdit = view.findViewById(R.id.mnytrnsamnt);

        benefAmountEdit = view.findViewById(R.id.benefamt);
        commentEdit = view.findViewById(R.id.mnytrnscomment);

        userDbHelper = new UserDbHelper(requireActivity());

        remitterMobileLayout = view.findViewById(R.id.errmobile);
        otpLayout = view.findViewById(R.id.errotp);
        remitterNameLayout = view.findViewById(R.id.err_remname);
        addressLayout = view.findViewById(R.id.erraddress);
        benefNameLayout = view.findViewById(R.id.errbenefname);
        accountNumberLayout = view.findViewById(R.id.erraccno);
        navigationView = requireActivity().findViewById(R.id.navigation);
        resendOtpButton = view.findViewById(R.id.resend_otp);
        resendTimer = new ResendTimer(resendTimeoutMillis, tickIntervalMillis);
        // The first label is the layout text with "60" appended, matching the 60-second timeout
        // before any tick updates it.
        String loadBtnText = resendOtpButton.getText() + String.valueOf(60);
        resendOtpButton.setText(loadBtnText);

        navigationView.getHeaderView(0);
        ifscLayout = view.findViewById(R.id.errifsc);
        amountLayout = view.findViewById(R.id.erramount);
        userSession = new SessionManager(requireActivity());
        getBeneficiaryButton = view.findViewById(R.id.getBenef);
        validateOtpButton = view.findViewById(R.id.validate_otp);
        transferButton = view.findViewById(R.id.transfer_btn);

        step1Layout = view.findViewById(R.id.step1);
        step2Layout = view.findViewById(R.id.step2);
        step3Layout = view.findViewById(R.id.step3);

        dmrTypeGroup = view.findViewById(R.id.radiobtndmrtype);

        moneyButton = view.findViewById(R.id.mnybutton);
        verifyAccountButton = view.findViewById(R.id.yapay_verify_acc);
        snackView = view.findViewById(R.id.snackView);

        progressDialog = new ProgressDialog(requireActivity());
        userName = userSession.getUserName();
        senderId = userSession.getSenderId();

        bankSpinner = view.findViewById(R.id.ybanks_list);
        bankSpinner = view.findViewById(R.id.banks_list);
        bankList = new ArrayList<>();
        bankLabels = new ArrayList<>();

        bankListLayout = view.findViewById(R.id.ybank_list);
        // Default mode group colours; applyThemeColor may replace them with the theme colour
        // below.
        dmrTypeGroup.setTintColor(Color.parseColor("#391856"), Color.parseColor("#FFFFFF"));

        validateOtpButton.setOnClickListener(this::onValidateClick);
        dmrTypeGroup.setOnCheckedChangeListener(this::onTransferModeChanged);
        resendOtpButton.setOnClickListener(this::onResendClick);
        moneyButton.setOnClickListener(this::onEnrolClick);
        verifyAccountButton.setOnClickListener(this::onVerifyAccountClick);
        applyThemeColor();
        // The mode listener is attached above, so checking IMPS here also sets transferMode to
        // "IMPS".
        impsRadio.setChecked(true);

        if (getArguments() != null) {
            progressDialog.setMessage("Validating Remitter Mobile..");
            progressDialog.setCancelable(false);
            showProgress();
            String amount = getArguments().getString("amount");
            String remittermobile = getArguments().getString("rem_mob");
            remitterMobileEdit.setText(remittermobile);
            amountEdit.setText(amount);
            checkAndDeductAmount();
        }

        // The transfer button stays hidden until OTP validation succeeds and shows it.
        transferButton.setOnClickListener(this::onTransferClick);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending ticks from updating the button after the fragment is gone.
        resendTimer.cancel();
    }

    /**
     * Checking isShowing makes repeated hide calls from overlapping requests harmless.
     */
    private void hideProgress() {
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * Checking isShowing means a request started while the dialog is already up does not show it
     * twice.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) progressDialog.show();
    }

    /**
     * Same theme lookup as applyThemeColor, but it returns the colour. It falls back to the
     * default also used on the mode group when the flag is not "true" or the theme name is
     * unknown. The array is recycled before parsing because only the string is needed.
     */
    private int resolveThemeColor() {
        String bar_color = themePrefs.getBarColor();
        String theme_color = themePrefs.getThemeColor();
        if ("true".equals(bar_color)) {
            Resources res = getResources();

            TypedArray colors = null;

            switch (theme_color.toLowerCase()) {
                case "orange":
                    colors = res.obtainTypedArray(R.array.orange);
                    break;
                case "green":
                    colors = res.obtainTypedArray(R.array.green);
                    break;
                case "skyblue":
                    colors = res.obtainTypedArray(R.array.skyblue);
                    break;
                case "lime":
                    colors = res.obtainTypedArray(R.array.lime);
                    break;
                case "blue":
                    colors = res.obtainTypedArray(R.array.blue);
                    break;
                case "red":
                    colors = res.obtainTypedArray(R.array.red);
                    break;
                case "grey":
                    colors = res.obtainTypedArray(R.array.grey);
                    break;
                case "brown":
                    colors = res.obtainTypedArray(R.array.brown);
                    break;
                case "pink":
                    colors = res.obtainTypedArray(R.array.pink);
                    break;
                case "purple":
                    colors = res.obtainTypedArray(R.array.purple);
                    break;
                case "light":
                    colors = res.obtainTypedArray(R.array.light);
                    break;
                case "dark":
                    colors = res.obtainTypedArray(R.array.dark);
                    break;
            }
            if (colors != null) {
                String color = colors.getString(0);
                colors.recycle();
                int primaryCol=Color.parseColor(color);
                return primaryCol;
            }

        }


        return Color.parseColor("#391856");
    }
    /**
     * Handles the saved-recipient spinner. Position 0, the placeholder, unlocks manual entry and
     * shows the bank chooser. Any saved recipient locks the name, account and IFSC fields, hides
     * the bank chooser and resets it to its prompt.
     */
    private class RecipientSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            Log.d(logTag, "onItemSelected: pos:" + pos);

            if (pos == 0) {
                benefNameEdit.setEnabled(true);
                accountNumberEdit.setEnabled(true);
                ifscEdit.setEnabled(true);
                bankListLayout.setVisibility(View.VISIBLE);
                focusAndShowKeyboard(benefNameEdit);
            } else {
                focusAndShowKeyboard(benefNameEdit);
                benefNameEdit.setEnabled(false);
                accountNumberEdit.setEnabled(false);
                ifscEdit.setEnabled(false);
                bankListLayout.setVisibility(View.GONE);
                // ifscEdit is disabled before the bank spinner is reset. The bank listener's
                // position-0 branch clears IFSC only when the field is enabled, so the saved IFSC
                // survives.
                bankSpinner.setSelection(0);
            }
            // The placeholder has a non-null name, so choosing it sets beneficiaryBid to its bid
            // "0"; a saved recipient supplies its own bid, and a null name also gives "0".
            beneficiaryBid = (beneficiaryList.get(pos).getName() != null) ? beneficiaryList.get(pos).getBid() : "0";
            // The placeholder label is blanked so it never lands in the name field.
            String benefName =  beneficiaryList.get(pos).getName() != null && !beneficiaryList.get(pos).getName().equals("Choose Recipient") ? beneficiaryList.get(pos).getName() :"" ;
            String accountNumber = beneficiaryList.get(pos).getAccountNo() != null ? beneficiaryList.get(pos).getAccountNo() : "";
            String ifscCode =beneficiaryList.get(pos).getIfsc() != null ? beneficiaryList.get(pos).getIfsc() : "";
            String address =beneficiaryList.get(pos).getAddress() != null ? beneficiaryList.get(pos).getAddress() : "";

            benefNameEdit.setText(benefName);
            accountNumberEdit.setText(accountNumber);
            ifscEdit.setText(ifscCode);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Posts get_bank_details, rebuilds bankList and bankLabels from the "message" array and binds
     * the bank spinner. It sends hashedUserName as user_name, where the other requests send
     * userName. It is called only from setupRecordSpinner, after fetchBeneficiary's getParams has
     * already run getUserPassword and set that field.
     */
    private void fetchBankList() {
        progressDialog.setMessage("Retrieving Datas...");
        progressDialog.setCancelable(false);
        showProgress();

        Log.d("Get", "bank_list");
        String urls = new ApiUrls().dmrUrl;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, urls, response -> {
            Log.d("bank_list_Response", response);

            try {
                JSONObject obj = new JSONObject(response);
                String status = obj.getString("status");

                if (status.equals("success")) {
                    // Both lists are cleared first, so a repeat fetch does not duplicate entries.
                    bankLabels.clear();
                    bankList.clear();

                    hideProgress();
                    JSONArray jsonArray = (JSONArray) obj.get("message");


                    bankLabels.add("Click Here to Choose Bank");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonobject = jsonArray.getJSONObject(i);
                        String keyIds = jsonobject.getString("bankcode");
                        String name = jsonobject.getString("bankname");
                        String ifsc = jsonobject.getString("ifsc");

                        bank = new Bank(keyIds, name, ifsc, "");
                        bank.setBankCode(keyIds);
                        bank.setBankName(name);
                        bank.setIfsc(ifsc);
                        bankList.add(bank);
                        // Labels take the form "code. name", so code "12" and name "Sample Bank"
                        // give "12. Sample Bank".
                        bankLabels.add(keyIds + ". " + name);
                    }

                    // An empty array still binds a spinner that holds only the prompt row.
                    if (bankList.isEmpty()) {
                        hideProgress();
                        Toast.makeText(requireActivity(), "Bank List Not Available", Toast.LENGTH_LONG).show();
                    } else {
                        hideProgress();
                    }
                    Log.d(logTag, "getBankList: " + bankLabels);
                    setupBankSpinner();
                } else {
                    String errorMsg = obj.getString("message");

                    hideProgress();
                    Toast.makeText(requireActivity(), errorMsg, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> onBankListError(error)) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("user_name", hashedUserName);
                params.put("password", getUserPassword());
                params.put("req_type", "get_bank_details");
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(MoneyTransferFragment3.this.requireActivity()));
                params.put("app_token", MoneyTransferFragment3.this.getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());

                return params;
            }
        };

        AppController.getInstance().addRequestWithTag(stringRequest, "req_user_list");

    }

    /**
     * Binds bankLabels to the searchable spinner found by R.id.ybanks_list and maps each selection
     * back to bankList to fill in the IFSC.
     */
    private void setupBankSpinner() {
        ifscEdit = (EditText) rootView.findViewById(R.id.mnytrnsifsc);
        bankSpinner = (SearchableSpinner) rootView.findViewById(R.id.ybanks_list);

        Activity activity = requireActivity();
        if (activity != null) {
            ArrayAdapter bankAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, bankLabels);
            bankAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

            bankSpinner.setAdapter(bankAdapter);
        }

        bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Log.d(logTag, "onItemSelected: ");
                if (pos > 0) {
                    // pos - 1 skips the prompt row, so position 3 reads bankList index 2.
                    Bank newSelectedBank = bankList.get(pos - 1);
                    String ifsc = newSelectedBank.getIfsc();
                    ifscEdit.setText(ifsc);
                } else if (ifscEdit.isEnabled()) {
                    ifscEdit.setText("");
                    Toast.makeText(activity, "Select Bank To Get IFSC Code", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Posts req_type "getbeneficiary" for the remitter. On success it moves to step 2, builds the
     * recipient spinner (which also starts the bank list fetch), stores the remitter id and
     * session, and checks the remitter's available limit against the amount. A "failed" reply
     * toasts the message and schedules the restart.
     */
    private void fetchBeneficiary(String mobileNumber, String transAmount) {
        progressDialog.setMessage("Validating Remitter Mobile");
        progressDialog.setCancelable(false);
        showProgress();

        String urls = new ApiUrls().dmrUrl;

        Request<String> stringRequest = new StringRequest(Request.Method.POST, urls, response -> {
            Log.d(logTag, "getBenef: " + response);
            try {
                hideProgress();
                JSONObject obj = new JSONObject(response);
                String status = obj.getString("status").toLowerCase();
                switch (status) {
                    case "success":
                        hideStep(step1Layout);
                        parseBeneficiaries(response);
                        showStep(step2Layout);
                        // The id and session read here are sent later by enrolment,
                        // authentication, verification and transfer.
                        dmrRemitterId = obj.getString("id");
                        dmrSession = obj.getString("session");
                        // available_limit defaults to "0" when absent, which fails the check
                        // below.
                        Integer availableLimit = Integer.parseInt(obj.optString("available_limit", "0"));
                        String remitterName = obj.optString("name", "");

                        // Rejects a zero limit or one below the amount. A limit of 2000 with an
                        // amount of 2500 triggers the restart, while 2000 with 1500 shows the
                        // remitter details.
                        if (availableLimit == 0 || availableLimit < Integer.parseInt(transAmount)) {
                            showErrorAndReturn("Remitter Available Limit is LKR " + availableLimit + ". You Entered LKR " + transferAmount + ".");
                            Toast.makeText(requireActivity(), "Remitter Transaction Limit is LKR " + availableLimit + ". You Entered LKR " + transferAmount + ".", Toast.LENGTH_LONG).show();

                        } else {
                            // The name and mobile are HTML-escaped before Html.fromHtml, so
                            // characters such as < or & appear as text; only the limit is
                            // coloured.
                            String details = "Remitter Available Limit: <font color='red'>LKR " + availableLimit + "</font><br>Remitter Name: " + TextUtils.htmlEncode(remitterName) + "<br>Remitter Mobile:+91 " + TextUtils.htmlEncode(mobileNumber);
                            remitterDetailsTextView.setText(Html.fromHtml(details));

                        }
                        break;
                    case "failed":
                        String msg = obj.getString("message");

                        Toast.makeText(requireActivity(), msg, Toast.LENGTH_LONG).show();
                        showErrorAndReturn(msg);

                        break;
                    default:
                        Toast.makeText(requireActivity(), "No response", Toast.LENGTH_LONG).show();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        },
                error -> onBeneficiaryError(error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("test", "Sampletest");
                params.put("user_name", userName);
                params.put("password", getUserPassword());

                params.put("req_type", "getbeneficiary");
                params.put("customer_number", mobileNumber);
                params.put("amount", transAmount);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(MoneyTransferFragment3.this.requireActivity()));
                params.put("app_token", MoneyTransferFragment3.this.getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());

                // Secrets are left out of the log output.
                Map<String, String> loggedParams = new HashMap<>(params);
                loggedParams.remove("password");
                loggedParams.remove("token");
                loggedParams.remove("app_token");
                Log.d("datas : ", "getParams: " + loggedParams);
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                0,
                1.0F));
        AppController.getInstance().addRequestWithTag(stringRequest, "do_get_benef ");

    }

    /**
     * Parses the getbeneficiary reply again and builds a new beneficiaryList with the placeholder
     * first, then one entry per record. Every key read below must be present, or the JSONException
     * stops parsing before the spinner is set up.
     */
    private void parseBeneficiaries(String response) {

        try {
            JSONObject obj = new JSONObject(response);
            String status = obj.getString("status");

            if ("success".equals(status)) {
                JSONArray jsonArray = (JSONArray) obj.get("records");
                beneficiaryList = new ArrayList<>();
                Beneficiary beneficiary = new Beneficiary("0", "Choose Recipient", "", "","","");
                beneficiaryList.add(beneficiary);
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonobject = jsonArray.getJSONObject(i);
                        String accno = jsonobject.getString("beneficiaryAccountNo");
                        String benefName = jsonobject.getString("beneficiaryName");
                        String ifscCode = jsonobject.getString("beneficiaryIFSC");
                        String bid = jsonobject.getString("bid");
                        String address = jsonobject.getString("beneficiaryAddress");
                        String mobile = jsonobject.getString("beneficiaryMobile");

                        beneficiary = new Beneficiary(bid, benefName, accno, ifscCode,address,mobile);
                        beneficiaryList.add(beneficiary);
                    }
                }
                // Only a reply whose status is exactly "success" reaches the spinner setup, which
                // in turn starts the bank list request.
                setupRecordSpinner();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupRecordSpinner() {
        // The resolved theme colour is passed to the adapter, so recipient rows follow the same
        // theme as the form.
        int primaryCol=resolveThemeColor();
        SpinnerAdapter spinnerAdapter = new SpinnerAdapter(requireActivity(), R.layout.mt_spinner_layout, R.id.txt, (ArrayList<Beneficiary>) beneficiaryList,primaryCol);
        recordSpinner.setAdapter(spinnerAdapter);
        recordSpinner.setOnItemSelectedListener(new RecipientSelectedListener());

        // The bank list is fetched only after the recipient spinner exists, so each remitter
        // lookup reloads it.
        fetchBankList();
    }

}
