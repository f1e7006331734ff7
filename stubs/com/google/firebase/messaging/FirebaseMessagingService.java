// Stand-in for com.google.firebase.messaging.FirebaseMessagingService of Firebase Cloud Messaging (not served here).
// A started Service: an intent with action com.google.firebase.MESSAGING_EVENT (what the manifest's
// filter names) or com.google.android.c2dm.intent.RECEIVE becomes a RemoteMessage of its extras and goes to
// onMessageReceived. Unlike the real SDK, which uses a worker thread, it runs on the thread that starts the service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** Called for each message delivered to the app. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (ACTION_MESSAGING_EVENT.equals(intent.getAction()) || ACTION_RECEIVE.equals(intent.getAction()))) {
            Bundle extras = intent.getExtras();
            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
