/*
 * Handles Firebase Cloud Messaging callbacks for the app. Deleted-message and upstream-sent events
 * become a status text that sendNotification posts on a notification channel. It posts by briefly
 * putting the service in the foreground and then detaching the notification. Incoming messages
 * only reach the base class, and a new token is only logged. The three raise helpers build
 * notifications with the framework builder under fixed ids, and a later post with the same id
 * replaces the earlier one.
 */
package je.hollis.jtapp.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import je.hollis.jtapp.AccountApp;
import je.hollis.jtapp.DashboardActivity;
import je.hollis.jtapp.MainActivity;
import je.hollis.jtapp.PaymentActivity;
import je.hollis.jtapp.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Used as the log tag and also as the notification channel id in sendNotification.
     */
    private static final String TAG = "MyGcmListenerService";
    private LocalBroadcastManager broadcastManager;
    /**
     * raiseNotification posts with a literal 1, which equals this id. So it,
     * raiseClickableNotification and sendNotification replace each other's notification, while
     * raiseBigNotification uses 123 and shows alongside them.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is fetched once, when the service is created.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // The new registration token is logged at error level under the tag NEW_TOKEN, and nothing
        // else is done with it here.
        Log.e("NEW_TOKEN",s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the base class handling runs, so an incoming message raises no notification here.
        super.onMessageReceived(remoteMessage);
    }
    @Override
    public void onDeletedMessages (){
        String message="Deleted messages on server";
        // A fixed text goes through sendNotification, so it appears on the channel notification
        // that opens DashboardActivity.
        sendNotification(message);
    }

    @Override
    public void onMessageSent (String msgId){
        // For example, a msgId of abc gives the text "Upstream message sent. Id=abc".
        String message="Upstream message sent. Id="+msgId ;
        sendNotification(message);
    }

    /**
     * Raise a notification.
     * Important -- minimum API level 16
     */
    private void raiseNotification(String message) {
        Log.i(TAG, "raiseNotification() minimum API level 16");
        // Below API level 16 the method returns without posting anything.
        if(Build.VERSION.SDK_INT <16) return;
        // The title is the app label read through the shared AccountApp.context.
        String appName = AccountApp.context.getApplicationInfo().nonLocalizedLabel.toString();
        Notification.Builder builder = new Notification.Builder(AccountApp.context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(appName)
                .setContentText(message);
        NotificationManager notifyManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notifyManager.notify(1, builder.build());
    }

    private void raiseBigNotification(String title, String message) {
        Log.i(TAG, "raiseNotification() minimum API level 16");
        if(Build.VERSION.SDK_INT <16) return;
        Notification.Builder builder = new Notification.Builder(this);
        // When expanded, the notification shows the whole message under a fixed title; when
        // collapsed, it shows only the title argument as its text.
        builder.setStyle(new Notification.BigTextStyle(builder).bigText(message).setBigContentTitle("JT My Account"))
                .setContentTitle("JT My Account").setContentText(title)
                .setSmallIcon(R.mipmap.ic_launcher);
        NotificationManager notifyManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notifyManager.notify(123, builder.build());

    }

    private void raiseClickableNotification(String message) {
        Log.i(TAG, "raiseClickableNotification() minimum API level 16");
        if(Build.VERSION.SDK_INT <16) return;
        String appName = AccountApp.context.getApplicationInfo().nonLocalizedLabel.toString();


        Notification.Builder builder = new Notification.Builder(getApplicationContext())
                .setDefaults(Notification.DEFAULT_SOUND)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(appName)
                .setContentText(message);

        // Creates an intent to launch the activity when the notification is clicked.
        Intent resultIntent = new Intent(getApplicationContext(), PaymentActivity.class);

        // Build the PendingIntent for the intent, with the parent stack of MainActivity behind PaymentActivity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each call reuse the same PendingIntent and
        // update its extras, rather than adding a new one.
        builder.setContentIntent(stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager notifyManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notifyManager.notify(NOTIFICATION_ID, builder.build());
    }
    /**
     * Show a notification by starting the service in the foreground.
     */
    private void sendNotification(String message) {
        Log.i(TAG, "raiseClickableNotification() minimum API level 16");
        // This is the same level guard as the other helpers, so nothing is shown below level 16.
        if(Build.VERSION.SDK_INT <16) return;

        Intent notificationIntent = new Intent(getApplicationContext(), DashboardActivity.class);
        // ACTION_MAIN with CATEGORY_LAUNCHER makes the tap behave like starting the app from the
        // launcher.
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK is needed because the activity is started from a service, not from an activity.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Create notification content tap behaviour
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Start foreground service to show notification, on a channel as Android 8 and later require
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(TAG,
                NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(getString(R.string.app_name)).build());
        // The channel id TAG must match the channel registered just above. Registering again with
        // the same id keeps the existing channel's importance.
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), TAG)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(R.mipmap.jt_logo)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent).build();

        // startForeground posts the notification under NOTIFICATION_ID. Detaching it next means
        // the notification is not removed when the service later stops.
        startForeground(NOTIFICATION_ID, notification);
        // leave the foreground at once: the notification stays and still opens the app
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
    }
}
