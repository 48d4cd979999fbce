package com.b2b.tmobiling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.b2b.tmobiling.Activities.MainActivity;
import com.b2b.tmobiling.Activities.SignInNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's run command (not part of the test run): starts the API stand-in, runs MainActivity in Robolectric,
 * follows the app's own navigation and prints what each screen shows. With -Drun.user and -Drun.password it also
 * signs in on the sign-in screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AppRun extends AppTestSupport {

    @Test
    public void run() {
        System.out.println("API stand-in: " + server.baseUrl());
        Activity current = Robolectric.buildActivity(MainActivity.class).setup().get();
        String user = System.getProperty("run.user");
        boolean signedIn = false;
        while (true) {
            print(current);
            if (current instanceof SignInNew && user != null && !signedIn) {
                ((EditText) current.findViewById(R.id.userNameInput)).setText(user);
                ((EditText) current.findViewById(R.id.passwordInput)).setText(System.getProperty("run.password", ""));
                current.findViewById(R.id.signinBtn).performClick();
                signedIn = true;
            }
            Intent next = next(current);
            if (next == null || next.getComponent() == null) {
                print(current);
                return;
            }
            current = launch(next);
        }
    }

    private static Intent next(Activity activity) {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    private static void print(Activity activity) {
        idle();
        System.out.println("== " + activity.getClass().getSimpleName());
        for (String text : visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println("   " + text.replace('\n', ' '));
        }
    }
}
