/*
 * Shows a logout button inside the frame layout it inherits from MainActivity. Pressing it clears
 * the saved password and the three service ids, keeping mobile and email so the login form refills
 * them, then hands an "EXIT" intent for LoginActivity to the inherited redirectToLogin. That
 * intent has extras but no "authfail", so LoginActivity's onResume resets the failure count and
 * calls attemptLogin with the cleared password.
 */
package je.hollis.jtapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.firebase.analytics.FirebaseAnalytics;

import je.hollis.jtapp.services.AppUtils;

public class LogoutActivity extends MainActivity {

    private final static String TAG = "LogoutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.activity_logout, frameLayout);

        final Activity thisActivity = this;

        Button button = findViewById(R.id.logout_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.setPreference(thisActivity, "password", null);
                AppUtils.setPreference(thisActivity, "mobileServiceId", null);
                AppUtils.setPreference(thisActivity, "broadbandServiceId", null);
                AppUtils.setPreference(thisActivity, "landlineServiceId", null);

                Intent intent = new Intent(LogoutActivity.this, LoginActivity.class);
                intent.putExtra("EXIT", true);
                LogoutActivity.this.redirectToLogin(intent, true);

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        mFirebaseAnalytics.logEvent(
                FirebaseAnalytics.Event.SCREEN_VIEW, MainActivity.calcBundle4Analytics("LogoutActivity"));
        this.setTitle(this.getTitle());
    }
}
