/*
 * Runs a two-step retailer sign-up screen. On start it loads the city and province lists from the
 * server into two searchable spinners, each with a placeholder at index 0. The signup button runs
 * the field validators in a fixed order and, if every check passes, posts the mobile number, email
 * and dis number to the register endpoint; a success reply hides step 1, shows step 2 and keeps
 * the returned otp_no. The verify button then reads every field again and posts the full
 * registration with the typed OTP and that otp_no, and a success reply opens SignInNew and closes
 * this screen. The string fields are shared state: they are filled just before each request, and
 * the requests' getParams methods read them.
 */
package com.b2b.tmobiling.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.AppUtils;

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import com.android.volley.toolbox.StringRequest;

import api.ApiUrls;

public class Signup extends AppCompatActivity {
    EditText mobileField;
    EditText usernameField;
    EditText agencyField;
    EditText addressField;
    EditText emailField;
    EditText pinCodeField;
    EditText verifyMobileField;
    EditText otpField;
    EditText aadhaarField;
    EditText passwordField;
    EditText confirmPasswordField;
    EditText disNoField;

    SearchableSpinner citySpinner, stateSpinner;
    ScrollView scrollView;
    /**
     * Backing list for the city adapter: "Select City" at index 0, then the server's cities in
     * order, so spinner position 0 means no real choice.
     */
    ArrayList<String> cities;
    /**
     * Backing list for the province adapter, laid out like cities with "Select Province" at index
     * 0.
     */
    ArrayList<String> states;
    /**
     * One dialog shared by all three requests, so its message and cancelable flag carry over from
     * one request to the next unless reset.
     */
    ProgressDialog progressDialog;

    SegmentedGroup genderGroup;
    RadioButton maleRadio, femaleRadio, otherRadio;
    LinearLayout step1Layout, step2Layout;
    Button signupButton, verifyButton;

    /**
     * Snapshots of the form's text, taken in submitMobileForOtp and collectAndSubmit, which the
     * getParams overrides read when Volley builds the body; otpNo is different and comes from the
     * step-1 response.
     */
    String retailerName, mobile, agencyName, addressValue, email, city, pinCode,otp,otpNo;
    /**
     * gender is written only by onGenderChanged and stays null until a segment is checked, which
     * validateAndSubmit treats as a missing answer.
     */
    String state, aadhaarNumber, passwordValue, createAccount, gender;
    String maleLabel, femaleLabel, otherLabel,disNo;

    TextInputLayout usernameLayout, mobileLayout, agencyLayout, addressLayout,
            cityLayout, pinCodeLayout, stateLayout, emailLayout, genderLayout,
            aadhaarLayout, passwordLayout, confirmPasswordLayout, otpLayout;

    /**
     * Bound to a single field. Each edit first clears that field's error layout, then runs the
     * matching validator, which may set an error again. The net effect is live feedback while
     * typing.
     */
    private class ValidationWatcher implements TextWatcher {
        View view;

