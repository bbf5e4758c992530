package je.hollis.jtapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import je.hollis.jtapp.services.MarsClient;
import je.hollis.jtapp.services.MyAppPreference;

import marsstub.MarsServer;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's host here: Robolectric runs the app as a user does, and the MARS replacement in
 * stubs/ answers behind MarsClient.server.
 */
public final class AppHost {

    // the seed customer of stubs/mars-seed.json
    public static final String MOBILE = "447700900123";
    public static final String EMAIL = "alex.hollis@example.je";
    public static final String PASSWORD = "Jersey!2024";

    /**
     * The running MARS replacement. reset() replaces it before each test.
     */
    public static MarsServer mars;
    /**
     * The server from answering(). It is stopped at the next reset().
     */
    private static HttpServer odd;

    private AppHost() {
    }

    /** A fresh server and fresh static state, before each test. */
    public static void reset() throws Exception {
        // The server from the previous test is stopped before a new one starts. On the first
        // reset() both are null.
        if (mars != null) {
            mars.stop();
        }
        if (odd != null) {
            odd.stop(0);
        }
        // Port 0 takes a free port, so the client's base URL has to come from url().
        mars = MarsServer.start(0);
        MarsClient.server = mars.url();
        // Static fields outlive a test in the same JVM, so each is put back to its default here.
        // Otherwise one test's flag or message would leak into the next.
        MarsClient.phase3 = true;
        MarsClient.disableCache = false;
        AccountApp.applicationReactivated = false;
        KillSwitchActivity.killSwitchMessage = null;
        // The MyAppPreference singleton is cleared by reflection, so no test sees the instance an
        // earlier test made.
        Field instance = MyAppPreference.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // the app's AsyncTasks run at once; their results come on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A server that gives every call this one answer, one the MARS replacement never gives; its base URL. */
    public static String answering(String body) throws Exception {
        // Bound to loopback on a free port, like the MARS replacement.
        odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        odd.createContext("/", exchange -> {
            // A length of 0 selects chunked encoding, so the body may be any length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        odd.start();
        // The trailing slash is needed because callers append paths straight onto the base, as in
        // server + "home/chatV2".
        return "http://127.0.0.1:" + odd.getAddress().getPort() + "/";
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T launch(Class<T> activityClass) {
        return launch(activityClass, new Intent(AccountApp.context, activityClass));
    }

    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        // setup() runs the activity to resumed. idle() then lets the results of its AsyncTasks
        // land before the caller looks.
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /** The activity the app started last from here, launched; null when it started none of its own. */
    public static Activity next(Activity from) throws Exception {
        // getNextStartedActivity consumes the intent, so calling it again does not return the same
        // one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // An implicit intent, such as a URL for a browser, has no component. It counts as starting
        // none of the app's own.
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        // asSubclass throws if the named class is not an Activity.
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return launch(activityClass, intent);
    }

    /** Follows the activities the app starts until it starts no more; the screen it ends on. */
    public static Activity follow(Activity activity) throws Exception {
        Activity next;
        // Ends only when an activity starts nothing. Two screens that start each other would loop
        // forever.
        while ((next = next(activity)) != null) {
            activity = next;
        }
        return activity;
    }

    /** Starts at the launcher, through the kill switch check, and signs in as a user types it. */
    public static Activity signIn(String mobile, String email, String password) throws Exception {
        Activity login = follow(launch(LoginActivity.class));
        type(login, R.id.mobile, mobile);
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        idle();
        return follow(login);
    }

    public static Activity signIn() throws Exception {
        return signIn(MOBILE, EMAIL, PASSWORD);
    }

    /** Picks the navigation entry with this title from the options menu; the screen it opens. */
    public static Activity navigate(Activity from, String title) throws Exception {
        // A fake menu, filled by the activity's own onCreateOptionsMenu, so the titles are the
        // real ones.
        RoboMenu menu = new RoboMenu(from);
        from.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares by characters, so a styled title still matches.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                from.onOptionsItemSelected(menu.getItem(i));
                idle();
                // Null when the entry starts no activity.
                return next(from);
            }
        }
        throw new AssertionError("No navigation entry " + title);
    }

    /** The latest dialog's title is in JT blue, as the screens tailor it. */
    public static void assertBlueTitle(Activity activity) {
        // alertTitle is looked up by name in the android package at run time.
        TextView title = ShadowAlertDialog.getLatestAlertDialog().findViewById(
                activity.getResources().getIdentifier("alertTitle", "id", "android"));
        assertEquals(activity.getColor(R.color.jt_blue), title.getCurrentTextColor());
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text a user sees on the screen. */
    public static String visibleText(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are dropped. Each text is trimmed and put on its own line, so
            // neighbouring views read as "a\nb\nc".
            if (text != null && text.toString().trim().length() > 0) {
                sb.append(text.toString().trim()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }
}
