/*
 * Builds a form for registering a new user: it loads city and province choices from a server,
 * checks the typed fields, and posts them to a create-user endpoint. onCreateView binds the views,
 * applies an optional theme tint and starts the city/province request, whose reply fills the two
 * searchable spinners. The register button runs the validators in a fixed order, then submitForm
 * copies the field values into fields and createUser sends them with Volley. FieldWatcher re-runs
 * one field's validator on each edit, so error messages follow typing. The shared progress dialog
 * is shown and dismissed by both network calls.
 */
package app.recharge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.b2b.tmobiling.Activities.UsersActivity;
import com.b2b.tmobiling.AppController;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import api.ApiUrls;

import app.util.AppUtils;

import theme.ThemePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import session.SessionManager;

import com.android.volley.toolbox.StringRequest;

public class CreateUserFragment extends Fragment {

    EditText nameInput;
    TextInputLayout nameLayout;
    EditText agencyInput;
    TextInputLayout agencyLayout;
    EditText emailInput;
    TextInputLayout emailLayout;
    EditText mobileInput;
    TextInputLayout mobileLayout;
    EditText addressInput;
    TextInputLayout nicLayout;
    EditText nicInput;
    EditText pinInput;
    SessionManager session;
    ProgressDialog progressDialog;
    ThemePreferences themeSettings;
    /**
     * Filled by submitForm just before createUser runs; they hold the values of the most recent
     * submission attempt.
     */
    String userName;
    String retailerName;
    String agencyName;
    String retailerEmail;
    String mobileNumber;
    String address;
    String city;
    String state;
    String pinCode;
    Button registerButton;
    Activity activity;
    SearchableSpinner citySpinner;
    SearchableSpinner stateSpinner;
    /**
     * Both lists are created empty in onCreateView and filled by the city/province reply, with a
     * placeholder entry at index 0 that the selection validators treat as "nothing chosen".
     */
    ArrayList<String> cityList;
    ArrayList<String> stateList;

    /**
     * Accepts an optional leading minus, digits, and an optional part of one character followed by
     * more digits, so "-42" and "12.5" match while "Shop 1" does not; a null argument throws.
     */
    public static boolean isNumeric(String str) {
        return str.matches("-?\\d+(.\\d+)?");
    }