        public ValidationWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            TextInputLayout layout;
            // Only fields listed here have their error cleared on each keystroke; any other id,
            // such as the confirm-password field, returns early and keeps its error until its
            // validator clears it.
            switch (view.getId()) {
                case R.id.mobilenumber:
                    layout = mobileLayout;
                    break;
                case R.id.username:
                    layout = usernameLayout;
                    break;
                case R.id.agency:
                    layout = agencyLayout;
                    break;
                case R.id.city:
                    layout = cityLayout;
                    break;
                case R.id.address:
                    layout = addressLayout;
                    break;
                case R.id.state:
                    layout = stateLayout;
                    break;
                case R.id.pincode:
                    layout = pinCodeLayout;
                    break;
                case R.id.email:
                    layout = emailLayout;
                    break;
                case R.id.aadhar:
                    layout = aadhaarLayout;
                    break;
                case R.id.password:
                    layout = passwordLayout;
                    break;
                default:
                    return;
            }
            // Clearing happens before afterTextChanged, so a stale message never stays next to
            // text that now passes.
            layout.setError(null);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The mobile field has no case here: its error is cleared on edit, but it is only
            // checked again when the signup button is pressed.
            switch (view.getId()) {
                case R.id.username:
                    validateUsername();
                    break;
                case R.id.agency:
                    validateAgencyName();
                    break;
                case R.id.city:
                    validateCity();
                    break;
                case R.id.state:
                    validateState();
                    break;
                case R.id.address:
                    validateShopName();
                    break;
                case R.id.pincode:
                    validatePinCode();
                    break;
                case R.id.password:
                    validatePassword();
                    break;
                case R.id.confirmregisterpassword:
                    validateConfirmPassword();
                    break;
                case R.id.aadhar:
                    validateAadhaar();
                    break;
                case R.id.email:
                    validateEmail();
                    break;
            }

        }
    }

    /**
     * Binds every view, attaches a watcher to each text field and the handlers to both buttons,
     * then starts the city and province download.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        cities = new ArrayList<>();
        states = new ArrayList<>();
        scrollView = (ScrollView) findViewById(R.id.scroll_bar);
        mobileField = (EditText) findViewById(R.id.mobilenumber);
        usernameField = (EditText) findViewById(R.id.username);
        agencyField = (EditText) findViewById(R.id.agency);
        addressField = (EditText) findViewById(R.id.address);
        citySpinner = (SearchableSpinner) findViewById(R.id.city);
        disNoField = (EditText) findViewById(R.id.disEdit);
        pinCodeField = (EditText) findViewById(R.id.pincode);
        stateSpinner = (SearchableSpinner) findViewById(R.id.state);
        aadhaarField = (EditText) findViewById(R.id.aadhar);
        passwordField = (EditText) findViewById(R.id.password);
        confirmPasswordField = (EditText) findViewById(R.id.confirmregisterpassword);
        emailField = (EditText) findViewById(R.id.email);
        genderGroup = (SegmentedGroup) findViewById(R.id.radiogender);
        maleRadio = (RadioButton) findViewById(R.id.male);
        femaleRadio = (RadioButton) findViewById(R.id.female);
        otherRadio = (RadioButton) findViewById(R.id.other);
        otpField = (EditText)findViewById(R.id.otp);
        Toolbar toolbars = (Toolbar) findViewById(R.id.toolbars);

        emailLayout = (TextInputLayout) findViewById(R.id.emailInputLayout);
        mobileLayout = (TextInputLayout) findViewById(R.id.mobileInputLayout);
        usernameLayout = (TextInputLayout) findViewById(R.id.usernameInputLayout);
        agencyLayout = (TextInputLayout) findViewById(R.id.agencyInputLayout);
        addressLayout = (TextInputLayout) findViewById(R.id.addressInputLayout);
        cityLayout = (TextInputLayout) findViewById(R.id.cityInputLayout);
        pinCodeLayout = (TextInputLayout) findViewById(R.id.pincodeInputLayout);
        aadhaarLayout = (TextInputLayout) findViewById(R.id.aadharInputLayout);
        stateLayout = (TextInputLayout) findViewById(R.id.stateInputLayout);
        passwordLayout = (TextInputLayout) findViewById(R.id.passwordInputLayout);
        confirmPasswordLayout = (TextInputLayout) findViewById(R.id.conpasswordInputLayout);
        genderLayout = (TextInputLayout) findViewById(R.id.genderLayout);
        otpLayout = (TextInputLayout)findViewById(R.id.otpInputLayout);

        signupButton = (Button) findViewById(R.id.signupBtn);

        // Each watcher is created with its own field, because it uses that view's id to choose a
        // layout and a validator.
        usernameField.addTextChangedListener(new ValidationWatcher(usernameField));
        mobileField.addTextChangedListener(new ValidationWatcher(mobileField));
        agencyField.addTextChangedListener(new ValidationWatcher(agencyField));
        addressField.addTextChangedListener(new ValidationWatcher(addressField));
        pinCodeField.addTextChangedListener(new ValidationWatcher(pinCodeField));
        aadhaarField.addTextChangedListener(new ValidationWatcher(aadhaarField));
        passwordField.addTextChangedListener(new ValidationWatcher(passwordField));
        confirmPasswordField.addTextChangedListener(new ValidationWatcher(confirmPasswordField));
        emailField.addTextChangedListener(new ValidationWatcher(emailField));

        signupButton = (Button) findViewById(R.id.signupBtn);
        verifyButton = (Button) findViewById(R.id.verifyBtn);
        progressDialog = new ProgressDialog(this);
        step1Layout = (LinearLayout)findViewById(R.id.step1_signup);
        step2Layout = (LinearLayout)findViewById(R.id.step2_signup);
        verifyMobileField = (EditText)findViewById(R.id.verifymobile);

        // This later call replaces the first toolbar, so toolbars is the one that acts as the
        // action bar.
        setSupportActionBar(toolbars);

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Step 1: validate the form and, if every check passes, ask the server for an OTP.
                validateAndSubmit();
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Step 2: send the full registration together with the OTP the user typed.
                collectAndSubmit();
            }
        });
        // Each change of the checked segment updates the gender string that validateAndSubmit
        // checks and createAccountRequest sends.
        genderGroup.setOnCheckedChangeListener(this::onGenderChanged);

        // Runs after all views are bound, because the response handler fills citySpinner and
        // stateSpinner.
        fetchCitiesAndStates();

    }

    /**
     * Posts version_code and app_token, and expects JSON holding status, city and state. The
     * response fills both lists and sets the adapters. The dialog cannot be cancelled while the
     * download runs.
     */
    private void fetchCitiesAndStates() {
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        showProgress();
        StringRequest citiesRequest = new StringRequest(Request.Method.POST, new ApiUrls().citiesUrl, new Response
                .Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissProgress();
                // A missing key or a non-array value throws JSONException, which is caught and
                // printed. In that case the spinners keep no adapter.
                try {

                    JSONObject jObj = new JSONObject(response);

                    // If status is anything other than "success", both lists stay empty and no
                    // adapter is set. validateCity then fails, because the position it reads is
                    // -1.
                    if (jObj.getString("status").equals("success")) {
                        JSONArray reviews = (JSONArray) jObj.get("city");
                        // The placeholder goes in before the server entries, which makes index 0
                        // the "nothing chosen" slot that the city and province validators reject.
                        cities.add("Select City");
                        for (int i = 0; i < reviews.length(); i++) {

                            // Each element is cast straight to String, so the arrays must hold
                            // plain strings or the cast throws.
                            String city = (String) reviews.get(i);
                            cities.add(city);
                        }
                        JSONArray states_json = (JSONArray) jObj.get("state");
                        states.add("Select Province");
                        for (int i = 0; i < states_json.length(); i++) {

                            String city = (String) states_json.get(i);
                            states.add(city);
                        }
                        populateSpinners();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure only the dialog is closed; the lists stay empty and no
                // adapter is set.
                VolleyLog.e("Type Response:", error);
                dismissProgress();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("version_code", AppUtils.getFixedCode(Signup.this));
                MyData.put("app_token", getResources().getString(R.string.def_token));
                return MyData;
            }
        };

        AppController.getInstance().addRequestWithTag(citiesRequest, "tag_state_city");
    }

    /**
     * Guarded by isShowing, so calling it on any path, even twice, does nothing once the dialog is
     * gone.
     */
    private void dismissProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * matches() must cover the whole string: "123" and "-4.5" match, while "Shop 1" and " 123" do
     * not. Only input made of digits alone is rejected as a name.
     */
    public static boolean isNumeric(String str) {
        return str.matches("-?\\d+(.\\d+)?");
    }

    /**
     * Maps the checked segment's id to a fixed string. An id not listed here leaves gender as it
     * was.
     */
    private void onGenderChanged(RadioGroup group, int id) {
        switch (id) {
            case R.id.male:
                gender = "Male";
                break;
            case R.id.female:
                gender = "Female";
                break;
            case R.id.other:
                gender = "Other";
                break;
        }
    }

    /**
     * These scroll helpers move the view to the top edge of a field, so the error shown there is
     * visible.
     */
    private void scrollToMobile() {
        scrollView.smoothScrollTo(0, mobileField.getTop());
    }

    private void scrollToUsername() {
        scrollView.smoothScrollTo(0, usernameField.getTop());
    }

    private void scrollToEmail() {
        scrollView.smoothScrollTo(0, emailField.getTop());
    }

    /**
     * Reads every field again at the moment verify is pressed. The step-1 validators are not run
     * again here, so the values are sent as they stand.
     */
    private void collectAndSubmit() {
        retailerName = usernameField.getText().toString();
        mobile = mobileField.getText().toString();
        agencyName = agencyField.getText().toString();
        addressValue = addressField.getText().toString();
        passwordValue = passwordField.getText().toString();
        createAccount = confirmPasswordField.getText().toString();
        maleLabel = maleRadio.getText().toString();
        femaleLabel = femaleRadio.getText().toString();
        otherLabel = otherRadio.getText().toString();
        state = stateSpinner.getSelectedItem().toString();
        aadhaarNumber = aadhaarField.getText().toString();
        email = emailField.getText().toString();
        city = citySpinner.getSelectedItem().toString();
        pinCode = pinCodeField.getText().toString();
        otp = otpField.getText().toString();
        disNo = disNoField.getText().toString();

        // Of these checks, only gender can really be null, and only until a segment is checked;
        // the other values come from getText().toString() or a selected item.
        if (retailerName != null && mobile != null && gender != null && agencyName != null && addressValue != null && passwordValue != null && createAccount != null &&
                state != null && aadhaarNumber != null && email != null && city != null && pinCode != null) {

            createAccountRequest();

        } else {
            // The snackbar is attached to otpField, the field in view during step 2.
            Snackbar.make(otpField,"can't create your account,try again ",Snackbar.LENGTH_LONG).show();

        }


    }

    /**
     * The keyboard mode is set only when the view actually takes focus; a view that refuses focus
     * returns false and the keyboard is left alone.
     */
    private void focusAndShowKeyboard(View v) {
        if (v.requestFocus())
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Stores disNo in the field for getParams to read. Mobile and email go in as arguments, so the
     * request keeps the values taken at this moment.
     */
    private void submitMobileForOtp() {
        mobile = mobileField.getText().toString();
        email = emailField.getText().toString();
        disNo = disNoField.getText().toString();
        requestOtp(mobile, email);
    }

    /**
     * Same endpoint as createAccountRequest, but verify_type is "mobile_process". A success reply
     * moves the screen to step 2 and keeps otp_no for the final call.
     */
    private void requestOtp(String mobile, String email) {
        progressDialog.setMessage("Creating User...");
        showProgress();

        Request<String> request = new StringRequest(Request.Method.POST, new ApiUrls().registerUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Create user response", response);

                try {
                    JSONObject jObj = new JSONObject(response);

                    if (jObj.getString("status").equals("success")) {
                        // Copies the number into the step-2 view, so the user can see where the
                        // OTP was sent.
                        verifyMobileField.setText(mobile);
                        // INVISIBLE hides step 1 but keeps its space in the layout, while step 2
                        // becomes visible in its own place.
                        step1Layout.setVisibility(View.INVISIBLE);
                        step2Layout.setVisibility(View.VISIBLE);
                        dismissProgress();
                        String desp = jObj.getString("message");

                        // Kept in a field so createAccountRequest can send it back as otp_no along
                        // with the typed OTP.
                        otpNo = jObj.getString("otp_no");
                        // The snackbar stays up until the user taps Okay; the empty handler is
                        // enough, because a Snackbar closes itself when its action is tapped.
                        Snackbar.make(usernameField, desp, Snackbar.LENGTH_INDEFINITE)
                                .setAction("Okay", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                }).show();

                    } else {
                        dismissProgress();
                        String desp = jObj.getString("message");
                        Snackbar snackbar = Snackbar.make(usernameField, desp, Snackbar.LENGTH_LONG);
                        snackbar.show();

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissProgress();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgress();
                Snackbar.make(usernameField, "Network error, try again", Snackbar.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("verify_type", "mobile_process");
                // mobile and email here are requestOtp's parameters, not the fields, while disNo
                // is read from the field when the body is built.
                params.put("mobile_number", mobile);
                params.put("retailer_email", email);
                params.put("dis_no", disNo);
                return params;
            }
        };
        // Each try waits up to 20000 ms. With 0 retries and a backoff multiplier of 1.0, a
        // timed-out POST is sent once and never again, and the error listener reports the failure.
        int socketTimeout = 20000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
        request.setRetryPolicy(policy);
        AppController.getInstance().addRequestWithTag(request, "req_user_register");

    }

    /**
     * The adapters wrap the lists directly, so a list must be filled before this runs, which is
     * the case in fetchCitiesAndStates.
     */
    private void populateSpinners() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cities);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        citySpinner.setAdapter(adapter);

        ArrayAdapter<String> stateadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, states);
        stateadapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        stateSpinner.setAdapter(stateadapter);
    }

    /**
     * The guard keeps show() from running again when a request starts while the dialog is already
     * up.
     */
    private void showProgress() {
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Runs the checks in the same order as the form. It stops at the first failure, so fields
     * after that one are not checked on this press. Each validator focuses its own field, and only
     * mobile, username and email also scroll to it.
     */
    private void validateAndSubmit() {

        if (!validateMobile()) {
            // The scroll is posted to run after this click has been handled, once setError may
            // have changed the layout and so the field's top.
            new Handler().post(() -> scrollToMobile());
            return;
        }
        if (!validateUsername()) {
            new Handler().post(() -> scrollToUsername());
            return;
        }
        if (!validateEmail()) {
            new Handler().post(() -> scrollToEmail());
            return;
        }
        if (!validateAgencyName()) {
            return;
        }
        if (!validateShopName()) {
            return;
        }
        if (!validateCity()) {
            return;
        }

        if (!validatePinCode()) {
            return;
        }
        if (!validateState()) {
            return;
        }

        if (!validateAadhaar()) {
            return;
        }
        if (!validatePassword()) {
            return;
        }

        if (!validateConfirmPassword()) {
            return;
        }
        // This check is needed because validateConfirmPassword still returns true when the two
        // passwords differ. Without it, a mismatched pair would go on to request an OTP.
        if (!validatePasswordsMatch())
            return;
        // No segment is checked by default, so gender stays null until the user picks one.
        if (gender == null) {
            genderLayout.setError("Select Gender");
            return;
        } else {
            genderLayout.setError(null);
        }
        submitMobileForOtp();
    }

    /**
     * Posts verify_type "register" with every snapshot field, plus the typed OTP and the stored
     * otpNo. A success reply shows the server message and replaces this screen with SignInNew.
     */
    private void createAccountRequest() {
        progressDialog.setMessage("Creating User...");
        // The dialog is shared, so this setting stays. fetchCitiesAndStates had set it to false,
        // and requestOtp kept that value.
        progressDialog.setCancelable(true);
        showProgress();

        Request<String> request = new StringRequest(Request.Method.POST, new ApiUrls().registerUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Create user response", response);

                try {
                    JSONObject jObj = new JSONObject(response);

                    if (jObj.getString("status").equals("success")) {

                        dismissProgress();

                        String desp = jObj.getString("message");
                        // A Toast with the application context is used here because this activity
                        // finishes right away; a snackbar would close with it.
                        Toast.makeText(getApplicationContext(), desp, Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(getApplicationContext(), SignInNew.class);
                        startActivity(intent);
                        // Finishing this screen takes it off the back stack, so Back from
                        // SignInNew does not return to the finished form.
                        finish();

                    } else {
                        dismissProgress();
                        String desp = jObj.getString("message");
                        Snackbar.make(usernameField, desp, Snackbar.LENGTH_LONG).show();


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
                params.put("verify_type", "register");
                params.put("mobile_number", mobile);
                params.put("dis_no",disNo);
                params.put("retailer_email", email);
                params.put("retailer_name", retailerName);
                params.put("agency_name", agencyName);
                params.put("password", passwordValue);
                params.put("address", addressValue);
                params.put("city", city);
                params.put("state", state);
                params.put("aadhaar", aadhaarNumber);
                params.put("pin_code", pinCode);
                params.put("gender", gender);
                // Together, otp and otp_no let the server match what the user typed against the
                // code it issued in step 1.
                params.put("otp", otp);
                params.put("otp_no",otpNo);
                return params;
            }
        };
        int socketTimeout = 20000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
        request.setRetryPolicy(policy);
        AppController.getInstance().addRequestWithTag(request, "req_user_register");

    }

    /**
     * Compares the raw text without trimming, so "abc " and "abc" count as different. It sets the
     * error on a mismatch but never clears it; its callers do that.
     */
    public boolean validatePasswordsMatch() {
        if (!passwordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
            confirmPasswordLayout.setError("Password doesn't  Match");
            return false;
        }
        return true;
    }

    public boolean validateAadhaar() {
        String email = aadhaarField.getText().toString();

        // Only checks that the field is not blank; length and format are not checked.
        if (aadhaarField.getText().toString().trim().isEmpty()) {
            aadhaarLayout.setError("Must Fill Your NIC no");
            focusAndShowKeyboard(aadhaarField);
            return false;
        } else {
            aadhaarLayout.setError(null);
        }
        return true;
    }

    public boolean validateShopName() {
        String email = addressField.getText().toString();

        // Blank or whitespace-only text fails first. The raw text is then passed to isNumeric, so
        // "42" is rejected while "Shop 42" passes.
        if (addressField.getText().toString().trim().isEmpty()) {
            addressLayout.setError(" Must Fill Shop  Name");
            focusAndShowKeyboard(addressField);
            return false;
        } else if (isNumeric(email)) {
            addressLayout.setError("Shop  Name Should'nt be Number");
            return false;
        } else {

            addressLayout.setError(null);

        }
        return true;
    }

    public boolean validateAgencyName() {
        String email = agencyField.getText().toString();

        // Uses the same two checks as validateShopName: it must not be blank, and it must not be
        // digits alone, as in "2024" compared with "Agency 2024".
        if (agencyField.getText().toString().trim().isEmpty()) {
            agencyLayout.setError(" Must Fill Agency  Name");
            focusAndShowKeyboard(agencyField);
            return false;
        } else if (isNumeric(email)) {

            agencyLayout.setError("Agency  Name Should'nt be Number");
            return false;
        } else {

            agencyLayout.setError(null);

        }
        return true;
    }

    public boolean validateCity() {
        // Position 0 is the "Select City" placeholder. The <= also rejects -1, which AdapterView
        // returns when there is no adapter or nothing is selected.
        if (citySpinner.getSelectedItemPosition() <= 0) {
            cityLayout.setError("Must Select city");
            focusAndShowKeyboard(citySpinner);
            return false;
        } else {
            cityLayout.setError((CharSequence) null);
        }
        return true;
    }

    public boolean validateConfirmPassword() {

        // Only a blank field fails here. A mismatch still returns true, and the match is checked
        // later as a separate step in validateAndSubmit.
        if (confirmPasswordField.getText().toString().trim().isEmpty()) {
            confirmPasswordLayout.setError("Must Fill  password");
            focusAndShowKeyboard(confirmPasswordField);
            return false;
        } else {
            // The error is cleared only when the passwords match; on a mismatch
            // validatePasswordsMatch has just set it.
            if (validatePasswordsMatch())
                confirmPasswordLayout.setError(null);

        }

        return true;
    }

    public boolean validateEmail() {
        String email = emailField.getText().toString();
        // The blank check trims, but the pattern is run on the untrimmed text, so spaces around an
        // address make it fail the format check.
        if (emailField.getText().toString().trim().isEmpty()) {
            emailLayout.setError("Must Enter Email Address");
            focusAndShowKeyboard(emailField);
            return false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailLayout.setError("enter valid email address");
            focusAndShowKeyboard(emailField);
            return false;
        } else {

            emailLayout.setError(null);

        }
        return true;
    }

    public boolean validateMobile() {
        // Only checks that the field is not blank; digits and length are not checked here.
        if (mobileField.getText().toString().trim().isEmpty()) {
            mobileLayout.setError("Must fill mobile number");
            focusAndShowKeyboard(mobileField);
            return false;
        } else {
            mobileLayout.setError(null);

        }
        return true;
    }

    /**
     * Uses the same rules as the agency and shop names: it must not be blank, and it must not be
     * digits alone.
     */
    public boolean validateUsername() {
        String userName = usernameField.getText().toString();
        if (usernameField.getText().toString().trim().isEmpty()) {
            usernameLayout.setError("Must fill  Name");
            focusAndShowKeyboard(usernameField);
            return false;
        } else if (isNumeric(userName)) {

            usernameLayout.setError("Name Should'nt be Number");
            return false;
        }else {

            usernameLayout.setError(null);

        }
        return true;
    }

    public boolean validatePassword() {
        if (passwordField.getText().toString().trim().isEmpty()) {
            passwordLayout.setError(" Must Fill password");
            focusAndShowKeyboard(passwordField);
            return false;
        }
        // While the password is edited, the match is checked again, so the confirm field's
        // mismatch error clears as soon as the two agree.
        if (validatePasswordsMatch())
            confirmPasswordLayout.setError(null);
        passwordLayout.setError(null);
        return true;
    }

    public boolean validatePinCode() {
        // Only checks that the field is not blank; the number of digits is not checked.
        if (pinCodeField.getText().toString().trim().isEmpty()) {
            pinCodeLayout.setError("Must Enter Zipcode");
            focusAndShowKeyboard(pinCodeField);
            return false;
        } else {
            pinCodeLayout.setError(null);

        }
        return true;
    }

    public boolean validateState() {
        // Index 0 is the "Select Province" placeholder; any other position counts as a choice.
        if (stateSpinner.getSelectedItemPosition() == 0) {
            stateLayout.setError("Must Select Province  Name");
            focusAndShowKeyboard(stateSpinner);
            return false;
        } else {
            stateLayout.setError(null);

        }
        return true;
    }
}
