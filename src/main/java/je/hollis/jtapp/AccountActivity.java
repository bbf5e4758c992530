/*
 * Shows the stored mobile and email and lets the user delete their account on the server. onCreate
 * wires the buttons and hides the confirmation controls. The delete button switches the screen to
 * its confirmation state, the confirm button starts a FetchObjectTask, and the task calls back
 * into taskCompleted, which reads the JSON from the same accountDelete field and shows the
 * server's answer before redirectToLogin. onResume refreshes the stored values each time the
 * screen returns and sends users with no stored mobile to registration.
 */
package je.hollis.jtapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import je.hollis.jtapp.services.AppUtils;
import je.hollis.jtapp.services.FetchObjectTask;
import je.hollis.jtapp.services.MarsClient;
import je.hollis.jtapp.services.TaskCompleted;

import org.json.JSONObject;

/**
 * Relies on frameLayout, progress and redirectToLogin, which are not declared in this class;
 * implements TaskCompleted so the delete request reports back here.
 */
public class AccountActivity extends MainActivity implements TaskCompleted {

    private static final String TAG = "AccountActivity";

    // UI references.
    private TextView mEmailView;
    private EditText mPasswordView;
    private TextView mMobileView;

    private Button mEmailSignInButton;
    private TextView updateaccountinvite;
    private Button passwordResetButton;
    private Button accountDeleteButton;
    private Button confirmAccountDeleteButton;
    private TextView confirmdeletioninvite;

    protected Activity thisActivity;

    /**
     * Holds the running delete request, whose result taskCompleted reads; confirmAccountDeletion
     * assigns it before calling execute, so it is set by the time the callback runs.
     */
    FetchObjectTask accountDelete;

    TelephonyManager telephonyManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated into frameLayout rather than set as the content view, and every
        // findViewById below depends on this having run first.
        getLayoutInflater().inflate(R.layout.activity_account, frameLayout);
        thisActivity = this;

        TextView testApp = findViewById(R.id.test_app);
        if (MarsClient.server.equals(MarsClient.TEST_SERVER)) {
            testApp.setVisibility(View.VISIBLE);
        }
        // Set up the login form.
        mEmailView = findViewById(R.id.email);

        mPasswordView = findViewById(R.id.password);
        mPasswordView.setVisibility(View.GONE);
        mMobileView = findViewById(R.id.mobile);

