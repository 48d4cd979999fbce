/*
 * Shows the signed-in user's profile from the server, lets the user edit it, and posts the edits
 * back to the same endpoint. On view creation it binds the inputs and wires the gender group, the
 * date picker and the OTP switch. A worker thread then checks the network and pings the server. On
 * success it loads the stored credentials and fetches the details on the UI thread; otherwise it
 * shows a toast. Pressing update copies the field texts into string fields and sends them with the
 * stored credentials, the gender set by the radio listener and the OTP flag. Both requests share
 * one progress dialog.
 */
package app.recharge;

import model.UserRecord;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.util.AppUtils;

import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;

import app.db.UserDbHelper;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import session.SessionManager;
import api.ApiUrls;

public class ProfileFragment extends Fragment implements View.OnClickListener {

    /**
     * Set by loadStoredUser to whatever AppUtils.sha1Hex returns for the stored user name. It
     * stays empty until then, and both requests send it as user_name.
     */
    String userName = "";

    String password = "";
    EditText usernameInput;
    EditText nameInput;
    EditText agencyNameInput;
    TextView dobView;
    EditText emailInput;
    EditText mobileInput;
    EditText altMobileInput;
    EditText shopAddressInput;
    EditText residentAddressInput;
    EditText cityInput;
    EditText stateInput;
    EditText pincodeInput;

    String usernameText;
    String nameText;
    String agencyNameText;
    String emailText;
    String mobileText;
    String altMobileText;
    String dobText;
    String shopAddressText;
    String residentAddressText;
    String cityText;
    String stateText;
    String pincodeText;
    String gender = "";
    Button updateButton;
    ProgressDialog progressDialog;
    SwitchMaterial loginOtpSwitch;
    /**
     * Starts true. The switch listener and a successful fetch overwrite it, and updateProfile
     * sends it as "1" or "0".
     */
    Boolean otpEnabled = true;
    SessionManager session;


    SegmentedGroup radioOptionsGroup;
    RadioButton maleOption;
    RadioButton femaleOption;
    RadioButton otherOption;
    RelativeLayout errorLayout, profileLayout;
    TextView errorMessage;

