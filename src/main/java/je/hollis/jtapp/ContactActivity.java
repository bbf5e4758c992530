/*
 * Lets the user pick a contact topic from a spinner and send an email whose body carries the
 * account number. The chosen topic becomes the subject and decides the recipient; the send button
 * passes the latest choice to AppUtils.sendEmail.
 */
package je.hollis.jtapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import je.hollis.jtapp.services.AppUtils;

public class ContactActivity extends MainActivity {
    private static final String TAG = "ContactActivity";

    private String email;
    private String subject;
    private String body;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.activity_contact, frameLayout);

        TextView accountNumberText = findViewById(R.id.account_number);
        String accountNumber = AppUtils.getPreference(this, "accountNumber");
        accountNumberText.setText(accountNumber);
        // The body is fixed when the screen is created and holds only the account number line.
        body = "Account Number: " + accountNumber + "\r\n";

        // Spinner
        Spinner spinner = findViewById(R.id.contact_list);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.email_list, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                subject = parent.getItemAtPosition(position).toString();

                // Case-insensitive substring match: "top up" is tested first, then "fault", and
                // anything else goes to home; e.g. "Report a Fault" picks fault.reporting.
                String s = subject.toLowerCase();
                if ((s.indexOf("top up") != -1)) {
                    email = "mobile.services";
                } else if ((s.indexOf("fault") != -1)) {
                    email = "fault.reporting";
                } else {
                    email = "home";
                }
                // The domain is appended after the local part has been picked.
                email = email + "@mail.example";
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        final Activity activity = this;
        Button emailButton = findViewById(R.id.sendEmail);
        emailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // email and subject stay null until the spinner has reported a selection.
                AppUtils.sendEmail(activity, email, subject, body);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Analytics
        mFirebaseAnalytics.logEvent("screen_view", MainActivity.calcBundle4Analytics(TAG));

        setTitle(getTitle());
    }
}
