package com.valmedex.transaction;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the push token and messages; a message becomes a notification whose tap opens the
 * wallet with the extra mega_notification.
 */
public class PushService extends FirebaseMessagingService {
    // A new token is registered again at the next state load.
    @Override public void onNewToken(String token) { PushManager.prefs(this).edit().putString("token", token).remove("registered_at").apply(); }

    @Override public void onMessageReceived(RemoteMessage message) {
        Intent open = new Intent(this, MainActivity.class).putExtra("mega_notification", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification n = new Notification.Builder(this, PushManager.CHANNEL).setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(message.getData().get("title")).setContentText(message.getData().get("body")).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build();
        getSystemService(NotificationManager.class).notify((int) System.currentTimeMillis(), n);
    }
}