    private final String logTag = UserRecord.class.getSimpleName();
    UserDbHelper profileDatabase;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_my_profile, container, false);
        progressDialog = new ProgressDialog(requireActivity());
        session = new SessionManager(requireActivity().getApplicationContext());
        profileDatabase=new UserDbHelper(requireActivity());
        errorLayout = view.findViewById(R.id.errorRelative);
        profileLayout = view.findViewById(R.id.user_profile);
        errorMessage = view.findViewById(R.id.error_message);
        bindViews(view);
        radioOptionsGroup = view.findViewById(R.id.radiobtngendertype);
        maleOption = view.findViewById(R.id.male);
        femaleOption = view.findViewById(R.id.female);
        otherOption = view.findViewById(R.id.other);

        updateButton = view.findViewById(R.id.updateProfileBtn);
        updateButton.setOnClickListener(this);
        // The gender field changes only through this listener, so a checked option set in code (as
        // fetchDetails does) also updates it. It stays empty until an option is checked, and that
        // empty value is what the update request sends.
        radioOptionsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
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
        });
        // The check finishes asynchronously, so the listeners below are in place before any
        // fetched data can arrive.
        checkServerConnection();
        // The current date is captured once, when the view is created, and the picker opens on
        // that date every time.
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        dobView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(requireActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                        // shown as dd-MM-yyyy
                        String dialyear_ = String.valueOf(i);
                        // DatePicker months are zero-based, hence the +1.
                        String dialmonth_ = String.valueOf(i1 + 1);
                        String dialday_ = String.valueOf(i2);
                        // The month and the day are padded to two digits. For example, month index
                        // 2 and day 5 become "03" and "05".
                        if (Integer.parseInt(dialmonth_) < 10) {
                            dialmonth_ = '0' + dialmonth_;
                        }
                        if (Integer.parseInt(dialday_) < 10) {
                            dialday_ = '0' + dialday_;
                        }
                        dobView.setText(dialday_ + "-" + dialmonth_ + "-" + dialyear_);
                    }
                }, year, month, day);
                datePickerDialog.show();
            }
        });
        // setChecked calls this listener only when the state actually changes, so a fetched value
        // that differs from the current one also shows the toast.
        loginOtpSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            otpEnabled = isChecked;
            if (isChecked) {
                Toast.makeText(requireActivity(), "OTP for Login Enabled..", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(requireActivity(), "OTP for Login Disabled..", Toast.LENGTH_LONG).show();
            }
        });

        return view;
    }

    /**
     * The activity is captured before the thread starts, because requireActivity would throw if
     * called after the fragment has detached. The connectivity check and the ping both run off the
     * UI thread. The static helpers then forward the outcome to methods that post back to the UI
     * thread.
     */
    private void checkServerConnection() {
        final FragmentActivity activity = requireActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isConnected = AppUtils.isNetworkConnected(activity);
                int responseCode = AppUtils.pingServer(activity);
                // Both conditions must hold: network connectivity, and a ping result of exactly
                // 200.
                if (isConnected && responseCode == 200) {
                    onServerReachable(ProfileFragment.this);
                } else {
                    onServerUnreachable(ProfileFragment.this);
                }
            }
        }).start();

    }

    private static void onServerUnreachable(final ProfileFragment profileFragment) {
        profileFragment.showConnectionError();

    }

    private static void onServerReachable(final ProfileFragment profileFragment) {
        profileFragment.refreshProfileOnUi();
    }

    /**
     * Sends a POST with type "edu" to the same URL that updateProfile uses, while the progress
     * dialog shows the fetching message. On success the response's "message" field is itself a
     * JSON string, and it is parsed a second time to fill the form.
     */
    private void fetchDetails(final String user_name, final String password) {
        String tag_string_req = "req_user_details";
        progressDialog.setMessage("Fetching your details");
        showProgress();
        StringRequest strReq = new StringRequest(Request.Method.POST, new ApiUrls().profileUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is dismissed before parsing, so it closes even if the JSON is
                // malformed.
                onResponseDone(ProfileFragment.this);
                try {
                    JSONObject jObj = new JSONObject(response);
                    String status = jObj.optString("status");
                    if ("success".equals(status)) {
                        final JSONObject jMsg = new JSONObject(jObj.getString("message"));
                        usernameInput.setText(jMsg.optString("username"));
                        nameInput.setText(jMsg.optString("name"));
                        agencyNameInput.setText(jMsg.optString("agency_name"));
                        String email = jMsg.optString("email");
                        // optString turns a JSON null into the text "null", which is shown as an
                        // empty field.
                        emailInput.setText(email.equals("null") ? "" : email);
                        dobView.setText(jMsg.optString("dob"));
                        mobileInput.setText(jMsg.optString("mobile"));
                        altMobileInput.setText(jMsg.optString("alt_mobile"));
                        shopAddressInput.setText(jMsg.optString("address"));
                        residentAddressInput.setText(jMsg.optString("address2"));
                        cityInput.setText(jMsg.optString("city"));
                        stateInput.setText(jMsg.optString("state"));
                        pincodeInput.setText(jMsg.optString("pincode"));
                        // A secure_login of "1" turns the switch on; any other value turns it off.
                        boolean optloginotp = Boolean.parseBoolean(jMsg.optString("secure_login").equals("1") ? "true" : "false");
                        loginOtpSwitch.setChecked(optloginotp);
                        optloginotp = Boolean.parseBoolean(jMsg.optString("secure_login").equals("1") ? "true" : "false");
                        // Assigned directly because the switch listener does not fire when the
                        // state is unchanged, and otpEnabled must still match the server.
                        otpEnabled = optloginotp;
                        String gender = jMsg.optString("gender");
                        String emailverified = jMsg.optString("email_verify");
                        // A verified email can no longer be edited. The raw flag is stored in the
                        // session either way.
                        if ("1".equals(emailverified)) {
                            emailInput.setEnabled(false);
                        }
                        session.setEmailVerified(emailverified);
                        // The match ignores case. Checking an option fires the group listener,
                        // which sets the gender field that the update request sends. This local
                        // variable only hides that field here. An unknown value checks nothing, so
                        // the field stays as it was.
                        if ("female".equals(gender.toLowerCase())) {
                            femaleOption.setChecked(true);
                        } else if ("male".equals(gender.toLowerCase())) {
                            maleOption.setChecked(true);
                        } else if ("other".equals(gender.toLowerCase())) {
                            otherOption.setChecked(true);
                        }

                    } else {
                        // On any status other than success, the profile form is replaced by the
                        // error panel, which shows the server's message text.
                        profileLayout.setVisibility(View.GONE);
                        errorMessage.setText(jObj.getString("message"));
                        errorLayout.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    // On a parse failure the stack trace is printed and the form keeps whatever it
                    // showed before.
                    e.printStackTrace();

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onResponseDone(ProfileFragment.this);
                // The response can arrive after the fragment has detached, so the toast needs a
                // live activity.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Could not fetch your details", Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("password", password);
                params.put("type", "edu");
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());
                return params;
            }

        };

        // 20-second timeout, no retries, backoff multiplier 1.
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
        AppController.getInstance().addRequestWithTag(strReq, tag_string_req);
    }

    private static void onResponseDone(ProfileFragment updateProfileActivity) {
        updateProfileActivity.dismissProgress();
    }

    /**
     * Copies every field's current text into a string field, where getParams reads it later when
     * Volley builds the request body. This copy must happen before updateProfile is called.
     */
    private void saveAndUpdate() {
        usernameText = usernameInput.getText().toString();
        nameText = nameInput.getText().toString();
        agencyNameText = agencyNameInput.getText().toString();
        emailText = emailInput.getText().toString();
        dobText = dobView.getText().toString();
        mobileText = mobileInput.getText().toString();
        altMobileText = altMobileInput.getText().toString();
        shopAddressText = shopAddressInput.getText().toString();
        residentAddressText = residentAddressInput.getText().toString();
        cityText = cityInput.getText().toString();
        stateText = stateInput.getText().toString();
        pincodeText = pincodeInput.getText().toString();
        updateProfile();

    }

    /**
     * Both progress helpers check isShowing, so repeated show or dismiss calls have no further
     * effect.
     */
    private void dismissProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void bindViews(View view) {
        usernameInput = view.findViewById(R.id.usernameEdit);
        nameInput = view.findViewById(R.id.nameEdit);
        agencyNameInput = view.findViewById(R.id.agencyNameEdit);
        dobView = view.findViewById(R.id.dobEdit);
        emailInput = view.findViewById(R.id.emailEdit);
        mobileInput = view.findViewById(R.id.mobileEdit);
        altMobileInput = view.findViewById(R.id.altmobileEdit);
        shopAddressInput = view.findViewById(R.id.shopaddressEdit);
        residentAddressInput = view.findViewById(R.id.residentAddressEdit);
        cityInput = view.findViewById(R.id.cityEdit);
        stateInput = view.findViewById(R.id.stateEdit);
        pincodeInput = view.findViewById(R.id.pincodeEdit);
        loginOtpSwitch = view.findViewById(R.id.login_otp_switch);
    }

    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the update button registers this fragment as its click listener.
        if (view.getId() == R.id.updateProfileBtn) {
            saveAndUpdate();
        }

    }

    /**
     * Same detach guard as refreshProfileOnUi. The toast is posted to the UI thread because this
     * method is reached from the worker thread.
     */
    private void showConnectionError() {
        // Called from the checking thread, which may finish after the fragment has detached.
        final FragmentActivity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, "Check your internet Connection / Server Not Responding. Try" +
                        "again", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateProfile() {
        String tag_string_req = "update_profile";
        // The OTP flag is turned into text once, when the request is built, so toggling the switch
        // afterwards does not change a request already queued.
        String otpEnabledString = otpEnabled ? "1" : "0";
        progressDialog.setMessage("Updating Profile...");
        progressDialog.setCancelable(false);
        showProgress();
        String finalOtpEnabledString = otpEnabledString;
        StringRequest strReq = new StringRequest(Request.Method.POST, new ApiUrls().profileUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onResponseDone(ProfileFragment.this);
                try {
                    JSONObject jObj = new JSONObject(response);
                    String status = jObj.optString("status");
                    // The server's message is shown in an indefinite snackbar for both "success"
                    // and "failed". Its "Okay" action does no extra work beyond the snackbar
                    // dismissing itself. Any other status gets a generic toast.
                    if ("success".equals(status) || "failed".equals(status)) {
                        if ("success".equals(status)) {
                            // A success response with "m" equal to "1" marks the email as verified
                            // in the session.
                            String m = jObj.optString("m");
                            if ("1".equals(m)) {
                                session.setEmailVerified(m);
                            }
                        }
                        Snackbar.make(nameInput, jObj.getString("message"), Snackbar.LENGTH_INDEFINITE)
                                .setAction("Okay", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                    }
                                }).show();
                    } else {

                        Toast.makeText(requireActivity(), "Try again Later", Toast.LENGTH_SHORT).show();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onResponseDone(ProfileFragment.this);
                Toast.makeText(requireActivity(), "Error while updating details", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The credentials come from loadStoredUser, not from the editable username field.
                params.put("user_name", userName);
                params.put("password", password);
                params.put("type", "kudu");
                params.put("agency_name", agencyNameText);
                params.put("email", emailText);
                params.put("dob", dobText);
                params.put("alt_mob", altMobileText);
                params.put("address", shopAddressText);
                params.put("area", residentAddressText);
                params.put("city", cityText);
                params.put("state", stateText);
                params.put("pincode", pincodeText);
                params.put("login_otp", finalOtpEnabledString);
                params.put("gender", gender);
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());
                return params;
            }

        };

        // Timeout of 300000 ms, which is five minutes, with no retries.
        strReq.setRetryPolicy(new DefaultRetryPolicy(300000, 0, 1f));
        AppController.getInstance().addRequestWithTag(strReq, tag_string_req);
    }

    /**
     * loadStoredUser must run first, because fetchDetails sends the userName and password it fills
     * in. Both run on the UI thread, since fetchDetails touches the progress dialog.
     */
    private void refreshProfileOnUi() {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadStoredUser();
                fetchDetails(userName,password);
            }
        });
    }

    /**
     * Walks every stored record and overwrites the fields each time, so the last record wins. An
     * empty table leaves both values as they were, which is empty at first. If hashing throws,
     * userName keeps the unhashed name.
     */
    public void loadStoredUser() {
        Log.d("Reading Name", " from Database");
        List<UserRecord> userRecords = profileDatabase.getAllUsers();
        for (UserRecord userRecord : userRecords
        ) {
            userName = userRecord.getUserName();
            try {
                userName = AppUtils.sha1Hex(userName);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            password = userRecord.getPassword();
        }
    }

}
