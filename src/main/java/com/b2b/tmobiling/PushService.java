package com.b2b.tmobiling;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives Firebase's device token and push messages and hands them to the open screen: the token is
 * stored where the screens read it and announced with "registrationComplete"; a message goes out as
 * "pushNotification" with its "title" and "message".
 */
public class PushService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).edit().putString("regId", token).apply();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationComplete"));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent push = new Intent("pushNotification");
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // A notification message carries title and body; a data message carries "title" and "message".
        if (notification != null) {
            push.putExtra("title", notification.getTitle());
            push.putExtra("message", notification.getBody());
        } else {
            push.putExtra("title", remoteMessage.getData().get("title"));
            push.putExtra("message", remoteMessage.getData().get("message"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(push);
    }
}
