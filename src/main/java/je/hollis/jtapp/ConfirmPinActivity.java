/*
 * Takes a four-character PIN and sends it, with the mobile number kept in preferences, to
 * userAccount/confirm without using the cache. The reply comes back through httpGetCompleted,
 * which shows the server's message and opens the dashboard on success, or shows a status-based
 * message otherwise.
 */
package je.hollis.jtapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import je.hollis.jtapp.services.AppUtils;
import je.hollis.jtapp.services.HttpGetCompleted;
import je.hollis.jtapp.services.HttpGetTask;
import je.hollis.jtapp.services.MarsClient;

import org.json.JSONException;

public class ConfirmPinActivity extends Activity implements HttpGetCompleted {
    private static final String TAG = "ConfirmPinActivity";

    TextView pinText;
    Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cornfirm_pin);

        pinText = findViewById(R.id.pin);
        confirmButton = findViewById(R.id.confirm_button);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sendPin();
            }
        });
    }

    private void sendPin() {
        String pin = pinText.getText().toString();

        // Only the length is checked, e.g. an empty field or "123" stops here with a toast.
        if (pin.length() != 4) {
            MarsClient.makeToast(this, "Please enter the 4 digit pin.");
            return;
        }

        String msisdn = AppUtils.getPreference(this, "mobile");

        String pinConfirm = "msisdn="+msisdn+"&" + "pin="+pin;
        // NO_CACHE makes every confirmation go to the server.
        HttpGetTask httpGetTask = new HttpGetTask(this, "userAccount/confirm?" + pinConfirm, HttpGetTask.NO_CACHE);
        httpGetTask.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Analytics
        ((AccountApp) getApplication()).getDefaultFirebaseAnalytics().logEvent("screen_view", MainActivity.calcBundle4Analytics(TAG));
        Log.i(TAG, "onResume()");
    }

    @Override
    public void httpGetCompleted(HttpGetTask httpGetTask) {
        Log.i(TAG, "httpGetCompleted() - " + httpGetTask.toString());

        try {

            int status = httpGetTask.status();
            String msg = httpGetTask.jsonObject.optString("message");

            // Status 903 shows the server's own message in quotes and stays on this screen.
            if (status == 903) {
                MarsClient.makeToast(this, "The mobile service responded with the message: \n\n\t'" + msg + "'.\n");
                return;
            }

            // Any other non-200 status is passed to makeToast as a number and the user stays here.
            if (status != 200) {
                MarsClient.makeToast(this, status);
                return;
            }

            MarsClient.makeToast(this, msg);
            goHome();

        } catch (JSONException je) {
            Log.w(TAG, je);
            MarsClient.makeToast(this, 417);   // MarsClient's status for a reply it cannot use
        }
    }

    protected void goHome() {
        Intent intent = new Intent(this, NewDashboardActivity.class);
        // SINGLE_TOP reuses the dashboard if it is already on top instead of stacking another
        // copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
