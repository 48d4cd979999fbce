/*
 * Robolectric tests of the two-step sign-up reached from the sign-in screen's "create account"
 * link. Step one is a form checked both locally and by the StubServer; when the server accepts it,
 * an OTP is issued and step two is shown with the number echoed back. A correct OTP returns to
 * sign-in with a toast, and the new account can then sign in; a wrong one keeps the user on the
 * form.
 */
package com.b2b.tmobiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.b2b.tmobiling.Activities.HomeActivity;
import com.b2b.tmobiling.Activities.SignInNew;
import com.b2b.tmobiling.Activities.Signup;
import com.google.android.material.textfield.TextInputLayout;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Sign-up from the sign-in screen's "create account" link: OTP request, then the form. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class SignupTest extends AppTestSupport {

    @Test
    public void signUpCreatesAnAccountThatSignsIn() {
        // Both spinners hold a prompt at index 0 and real entries from index 1, which fill
        // selects.
        Signup signup = openSignup();
        SearchableSpinner city = signup.findViewById(R.id.city);
        SearchableSpinner province = signup.findViewById(R.id.state);
        assertEquals("Select City", city.getAdapter().getItem(0));
        assertEquals("Select Province", province.getAdapter().getItem(0));
        assertEquals("Colombo", city.getAdapter().getItem(1));
        assertEquals("Western", province.getAdapter().getItem(1));
        fill(signup, "0779998887", "newpass1", "newpass1");
        signup.findViewById(R.id.signupBtn).performClick();
        // The server accepted the form and issued an OTP, so step two replaces step one.
        waitFor("step two", () -> signup.findViewById(R.id.step2_signup).getVisibility() == View.VISIBLE);
        assertEquals("0779998887", text(signup, R.id.verifymobile));

        ((EditText) signup.findViewById(R.id.otp)).setText(server.lastOtp());
        signup.findViewById(R.id.verifyBtn).performClick();
        Intent toSignIn = waitForStarted(signup);
        assertEquals(SignInNew.class.getName(), toSignIn.getComponent().getClassName());
        assertEquals("Registration successful. Sign in with your mobile number 0779998887 and your password.",
                ShadowToast.getTextOfLatestToast());

        // The newly created account lands on the retailer home.
        assertEquals(HomeActivity.class, signIn("0779998887", "newpass1").getClass());
    }

    @Test
    public void theFormAndTheServerRejectWhatIsWrong() {
        Signup signup = openSignup();
        signup.findViewById(R.id.signupBtn).performClick();
        // Submitting an empty form flags the mobile number first.
        assertEquals("Must fill mobile number", error(signup, R.id.mobileInputLayout));
        set(signup, R.id.username, "12345");
        // The numeric-name error appears on typing alone, with no submit in between.
        assertEquals("Name Should'nt be Number", error(signup, R.id.usernameInputLayout));

        fill(signup, "0779998887", "newpass1", "newpass2");
        // A valid name clears the error, and String.valueOf turns the null error into "null".
        assertEquals("null", error(signup, R.id.usernameInputLayout));
        signup.findViewById(R.id.signupBtn).performClick();
        // A password mismatch is reported on the confirm field only after a submit.
        assertEquals("Password doesn't  Match", error(signup, R.id.conpasswordInputLayout));

        fill(signup, "0771000003", "newpass1", "newpass1");
        signup.findViewById(R.id.signupBtn).performClick();
        // 0771000003 is already registered on the server, so the reply is shown on screen and step
        // one stays visible.
        waitFor("registered number", () -> visibleTexts(signup.getWindow().getDecorView())
                .contains("Mobile number already registered"));
        assertEquals(View.VISIBLE, signup.findViewById(R.id.step1_signup).getVisibility());

        ((EditText) signup.findViewById(R.id.mobilenumber)).setText("0779998887");
        signup.findViewById(R.id.signupBtn).performClick();
        waitFor("step two", () -> signup.findViewById(R.id.step2_signup).getVisibility() == View.VISIBLE);
        String issued = server.lastOtp();
        ((EditText) signup.findViewById(R.id.otp)).setText(issued.equals("000000") ? "111111" : "000000");
        signup.findViewById(R.id.verifyBtn).performClick();
        waitFor("wrong OTP", () -> visibleTexts(signup.getWindow().getDecorView()).contains("Invalid OTP"));
        // A rejected OTP starts no activity.
        assertNull(shadowOf(signup).getNextStartedActivity());
    }

    private Signup openSignup() {
        SignInNew signIn = openSignIn();
        signIn.findViewById(R.id.createaccount).performClick();
        Signup signup = launch(waitForStarted(signIn));
        // The city and province adapters are set once they load, so the test waits before anything
        // selects from them.
        waitFor("cities and provinces", () -> ((SearchableSpinner) signup.findViewById(R.id.state)).getAdapter() != null);
        return signup;
    }

    private static void fill(Signup signup, String mobile, String password, String confirm) {
        set(signup, R.id.mobilenumber, mobile);
        set(signup, R.id.username, "Nadeesha Fernando");
        set(signup, R.id.email, "nadeesha@example.com");
        set(signup, R.id.agency, "Fernando Mobiles");
        set(signup, R.id.address, "Fernando Mobile Shop");
        set(signup, R.id.pincode, "10400");
        set(signup, R.id.aadhar, "951234567V");
        set(signup, R.id.password, password);
        set(signup, R.id.confirmregisterpassword, confirm);
        ((SearchableSpinner) signup.findViewById(R.id.city)).setSelection(1);
        ((SearchableSpinner) signup.findViewById(R.id.state)).setSelection(1);
        // Every field is filled, both spinners take index 1, and the female option is chosen, so
        // only the mobile number and passwords vary between calls.
        signup.findViewById(R.id.female).performClick();
    }

    private static void set(Signup signup, int id, String value) {
        ((EditText) signup.findViewById(id)).setText(value);
    }

    private static String text(Signup signup, int id) {
        return ((EditText) signup.findViewById(id)).getText().toString();
    }

    private static String error(Signup signup, int id) {
        // String.valueOf gives "null" when the layout shows no error.
        return String.valueOf(((TextInputLayout) signup.findViewById(id)).getError());
    }
}
