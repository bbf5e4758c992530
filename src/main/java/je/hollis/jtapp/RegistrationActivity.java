/*
 * Runs a registration form that checks a mobile number, an email and a password. sendRequest
 * validates the fields and, only when all pass, saves them as preferences and starts an
 * HttpGetTask to userAccount/register. The task reports back through httpGetCompleted, which shows
 * the server's message and opens ConfirmPinActivity on status 200. onResume refills the form from
 * the saved preferences, so a second visit shows earlier entries.
 */
package je.hollis.jtapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.regex.Pattern;

import je.hollis.jtapp.services.AppUtils;
import je.hollis.jtapp.services.HttpGetCompleted;
import je.hollis.jtapp.services.HttpGetTask;
import je.hollis.jtapp.services.MarsClient;

import org.json.JSONException;

/**
 * Implements HttpGetCompleted so that the HttpGetTask built with this as its first argument can
 * hand its result back to httpGetCompleted.
 */
public class RegistrationActivity extends Activity implements HttpGetCompleted {
    private static final String TAG = "RegistrationActivity"; // for log statements
    TextView mobileText;
    TextView emailText;
    TextView passwordText;
    Button registrationButton;
    ImageView passwordInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        TextView testView = findViewById(R.id.test_app);
        // The test label stays at its layout visibility unless the client points at the test
        // server.
        if(MarsClient.server.equals(MarsClient.TEST_SERVER)) {
            testView.setVisibility(View.VISIBLE);
        }

        mobileText = findViewById(R.id.mobile);
        emailText = findViewById(R.id.email);
        passwordText = findViewById(R.id.password);
        passwordText.setAutofillHints("password");

        registrationButton = findViewById(R.id.registration_button);
        registrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest();
            }
        });

        passwordInfo = findViewById(R.id.password_info);
        passwordInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPasswordInfo();
            }
        });
    }

    private void showPasswordInfo() {
        String title = getString(R.string.password_requirements);
        String message = getString(R.string.error_incorrect_format_password);
        AppUtils.showInfo(this, title, message);
    }

    /**
     * Errors are cleared first so that a field fixed since the last tap loses its old message, and
     * focusView ends up on the first field that failed.
     */
    private void sendRequest() {
        String mobile = mobileText.getText().toString();
        String email = emailText.getText().toString();
        String password = passwordText.getText().toString();

        View focusView = null;
        mobileText.setError(null);
        emailText.setError(null);
        passwordText.setError(null);

        // check for a valid mobile
        if (!(mobile.length() == 12 && mobile.startsWith("44") || mobile.length() == 11 && mobile.startsWith("0"))) {
            mobileText.setError("The mobile number is invalid. ");
            focusView = mobileText;
        }
        // This runs even after a failed check, but then focusView is set and nothing is sent; for
        // a valid local number the leading "0" becomes "44", so 11 characters turn into the
        // 12-character form.
        if(mobile.startsWith("0")) {
            // convert to International format
            mobile = "44" + mobile.substring(1);
        }

        // check for a valid email
        if (email.length() < 6 || email.indexOf("@") == -1) {
            emailText.setError("The email address is invalid. ");
            if (focusView == null) {
                focusView = emailText;
            }
        }

        // check for a valid password
        if (!isPasswordValid(password)) {
            passwordText.setError(getString(R.string.message_incorrect_format_password));
            if(focusView == null) {
                focusView = passwordText;
            }
        }
        // The pattern is tried only when the length check passed, so a short password gets one
        // error rather than being checked twice.
        if (passwordText.getError()== null  && !validatePassword(password)) {
            passwordText.setError(getString(R.string.message_incorrect_format_password));
            if(focusView == null) {
                focusView = passwordText;
            }
        }

        // focusView is still null only when every check passed.
        if (focusView != null) {
            // there was an error; don't attempt the logon and focus on the first form field with
            // an error.
            focusView.requestFocus();
        } else {
            // Stored before sending so onResume can refill the form, even if the request later
            // fails.
            AppUtils.setPreference(this, "mobile", mobile);
            AppUtils.setPreference(this, "email", email);
            AppUtils.setPreference(this, "password", password);

            StringBuilder params = new StringBuilder();
            // The mobile goes in as typed apart from the prefix change, while email and password
            // are URL-encoded.
            params.append("msisdn=").append(mobile).append("&");
            params.append("email=").append(URLEncoder.encode(email)).append("&");
            params.append("password=").append(URLEncoder.encode(password));
            HttpGetTask getTask = new HttpGetTask(this, "userAccount/register?"+params.toString(), HttpGetTask.NO_CACHE);
            getTask.execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((AccountApp) getApplication()).getDefaultFirebaseAnalytics()
                .logEvent("screen_view", MainActivity.calcBundle4Analytics(TAG));
        Log.i("RegistrationActivity", "onResume()");
        // Each value is null until sendRequest has saved it, and a saved mobile also relabels the
        // button as an update.
        String mobile = AppUtils.getPreference(this, "mobile");
        String email = AppUtils.getPreference(this, "email");
        String password = AppUtils.getPreference(this, "password");
        if (mobile != null) {
            mobileText.setText(mobile);
        }
        if (email != null) {
            emailText.setText(email);
        }
        if (password != null) {
            passwordText.setText(password);
        }
        if(mobile != null)
            registrationButton.setText("Update My Account");
    }


    @Override
    public void httpGetCompleted(HttpGetTask task) {
        Log.i(TAG, "httpGetCompleted() - " + task.toString());
        try {
            // message falls back to "Status: N" unless the JSON holds a "message"; 903 wraps it in
            // a credentials prompt, 200 shows it and opens the PIN screen, and any other status
            // only shows it.
            int status = task.status();
            String message = "Status: " + status;
            if (task.jsonObject.has("message")) {
                message = task.jsonObject.getString("message");
            }
            if (status == 903) {
                String title = "";
                message = "The mobile service responded with the message: \n\n\t'" + message + "'.\n\nPlease check your credentials and try again.";
                AppUtils.showInfo(this, title, message);
            } else if (status == 200) {
                AppUtils.showInfo(this, "", message);
                Intent intent = new Intent(this, ConfirmPinActivity.class);
                startActivity(intent);
            } else {
                // some form of server error
                AppUtils.showInfo(this, "", message);
            }
        } catch (JSONException e) {
            // A JSON error is only logged, so the user sees no dialog.
            Log.w(TAG, e);
        }
    }

    /**
     * Accepts lengths 8 to 48 inclusive.
     */
    public static boolean isPasswordValid(String password) {
        return (password.length() >= 8 && password.length() <= 48);
    }

    // Validation regex for minimum one digit, one uppercase, one lowercase, one special character
    public static boolean validatePassword(String password)
    {
        // Needs at least one lowercase letter, uppercase letter, digit and one of @$!%*?&, with no
        // other characters allowed; "Abcdefg1" fails for lack of a special character, while
        // "Abcdef1!" passes.
        return Pattern.matches("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[@$!%*?&])[A-Za-z\\d@$!%*?&]{0,}$", password);
    }
}
