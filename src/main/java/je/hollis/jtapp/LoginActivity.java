/*
 * Shows an email, mobile and password form and stores each entered value in preferences through
 * AppUtils, so later resumes can refill the form. Each resume either redirects to the kill-switch
 * screen, records an authentication failure passed in the "authfail" extra, or signs in
 * automatically with the saved values. After validation, attemptLogin starts UserLoginTask, which
 * waits briefly on a background thread and then opens one of two dashboard screens. A failure
 * count kept in preferences decides whether a failure shows its plain message or a dialog that
 * leads to registration.
 */
package je.hollis.jtapp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import je.hollis.jtapp.services.AppUtils;
import je.hollis.jtapp.services.MarsClient;
import je.hollis.jtapp.services.TextViewLinkHandler;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends Activity {

    private static final String TAG = "LoginActivity";

    /**
     * Set by attemptLogin and set back to null when the task finishes or is cancelled.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * Compared with the stored count in onResume: after six counted failures the count is 6, and 6
     * > 5 switches to the registration dialog.
     */
    private Integer failcountmax = 5;

    private AutoCompleteTextView mEmailView;
    private EditText mMobileView;
    private EditText mPasswordView;
    private TextView signin_forgotten_password;
    private TextView signin_change_email;
    private TextView signin_create_account;

    TelephonyManager telephonyManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        TextView test_app = findViewById(R.id.test_app);
        // The test-server label is hidden unless the client's server setting equals the test
        // server constant.
        if(MarsClient.server.equals(MarsClient.TEST_SERVER)) {
            test_app.setVisibility(View.VISIBLE);
        }
        mEmailView = findViewById(R.id.email);
        mPasswordView = findViewById(R.id.password);
        Button mEmailSignInButton = findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        telephonyManager = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);


        signin_create_account = findViewById(R.id.signin_create_account);
        // The url handed to the link handler is ignored; this link and the two below each open
        // RegistrationActivity.
        signin_create_account.setMovementMethod(new TextViewLinkHandler() {
            @Override
            public void onLinkClick(String url) {
                Intent intent = new Intent(LoginActivity.this,RegistrationActivity.class);
                LoginActivity.this.startActivity(intent);
            }
        });


        signin_forgotten_password = findViewById(R.id.signin_forgotten_password);
        signin_forgotten_password.setMovementMethod(new TextViewLinkHandler() {
            @Override
            public void onLinkClick(String url) {
                Intent intent = new Intent(LoginActivity.this,RegistrationActivity.class);
                LoginActivity.this.startActivity(intent);
            }
        });

        signin_change_email = findViewById(R.id.signin_change_email);
        signin_change_email.setMovementMethod(new TextViewLinkHandler() {
            @Override
            public void onLinkClick(String url) {
                Intent intent = new Intent(LoginActivity.this,RegistrationActivity.class);
                LoginActivity.this.startActivity(intent);
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();

        ((AccountApp)getApplication()).getDefaultFirebaseAnalytics().logEvent(
                FirebaseAnalytics.Event.SCREEN_VIEW, MainActivity.calcBundle4Analytics("LoginActivity"));

        Log.i(TAG, "onResume()");

        // The flag is consumed here, so the kill-switch screen opens once per reactivation, and
        // the early return skips every preference change and login below.
        if (AccountApp.applicationReactivated) {
            AccountApp.applicationReactivated = false;

            Intent intent = new Intent(LoginActivity.this, KillSwitchActivity.class);
            startActivity(intent);
            return;
        }

        String mobile = AppUtils.getPreference(this, "mobile");

        boolean attemptLogin = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String authfail = extras.getString("authfail");
            if(authfail != null) {
                getIntent().removeExtra("authfail");   // shown once, not again on the next resume
                Integer authfailcount;
                // The stored password is cleared, so it is not refilled into the form below.
                AppUtils.setPreference(this, "password", null);
                authfailcount = AppUtils.getCount(this, "authfailcount");
                // Trace: a resume without "authfail" resets the count to 0, and each failure adds
                // one (0→1 … 5→6). The seventh failure in a row finds 6 and shows the dialog,
                // which does not change the count.
                if(authfailcount > failcountmax) {

                    AppUtils.showInfo(LoginActivity.this,
                            getString(R.string.having_trouble_login_title),
                            getString(R.string.having_trouble_login_message),
                            getString(R.string.having_trouble_login_btn),
                            (DialogInterface dialogInterface, int i) -> redirectToRegistration(),
                            (DialogInterface dialogInterface) -> redirectToRegistration());

                } else {
                    AppUtils.setCount(this, "authfailcount", ++authfailcount);
                    AppUtils.showInfo(LoginActivity.this, "Authentication problem", authfail);
                }
            }else{
                AppUtils.setCount(this, "authfailcount", 0);
                // Any extras without "authfail", such as the "EXIT" extra from LogoutActivity,
                // reset the count and lead to an automatic login.
                attemptLogin = true;
            }
            Log.i(TAG, "authfailcount - " + AppUtils.getCount(this, "authfailcount").toString());

            // Clears the preference keyed by the stored mobile number
            AppUtils.setPreference(this, mobile, null);
        }else{
            AppUtils.setCount(this, "authfailcount", 0);
            attemptLogin = true;
        }

        // Values are read again after the branch above, so a password cleared on failure leaves
        // the password field empty.
        mobile = AppUtils.getPreference(this, "mobile");
        String email = AppUtils.getPreference(this, "email");
        String password = AppUtils.getPreference(this, "password");

        mMobileView =findViewById(R.id.mobile);
        if (mobile == null) {
            mobile = "";
        }
        if(mobile.length() > 0) {
            mMobileView.setText(mobile);
        }


        mEmailView = findViewById(R.id.email);
        if (email == null) {
            email = "";
        }
        if(email.length() > 0) {
            mEmailView.setText(email);
        }
        mPasswordView = findViewById(R.id.password);
        if (password == null) {
            password = "";
        }
        // These three service ids are cleared on every resume that reaches the form, the same keys
        // LogoutActivity clears.
        AppUtils.setPreference(this, "mobileServiceId", null);
        AppUtils.setPreference(this, "landlineServiceId", null);
        AppUtils.setPreference(this, "broadbandServiceId", null);

        if(password != null && password.length() > 0) {
            mPasswordView.setText(password);
        }

        // A rewritten number such as "447123456789" has 12 characters, so with a saved email the
        // cursor goes straight to the password field.
        if(mobile.length() > 10 && email.length() > 0){
            mPasswordView.setFocusableInTouchMode(true);
            mPasswordView.requestFocus();
        }

        // After an authentication failure this stays false, so the message remains on screen and
        // the user must press sign in.
        if(attemptLogin) {
            attemptLogin();
        }
    }

    public void redirectToRegistration() {
        Intent intent = new Intent(LoginActivity.this,RegistrationActivity.class);
        LoginActivity.this.startActivity(intent);
    }

    /**
     * Attempts to sign in or sign up the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String mobile = mMobileView.getText().toString().trim();
        // Spaces are removed and a leading 0 becomes 44: "07123 456789" becomes "07123456789" and
        // then "447123456789". The field is rewritten only when the prefix changes.
        mobile = mobile.replaceAll(" ", "");
        if(mobile.startsWith("0")) {
            mobile = "44" + mobile.substring(1);
            mMobileView.setText(mobile);
        }

        // The mobile, password and email are saved before validation, so even rejected input is
        // refilled on the next resume.
        AppUtils.setPreference(this, "mobile", mobile);

        String password;
        if(mPasswordView.getVisibility() != View.GONE) {
            password = mPasswordView.getText().toString();
            AppUtils.setPreference(this, "password", password);
        } else {
            // A hidden password field gives a null password, which is passed on unchanged to the
            // validity check and to the task.
            password = null;
        }



        String email = mEmailView.getText().toString();
        AppUtils.setPreference(this, "email", email);

        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        // This check runs after the email checks, so when both fail focusView ends on the password
        // field.
        if (!RegistrationActivity.isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Kick off a background task to perform the user login attempt.
            mAuthTask = new UserLoginTask(email, password);
            // A new task object is made for every attempt; the mobile number is not passed to it
            // and is only kept in preferences.
            mAuthTask.execute((Void) null);
        }


    }

    private boolean isEmailValid(String email) {
        return (email.contains("@")&email.contains(".") && email.length() > 4) ;
    }

    /**
     * Short background task that continues to the dashboard once finished.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String mEmail;
        private final String mPassword;

        UserLoginTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // The result is false only if the sleep is interrupted, otherwise true; the stored
            // email and password are not read here.
            try {
                // Brief pause before continuing.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mAuthTask = null;

            // Runs on the UI thread. The dashboard class depends on MarsClient.phase3, and
            // finish() removes the login screen from the back stack.
            if (success) {
                Intent intent;
                if(MarsClient.phase3) {
                    intent = new Intent(LoginActivity.this, NewDashboardActivity.class);
                } else {
                    intent = new Intent(LoginActivity.this, DashboardActivity.class);
                }
                LoginActivity.this.startActivity(intent);
                finish();
            } else {
                mPasswordView.setError(getString(R.string.error_incorrect_password));
                mPasswordView.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
        }
    }
}
