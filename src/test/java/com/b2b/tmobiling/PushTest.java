/*
 * Plays Firebase's part by creating the app's PushService through Robolectric and calling
 * onNewToken and onMessageReceived on it directly. The order is fixed: the token first, before any
 * screen exists, then signing in, then a notification message while the home screen is open. Last,
 * a new MainActivity is built to read back the id.
 */
package com.b2b.tmobiling;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.b2b.tmobiling.Activities.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Firebase's part is played here: it hands the app's messaging service a token and a message. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestSupport {

    @Test
    public void tokenShowsOnTheStartScreenAndAMessageInADialogOnTheOpenScreen() {
        // The token comes before any screen is open: screens answer it by subscribing to a topic, which needs the
        // FirebaseApp that Robolectric does not start.
        PushService service = Robolectric.setupService(PushService.class);
        // The service is given the token before any activity exists.
        service.onNewToken("device-token-1");

        Activity home = signIn("ret1", "ret1pass");
        Bundle notification = new Bundle();
        notification.putString("gcm.n.e", "1"); // a notification message, as Firebase delivers one
        notification.putString("gcm.notification.title", "Offer");
        notification.putString("gcm.notification.body", "Double commission today");
        // The message is built straight from the bundle, with the keys a notification message
        // carries.
        service.onMessageReceived(new RemoteMessage(notification));

        List<String> message = Arrays.asList("Offer", "Double commission today");
        // The dialog must show both the title and the body. Its open screen is named in the
        // failure text.
        waitForDialog("the message in a dialog on " + home.getClass().getSimpleName(),
                dialog -> visibleTexts(dialog.getWindow().getDecorView()).containsAll(message));

        // Started again from the launcher, the app shows the stored id.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView regId = main.findViewById(R.id.txt_reg_id);
        // MainActivity is a fresh instance, so the text has to come from what the service stored,
        // shown with its prefix.
        waitFor("the id", () -> "Firebase Reg Id: device-token-1".equals(regId.getText().toString()));
    }
}
