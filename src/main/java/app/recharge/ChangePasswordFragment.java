/*
 * Runs a change-password form for the signed-in user. onCreateView builds the form, attaches a
 * text watcher to each field so its empty-check reruns on every edit, and tints the form from the
 * theme preferences. The button runs submitForm, which checks the fields in order and stops at the
 * first failure. After that, requestChangePassword hashes the old password and changePassword
 * posts the form through Volley. A "success" reply opens a dialog whose Login button logs the user
 * out and opens SignInNew; any other reply shows the server's message in a Snackbar. Every field
 * is assigned in onCreateView, so no other method can run before it.
 */
package app.recharge;

import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.ColorInt;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;

import app.db.UserDbHelper;
import app.util.AppUtils;

import api.ApiUrls;

import com.b2b.tmobiling.Activities.SignInNew;
import com.b2b.tmobiling.AppController;
import com.b2b.tmobiling.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import theme.ThemePreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import session.SessionManager;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends Fragment {
    ThemePreferences themePrefs;
    EditText oldPasswordField;
    EditText newPasswordField;
    EditText confirmPasswordField;
    Button changeButton;
    SessionManager session;
    TextInputLayout oldPasswordLayout;
    TextInputLayout newPasswordLayout;
    TextInputLayout confirmPasswordLayout;
    CoordinatorLayout coordinatorLayout;
    /**
     * Created once in onCreateView and reused for each request; it is only shown or dismissed
     * through showProgress and dismissProgress, whose isShowing checks make repeated calls
     * harmless.
     */
    ProgressDialog progressDialog;
    UserDbHelper loginManager;

    /**
     * Holds the field it watches so that afterTextChanged can pick a validator by that field's id;
     * onCreateView gives each of the three fields its own instance.
     */
    private class PasswordTextWatcher implements TextWatcher {

        View view;

        public PasswordTextWatcher(View v) {
            view = v;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // While typing, the confirm field is only checked for being non-empty; whether it
            // matches the new password is checked only on submit, by validateConfirmPassword.
            switch (view.getId()) {
                case R.id.oldPassword:
                    validateOldPassword();
                    break;
                case R.id.newPassword:
                    validateNewPassword();
                    break;
                case R.id.confirmPassword:
                    validateNewPasswordNotEmpty();
                    break;
            }
        }
    }

    /**
     * Tints the form only when the enabled preference is exactly the string "true". The colour
     * name is lower-cased first, so "Orange" selects the orange array. A name not listed leaves
     * colorArray null and nothing is tinted. When theming is enabled the colour preference must be
     * non-null, since toLowerCase is called on it.
     */
    private void applyThemeColor() {
        String pref = themePrefs.getThemeEnabled();
        String color = themePrefs.getThemeColor();

        if ("true".equals(pref)) {
            Resources res=getResources();
            TypedArray colorArray=null;
            switch (color.toLowerCase()){
                case "orange":
                    colorArray = res.obtainTypedArray(R.array.orange);
                    break;
                case "purple":
                    colorArray= res.obtainTypedArray(R.array.purple);
                    break;
                case "red":
                    colorArray= res.obtainTypedArray(R.array.red);
                    break;
                case "blue":
                    colorArray= res.obtainTypedArray(R.array.blue);
                    break;
                case "dark":
                    colorArray= res.obtainTypedArray(R.array.dark);
                    break;
                case "grey":
                    colorArray= res.obtainTypedArray(R.array.grey);
                    break;
                case "lime":
                    colorArray= res.obtainTypedArray(R.array.lime);
                    break;
                case "pink":
                    colorArray=res.obtainTypedArray(R.array.pink);
                    break;
                case"brown":
                    colorArray=res.obtainTypedArray(R.array.brown);
                    break;
                case "green":
                    colorArray=res.obtainTypedArray(R.array.green);
                    break;
                case "light":
                    colorArray=res.obtainTypedArray(R.array.light);
                    break;
            }
                if (colorArray != null) {
                    // The array's first entry is taken as the primary colour; Color.parseColor
                    // throws IllegalArgumentException if that string is not a colour it can parse.
                    String primary = colorArray.getString(0);
                    @ColorInt int colorPrimary = Color.parseColor(primary);
                    @ColorInt int colorPri = Color.parseColor(primary);
                    ColorStateList colorStateList = ColorStateList.valueOf(colorPri);
                    ViewCompat.setBackgroundTintList(oldPasswordField, colorStateList);
                    oldPasswordLayout.setDefaultHintTextColor(colorStateList);
                    ViewCompat.setBackgroundTintList(newPasswordField, colorStateList);
                    newPasswordLayout.setDefaultHintTextColor(colorStateList);
                    ViewCompat.setBackgroundTintList(confirmPasswordField, colorStateList);
                    confirmPasswordLayout.setDefaultHintTextColor(colorStateList);
                    changeButton.setBackgroundColor(colorPrimary);

                    // Recycled only after the last read from the array; primary is already held as
                    // a String, so later uses of it do not touch the array.
                    colorArray.recycle();
                    ColorStateList colorStateListnew = new ColorStateList(
                            new int[][]{
                                    new int[]{-android.R.attr.state_checked},
                                    // unchecked
                                    new int[]{android.R.attr.state_checked}
                                    // checked
                            },
                            new int[]{

                                    Color.parseColor("#cccccc"),

                                    Color.parseColor(primary)
                            }
                    );
                }
            }


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_change_password, container,
                false);
        // Both helpers get the hosting activity; requireActivity throws IllegalStateException if
        // the fragment is not attached.
        loginManager = new UserDbHelper(requireActivity());
        session = new SessionManager(requireActivity());
        oldPasswordField = (EditText) v.findViewById(R.id.oldPassword);
        newPasswordField = (EditText) v.findViewById(R.id.newPassword);
        progressDialog = new ProgressDialog(requireActivity());
        confirmPasswordField = (EditText) v.findViewById(R.id.confirmPassword);
        oldPasswordLayout = (TextInputLayout) v.findViewById(R.id.oldPasswordLayout);
        newPasswordLayout = (TextInputLayout) v.findViewById((R.id.newPasswordLayout));
        session = new SessionManager(requireActivity());
        confirmPasswordLayout = (TextInputLayout) v.findViewById(R.id.confirmPasswordLayout);
        changeButton = (Button) v.findViewById(R.id.changePasswordBtn);
        oldPasswordField.addTextChangedListener(new ChangePasswordFragment.PasswordTextWatcher(oldPasswordField));
        newPasswordField.addTextChangedListener(new ChangePasswordFragment.PasswordTextWatcher(newPasswordField));
        confirmPasswordField.addTextChangedListener(new ChangePasswordFragment.PasswordTextWatcher(confirmPasswordField));
        // Looked up in the hosting activity rather than in this fragment's view; it anchors the
        // failure Snackbar, so the activity layout must contain R.id.coord.
        coordinatorLayout=(CoordinatorLayout)requireActivity().findViewById(R.id.coord);
        // Must be set before applyThemeColor runs at the end of this method, which also needs all
        // the views found above.
        themePrefs = new ThemePreferences(requireActivity().getApplicationContext());
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If hashing throws NoSuchAlgorithmException, the trace is printed and no request
                // is sent; the user sees no message.
                try {
                    submitForm();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
        });
        applyThemeColor();
        return v;
    }

    /**
     * Each check sets its own error and focus, so stopping at the first failure leaves focus on
     * the earliest bad field. For example, with old "a", new "", confirm "" only the new-password
     * field is flagged and focused.
     */
    private void submitForm() throws NoSuchAlgorithmException {
        if (!validateOldPassword()) {
            return;
        }
        if (!validateNewPassword()) {

            return;
        }
        if (!validateNewPasswordNotEmpty()) {

            return;
        }
        if (!validateConfirmPassword()) {

            return;
        }
        requestChangePassword();
    }
    private void requestChangePassword() throws NoSuchAlgorithmException {
        String userName = session.getUserName();
        String oldPwd = oldPasswordField.getText().toString();
        String newPwd = newPasswordField.getText().toString();
        // The old password goes through AppUtils.sha1Hex before it is sent, while the new password
        // is passed on as typed.
        String secureOldPwd = AppUtils.sha1Hex(oldPwd);
        changePassword(userName, secureOldPwd, newPwd);
    }

       private void changePassword(final String userName, final String oldPassword, final String newPassword) {
        // The dialog cannot be cancelled, so the user waits for the reply; each of the four
        // outcomes below (success, other status, bad JSON, network error) dismisses it.
        progressDialog.setMessage("Changing Password...");
        progressDialog.setCancelable(false);
        showProgress();

        ApiUrls apiUrls = new ApiUrls();
        Log.d("Change","Pwd method");

        // An anonymous StringRequest subclass, so getParams can supply the POST form fields;
        // Volley delivers both listeners on the main thread.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                apiUrls.changePasswordUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    // getString throws JSONException if "status" or, later, "message" is missing;
                    // the catch below hides the progress dialog and shows nothing else.
                    String status = jObj.getString("status");

                    // The match is exact and case-sensitive: any other value, such as "Success",
                    // goes to the else branch and is treated as a failure.
                    if (status.equals("success")) {
                        hideProgress();
                        // A reply that comes after the screen has gone has nowhere to show.
                        if (getActivity() == null) {
                            return;
                        }
                        String message = jObj.getString("message");
                        AlertDialog.Builder dialog = new AlertDialog.Builder(requireActivity());
                        dialog.setMessage(message);
                        dialog.setPositiveButton("Login",
                                new android.content.DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                       // Marks the session logged out and deletes all local users
                                       // before opening the sign-in screen. Finishing the host
                                       // activity keeps Back from returning to this form.
                                       session.setLoggedIn(false);
                                        loginManager.deleteAllUsers();
                                        Intent home = new Intent(requireActivity(), SignInNew.class);
                                        startActivity(home);
                                        requireActivity().finish();
                                    }
                                });

                        AlertDialog alert = dialog.create();
                        alert.show();
                    } else {
                        hideProgress();
                        String failedMsg = jObj.getString("message");
                        Snackbar.make(coordinatorLayout, failedMsg, Snackbar.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    hideProgress();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors are only logged; the user sees the progress dialog close
                // without any message.
                hideProgress();
                VolleyLog.e("Volley Response", error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body; requireActivity and
                // getResources both need the fragment to still be attached at that moment.
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_name", userName);
                params.put("current_password", oldPassword);
                params.put("new_password", newPassword);
                params.put("token",AppController.fallbackTag);
                params.put("version_code", AppUtils.getFixedCode(requireActivity()));
                params.put("app_token", getResources().getString(R.string.def_token));
                params.put("user_mob", session.getUserMobile());
                return params;
            }
        };
        // Queued through the app-wide AppController under the tag "req_changePwd" instead of a
        // queue owned by this fragment.
        AppController.getInstance().addRequestWithTag(strReq, "req_changePwd");
    }

    /**
     * The keyboard mode is set only if the field actually takes focus; the mode applies to the
     * whole activity window and stays set after this call.
     */
    private void focusAndShowKeyboard(View view) {
        if (view.requestFocus()) {
            requireActivity().
                    getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Returns false and sets an error when the field is empty, otherwise clears the error and
     * returns true; the text watcher calls it as well, so typing into the field clears its error.
     */
    public boolean validateOldPassword() {
        String password = oldPasswordField.getText().toString();
        if (password.isEmpty()) {
            oldPasswordLayout.setError("Password field can't be empty");
            focusAndShowKeyboard(oldPasswordField);
            return false;
        } else {
            oldPasswordLayout.setError(null);
            return true;
        }
    }

    public boolean validateNewPassword() {
        String password = newPasswordField.getText().toString();
        if (password.isEmpty()) {
            newPasswordLayout.setError("Password field can't be empty");
            focusAndShowKeyboard(newPasswordField);
            return false;
        } else {
            newPasswordLayout.setError(null);
            return true;
        }
    }

    /**
     * Reads confirmPasswordField and applies the same empty/non-empty rule as the two validators
     * above.
     */
    public boolean validateNewPasswordNotEmpty() {
        String password = confirmPasswordField.getText().toString();
        if (password.isEmpty()) {
            confirmPasswordLayout.setError("Password field can't be empty");
            focusAndShowKeyboard(confirmPasswordField);
            return false;
        } else {
            confirmPasswordLayout.setError(null);
            return true;
        }
    }

    /**
     * Uses exact String.equals, so case and spaces count: "Pass " and "Pass" do not match. Two
     * empty fields would match, but submitForm has already rejected empty fields before this runs.
     */
    public boolean validateConfirmPassword() {
        String password = newPasswordField.getText().toString();
        String checkPassword = confirmPasswordField.getText().toString();
        if (!password.equals(checkPassword)) {
            confirmPasswordLayout.setError("Enter the correct Password");
            focusAndShowKeyboard(confirmPasswordField);
            return false;
        } else {
            confirmPasswordLayout.setError(null);
            return true;
        }
    }

    private void showProgress() {
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Only delegates to dismissProgress; every response path in changePassword closes the dialog
     * through this method.
     */
    private void hideProgress() {
        dismissProgress();
    }
}
