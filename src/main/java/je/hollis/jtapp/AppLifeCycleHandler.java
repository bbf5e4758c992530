package je.hollis.jtapp;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

// Tells the app when it comes to the foreground and when it goes to the background.
public class AppLifeCycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    private static final String TAG = "AppLifeCycleHandler";

    public interface AppLifeCycleCallback {
        void onAppBackground();
        void onAppForeground();
    }

    private final AppLifeCycleCallback callback;
    private boolean inForeground = false;
    private int startedActivities = 0;

    public AppLifeCycleHandler(AppLifeCycleCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!inForeground) {
            Log.i(TAG, "foreground at " + activity.getLocalClassName());
            inForeground = true;
            callback.onAppForeground();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        if (startedActivities <= 0 && !activity.isChangingConfigurations()) {
            toBackground();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            toBackground();
        }
    }

    private void toBackground() {
        if (inForeground) {
            Log.i(TAG, "background");
            inForeground = false;
            callback.onAppBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {}

    @Override
    public void onLowMemory() {}
}
