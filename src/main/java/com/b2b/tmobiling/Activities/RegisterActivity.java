/*
 * Registration screen that checks five text fields for blank input. When all of them pass and the
 * two password entries are equal, it shows a short confirmation toast. onCreate binds the views,
 * attaches FieldValidationWatcher to the username and name fields so they are re-checked as the
 * user types, and routes the register button to submitForm. Each validate method trims its field,
 * sets or clears the error on the matching TextInputLayout, and on failure moves focus to the
 * field through focusView. submitForm runs those checks in a fixed order and stops at the first
 * failure, so a single submit raises at most one error.
 */
package com.b2b.tmobiling.Activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.b2b.tmobiling.R;
import com.google.android.material.textfield.TextInputLayout;

public class RegisterActivity extends AppCompatActivity {

    EditText usernameInput;
    EditText   nameInput;
    EditText   emailInput;
    EditText   passwordInput;
    EditText   confirmPasswordInput;
    Button   registerButton;
    /**
     * Each layout wraps the input of the same name and is where that input's error text is shown
     * or cleared.
     */
    TextInputLayout usernameLayout;
    TextInputLayout   nameLayout;
    TextInputLayout   emailLayout;
    TextInputLayout   passwordLayout;
    TextInputLayout   confirmPasswordLayout;
    Toolbar toolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        usernameInput = (EditText) findViewById(R.id.userNameInput);
        nameInput = (EditText) findViewById(R.id.nameInput);
        emailInput = (EditText) findViewById(R.id.emailInput);
        passwordInput = (EditText) findViewById(R.id.passwordInput);
        confirmPasswordInput = (EditText) findViewById(R.id.cpasswordInput);
        registerButton = (Button) findViewById(R.id.registerBtn);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        usernameLayout = (TextInputLayout) findViewById(R.id.usernameInputLayout);
        nameLayout = (TextInputLayout) findViewById(R.id.nameInputLayout);
        emailLayout = (TextInputLayout) findViewById(R.id.emailInputLayout);
        passwordLayout = (TextInputLayout) findViewById(R.id.passwordInputLayout);
        confirmPasswordLayout = (TextInputLayout) findViewById(R.id.confirmPasswordLayout);
        registerButton = (Button) findViewById(R.id.registerBtn);



        // Implement Text Watcher Listeners
        usernameInput.addTextChangedListener(new FieldValidationWatcher(usernameInput));
        // Only the username and name fields get a watcher, so email and both password fields are
        // checked only when the register button runs submitForm.
        nameInput.addTextChangedListener(new FieldValidationWatcher(nameInput));

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });

    }

    /**
     * Re-validates one field after every edit, choosing the check by the id of the view given at
     * construction. The switch maps each of the five input ids to its validate method, and a view
     * with any other id is ignored.
     */
    private class FieldValidationWatcher implements TextWatcher {
        private View watchedView;

        public FieldValidationWatcher(View view){
            this.watchedView = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            switch (watchedView.getId()){
                case R.id.userNameInput:
                    validateUsername();
                    break;
                case R.id.emailInput:
                    validateEmail();
                    break;
                case R.id.passwordInput:
                    validatePassword();
                    break;
                case R.id.cpasswordInput:
                    validateConfirmPassword();
                    break;
                case R.id.nameInput:
                    validateName();
                    break;
            }
        }
    }

    /**
     * Moves focus to the field and, only if the view actually took focus, asks the window to keep
     * the soft keyboard visible so the user can correct the field at once.
     */
    private void focusView(View view){

        if (view.requestFocus()){
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Returns false and shows "Fill Username" when the trimmed text is empty, so an entry of only
     * spaces also fails. Otherwise it turns the layout's error off, which clears any earlier
     * message.
     */
    private boolean validateUsername(){

        String username = usernameInput.getText().toString().trim();

        if (username.isEmpty()){
            usernameLayout.setError("Fill Username");
            focusView(usernameInput);
            return false;
        } else {
            usernameLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Same blank check as validateUsername, applied to the name field with its own message.
     */
    private boolean validateName(){

        String name = nameInput.getText().toString().trim();

        if (name.isEmpty()){
            nameLayout.setError("Fill name");
            focusView(nameInput);
            return false;
        } else {
            nameLayout.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validateEmail(){

        String email = emailInput.getText().toString().trim();

        if (email.isEmpty()){
            emailLayout.setError("Fill email");
            focusView(emailInput);
            return false;
        } else {
            emailLayout.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validatePassword(){

        String password = passwordInput.getText().toString().trim();

        if (password.isEmpty()){
            passwordLayout.setError("Fill Password");
            focusView(passwordInput);
            return false;
        } else {
            passwordLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Checks only that the confirmation is not blank; whether it equals the password is left to
     * passwordsMatch.
     */
    private boolean validateConfirmPassword(){

        String password = confirmPasswordInput.getText().toString().trim();

        if (password.isEmpty()){
            confirmPasswordLayout.setError("Fill Password");
            focusView(confirmPasswordInput);
            return false;
        } else {
            confirmPasswordLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Compares the two password fields exactly as typed, without trimming, so "abc " and "abc" do
     * not match even though both pass the blank checks. On a mismatch the error and the focus go
     * to the confirmation field.
     */
    private boolean passwordsMatch(){

        String password = passwordInput.getText().toString();
        String confirmPass = confirmPasswordInput.getText().toString();

        if (password.equals(confirmPass)){
            confirmPasswordLayout.setErrorEnabled(false);
            return true;
        } else {
            confirmPasswordLayout.setError("Passwords are not same");
            focusView(confirmPasswordInput);
            return false;
        }
    }

    /**
     * Runs the checks in the order username, name, email, password, confirmation, then match, and
     * returns at the first false. Later fields keep whatever error state they already had, and
     * focus lands on the first failing field because each failing check calls focusView.
     */
    private void submitForm(){

        if (!validateUsername()) {
            return;
        }

        if (!validateName()){
            return;
        }

        if (!validateEmail()){
            return;
        }

        if (!validatePassword()){
            return;
        }

        if (!validateConfirmPassword()){
            return;
        }

        if (!passwordsMatch()){
            return;
        }

        // Reached only when every check has passed; the form sends nothing and just shows this
        // toast.
        Toast.makeText(getApplicationContext(), "Okay!!!", Toast.LENGTH_SHORT).show();
    }
}