    /**
     * Tints the name, agency, email and mobile inputs and their hint text with the first entry of
     * a color array resource, but only when the stored theme switch is the string "true".
     */
    private void applyThemeColors() {
        String themeSwitch = themeSettings.getThemeSwitch();
        String themeColor = themeSettings.getThemeColor();

        if ("true".equals(themeSwitch)) {
            TypedArray ta = null;
            Resources res = getResources();

            // The color name is lower-cased before matching, so "Blue" and "blue" pick the same
            // array; a name outside these cases leaves ta null and no tint is applied.
            switch (themeColor.toLowerCase()) {

                case "red":
                    ta = res.obtainTypedArray(com.b2b.tmobiling.R.array.red);
                    break;
                case "pink":
                    ta = res.obtainTypedArray(com.b2b.tmobiling.R.array.pink);
                    break;
                case "green":
                    ta = res.obtainTypedArray(com.b2b.tmobiling.R.array.green);
                    break;
                case "blue":
                    ta = res.obtainTypedArray(com.b2b.tmobiling.R.array.blue);
                    break;
                case "orange":
                    ta = res.obtainTypedArray(com.b2b.tmobiling.R.array.orange);
                    break;
                case "lime":
                    ta = res.obtainTypedArray(com.b2b.tmobiling.R.array.lime);
                    break;
                case "dark":
                    ta = res.obtainTypedArray(com.b2b.tmobiling.R.array.dark);
                    break;
                case "light":
                    ta = res.obtainTypedArray(com.b2b.tmobiling.R.array.light);
                    break;
                case "grey":
                    ta = res.obtainTypedArray(com.b2b.tmobiling.R.array.grey);
                    break;
                case "purple":
                    ta = res.obtainTypedArray(com.b2b.tmobiling.R.array.purple);
                    break;
                case "brown":
                    ta = res.obtainTypedArray(com.b2b.tmobiling.R.array.brown);
                    break;
            }

            if (ta != null) {
                // Index 0 of the chosen array must be a color string that Color.parseColor
                // accepts, such as "#RRGGBB"; otherwise parseColor throws
                // IllegalArgumentException.
                String hexString = ta.getString(0);
                Color.parseColor(hexString);
                ColorStateList newColor = ColorStateList.valueOf(Color.parseColor(hexString));

                ViewCompat.setBackgroundTintList(nameInput, newColor);
                nameLayout.setDefaultHintTextColor(newColor);
                ViewCompat.setBackgroundTintList(agencyInput, newColor);
                agencyLayout.setDefaultHintTextColor(newColor);
                ViewCompat.setBackgroundTintList(emailInput, newColor);
                emailLayout.setDefaultHintTextColor(newColor);
                ViewCompat.setBackgroundTintList(mobileInput, newColor);
                mobileLayout.setDefaultHintTextColor(newColor);
                // The TypedArray is recycled only after its string has been read, since reading
                // from a recycled array is not allowed.
                ta.recycle();

                ColorStateList colorStateList = new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_checked},
                                new int[]{android.R.attr.state_checked}
                        },
                        new int[]{
                                Color.parseColor("#cccccc"),
                                Color.parseColor(hexString)
                        });

            }
        }
    }

    /**
     * Posts the registration form and reports the outcome in a Snackbar anchored on the name
     * field; the server's reply is a JSON object whose "status" and "message" decide what is
     * shown.
     */
    private void createUser(final String userName, final String retailerName, final String agencyName, final String retailerEmail, final String mobileNumber, final String address, final String city, final String state, final String pinCode) {

        progressDialog.setMessage("Creating User...");
        // The dialog stays up until a success, server error, parse error or network error path
        // calls hideProgressDialog.
        showProgressDialog();


        StringRequest strReq = new StringRequest(Request.Method.POST,
                new ApiUrls().createUserUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("Create user response", response);

                try {
                    JSONObject jObj = new JSONObject(response);
                    String status = jObj.getString("status");
                    // Any status other than the exact string "success" is treated as a refusal and
                    // its "message" is shown.
                    if (status.equals("success")) {
                        Snackbar snackbar;
                        // Locking these inputs and removing the register button keeps the same
                        // form from being posted a second time after the server accepted it.
                        nameInput.setEnabled(false);
                        agencyInput.setEnabled(false);
                        emailInput.setEnabled(false);
                        mobileInput.setEnabled(false);
                        registerButton.setVisibility(View.GONE);
                        hideProgressDialog();

                        String errorMsg = jObj.getString("message");
                        // LENGTH_INDEFINITE keeps the server's message visible until the user taps
                        // "Okay".
                        snackbar = Snackbar.make(nameInput, errorMsg, Snackbar.LENGTH_INDEFINITE)
                                .setAction("Okay", new View.OnClickListener() { @Override
                                public void onClick(View view) {

                                    // Opens the users screen and finishes the hosting activity, so
                                    // back navigation does not return to the filled-in form.
                                    Intent i=new Intent(requireActivity(),UsersActivity.class);
                                    startActivity(i);
                                    requireActivity().finish();



                                }
                                });
                        snackbar.show();
                    } else {

                        hideProgressDialog();
                        String errorMsg = jObj.getString("message");
                        Snackbar.make(nameInput, errorMsg, Snackbar.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideProgressDialog();
                    Snackbar.make(nameInput, "Unable to create user, please try again", Snackbar.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                Snackbar.make(nameInput, "Unable to create user, please try again", Snackbar.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the POST body, so the values are those passed
                // to createUser except NIC, which is read from its field at send time.
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", userName);
                params.put("retailer_name", retailerName);
                params.put("agency_name", agencyName);
                params.put("retailer_email", retailerEmail);
                params.put("mobile_number", mobileNumber);
                params.put("address", address);
                params.put("city", city);
                params.put("state", state);
                params.put("nic_no", nicInput.getText().toString());
                params.put("pin_code", pinCode);
                // The token, version code, app token and session mobile number are sent with every
                // request in this class, as loadCityAndState does the same.
                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(com.b2b.tmobiling.R.string.def_token));
                params.put("user_mob", session.getUserMobile());
                return params;
            }
        };
        // Adding request to request queue
        strReq.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(20000,
                0, 1.0F));
        // The retry policy set just above allows one attempt with a 20000 ms timeout and zero
        // retries, so a slow server leads straight to onErrorResponse instead of a repeated,
        // possibly duplicate, registration.
        AppController.getInstance().addRequestWithTag(strReq, "req_user_register");


    }

    /**
     * Called only after validateAndSubmit passes; it snapshots the form into fields and hands them
     * to createUser.
     */
    private void submitForm() {

        userName = session.getUserName();
        retailerName = nameInput.getText().toString();
        agencyName = agencyInput.getText().toString();
        retailerEmail = emailInput.getText().toString();
        mobileNumber = mobileInput.getText().toString();
        address = addressInput.getText().toString();
        // getSelectedItem is null when a spinner has no adapter or items, for example when the
        // city/province request failed, so this check stops the submission before toString would
        // throw; the same message is shown even if only the province is missing.
        if (citySpinner.getSelectedItem() == null || stateSpinner.getSelectedItem() == null) {
            Toast.makeText(getActivity(), "Choose the City", Toast.LENGTH_LONG).show();
            return;
        }
        city = citySpinner.getSelectedItem().toString();
        Log.d("fff city",city);
        state = stateSpinner.getSelectedItem().toString();
        pinCode = pinInput.getText().toString();

        createUser(userName, retailerName, agencyName, retailerEmail, mobileNumber, address, city, state, pinCode);

    }

    /**
     * Requests the city and province names and fills cityList and stateList; the dialog is made
     * non-cancelable so the form cannot be used before the spinners have data.
     */
    private void loadCityAndState() {
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        showProgressDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                new ApiUrls().stateCityUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {


                // The dialog is dismissed before parsing, so it closes on every reply, including a
                // non-success status that leaves the spinners empty.
                hideProgressDialog();
                try {
                    JSONObject jObj = new JSONObject(response);
                    String status = jObj.getString("status");
                    if (status.equals("success")) {

                        // "city" and "state" must be JSON arrays whose elements are strings,
                        // because each element is cast to String.
                        JSONArray jsonArrayCity = (JSONArray) jObj.get("city");
                        // The placeholder goes in first so it lands at position 0; for a reply of
                        // ["A","B"] the list becomes "Select City", "A", "B" and a real city has
                        // position 1 or more.
                        cityList.add("Select City");
                        for(int i = 0; i < jsonArrayCity.length(); i++){
                            String jsonObj = (String) jsonArrayCity.get(i);
                            cityList.add(jsonObj);
                        }
                        JSONArray jsonArrayState = (JSONArray) jObj.get("state");
                        stateList.add("Select Province");
                        for(int i = 0; i < jsonArrayState.length(); i++){
                            String jsonObj = (String) jsonArrayState.get(i);
                            stateList.add(jsonObj);
                        }

                        // Adapters are built only after both lists are complete, so each spinner
                        // sees the placeholder and all names at once.
                        refreshSpinners();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed load only logs and closes the dialog; the spinners stay without items,
                // which submitForm's null check then reports.
                VolleyLog.e("Type Response:", error);
                hideProgressDialog();

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("token", AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(com.b2b.tmobiling.R.string.def_token));
                params.put("user_mob", session.getUserMobile());
                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addRequestWithTag(strReq, "tag_state_city");

    }

    /**
     * Guarded by isShowing so callers can hide without knowing whether the dialog is up.
     */
    private void hideProgressDialog() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();

    }

    private void onRegisterClick(View view) {
        validateAndSubmit();
    }

    private void focusAndShowKeyboard(View view) {
        /**
         * This is to put focus on empty EditText and then
         * to show soft keyboard for these EditText
         */
        if (view.requestFocus()) {
            // Asks the window to keep the soft keyboard open; it is set only when requestFocus
            // succeeded.
            requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void refreshSpinners() {
        FragmentActivity activity = getActivity();
        // The response can arrive after the fragment has detached; getActivity() then yields null and the
        // spinners are not filled.
        if (activity != null) {
            // The adapters wrap the fragment's lists directly, with the simple spinner row for the
            // closed view and a one-line item for the drop-down.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                    android.R.layout.simple_spinner_item, cityList);
            adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            citySpinner.setAdapter(adapter);

            ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(activity,
                    android.R.layout.simple_spinner_item, stateList);
            adapter1.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            stateSpinner.setAdapter(adapter1);
        }
    }

    /**
     * Guarded by isShowing so both network calls can show it without stacking a second show.
     */
    private void showProgressDialog() {
        if (!progressDialog.isShowing())
            progressDialog.show();

    }

    /**
     * Checks run in on-screen order and stop at the first failure, so only one field gets focus
     * and the keyboard at a time; submitForm is reached only when all seven pass.
     */
    private void validateAndSubmit() {

        if (!validateName()) {
            return;
        }

        if (!validateAgencyName()) {
            return;
        }

        if (!validateEmail()) {
            return;
        }

        if (!validateMobile()) {
            return;
        }

        if (!validateNic()) {
            return;
        }

        if (!validateCitySelected()) {
            return;
        }
        if (!validateProvinceSelected()) {
            return;
        }

        submitForm();

    }

    /**
     * An empty or blank shop name sets an error, focuses the field and fails; a non-empty value
     * that isNumeric matches gets a warning message on the layout.
     */
    public boolean validateAgencyName() {
        String email = agencyInput.getText().toString();

        if (agencyInput.getText().toString().trim().isEmpty()) {
            agencyLayout.setError("Fill Shop Name");
            focusAndShowKeyboard(agencyInput);
            return false;
        } else {
            if (isNumeric(email)) {
                agencyLayout.setError("Agency Name Should'nt be Number");
            } else
                agencyLayout.setError(null);
        }

        return true;
    }

    /**
     * Position 0 is the "Select City" placeholder added by loadCityAndState; if the spinner has no
     * items its position is not 0, and submitForm's null check handles that case.
     */
    public boolean validateCitySelected() {

        if (citySpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(getActivity(), "Choose the City", Toast.LENGTH_LONG).show();
            return false;
        } else
            return true;
    }

    /**
     * Only checks that the trimmed text is non-empty; a value of spaces alone fails, any other
     * text passes.
     */
    public boolean validateEmail() {
        if (emailInput.getText().toString().trim().isEmpty()) {
            emailLayout.setError("Fill Email");
            focusAndShowKeyboard(emailInput);
            return false;
        } else {
            emailLayout.setError(null);
        }

        return true;
    }

    /**
     * Same non-empty check as the email field; the number's format and length are not checked
     * here.
     */
    public boolean validateMobile() {
        if (mobileInput.getText().toString().trim().isEmpty()) {
            mobileLayout.setError("Fill Mobile number");
            focusAndShowKeyboard(mobileInput);
            return false;
        } else {
            mobileLayout.setError(null);
        }

        return true;
    }

    /**
     * Mirrors validateAgencyName for the retailer name: blank fails with focus moved here, an
     * all-numeric value gets a warning message.
     */
    public boolean validateName() {
        String email = nameInput.getText().toString();
        if (nameInput.getText().toString().trim().isEmpty()) {
            nameLayout.setError("Fill Name");
            focusAndShowKeyboard(nameInput);
            return false;
        } else {
            if (isNumeric(email)) {
                nameLayout.setError("Name Should'nt be Number");
            } else
                nameLayout.setError(null);
        }

        return true;
    }

    /**
     * Blank NIC fails and pulls focus; any non-blank text passes and clears the error.
     */
    public boolean validateNic() {
        if (nicInput.getText().toString().trim().isEmpty()) {
            nicLayout.setError("Fill NIC number");
            focusAndShowKeyboard(nicInput);
            return false;
        } else {
            nicLayout.setError(null);
        }

        return true;
    }

    /**
     * Position 0 is the "Select Province" placeholder added by loadCityAndState.
     */
    public boolean validateProvinceSelected() {

        if (stateSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(getActivity(), "Choose the Province", Toast.LENGTH_LONG).show();
            return false;
        } else
            return true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching, as Fragment requires; the framework attaches
        // the returned view.
        View rootview = inflater.inflate(com.b2b.tmobiling.R.layout.fragment_create_user, container, false);

        session = new SessionManager(requireActivity());

        nameInput = (EditText) rootview.findViewById(com.b2b.tmobiling.R.id.name);

        // New lists on each view creation mean a recreated view never inherits the placeholders
        // and names of an earlier load.
        cityList = new ArrayList<>();
        stateList = new ArrayList<>();

        agencyInput = (EditText) rootview.findViewById(com.b2b.tmobiling.R.id.disagencyText);
        emailInput = (EditText) rootview.findViewById(com.b2b.tmobiling.R.id.email);
        mobileInput = (EditText) rootview.findViewById(com.b2b.tmobiling.R.id.paymentmode);
        addressInput = (EditText) rootview.findViewById(com.b2b.tmobiling.R.id.address);
        citySpinner = (SearchableSpinner) rootview.findViewById(com.b2b.tmobiling.R.id.city);
        stateSpinner = (SearchableSpinner) rootview.findViewById(com.b2b.tmobiling.R.id.state);
        nicInput = (EditText) rootview.findViewById(com.b2b.tmobiling.R.id.nic);
        pinInput = (EditText) rootview.findViewById(com.b2b.tmobiling.R.id.areapin);
        registerButton = (Button) rootview.findViewById(com.b2b.tmobiling.R.id.registerBtn);


        // Each watcher keeps its own EditText so its callbacks can tell by view id which field
        // changed.
        nameInput.addTextChangedListener(new CreateUserFragment.FieldWatcher(nameInput));
        agencyInput.addTextChangedListener(new CreateUserFragment.FieldWatcher(agencyInput));
        emailInput.addTextChangedListener(new CreateUserFragment.FieldWatcher(emailInput));
        mobileInput.addTextChangedListener(new CreateUserFragment.FieldWatcher(mobileInput));
        nicInput.addTextChangedListener(new CreateUserFragment.FieldWatcher(nicInput));

        activity = new UsersActivity();

        // The layouts are looked up after the watchers are added but before any callback can run,
        // since watchers fire only on later edits.
        nameLayout = (TextInputLayout) rootview.findViewById(com.b2b.tmobiling.R.id.nameTextLayout);
        agencyLayout = (TextInputLayout) rootview.findViewById(com.b2b.tmobiling.R.id.agencyTextLayout);


        emailLayout = (TextInputLayout) rootview.findViewById(com.b2b.tmobiling.R.id.emailTextLayout);
        mobileLayout = (TextInputLayout) rootview.findViewById(com.b2b.tmobiling.R.id.mobileTextLayout);
        nicLayout = (TextInputLayout) rootview.findViewById(com.b2b.tmobiling.R.id.nicTextLayout);


        themeSettings = new ThemePreferences(requireActivity().getApplicationContext());

        focusAndShowKeyboard(nameInput);



        // The dialog must exist before loadCityAndState, which sets its message and shows it
        // immediately.
        progressDialog = new ProgressDialog(requireActivity());
        registerButton.setOnClickListener(view -> onRegisterClick(view));
        // Runs after the inputs, layouts and themeSettings are assigned, because it reads all of
        // them.
        applyThemeColors();

        // Started last so every view the reply touches, including both spinners, is already bound.
        loadCityAndState();




        return rootview;
    }

    /**
     * Links one form field to its error message: any edit clears the message, then the field's
     * validator decides whether to show it again.
     */
    private class FieldWatcher implements TextWatcher {

        View view;

        public FieldWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Clearing the error first means a correction removes a stale message right away, even
            // before afterTextChanged re-checks the field.
            switch (view.getId()) {
                case com.b2b.tmobiling.R.id.name:
                    nameLayout.setError(null);
                    break;
                case com.b2b.tmobiling.R.id.email:
                    emailLayout.setError(null);
                    break;
                case com.b2b.tmobiling.R.id.disagencyText:
                    agencyLayout.setError(null);
                    break;
                case com.b2b.tmobiling.R.id.paymentmode:
                    mobileLayout.setError(null);
                    break;
                case com.b2b.tmobiling.R.id.nic:
                    nicLayout.setError(null);
                    break;
            }


        }

        @Override
        public void afterTextChanged(Editable s) {
            // Validation runs on every edit, so deleting all text brings back the "Fill" error and
            // moves focus to that field; ids not listed here, such as the address, are ignored.
            switch (view.getId()) {
                case com.b2b.tmobiling.R.id.name:
                    validateName();
                    break;
                case com.b2b.tmobiling.R.id.email:
                    validateEmail();
                    break;
                case com.b2b.tmobiling.R.id.disagencyText:
                    validateAgencyName();
                    break;
                case com.b2b.tmobiling.R.id.paymentmode:
                    validateMobile();
                    break;
                case com.b2b.tmobiling.R.id.nic:
                    validateNic();
                    break;
            }
        }
    }
}
