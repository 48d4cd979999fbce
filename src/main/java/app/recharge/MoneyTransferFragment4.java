/*
 * Runs a remittance flow in several steps on one screen. First the remitter is looked up by mobile
 * number and amount. The reply leads to customer registration with OTP, to KYC registration, or to
 * loading the saved beneficiaries and banks. From there an account can be verified, with a charge
 * confirmation first, and the transfer can be sent. Every request is a POST to the same URL, told
 * apart by req_type and carrying the same login and app parameters. Every reply is JSON that is
 * switched on its status. Values from earlier replies (customer number, amount, dmr id and
 * session, bank and recipient ids) are kept in fields and sent by the later requests.
 */
package app.recharge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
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

import model.Bank;
import model.Beneficiary;
import model.UserRecord;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import session.SessionManager;

import com.android.volley.toolbox.StringRequest;

import theme.ThemePreferences;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each screen section (step1, register, OTP, KYC panel, final step) starts hidden or shown as the
 * layout sets it, and the response handlers reveal or hide them as the flow moves on.
 */
public class MoneyTransferFragment4 extends Fragment {

    final String tag = MoneyActivity.class.getSimpleName();
    private EditText remitterMobileEdit, amountEdit;
    private Button verifyButton, registerKycButton, otpVerifyButton, benefButton, registerNonKycButton, transferButton;
    private List<Beneficiary> beneficiaries;
    private ArrayList<Bank> banks;
    private Bank currentBank;
    private SearchableSpinner bankSpinner;
    private TextInputLayout recipientErrorLayout, firstNameErrorLayout, lastNameErrorLayout, panErrorLayout, kycMobileErrorLayout, bankErrorLayout, beneNameErrorLayout, beneIfscErrorLayout, amountErrorLayout, beneAccountErrorLayout, otpErrorLayout;
    private EditText firstNameEdit, lastNameEdit, panEdit, aadhaarEdit, otpEdit, beneAccountEdit, beneIfscEdit, beneNameEdit;
    private Spinner recordSpinner;
    private RelativeLayout finalStepLayout, registerStepLayout, otpStepLayout, kycPanelLayout;
    ConstraintLayout step1Layout;
    private ArrayList<String> bankNames;
    SessionManager userSession;
    private String userName;
    private ProgressDialog progressDialog;
    /**
     * Sixty seconds in milliseconds. Every request casts it to int as its socket timeout.
     */
    private final long requestTimeout = 60 * 1000;
    private final long retryDelay = 1000;
    private UserDbHelper loginStore;
    private String password, hashedName;
    /**
     * Written into the session fields after a successful transfer and given to the placeholder
     * beneficiary. It is compared with nothing.
     */
    private String emptyValue = "";
    /**
     * customerNumber and transferAmount are copied from the inputs when the lookup is sent. dmrId
     * and dmrSession come from the open_benef reply. bankId and bankCode are set by whichever
     * spinner changed last. recipientId stays "0" when no saved recipient was chosen.
     */
    private String dmrId, dmrSession, recipientId = "", benePhone, bankId = "", bankCode = "", customerNumber, transferAmount;
    TextView remitterDetailsView, resendOtpView;
    private ThemePreferences themePrefs;

