// A plain stand-in for Firebase Cloud Messaging's service (Firebase is not served here), written from
// the app's callers. A real Android Service: each intent it is started with is handed on to the callback
// it names, as Firebase does: extra "message_type" "deleted_messages" -> onDeletedMessages(),
// "send_event" -> onMessageSent(extra "google.message_id"); extra "token" -> onNewToken(token);
// anything else -> onMessageReceived(a RemoteMessage of the intent's extras).
// The callbacks do nothing unless the app overrides them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The intent's action is ignored here; Firebase dispatches on the action first.
            String messageType = intent.getStringExtra("message_type");
            if ("deleted_messages".equals(messageType)) {
                onDeletedMessages();
            } else if ("send_event".equals(messageType)) {
                onMessageSent(intent.getStringExtra("google.message_id"));
            } else if (intent.hasExtra("token")) {
                onNewToken(intent.getStringExtra("token"));
            } else {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String msgId) {
    }

    public void onNewToken(String token) {
    }
}
