// A plain stand-in for Firebase Instance ID's service (Firebase is not served here), written from the
// app's callers. A real Android Service: being started means the token was refreshed, so it calls
// onTokenRefresh(), which the app implements.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseInstanceIdService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start counts as a token refresh here, unlike Firebase.
        onTokenRefresh();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public abstract void onTokenRefresh();
}