    /**
     * Binds every view, then wires the step buttons. When arguments are present, it starts the
     * remitter lookup at once instead of waiting for input.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.fragment_money_transfer_cyrusdmt, container, false);
        // The theme preferences are kept so that the beneficiary spinner can be tinted with the
        // chosen theme colour later.
        themePrefs = new ThemePreferences(requireActivity().getApplicationContext());
        // One progress dialog is reused for every request. Each handler hides it, and
        // showMessageAndRestart borrows it to show its text.
        progressDialog = new ProgressDialog(requireActivity());
        loginStore = new UserDbHelper(requireActivity());
        userSession = new SessionManager(requireActivity());
        bankSpinner = view.findViewById(R.id.bank);
        banks = new ArrayList<>();
        bankNames = new ArrayList<>();
        bankErrorLayout = view.findViewById(R.id.err_bank);

        verifyButton = view.findViewById(R.id.verify);
        kycMobileErrorLayout = view.findViewById(R.id.errmobile_kyc);
        remitterMobileEdit = view.findViewById(R.id.rem_mobile_kyc);
        remitterDetailsView = view.findViewById(R.id.rem_details);
        resendOtpView = view.findViewById(R.id.resend_otp);
        panErrorLayout = view.findViewById(R.id.err_panunumber);
        panEdit = view.findViewById(R.id.pan_card);
        aadhaarEdit = view.findViewById(R.id.aadhaar);
        firstNameErrorLayout = view.findViewById(R.id.err_firstname);
        firstNameEdit = view.findViewById(R.id.firstname);
        lastNameErrorLayout = view.findViewById(R.id.err_lastname);
        lastNameEdit = view.findViewById(R.id.lastname);
        otpErrorLayout = view.findViewById(R.id.err_otp);
        otpEdit = view.findViewById(R.id.otp);
        beneAccountErrorLayout = view.findViewById(R.id.err_bene_account);
        beneAccountEdit = view.findViewById(R.id.bene_account);
        beneIfscErrorLayout = view.findViewById(R.id.err_bene_ifsc);
        beneIfscEdit = view.findViewById(R.id.bene_ifsc);
        amountErrorLayout = view.findViewById(R.id.erramount_kyc);
        amountEdit = view.findViewById(R.id.mnytrnsamnt_kyc);
        beneNameErrorLayout = view.findViewById(R.id.err_bene_name);
        beneNameEdit = view.findViewById(R.id.bene_name);
        recipientErrorLayout = view.findViewById(R.id.err_recipient);
        recordSpinner = view.findViewById(R.id.recordInput);
        bankErrorLayout = view.findViewById(R.id.err_bank);
        step1Layout = view.findViewById(R.id.step1);
        registerStepLayout = view.findViewById(R.id.step2_register);
        finalStepLayout = view.findViewById(R.id.step2_final);
        otpStepLayout = view.findViewById(R.id.step3_otp);
        kycPanelLayout = view.findViewById(R.id.register_kyc_panel);
        userName = userSession.getUserName();
        benefButton = view.findViewById(R.id.getBenef);
        registerNonKycButton = view.findViewById(R.id.register_non_kyc);
        otpVerifyButton = view.findViewById(R.id.otpverify);
        transferButton = view.findViewById(R.id.transfer);
        registerKycButton = view.findViewById(R.id.register_kyc_btn);
        // The arguments carry "amount" and "rem_mob". They must be written into the inputs before
        // requestRemitterDetails, because that method reads customerNumber and transferAmount back
        // from these inputs. The dialog shown here is hidden by onCusResponse or onCusError.
        if (getArguments() != null) {
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            showProgressDialog();
            String amount = getArguments().getString("amount");
            String remMobile = getArguments().getString("rem_mob");
            remitterMobileEdit.setText(remMobile);
            amountEdit.setText(amount);
            requestRemitterDetails();
        }
        // Verify validates the beneficiary fields first and then asks the server for the
        // verification charge. The real verification only follows when the user accepts that
        // charge.
        verifyButton.setOnClickListener(view1 -> onVerifyClicked(view1));
        registerKycButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestKycRegister();
            }
        });
        // Transfer uses the same validation as verify. Only the positive button of the
        // confirmation sends the enrolment request; Cancel just closes the dialog.
        transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isInputValid()) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
                    dialogBuilder.setTitle("Confirm Transfer");
                    dialogBuilder.setMessage("Are you sure want to Transfer Amount ?");
                    dialogBuilder.setPositiveButton("Transfer", (dialog, which) -> requestEnrolment());
                    dialogBuilder.setNegativeButton("Cancel", (dialog, which) -> {
                    });
                    dialogBuilder.show();
                }
            }
        });
        // Shown in the registration step revealed by an open_reg reply. It sends the first and
        // last name typed there.
        registerNonKycButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCustomerRegister();
            }
        });
        // The OTP step only becomes visible after a successful customer registration. The code
        // typed there is sent with req_type authenticate.
        otpVerifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestOtpAuthentication();
            }
        });
        return view;
    }

    /**
     * The keyboard is hidden before validation so that any error set on a field can be seen.
     * Invalid input sends nothing, and the failing field gets focus.
     */
    private void onVerifyClicked(View view) {
        AppUtils.hideKeyboard(requireActivity());
        if (isInputValid()) {
            verifyAccount("verification_charge");
        }
    }

    // Closes the money screen and relaunches it with the current intent
    private void restartActivity() {
        // The progress dialog is cancelled before finish so that it does not stay attached to the
        // closing activity. The zero transitions before and after make the relaunch look like an
        // in-place refresh.
        progressDialog.cancel();
        requireActivity().finish();
        requireActivity().overridePendingTransition(0, 0);
        // Relaunches with the activity's own intent, so the new instance gets the same extras.
        startActivity(requireActivity().getIntent());
        requireActivity().overridePendingTransition(0, 0);
    }

    /**
     * Second stage of the check: the charge was accepted, so the actual account verification is
     * sent with the same beneficiary fields.
     */
    private void onAccountVerifyConfirmed(DialogInterface dialog, int which) {
        verifyAccount("account_verification");
    }

    private static void onChargesCancelled(DialogInterface dialog, int which) {
    }

    private static void onAccountVerifiedOkay(DialogInterface dialog, int which) {
    }

    private static void onVerifyFailedOkay(View view) {
    }