        mEmailSignInButton = findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        mEmailSignInButton.setVisibility(View.GONE);
        updateaccountinvite = findViewById(R.id.updateaccountinvite);
        passwordResetButton = findViewById(R.id.password_reset_button);
        passwordResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AccountActivity.this, RegistrationActivity.class);
                startActivity(intent);
            }
        });
        accountDeleteButton = findViewById(R.id.delete_account_button);
        accountDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmAccountDeletionScreen();
            }
        });
        confirmAccountDeleteButton = findViewById(R.id.confirm_delete_account_button);
        confirmAccountDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmAccountDeletion();
            }
        });
        // The confirm button and its invite start hidden and are shown only by
        // confirmAccountDeletionScreen, so deleting takes two separate taps.
        confirmAccountDeleteButton.setVisibility(View.GONE);
        confirmdeletioninvite = findViewById(R.id.confirmdeletioninvite);
        confirmdeletioninvite.setVisibility(View.GONE);

        telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);


    }

    protected void displayAccountDeletionDialog() {
        new AlertDialog.Builder(thisActivity)
                .setTitle(Html.fromHtml("<font color='#0037B374'   >Delete account</font>"))
                .setMessage(getString(R.string.confirm_account_deletion_invite))
                .setPositiveButton(R.string.confirm_account_deletion_btn,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog1, int which) {
                            }
                        })
                .setNegativeButton(R.string.cancel_account_deletion_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Hides the update invite, reset button, password field and first delete button, and shows the
     * confirm controls; nothing is sent to the server yet.
     */
    protected void  confirmAccountDeletionScreen() {
        updateaccountinvite.setVisibility(View.GONE);
        passwordResetButton.setVisibility(View.GONE);
        mPasswordView.setVisibility(View.GONE);
        accountDeleteButton.setVisibility(View.GONE);
        confirmAccountDeleteButton.setVisibility(View.VISIBLE);
        confirmdeletioninvite.setVisibility(View.VISIBLE);
    }

    /**
     * The query string is whatever MarsClient.getCredentials returns for this context; the
     * progress view shown here is hidden again in taskCompleted.
     */
    protected void  confirmAccountDeletion() {
        progress.setVisibility(View.VISIBLE);
        accountDelete = new FetchObjectTask(this, "/userAccount/delete?"+MarsClient.getCredentials(this));
        accountDelete.execute();
    }


    @Override
    protected void onResume() {
        super.onResume();
        {
            // The cast requires the application class to be AccountApp, otherwise it throws
            // ClassCastException.
            Bundle bundle = MainActivity.calcBundle4Analytics("AccountActivity");
            ((AccountApp) getApplication()).getDefaultFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
        Log.i(TAG, "onResume()");
        this.setTitle(getTitle());
        String mobile = AppUtils.getPreference(this,"mobile");
        // A missing mobile launches registration, but the method keeps running, so the fields
        // below are still filled from whatever else is stored.
        if (mobile == null) {
            Intent intent = new Intent(this, RegistrationActivity.class);
            startActivity(intent);
        }

        // The extras come from the intent that started this activity, so an authfail message is
        // read again on every resume.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String authfail = bundle.getString("authfail");
            if (authfail != null)  {
                AppUtils.showInfo(this, "Authentication problem", authfail);
            }

            AppUtils.setPreference(this, mobile, null);
        }

        // Mobile is read again after the extras step, and nulls become empty strings so the length
        // checks below need no null test.
        mobile = AppUtils.getPreference(this,"mobile");
        String email = AppUtils.getPreference(this,"email");
        String password = AppUtils.getPreference(this,"password");
        if (mobile == null) {
            mobile = "";
        }
        if (mobile.length() > 0) {
            mMobileView.setText(mobile);
        }
        if (email == null) {
            email = "";
        }
        if (email.length() > 0) {
            mEmailView.setText(email);
        }
        mPasswordView = findViewById(R.id.password);
        AppUtils.setPreference(this, "mobileServiceId", null);
        AppUtils.setPreference(this, "landlineServiceId", null);
        AppUtils.setPreference(this, "broadbandServiceId", null);
        // Focus moves to the password field only when the stored mobile is longer than ten
        // characters and some email is stored; an 11-character mobile qualifies, a 10-character
        // one does not.
        if (mobile.length() > 10 && email.length() > 0) {
            mPasswordView.setFocusableInTouchMode(true);
            mPasswordView.requestFocus();
        }
    }

    /**
     * The result argument is not read; the response comes from accountDelete.getObject(). A null
     * object leads to a message that depends on whether a network is available.
     */
    @Override
    public void taskCompleted(String result) {
        progress.setVisibility(View.GONE);
        JSONObject jsonObject = accountDelete.getObject();
        String title = "No Service";
        String error = "The service is not currently available. Please try again later.";
        if (jsonObject == null) {
            if (AppUtils.isNetworkAvailable(this))
                AppUtils.showInfo(this, title, error);
            else
                AppUtils.showInfo(this, "No Network",
                        "There is no network available. Please check your Internet connection.");
        } else {
            String str = null;
            if (jsonObject.has("title")) {
                try {
                    str = jsonObject.getString("title");
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
            // the server's title is only used together with a server message
            String messageTitle = "Account delete";
            // Moves the server title into messageTitle and clears str, so str next holds only the
            // message.
            if (str != null) {
                messageTitle = str;
                str = null;
            }

            if (jsonObject.has("message")) {
                try {
                    str = jsonObject.getString("message");
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
            // A message field clears the stored mobile, email and password; a response without one
            // leaves them in place.
            try {
                if (str != null && jsonObject.has("message")) {
                    AppUtils.setPreference(this, "mobile", null);
                    AppUtils.setPreference(this, "email", null);
                    AppUtils.setPreference(this, "password", null);
                    error = jsonObject.getString("message");
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            }
            // Example: {"title":"Done","message":"Removed"} shows "Done"/"Removed";
            // {"title":"Done"} alone keeps "No Service" and the default error;
            // {"message":"Removed"} shows "Account delete"/"Removed".
            if (str != null) {
                title = messageTitle;
                error = str;
                str = null;
            }
            if (title != null && error != null) {
                // Both the button handler and the dismiss listener call redirectToLogin.
                AppUtils.showInfo(this, title, error, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        redirectToLogin();
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        redirectToLogin();
                    }
                });
            }
        }
    }

}
