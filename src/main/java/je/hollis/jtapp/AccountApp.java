/*
 * Keeps app-wide static state: the application context, the last FirebaseAnalytics instance handed
 * out, and a flag that AppLifeCycleHandler's callbacks set on foreground and clear on background.
 */
package je.hollis.jtapp;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AccountApp extends Application implements AppLifeCycleHandler.AppLifeCycleCallback {
    private static final String TAG = "AccountApp";

    public static FirebaseAnalytics mFirebaseAnalytics;
    public static Context context;
    /**
     * Starts false; true only between an onAppForeground call and the next onAppBackground.
     */
    public static Boolean applicationReactivated = false;
    public static DeviceItem currentDevice;


    public AccountApp() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // The same handler gets both activity lifecycle and component callbacks.
        AppLifeCycleHandler appLifeCycleHandler = new AppLifeCycleHandler(this);
        registerActivityLifecycleCallbacks(appLifeCycleHandler);
        registerComponentCallbacks (appLifeCycleHandler);
    }

    /**
     * Threadsafe method to return the app's default FirebaseAnalytics tracker
     * @return mFirebaseAnalytics
     */
    synchronized public FirebaseAnalytics getDefaultFirebaseAnalytics() {
        // Fetches the instance on every call and overwrites the static field.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        return mFirebaseAnalytics;
    }

    @Override
    public void onAppBackground() {
        Log.d("LifecycleEvent", "onAppBackground");
        applicationReactivated = false;
    }

    @Override
    public void onAppForeground() {
        Log.d("LifecycleEvent", "onAppForeground");
        applicationReactivated = true;
    }




}
