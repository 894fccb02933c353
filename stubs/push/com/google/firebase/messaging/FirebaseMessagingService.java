package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the push host's service class (the push service can't be had here): the app's
 * service overrides these two callbacks, which the tests call as the push host would.
 */
public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}
    public void onMessageReceived(RemoteMessage message) {}
    @Override public IBinder onBind(Intent intent) { return null; }
}
