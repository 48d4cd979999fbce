/*
 * Drives the app from its launcher screen through the splash to sign-in under Robolectric. Each
 * screen's started intent is checked for its target class, and that intent is then launched to
 * build the next screen. The test also checks that the splash has cached a response containing
 * service_provider before sign-in opens, and that sign-in's contact view comes to show
 * customer-care text.
 */
package com.b2b.tmobiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.b2b.tmobiling.Activities.MainActivity;
import com.b2b.tmobiling.Activities.SignInNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import session.ResponseCache;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    @Test
    public void launcherReachesSignInWithContactText() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent toSplash = waitForStarted(main);
        assertEquals(Splash.class.getName(), toSplash.getComponent().getClassName());

        Splash splash = launch(toSplash);
        Intent toSignIn = waitForStarted(splash);
        assertEquals(SignInNew.class.getName(), toSignIn.getComponent().getClassName());
        assertTrue(new ResponseCache(splash).getCachedResponse().contains("service_provider"));

        SignInNew signIn = launch(toSignIn);
        TextView contact = signIn.findViewById(R.id.contact);
        waitFor("contact text", () -> contact.getText().toString().contains("Customer care"));
    }
}