    /**
     * Handles both verify stages, told apart by reqType. The status is lowercased, so "Success" or
     * "FAILED" also match. The progress dialog is hidden before parsing, so a malformed reply
     * still clears it even though the JSONException is only printed.
     */
    private void handleVerifyResponse(String reqType, String response) {
        Log.d("TAG", "onResponse: verify_account : " + response);
        try {
            hideProgressDialog();
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status").toLowerCase();
            switch (status) {
                case "success":
                    String message = jsonObject.optString("message");
                    if (reqType.equals("verification_charge")) {
                        // For the charge stage, the server's message (the charge text) is shown
                        // with Proceed and Cancel. Proceed chains into the account_verification
                        // request.
                        showChargesDialog("Charges", message);
                    } else if (reqType.equals("account_verification")) {
                        // getString throws when "name" is missing, so such a reply skips the
                        // dialog and goes straight to the catch. An empty name leaves whatever the
                        // user typed in the name field.
                        String beneName = jsonObject.getString("name");
                        if (!"".equals(beneName)) {
                            beneNameEdit.setText(beneName);
                        }
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
                        dialogBuilder.setMessage(message);
                        dialogBuilder.setPositiveButton("OK", (dialog, which) -> onAccountVerifiedOkay(dialog, which));
                        dialogBuilder.show();
                    }
                    break;
                case "failed":
                    String msg = jsonObject.getString("message");
                    Toast.makeText(requireActivity(), msg, Toast.LENGTH_LONG).show();
                    // optString returns an empty string when "provider" is absent, so the equals
                    // check cannot throw. Only the value "changed" restarts the screen.
                    String provider = jsonObject.optString("provider");
                    if (provider.equals("changed")) {
                        // The toast above and the restart message both show msg. The restart waits
                        // four seconds before relaunching the activity.
                        showMessageAndRestart(msg);
                    } else {
                        Snackbar.make(requireActivity().findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).setAction("Okay", view -> onVerifyFailedOkay(view)).show();
                    }
                    break;
                // Any status other than success or failed, including a missing one, lands here.
                default:
                    Toast.makeText(requireActivity(), "No response", Toast.LENGTH_LONG).show();
                    break;

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the dialog is hidden, with no message, so the user can simply press Verify again.
     */
    private void onVerifyError(VolleyError error) {
        hideProgressDialog();
    }

    /**
     * Built fresh on each call. Cancel does nothing, so the user stays on the filled form and can
     * press Verify again.
     */
    private void showChargesDialog(String title, String message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton("Proceed", (dialog, which) -> onAccountVerifyConfirmed(dialog, which));
        dialogBuilder.setNegativeButton("Cancel", (dialog, which) -> onChargesCancelled(dialog, which));
        dialogBuilder.show();
    }

    /**
     * The shared progress dialog becomes a non-cancellable message box. Its text replaces the
     * previous one for good, because restartActivity only cancels it. The no-argument Handler uses
     * the calling thread's looper; the callers here are response handlers on the main thread.
     */
    private void showMessageAndRestart(String message) {
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        showProgressDialog();
        Handler handler = new Handler();
        Runnable runnable = () -> restartActivity();
        // 4000 ms gives the user time to read the message before the activity is finished and
        // relaunched.
        handler.postDelayed(runnable, 4000);
    }

    /**
     * The soft keyboard is forced visible only when the view actually accepted focus. A disabled
     * field that refuses focus leaves the keyboard state unchanged.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Checks the fields in a fixed order, and the first failure wins. That field alone gets an
     * error text, the other layouts are cleared and the failing view is focused. The amount error
     * is always cleared, because the amount is not checked here.
     */
    private boolean isInputValid() {
        View focusView;
        String beneName = beneNameEdit.getText().toString();
        String beneAccount = beneAccountEdit.getText().toString();
        String beneIfsc = beneIfscEdit.getText().toString();
        // Position 0 in both spinners is a placeholder, so a new recipient's bank or a saved
        // recipient must be chosen. Picking either one skips this branch.
        if (bankSpinner.getSelectedItemPosition() == 0 && recordSpinner.getSelectedItemPosition() == 0) {
            beneNameErrorLayout.setError(null);
            bankErrorLayout.setError("Select Beneficiary Bank Account");
            beneAccountErrorLayout.setError(null);
            amountErrorLayout.setError(null);
            beneIfscErrorLayout.setError(null);
            focusView = bankSpinner;
        } else if (beneName.isEmpty()) {
            beneNameErrorLayout.setError("Enter Beneficiary Name");
            beneAccountErrorLayout.setError(null);
            beneIfscErrorLayout.setError(null);
            amountErrorLayout.setError(null);
            bankErrorLayout.setError(null);
            focusView = beneNameEdit;
        } else if (beneAccount.isEmpty() || beneAccount.length() <= 4) {
            beneNameErrorLayout.setError(null);

        beneAccountErrorLayout.setError("Enter Valid Account Number");
            amountErrorLayout.setError(null);
            beneIfscErrorLayout.setError(null);
            bankErrorLayout.setError(null);
            focusView = beneAccountEdit;
        } else if (beneIfsc.isEmpty() || beneIfsc.length() < 3) {
            beneNameErrorLayout.setError(null);
            beneAccountErrorLayout.setError(null);
            amountErrorLayout.setError(null);
            bankErrorLayout.setError(null);
            beneIfscErrorLayout.setError("Enter Valid IFSC code");
            focusView = beneIfscEdit;
        } else {
            beneNameErrorLayout.setError(null);
            bankErrorLayout.setError(null);
            beneAccountErrorLayout.setError(null);
            amountErrorLayout.setError(null);
            beneIfscErrorLayout.setError(null);
            return true;
        }
        // Every error branch reaches this point and returns false. The valid branch returned true
        // earlier without moving focus.
        focusView(focusView);
        return false;
    }

    /**
     * Sends the verify request for either stage. getParams is called by Volley when it builds the
     * body, so the beneficiary inputs and the session fields are read at that moment, not when
     * verifyAccount runs. dmr_bid is always "new", and the remitter's number is sent as
     * bene_phone.
     */
    private void verifyAccount(String reqType) {
        progressDialog.setMessage("Verifying Account Details");
        progressDialog.setCancelable(false);
        showProgressDialog();
        Request<String> stringRequest = new StringRequest(Request.Method.POST, new ApiUrls().moneyTransferUrl,
                response -> handleVerifyResponse(reqType, response),
                error -> onVerifyError(error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The stored password is looked up again for every request, so the value sent is
                // whatever the last login record holds at send time.
                params.put("password", loadStoredPassword());
                params.put("customer_number", customerNumber);
                params.put("req_type", reqType);
                params.put("user_name", userName);
                params.put("dmr_session", dmrSession);
                params.put("dmr_bid", "new");
                params.put("amount", transferAmount);
                params.put("dmr_id", dmrId);
                params.put("dmr_name", beneNameEdit.getText().toString());
                params.put("dmr_acc", beneAccountEdit.getText().toString());
                params.put("dmr_ifsc", beneIfscEdit.getText().toString());
                params.put("bene_phone", customerNumber);
                params.put("dmr_address", "INDIA");
                // Only the parameter names are logged, and the log line comes before the token
                // fields are added.
                Log.d("TAG", "getParams: " + params.keySet());
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(MoneyTransferFragment4.this.requireActivity()));
                params.put("app_token", MoneyTransferFragment4.this.getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());
                return params;
            }
        };
        // Zero retries with a backoff multiplier of 1, so a POST that times out after 60 s is
        // reported to the error callback and never sent again.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy((int) requestTimeout, 0, 1.0f));
        AppController.getInstance().addRequestWithTag(stringRequest, "verify_account ");
    }

    /**
     * Both helpers check isShowing, so handlers and the bank parser can call hide more than once
     * without error.
     */
    private void hideProgressDialog() {
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    private void showProgressDialog() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    // Takes the credentials of the last stored login record
    private String loadStoredPassword() {
        // Goes through every stored user and overwrites on each pass, so the last record wins.
        // With no records it returns whatever password already holds, which is null on first use.
        Log.d("Reading Name", " from Database");
        List<UserRecord> users = loginStore.getAllUsers();
        for (UserRecord record : users) {
            String name = record.getName();
            hashedName = name;
            try {
                // hashedName is set as a side effect, to the SHA-1 hex of the name. If the
                // algorithm is missing, the raw name kept from the line above remains.
                hashedName = AppUtils.sha1Hex(name);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            password = record.getPassword();
        }
        return password;
    }

    /**
     * Returns a colour for the beneficiary spinner. It is read from the first entry of the theme's
     * string array only when the theme flag is the text "true" and the name matches one of the
     * listed themes. Anything else gets the fixed fallback colour.
     */
    private int getThemeColor() {
        int color;
        String activeTheme = themePrefs.getThemeEnabled();
        String themeName = themePrefs.getThemeName();
        if ("true".equals(activeTheme)) {
            Resources res = getResources();
            TypedArray ta = null;
            switch (themeName.toLowerCase()) {
                case "blue":
                    ta = res.obtainTypedArray(R.array.blue);
                    break;
                case "lime":
                    ta = res.obtainTypedArray(R.array.lime);
                    break;
                case "red":
                    ta = res.obtainTypedArray(R.array.red);
                    break;
                case "pink":
                    ta = res.obtainTypedArray(R.array.pink);
                    break;
                case "dark":
                    ta = res.obtainTypedArray(R.array.dark);
                    break;
                case "light":
                    ta = res.obtainTypedArray(R.array.light);
                    break;
                case "orange":
                    ta = res.obtainTypedArray(R.array.orange);
                    break;
                case "green":
                    ta = res.obtainTypedArray(R.array.green);
                    break;
                case "purple":
                    ta = res.obtainTypedArray(R.array.purple);
                    break;
                case "grey":
                    ta = res.obtainTypedArray(R.array.grey);
                    break;
                case "brown":
                    ta = res.obtainTypedArray(R.array.brown);
                    break;
            }
            // ta stays null for an unknown theme name. The array is recycled right after its first
            // string is read, because a TypedArray must not be used after recycle.
            if (ta != null) {
                String appTheme = ta.getString(0);
                ta.recycle();
                color = Color.parseColor(appTheme);
            } else {
                color = Color.parseColor("#391856");
            }
        } else {
            color = Color.parseColor("#391856");
        }
        return color;
    }

    private static void onBenefFailedOkay(View view) {
    }

    /**
     * Builds the recipient list with a "Choose Recipient" placeholder at index 0, so the spinner
     * position equals the list index. Each record must have every key except "address", which
     * defaults to "India". One missing key throws and aborts the whole parse, leaving the spinner
     * as it was.
     */
    private void parseBeneficiaries(String response) {
        JSONObject jsonObject;
        JSONArray jsonArray;
        JSONObject beneObject;
        String beneCode, beneName, beneAcc, beneIfsc, beneId, beneAdd, beneMobile, beneBankId, beneBankNameUnique;
        Beneficiary beneficiary;
        try {
            jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            if ("success".equals(status)) {
                // The cast assumes "records" is a JSON array. A missing key makes get throw a
                // JSONException.
                jsonArray = (JSONArray) jsonObject.get("records");
                beneficiaries = new ArrayList<>();
                beneficiary = new Beneficiary("0", "Choose Recipient", emptyValue, emptyValue, emptyValue, emptyValue);
                beneficiaries.add(beneficiary);
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        beneObject = jsonArray.getJSONObject(i);
                        beneAcc = beneObject.getString("beneaccno");
                        beneName = beneObject.getString("benename");
                        beneIfsc = beneObject.getString("IFSC");
                        beneId = beneObject.getString("BENEFICIARYID");
                        beneAdd = beneObject.optString("address", "India");
                        beneMobile = beneObject.getString("benemobile");
                        beneBankId = beneObject.getString("bankid");
                        beneBankNameUnique = beneObject.getString("banknameUnique");
                        beneficiary = new Beneficiary(beneId, beneName, beneAcc, beneIfsc, beneAdd, beneMobile, beneBankId, beneBankNameUnique);
                        beneficiaries.add(beneficiary);
                    }
                }
                // The same reply also carries the bank list, so the bank spinner is filled from
                // this response right after the recipient spinner.
                setupBeneficiarySpinner();
                parseBankList(response);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the open_benef type is acted on. It stores the dmr id and session needed by verify and
     * transfer, locks the remitter inputs, swaps the beneficiary button for the final step and
     * parses the lists. Other types, and statuses other than success or failed, change nothing.
     */
    private void onBenefResponse(String response) {
        Log.d(tag, "getBenef: " + response);
        try {
            hideProgressDialog();
            Log.d("response", response);
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.optString("status").toLowerCase();
            switch (status) {
                case "success":
                    String type = jsonObject.optString("type");
                    Log.d("TAG", "doBenef: type " + type);
                    switch (type) {
                        case "open_benef":
                            // getString throws if id or session is missing. The catch then leaves
                            // the inputs enabled and the final step hidden.
                            dmrId = jsonObject.getString("id");
                            dmrSession = jsonObject.getString("session");
                            remitterMobileEdit.setEnabled(false);
                            amountEdit.setEnabled(false);
                            finalStepLayout.setVisibility(View.VISIBLE);
                            benefButton.setVisibility(View.GONE);
                            parseBeneficiaries(response);
                            break;
                    }
                    break;

                case "failed":
                    String msg = jsonObject.getString("message");
                    View.OnClickListener listener = view -> onBenefFailedOkay(view);
                    Snackbar.make(requireActivity().findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).setAction("Okay", listener).show();
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onBenefError(VolleyError error) {
        hideProgressDialog();
    }

    private static void onCusFailedOkay(View view) {
    }

    /**
     * Handles the remitter lookup. On success it may show the limits and then branch on type.
     * pending/open_reg opens customer registration, and failed shows the server message.
     */
    private void onCusResponse(String response) {
        Log.d(tag, "getBenef: " + response);
        try {
            hideProgressDialog();
            Log.d("response", response);
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.optString("status").toLowerCase();
            switch (status) {
                case "success":
                    String type = jsonObject.optString("type");
                    // A missing limit counts as 1. A non-numeric value makes parseInt throw
                    // NumberFormatException, which the JSONException catch does not handle.
                    Integer limit = Integer.parseInt(jsonObject.optString("limit", "1"));
                    Integer availableLimit = Integer.parseInt(jsonObject.optString("available_limit", "1"));
                    String benefName = jsonObject.optString("name", emptyValue);
                    Log.d(tag, "doGetCus: limit: " + limit + "avail_limit:" + availableLimit);
                    // The details are shown only when the available limit is non-zero and covers
                    // the amount. For example, available 5000 and amount 3000 shows them, but
                    // amount 6000 leaves the text as it was.
                    if (availableLimit == 0 || availableLimit < Integer.parseInt(transferAmount)) {
                    } else {
                        // The remitter name comes from the server and is placed inside HTML, so it
                        // is escaped. The two limits are integers and need no escaping.
                        String details = "Remitter Limit: <font color='black'>LKR " + limit + "</font><br>Remitter Available Limit: <font color='dark_green'>LKR " + availableLimit + "</font><br>Remitter Name: " + Html.escapeHtml(benefName);
                        remitterDetailsView.setText(Html.fromHtml(details));
                    }
                    Log.d("TAG", "doBenef: type " + type);
                    switch (type) {
                        // kyc_alert offers three choices. Non KYC goes to requestBeneficiary,
                        // Cancel restarts the screen, and Register KYC opens the KYC panel. The
                        // message combines the server text with the available limit and the amount
                        // entered.
                        case "kyc_alert":
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
                            dialogBuilder.setTitle("Proceed with");
                            String fullAlert = jsonObject.optString("message") + "<br>Remitter Available Limit is <b>LKR " + availableLimit + "</b>. You've Entered <b>LKR " + transferAmount + "</b>.";
                            dialogBuilder.setMessage(Html.fromHtml(fullAlert));
                            dialogBuilder.setPositiveButton("Non KYC", new NonKycListener(this));
                            dialogBuilder.setNegativeButton("Cancel", new CancelTransferListener(this));
                            dialogBuilder.setNeutralButton("Register KYC", new RegisterKycListener(this));
                            dialogBuilder.show();
                            break;
                        // continue skips every registration step and loads the beneficiaries
                        // directly.
                        case "continue":
                            requestBeneficiary();
                            break;
                    }
                    break;
                case "pending":
                    type = jsonObject.optString("type");

                    switch (type) {

                        // open_reg means the remitter must register first. The inputs are locked
                        // so that customerNumber and transferAmount stay matched with what was
                        // sent, and the registration step replaces the beneficiary button.
                        case "open_reg":
                            remitterMobileEdit.setEnabled(false);
                            amountEdit.setEnabled(false);
                            amountErrorLayout.setVisibility(View.GONE);
                            registerStepLayout.setVisibility(View.VISIBLE);
                            benefButton.setVisibility(View.GONE);
                            break;

                    }


                    break;

                case "failed":
                    String msg = jsonObject.getString("message");
                    View.OnClickListener listener = view -> onCusFailedOkay(view);
                    Snackbar.make(requireActivity().findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).setAction("Okay", listener).show();
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void onCusError(VolleyError error) {
        hideProgressDialog();
    }

    private static void onKycFailedOkay(View view) {
    }

    /**
     * A successful KYC registration ends this flow: the message is shown and the activity restarts
     * four seconds later, so the user begins again with a new lookup.
     */
    private void onKycResponse(String response) {
        try {
            hideProgressDialog();
            Log.d("kyc response", response);
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.optString("status").toLowerCase();
            switch (status) {
                case "success":
                    showMessageAndRestart(jsonObject.optString("message"));
                    break;
                case "failed":
                    String msg = jsonObject.getString("message");
                    View.OnClickListener listener = view -> onKycFailedOkay(view);
                    Snackbar.make(requireActivity().findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).setAction("Okay", listener).show();
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onKycError(VolleyError error) {
        hideProgressDialog();
    }

    private static void onOtpFailedOkay(View view) {
    }

    /**
     * Handles the OTP check that closes customer registration. Success restarts the screen like
     * KYC does, while failure keeps the OTP step open for another try.
     */
    private void onOtpResponse(String response) {
        try {
            hideProgressDialog();
            Log.d("response", response);
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.optString("status").toLowerCase();
            switch (status) {
                case "success":
                    showMessageAndRestart(jsonObject.optString("message"));
                    break;
                case "failed":
                    String msg = jsonObject.getString("message");
                    View.OnClickListener listener = view -> onOtpFailedOkay(view);
                    Snackbar.make(requireActivity().findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).setAction("Okay", listener).show();
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onOtpError(VolleyError error) {
        hideProgressDialog();
    }

    private static void onRegisterFailedOkay(View view) {
    }

    /**
     * A successful registration hides its button and reveals the OTP step. The OTP typed there
     * goes through requestOtpAuthentication.
     */
    private void onRegisterResponse(String response) {
        try {
            hideProgressDialog();
            Log.d("kyc response", response);
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.optString("status").toLowerCase();
            switch (status) {
                case "success":
                    registerNonKycButton.setVisibility(View.GONE);
                    otpStepLayout.setVisibility(View.VISIBLE);
                    break;
                case "failed":
                    String msg = jsonObject.getString("message");
                    View.OnClickListener listener = view -> onRegisterFailedOkay(view);
                    Snackbar.make(requireActivity().findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).setAction("Okay", listener).show();
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onRegisterError(VolleyError error) {
        hideProgressDialog();
    }

    private static void onTransferSuccessOkay(View view) {
    }

    private static void onTransferFailedOkay(View view) {
    }

    /**
     * Handles the transfer reply. On success the remitter and session values are blanked and the
     * transfer button is hidden, so another transfer on this screen needs a new lookup. A failure
     * keeps every value, so the user can retry.
     */
    private void onEnrolmentResponse(String response) {
        try {
            hideProgressDialog();
            Log.d("response", response);
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.optString("status").toLowerCase();
            switch (status) {
                case "success":
                    customerNumber = emptyValue;
                    transferAmount = emptyValue;
                    dmrId = emptyValue;
                    dmrSession = emptyValue;
                    transferButton.setVisibility(View.GONE);
                    String msg = jsonObject.getString("message");
                    View.OnClickListener listener = view -> onTransferSuccessOkay(view);
                    Snackbar.make(requireActivity().findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).setAction("Okay", listener).show();
                    // Called only after a successful transfer.
                    AppRefresher.refresh();
                    break;
                case "failed":
                    msg = jsonObject.getString("message");
                    listener = view -> onTransferFailedOkay(view);
                    Snackbar.make(requireActivity().findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).setAction("Okay", listener).show();
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * The adapter gets the current beneficiaries list, which parseBeneficiaries has just replaced.
     * The listener is attached after the adapter, so selections map onto this list.
     */
    private void setupBeneficiarySpinner() {

        int colorCode = getThemeColor();

        SpinnerAdapter spinnerAdapter = new SpinnerAdapter(requireActivity(), R.layout.mt_spinner_layout, R.id.txt, (ArrayList<Beneficiary>) beneficiaries, colorCode);
        recordSpinner.setAdapter(spinnerAdapter);
        recordSpinner.setOnItemSelectedListener(new BeneficiarySelectListener());
    }

    /**
     * bankNames has "Select Bank" at index 0 and banks has no placeholder, so spinner position p
     * maps to banks.get(p - 1). For example, position 3 reads banks[2]. Choosing a bank copies its
     * IFSC into the IFSC field and sets bankId and bankCode for the transfer.
     */
    private void setupBankSpinner() {
        final Activity activity = requireActivity();
        if (null != activity) {

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                    android.R.layout.simple_spinner_item, bankNames);
            adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            bankSpinner.setAdapter(adapter);
            bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int edtPos, long id) {
                    Log.d("TAG", "onItemSelected: ");
                    if (edtPos > 0) {
                        // Assumes banks and bankNames were built together by parseBankList, so
                        // every position above 0 has a matching bank.
                        final String selected = banks.get(edtPos - 1).getIfsc();

                        bankId = banks.get(edtPos - 1).getBankId();
                        bankCode = banks.get(edtPos - 1).getBankCode();

                        beneIfscEdit.setText(selected);

                    } else if (recordSpinner.getSelectedItemPosition() == 0) {
                        beneIfscEdit.setText("");
                        Toast.makeText(activity, "Select Bank To Get IFSC Code", Toast.LENGTH_SHORT).show();
                    }
                    Log.d("TAG", "onItemSelected: " + benePhone);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapter) {
                }
            });

        }
    }

    /**
     * Position 0 means a new recipient: the inputs are unlocked and the bank selector is shown so
     * that a bank can be picked. A saved recipient locks the inputs, hides the bank selector and
     * resets it to 0. Its stored details then fill the fields.
     */
    private class BeneficiarySelectListener implements AdapterView.OnItemSelectedListener {


        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            Log.d("TAG", "onItemSelected: pos:" + pos);
            if (pos == 0) {
                beneNameEdit.setEnabled(true);
                beneAccountEdit.setEnabled(true);
                beneIfscEdit.setEnabled(true);

                bankId = "";
                bankCode = "";
                bankErrorLayout.setVisibility(View.VISIBLE);
                focusView(beneNameEdit);

            } else {
                focusView(beneNameEdit);
                beneNameEdit.setEnabled(false);
                beneAccountEdit.setEnabled(false);
                beneIfscEdit.setEnabled(false);
                bankErrorLayout.setVisibility(View.GONE);
                bankSpinner.setSelection(0);
            }

            // The saved recipient's id is sent as "recipient" with the transfer. The placeholder
            // has id "0", so a new recipient also sends "0".
            recipientId = beneficiaries.get(pos).getName() != null ? beneficiaries.get(pos).getId() : "0";
            // The placeholder's label is not copied into the name field. Selecting position 0
            // therefore leaves an empty name for the user to type.
            String beneName = beneficiaries.get(pos).getName() != null && !beneficiaries.get(pos).getName().equals("Choose Recipient") ? beneficiaries.get(pos).getName() : "";
            String beneAccount = beneficiaries.get(pos).getAccountNumber() != null ? beneficiaries.get(pos).getAccountNumber() : emptyValue;
            String beneIfsc = beneficiaries.get(pos).getIfsc() != null ? beneficiaries.get(pos).getIfsc() : emptyValue;
            // These lines overwrite the reset done above with the entry's own bank values, or with
            // empty text when the entry has none.
            bankId = beneficiaries.get(pos).getBankId() != null ? beneficiaries.get(pos).getBankId() : emptyValue;
            bankCode = beneficiaries.get(pos).getBankCode() != null ? beneficiaries.get(pos).getBankCode() : emptyValue;


            beneNameEdit.setText(beneName);
            beneAccountEdit.setText(beneAccount);
            beneIfscEdit.setText(beneIfsc);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    }


    /**
     * Asks for the remitter's saved beneficiaries and the bank list. kyc_req is always "non_kyc",
     * and this runs both for a continue reply and for the Non KYC choice. It shows no progress
     * dialog itself, but onBenefResponse still hides one if present.
     */
    public void requestBeneficiary() {
        Request<String> stringRequest = new StringRequest(Request.Method.POST, new ApiUrls().moneyTransferUrl,
                response -> onBenefResponse(response),
                error -> onBenefError(error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("password", loadStoredPassword());
                params.put("req_type", "benef");
                params.put("customer_number", customerNumber);
                params.put("amount", transferAmount);
                params.put("kyc_req", "non_kyc");
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(MoneyTransferFragment4.this.requireActivity()));
                params.put("app_token", MoneyTransferFragment4.this.getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());
                Log.d("datas : ", "getParams: " + params.keySet());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy((int) requestTimeout, 0, 1.0f));
        AppController.getInstance().addRequestWithTag(stringRequest, "get_benef");
    }

    /**
     * Copies the remitter mobile and amount into fields that every later request sends. It must
     * run before any other request, or those values are null. The progress dialog shown by
     * onCreateView is hidden by this request's handlers.
     */
    public void requestRemitterDetails() {
        customerNumber = remitterMobileEdit.getText().toString();
        transferAmount = amountEdit.getText().toString();
        Request<String> stringRequest = new StringRequest(Request.Method.POST, new ApiUrls().moneyTransferUrl,
                response -> onCusResponse(response),
                error -> onCusError(error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("password", loadStoredPassword());
                params.put("req_type", "get_cus");
                params.put("customer_number", customerNumber);
                params.put("amount", transferAmount);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(MoneyTransferFragment4.this.requireActivity()));
                params.put("app_token", MoneyTransferFragment4.this.getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());
                Log.d("datas : ", "getParams: " + params.keySet());
                return params;
            }
        };
        // Same single-attempt policy as the other requests. A slow lookup fails after 60 s without
        // a resend.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy((int) requestTimeout, 0, 1.0f));
        AppController.getInstance().addRequestWithTag(stringRequest, "get_cus");
    }

    /**
     * Sends the PAN and Aadhaar inputs from the KYC panel together with the remitter mobile and
     * amount captured at lookup. Success restarts the screen.
     */
    public void requestKycRegister() {
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        showProgressDialog();
        Request<String> stringRequest = new StringRequest(Request.Method.POST, new ApiUrls().moneyTransferUrl,
                response -> onKycResponse(response),
                error -> onKycError(error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("password", loadStoredPassword());
                params.put("req_type", "kyc_register");
                params.put("customer_number", customerNumber);
                params.put("amount", transferAmount);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(MoneyTransferFragment4.this.requireActivity()));
                params.put("app_token", MoneyTransferFragment4.this.getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());
                params.put("pan_number", panEdit.getText().toString());
                params.put("aadhar", aadhaarEdit.getText().toString());
                Log.d("datas : ", "getParams: " + params.keySet());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy((int) requestTimeout, 0, 1.0f));
        AppController.getInstance().addRequestWithTag(stringRequest, "kyc");
    }

    /**
     * Sends the OTP typed in the OTP step. It is only reachable after requestCustomerRegister
     * succeeded and revealed that step.
     */
    public void requestOtpAuthentication() {
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        showProgressDialog();
        Request<String> stringRequest = new StringRequest(Request.Method.POST, new ApiUrls().moneyTransferUrl,
                response -> onOtpResponse(response),
                error -> onOtpError(error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("password", loadStoredPassword());
                params.put("req_type", "authenticate");
                params.put("customer_number", customerNumber);
                params.put("amount", transferAmount);
                params.put("otp_number", otpEdit.getText().toString());
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(MoneyTransferFragment4.this.requireActivity()));
                params.put("app_token", MoneyTransferFragment4.this.getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());
                Log.d("datas : ", "getParams: " + params.keySet());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy((int) requestTimeout, 0, 1.0f));
        AppController.getInstance().addRequestWithTag(stringRequest, "authenticate");
    }

    /**
     * Registers the remitter with the first and last name inputs. It uses the same queue tag,
     * "kyc", as the KYC registration.
     */
    public void requestCustomerRegister() {
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        showProgressDialog();
        Request<String> stringRequest = new StringRequest(Request.Method.POST, new ApiUrls().moneyTransferUrl,
                response -> onRegisterResponse(response),
                error -> onRegisterError(error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("password", loadStoredPassword());
                params.put("req_type", "customer_register");
                params.put("customer_number", customerNumber);
                params.put("amount", transferAmount);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(MoneyTransferFragment4.this.requireActivity()));
                params.put("app_token", MoneyTransferFragment4.this.getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());
                params.put("fname", firstNameEdit.getText().toString());
                params.put("lname", lastNameEdit.getText().toString());
                Log.d("datas : ", "getParams: " + params.keySet());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy((int) requestTimeout, 0, 1.0f));
        AppController.getInstance().addRequestWithTag(stringRequest, "kyc");
    }


    /**
     * Sends the transfer itself. The dmr id and session come from the open_benef reply. bank_id
     * and bank_code come from whichever spinner set them last, and recipient is "0" for a new
     * beneficiary. The type is always IMPS, and the remitter number is also sent as dmr_mobile.
     */
    public void requestEnrolment() {
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        showProgressDialog();
        Request<String> stringRequest = new StringRequest(Request.Method.POST, new ApiUrls().moneyTransferUrl,
                response -> onEnrolmentResponse(response),
                error -> onEnrolmentError(error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userName);
                params.put("password", loadStoredPassword());
                params.put("req_type", "enrolment");
                params.put("customer_number", customerNumber);
                params.put("amount", transferAmount);
                params.put("dmr_name", beneNameEdit.getText().toString());
                params.put("dmr_mobile", customerNumber);
                params.put("dmr_address", "India");
                params.put("dmr_session", dmrSession);
                params.put("dmr_id", dmrId);
                params.put("bank_id", bankId);
                params.put("bank_code", bankCode);
                params.put("dmr_acc", beneAccountEdit.getText().toString());
                params.put("recipient", recipientId);
                params.put("dmr_ifsc", beneIfscEdit.getText().toString());
                params.put("dmr_type", "IMPS");
                params.put("remarks", "");
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(MoneyTransferFragment4.this.requireActivity()));
                params.put("app_token", MoneyTransferFragment4.this.getResources().getString(R.string.def_token));
                params.put("user_mob", userSession.getUserMobile());
                Log.d("datas : ", "getParams: " + params.keySet());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy((int) requestTimeout, 0, 1.0f));
        AppController.getInstance().addRequestWithTag(stringRequest, "enrolment");
    }

    /**
     * A network or timeout error does not show whether the server carried out the transfer. With
     * no retries, the user is told to check history instead of sending again.
     */
    private void onEnrolmentError(VolleyError error) {
        hideProgressDialog();
        Toast.makeText(requireActivity(), "Transfer status unknown. Please check your transaction history before retrying.", Toast.LENGTH_LONG).show();
    }

    /**
     * Rebuilds the bank lists in step: both are cleared first, so a repeated call does not append
     * duplicates. bankNames gets its placeholder first and stays exactly one longer than banks, as
     * setupBankSpinner expects.
     */
    public void parseBankList(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String msg;
            if (jsonObject.getString("status").equals("success")) {
                bankNames.clear();
                banks.clear();
                hideProgressDialog();
                // The cast assumes "banks" is a JSON array. A missing key throws, and the catch
                // leaves both lists empty and the spinner unchanged.
                JSONArray jsonArray = (JSONArray) jsonObject.get("banks");
                bankNames.add("Select Bank");
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject bankJsonObject = jsonArray.getJSONObject(i);
                    String code = bankJsonObject.getString("bankcode");
                    String name = bankJsonObject.getString("bankname");
                    String ifsc = bankJsonObject.getString("ifsc");
                    String id = bankJsonObject.getString("bankid");

                    // Each entry gets its own Bank object, which is added to banks. Its name is
                    // appended to bankNames at the same step, so the indexes stay in line.
                    currentBank = new Bank(code, name, ifsc, id);
                    currentBank.setBankCode(code);
                    currentBank.setBankName(name);
                    currentBank.setIfsc(ifsc);
                    currentBank.setBankId(id);

                    banks.add(currentBank);
                    bankNames.add(name);

                    if (banks.isEmpty()) {
                        hideProgressDialog();
                        Toast.makeText(requireActivity(), "Bank List Not Available", Toast.LENGTH_LONG).show();
                    }
                }
                Log.d("TAG", "getBankList: " + bankNames);
                setupBankSpinner();
            } else {
                msg = jsonObject.getString("message");
                hideProgressDialog();
                Toast.makeText(requireActivity(), msg, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // Accessors used by the dialog listeners of the KYC alert
    static void restartWithMessage(MoneyTransferFragment4 fragment, String message) {
        // The listeners call these after the alert is shown, which is only after onCreateView has
        // bound every view, so the returned views are set.
        fragment.showMessageAndRestart(message);
    }

    /**
     * The listeners disable these inputs, so the mobile and amount captured at lookup cannot be
     * edited afterwards.
     */
    static EditText getRemitterMobileEdit(MoneyTransferFragment4 fragment) {
        return fragment.remitterMobileEdit;
    }

    static EditText getAmountEdit(MoneyTransferFragment4 fragment) {
        return fragment.amountEdit;
    }

    static TextInputLayout getAmountErrorLayout(MoneyTransferFragment4 fragment) {
        return fragment.amountErrorLayout;
    }

    static RelativeLayout getKycPanelLayout(MoneyTransferFragment4 fragment) {
        return fragment.kycPanelLayout;
    }

    static Button getBenefButton(MoneyTransferFragment4 fragment) {
        return fragment.benefButton;
    }


}
