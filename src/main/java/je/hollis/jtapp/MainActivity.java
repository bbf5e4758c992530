package je.hollis.jtapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import je.hollis.jtapp.services.AppUtils;
import je.hollis.jtapp.services.HttpGetCompleted;
import je.hollis.jtapp.services.HttpGetTask;
import je.hollis.jtapp.services.MarsClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The base of the signed-in screens: they inflate their content into frameLayout and show progress
 * while they wait. Its options menu opens the screens that nothing else opens.
 */
public class MainActivity extends Activity implements HttpGetCompleted {

    private static final String TAG = "MainActivity";

    private static final int HOME = 0;

    // The menu's screens; the last, DeveloperActivity, only when MarsClient.DEV_MENU
    private static final Class<?>[] SCREENS = {
            UnbilledActivity.class, BillingActivity.class, DataShareActivity.class,
            ParentalControlActivity.class, VoucherActivity.class, ContactActivity.class,
            AccountActivity.class, PCIDSSActivity.class, LogoutActivity.class, DeveloperActivity.class};
    private static final String[] TITLES = {
            "Unbilled usage", "Billing", "Shared data",
            "Parental control", "Rewards", "Contact us",
            "My account", "Privacy", "Log out", "Developer"};

    protected FrameLayout frameLayout;
    protected View progress;
    protected FirebaseAnalytics mFirebaseAnalytics;

    protected JSONObject account;
    protected JSONArray subscribers;
    protected JSONArray boltons;

    protected String mobileServiceId;
    protected String landlineServiceId;
    protected String broadbandServiceId;
    protected int currentMode;

    protected SharedPreferences prefs;
    protected SharedPreferences.Editor editor;

    public static Bundle calcBundle4Analytics(String screen) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screen);
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        frameLayout = findViewById(R.id.frameLayout);
        progress = findViewById(R.id.progress);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        prefs = getSharedPreferences(AppUtils.PREFS_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();

        loadServiceIds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadServiceIds();
    }

    // The services chosen so far, as the dashboards and the pickers save them
    private void loadServiceIds() {
        mobileServiceId = AppUtils.getPreference(this, "mobileServiceId");
        landlineServiceId = AppUtils.getPreference(this, "landlineServiceId");
        broadbandServiceId = AppUtils.getPreference(this, "broadbandServiceId");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, HOME, HOME, "Home");

        int count = MarsClient.DEV_MENU ? SCREENS.length : SCREENS.length - 1;
        for (int i = 0; i < count; i++) {
            menu.add(Menu.NONE, i + 1, i + 1, TITLES[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == HOME) {
            goHome();
            return true;
        }
        if (id > 0 && id <= SCREENS.length) {
            startActivity(new Intent(this, SCREENS[id - 1]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Back to the dashboard, closing the screens opened on top of it
    public void goHome() {
        Class<?> home = MarsClient.phase3 ? NewDashboardActivity.class : DashboardActivity.class;

        if (getClass() != home) {
            Intent intent = new Intent(this, home);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
    }

    // The intent carries what LoginActivity shows (extra "authfail": the server's message)
    public void redirectToLogin(Intent intent, boolean finish) {
        startActivity(intent);
        if (finish) {
            finish();
        }
    }

    public void redirectToLogin() {
        redirectToLogin(new Intent(this, LoginActivity.class), true);
    }

    // Screens that start an HttpGetTask handle its result; here the wait is just over
    @Override
    public void httpGetCompleted(HttpGetTask task) {
        Log.i(TAG, "httpGetCompleted() - " + task.action);
        progress.setVisibility(View.GONE);
    }
}
