/*
 * Drives the app screen by screen in Robolectric and prints each screen's visible texts to
 * standard output, for a run by hand that asserts nothing. The loop in run() prints the current
 * activity and fills the sign-in form once when a user name is given. It fills the OTP screen with
 * the code the server last issued, then asks next() for the activity the screen started and
 * launches it through AppTestSupport.launch. next() polls for up to 8 s and steps the main looper
 * between polls. The run ends when nothing more is started or the started intent names no
 * component.
 */
package com.b2b.tmobiling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.b2b.tmobiling.Activities.MainActivity;
import com.b2b.tmobiling.Activities.SignInNew;
import com.b2b.tmobiling.Activities.otp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The README's run command (not part of the test run): starts the API stand-in, runs MainActivity in Robolectric,
 * follows the app's own navigation and prints what each screen shows. With -Drun.user and -Drun.password it also
 * signs in on the sign-in screen, and on a new device confirms the OTP the stand-in issued.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AppRun extends AppTestSupport {

    @Test
    public void run() {
        System.out.println("API stand-in: " + server.baseUrl());
        grantPermissions();
        Activity current = Robolectric.buildActivity(MainActivity.class).setup().get();
        String user = System.getProperty("run.user");
        // Set after the first submission, so a later visit to a sign-in screen is only printed and
        // never submitted again.
        boolean signedIn = false;
        while (true) {
            print(current);
            if (current instanceof SignInNew && user != null && !signedIn) {
                ((EditText) current.findViewById(R.id.userNameInput)).setText(user);
                ((EditText) current.findViewById(R.id.passwordInput)).setText(System.getProperty("run.password", ""));
                current.findViewById(R.id.signinBtn).performClick();
                signedIn = true;
            }
            if (current instanceof otp) {
                // The server has an OTP only once the screen's request has been answered, so the
                // field is filled only after lastOtp is non-empty; waitFor gives up after 60 s.
                waitFor("the OTP", () -> !server.lastOtp().isEmpty());
                ((EditText) current.findViewById(R.id.otp)).setText(server.lastOtp());
                current.findViewById(R.id.confirm_otp).performClick();
            }
            Intent next = next(current);
            // No intent within 8 s, or an intent without a component (launch could not resolve it
            // to a class), ends the run after printing the last screen again, now with its replies
            // shown.
            if (next == null || next.getComponent() == null) {
                print(current);
                return;
            }
            current = launch(next);
        }
    }

    private static Intent next(Activity activity) {
        // Deadline of 8000 ms of wall time; each pass sleeps 50 ms, so there are at most about 160
        // polls before null is returned.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The system's permission dialogs are not screens of the app: the run goes on past them.
            if (next != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                return next;
            }
            if (activity instanceof otp) {
                // The OTP screen goes on 2 s after the OTP is confirmed: let the main looper's clock run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            } else {
                // Other screens only need their due messages run; the looper's clock stays where
                // it is.
                idle();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interruption ends the wait as if nothing had been started, which stops the
                // run loop.
                return null;
            }
        }
        return null;
    }

    private static void print(Activity activity) {
        // Idling first lets pending posts and text updates land before the texts are read.
        idle();
        System.out.println("== " + activity.getClass().getSimpleName());
        for (String text : visibleTexts(activity.getWindow().getDecorView())) {
            // Newlines are flattened so that each view's text stays on one indented output line.
            System.out.println("   " + text.replace('\n', ' '));
        }
    }
}
