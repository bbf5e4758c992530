/*
 * Takes a card payment against the account tied to this device and shows that account's balance.
 * On resume it either loads the account list, which pre-fills the amount fields, or sends the
 * phase 2 payment request when extras marked s3d=2 arrive from Secure3DActivity. The pay button
 * checks the fields, builds a phase 1 request plus a phase 2 URL, confirms with the user, and
 * sends phase 1 through HttpGetTask. httpGetCompleted handles both kinds of reply, telling them
 * apart by the action prefix. A reply with a url opens Secure3DActivity with the card fields and
 * phase 2 URL, which come back here as extras.
 */
package je.hollis.jtapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import je.hollis.jtapp.services.AppUtils;
import je.hollis.jtapp.services.CardNumberWatcher;
import je.hollis.jtapp.services.HttpGetCompleted;
import je.hollis.jtapp.services.HttpGetTask;
import je.hollis.jtapp.services.MarsClient;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

/**
 * Extends MainActivity for frameLayout, progress, prefs, editor, account and analytics, none of
 * which are declared here, and acts as the callback for every HttpGetTask it starts.
 */
public class PaymentActivity extends MainActivity implements HttpGetCompleted {
    private static final String TAG = "PaymentActivity";

    /**
     * The card fields and paymentURL are set by the pay button and by incoming extras, then
     * forwarded to Secure3DActivity so the phase 2 request can be rebuilt when control returns.
     */
    String cardName, cardNumber, cardMonth, cardYear, merchantReference, paymentURL;
    TextView tvName, tvNumber, tvCVV, tvMonth, tvYear;
    /**
     * Guards the phase 2 request so it is sent once: httpGetCompleted calls onResume again after a
     * result, and the same extras would otherwise resend it.
     */
    boolean paymentComplete = false;
    /**
     * Lets the anonymous listeners and dialog callbacks pass the activity where their own this
     * would be the listener.
     */
    final PaymentActivity thisActivity = this;

    /**
     * Percent-encodes one query value, so a space in the card name becomes "+". The catch only
     * returns the raw value, since Java always supports UTF-8.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Places the payment layout inside the frame from MainActivity, so every findViewById
        // below depends on this running first.
        getLayoutInflater().inflate(R.layout.activity_payment, frameLayout);
        tvName = findViewById(R.id.cc_name);
        tvNumber = findViewById(R.id.cc_number);
        tvCVV = findViewById(R.id.cc_cvv);
        tvMonth = findViewById(R.id.cc_month);
        tvYear = findViewById(R.id.cc_year);

        // Make the keyboard go away if we touch a blank place on the screen
        View view = findViewById(R.id.payment_parent);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only on finger lift. Moving focus to the focusable parent takes it away
                // from whichever card field had it.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    AppUtils.hideSoftKeyboard(thisActivity);
                    v.requestFocus();
                }
                // Returning true consumes every touch on the parent, including the down event, so
                // that ACTION_UP is delivered to this listener.
                return true;
            }
        });

        // Note that we create/load the shared preferences in onCreate
        prefs = getSharedPreferences(AppUtils.PREFS_NAME, Context.MODE_PRIVATE);
        // The prefs and editor fields are inherited and not used again in this class.
        editor = prefs.edit();

        // Programatically handle auto-focusing on the credit card details for easier entry on a mobile device
        tvNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nineteen characters is the same length the pay button requires for the number,
                // so a full number moves focus on to the CVV. The chain continues: 3 CVV
                // characters go to month, 2 month characters go to year, and 2 year characters
                // close the keyboard.
                if (tvNumber.getText().toString().length() == 19) {
                    tvCVV.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        tvCVV.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (tvCVV.getText().toString().length() == 3) {
                    tvMonth.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        tvMonth.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (tvMonth.getText().toString().length() == 2) {
                    tvYear.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        tvYear.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (tvYear.getText().toString().length() == 2) {
                    AppUtils.hideSoftKeyboard(thisActivity);                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Handle pay button click action
        final int resetColor = Color.parseColor("#000000");
        // Every check first resets its field to black, so errors from an earlier press are cleared
        // before being marked again.
        final int errorColor = Color.parseColor("#CC0000");
        TextView payButton = findViewById(R.id.cc_pay);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String errorText = "";
                int pounds, pence;

                // Validate the payment
                TextView field_pounds = findViewById(R.id.cc_pounds);
                field_pounds.setTextColor(resetColor);
                // The -1 defaults mark "unparsed". The two parses share one try, so if pounds
                // fails, pence is never parsed and stays -1.
                pounds = -1;
                TextView field_pence = findViewById(R.id.cc_pence);
                field_pence.setTextColor(resetColor);
                pence = -1;

                try {
                    pounds = Integer.parseInt(field_pounds.getText().toString().trim());
                    pence = Integer.parseInt(field_pence.getText().toString().trim());
                } catch (Exception e) {
                }
                // Any parse failure leaves pence at -1, so the pence < 0 test catches bad input
                // even when ENFORCE_MINIMUM is off. Only the £5 minimum depends on that flag. For
                // example, "3" and "50" fail only when the minimum is enforced.
                if ( (MarsClient.ENFORCE_MINIMUM && pounds < 5) || pence < 0) {
                    errorText += "The payment to pay (minimum \u00A35)\n";
                    field_pounds.setTextColor(errorColor);
                    field_pence.setTextColor(errorColor);
                }

                // Validate the name on card
                tvName.setTextColor(resetColor);
                cardName = tvName.getText().toString().trim();
                // A name needs at least five characters and a space. "Jo" and "Jonathan" both
                // fail, and "Al Li" passes.
                if (cardName.length() < 5 || cardName.indexOf(" ") == -1) {
                    errorText += "The name or your card\n";
                    tvName.setTextColor(errorColor);
                    tvName.setHintTextColor(errorColor);
                }

                // Validate the credit card number
                tvNumber.setTextColor(resetColor);
                cardNumber = tvNumber.getText().toString().trim();
                if (cardNumber.length() != 19) {
                    errorText += "The 16 digit card number\n";
                    tvNumber.setTextColor(errorColor);
                    tvNumber.setHintTextColor(errorColor);
                }

                // Validate the card validation number (CVV)
                TextView tvCVV = findViewById(R.id.cc_cvv);
                tvCVV.setTextColor(resetColor);
                String cvv = tvCVV.getText().toString().trim();
                if (cvv.length() != 3) {
                    errorText += "The 3 digit CVV from the back of your card\n";
                    tvCVV.setTextColor(errorColor);
                    tvCVV.setHintTextColor(errorColor);
                }

                // Validate the card expiry date
                int error = 0;
                tvMonth.setTextColor(resetColor);
                cardMonth = tvMonth.getText().toString().trim();
                tvYear.setTextColor(resetColor);
                cardYear = tvYear.getText().toString().trim();
                int month = 0, year = 0;
                try {
                    month = Integer.parseInt(cardMonth);
                    year = Integer.parseInt(cardYear);
                } catch (Exception e) {}
                Calendar now = Calendar.getInstance();
                // Reduces the year to two digits to match the two-character year field. The month
                // test adds 1 because Calendar.MONTH counts from zero.
                int thisYear = now.get(Calendar.YEAR) % 100;
                // If the parse fails, month stays 0 and is rejected. An expiry month earlier than
                // the current month is refused only when the year is the current two-digit year.
                if (month < 1 || month > 12 || (year == thisYear && month < now.get(Calendar.MONTH) + 1)) {
                    error = 1;
                    tvMonth.setTextColor(errorColor);
                    tvMonth.setHintTextColor(errorColor);
                }
                // A year before this two-digit year, or above 99, is refused. One failed parse
                // leaves both month and year at 0, so both fields turn red.
                if (year < thisYear || year > 99) {
                    error = 1;
                    tvYear.setTextColor(errorColor);
                    tvYear.setHintTextColor(errorColor);
                }
                if (error != 0) {
                    errorText += "Your card expiry date\n";
                }

                // Display errors, if any
                if (errorText.length() > 0) {
                    // All failing fields are listed together in a single dialog, and nothing is
                    // sent until every check passes.
                    errorText = "Please enter:\n" + errorText;
                    AppUtils.showInfo(thisActivity, "Payment Details", errorText);
                    return;
                }

                // Glue together the paramaters for the payment
                StringBuilder sb = new StringBuilder();
                sb.append("account/pay?");
                sb.append("payment=");
                sb.append(pounds);
                sb.append(".");
                // Pads pence to two digits, so pounds 12 and pence 5 give payment=12.05 and not
                // 12.5.
                sb.append(String.format("%02d", pence));
                sb.append("&");
                sb.append("name=");
                sb.append(encodeParam(cardName));
                sb.append("&");
                sb.append("number=");
                sb.append(encodeParam(cardNumber));
                sb.append("&");
                sb.append("cvv=");
                sb.append(encodeParam(cvv));
                sb.append("&");
                sb.append("date=");
                // Month and year are appended without encoding, so the date reaches the server as
                // typed, such as 07/29.
                sb.append(cardMonth);
                sb.append("/");
                sb.append(cardYear);
                sb.append("&");

                // Append the account credentials
                sb.append(MarsClient.getCredentials(thisActivity));

                // Add in the 3DS parameter
                if (MarsClient.secure3D) {
                    sb.append("&s3d=1");
                }

                // Kept as the phase 1 request. The dialog callback uses this copy, while sb goes
                // on to be changed into the phase 2 URL.
                String passToListener = sb.toString();

                // Replace the last character with 2 for the phase 2 request
                sb.setLength(sb.length() - 1);
                sb.append("2");
                paymentURL = sb.toString();
                // paymentURL is encoded the same way as the phase 1 request before it is passed
                // through the intent.
                paymentURL = paymentURL.replace(" ", "+");


                // Now show the user the message before we proceed with payment
                StringBuilder msg = new StringBuilder();
                msg.append("\u00A3");
                msg.append(pounds);
                msg.append(".");
                // Builds the same two-digit pence as the request, so 12 and 5 show as £12.05 in
                // the confirmation.
                if (pence < 10) msg.append("0");
                msg.append(pence);
                AlertDialog alertDialog = new AlertDialog.Builder(thisActivity)
                        .setTitle(Html.fromHtml("<font color='#0037B374'   >Make Payment</font>"))
                        .setMessage("Pay " + msg + " to JT now?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Proceed with the HTTP get
                                String s = passToListener.replace(" ", "+");  // avoid spaces in the request
                                progress.setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.cc_cvv)).setText("");  // don't keep the CC CVV
                                System.out.println("Payment Request:account/pay");
                                // The reply arrives in httpGetCompleted under an "account/pay"
                                // action.
                                new HttpGetTask(thisActivity, s).execute();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();

                // Tailor the look of the alert dialog
                TextView tTitle = alertDialog.findViewById(thisActivity.getResources().getIdentifier("alertTitle", "id", "android"));
                if (tTitle != null) {
                    tTitle.setTextColor(thisActivity.getResources().getColor(R.color.jt_blue));
                }
                // Set the message
                TextView view = alertDialog.findViewById(android.R.id.message);
                view.setTextSize(16);
                // Modify the yes button
                Button posButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                posButton.setTextSize(16);
                posButton.setTextColor(thisActivity.getResources().getColor(R.color.jt_white));
                posButton.setBackgroundColor(thisActivity.getResources().getColor(R.color.jt_green2));
                // Modify the no button
                Button negButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negButton.setTextSize(16);
                negButton.setTextColor(thisActivity.getResources().getColor(R.color.jt_white));
                negButton.setBackgroundColor(thisActivity.getResources().getColor(R.color.jt_green2));
                // The 10-pixel right margin spaces the no button apart from the yes button beside
                // it.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 10, 0);
                negButton.setLayoutParams(layoutParams);
            }
        });

        // Now set up a text formatter for the credit card number
        EditText editText = findViewById(R.id.cc_number);
        // Adds the number formatter alongside the focus watcher on the same field, since cc_number
        // is the same view as tvNumber.
        editText.addTextChangedListener(new CardNumberWatcher(editText));

    }

    @Override
    protected void onResume() {
        super.onResume(); // always call this first
        String appName = "PaymentActivity";
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, MainActivity.calcBundle4Analytics(appName));

        // If control is returning to this activity from the Secure3DActivity then contents will be passed in
        setTitle(this.getTitle());
        Intent caller = getIntent();
        Bundle b = caller.getExtras();
        // Extras exist only when this activity is started with them, for example by
        // Secure3DActivity carrying back the card fields, phase 2 URL and merchant reference.
        if (b != null) {
            // Recall the params passed to us
            int s3d = b.getInt("s3d", 0);
            cardName = b.getString("cardName");
            tvName.setText(cardName);
            cardNumber = b.getString("cardNumber");
            tvNumber.setText(cardNumber);
            cardMonth = b.getString("cardMonth");
            tvMonth.setText(cardMonth);
            cardYear = b.getString("cardYear");
            tvYear.setText(cardYear);
            paymentURL = b.getString("paymentURL");
            merchantReference = b.getString("merchantReference");

            // A phase 2 resume sends the stored URL and returns early, skipping the account
            // reload. That reload happens when httpGetCompleted calls onResume again, because
            // paymentComplete is true by then.
            if (s3d == 2 && !paymentComplete ) {  // Phase2 of a 3DS transaction?
                Log.i(TAG, "Requesting phase 2 3DS payment");
                progress.setVisibility(View.VISIBLE);
                // The phase 2 URL starts with "account/pay", so its reply takes the same path in
                // httpGetCompleted as phase 1.
                new HttpGetTask(thisActivity, paymentURL + "&merchantReferance=" + merchantReference, HttpGetTask.NO_CACHE).execute();
                paymentComplete = true;
                return;
            }
        } else {
            b = new Bundle();
            b.putInt("s3d", 0);
        }

        Log.i(TAG, "s3d=" + b.getInt("s3d"));
        progress.setVisibility(View.VISIBLE);
        // Every resume without pending phase 2 work reloads the account, and its reply fills the
        // balance and amount fields.
        new HttpGetTask(this, "account/list?" + MarsClient.getCredentials(this), HttpGetTask.NO_CACHE).execute();
    }

    @Override
    public void httpGetCompleted(final HttpGetTask t) {
        progress.setVisibility(View.GONE);
        // Matches both payment phases. The spinner has already been hidden above for every reply.
        if (t.action.startsWith("account/pay")) {
            // Can we put in the link to the bank site, or is it a success message or error
            try {
                JSONObject jsonObj = t.jsonObject;
                // A "url" key means a 3DS step is needed, so Secure3DActivity gets the bank link
                // plus everything required to rebuild the phase 2 request. Without it, the reply
                // is a final title and message.
                if (jsonObj.has("url")) {
                    String url = jsonObj.getString("url");
                    merchantReference = jsonObj.getString("merchantReference");
                    Intent intent = new Intent(this, Secure3DActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("merchantReference", merchantReference);
                    intent.putExtra("cardName", cardName);
                    intent.putExtra("cardNumber", cardNumber);
                    intent.putExtra("cardMonth", cardMonth);
                    intent.putExtra("cardYear", cardYear);
                    intent.putExtra("paymentURL", paymentURL);
                    startActivity(intent);
                } else {
                    // Show a dialog indicating success or error
                    String title = jsonObj.getString("title");
                    String message = jsonObj.getString("message");
                    // After showing the outcome, onResume is called directly to reload the account
                    // balance.
                    AppUtils.showInfo(this, title, message);
                    // Now refresh the static view
                    onResume();
                }
            } catch (Exception ex) {
                Log.w(TAG, ex);
            }
            return;
        }

        if (t.action.startsWith("account/list")) {
            // On an error the account fields keep their previous values.
            if (t.error()) return;
            // We have received details on the primary account associated with this device
            try {
                // Only the first account in "results" is used. An empty array throws and is logged
                // by the catch below.
                account = t.jsonObject.getJSONArray("results").getJSONObject(0);
                TextView tv = findViewById(R.id.accountNumber);
                if (tv != null) tv.setText(account.getString("accountExternalId"));

                // Show the total balance on this account
                tv = findViewById(R.id.current_balance);
                if (tv != null) tv.setText(account.getString("balanceDueText"));

                // Split the balance into pounds and pence bits
                String balance = account.getString("balanceDue");
                // Splits a balance such as "12.5" into pounds "12" and pence "5", then pads the
                // pence to "50". A balance without a dot leaves the amount fields unchanged.
                int i = balance.indexOf(".");
                if (i != -1) {
                    // Split the modifiy balance string
                    String pounds = balance.substring(0, i);
                    String pence = balance.substring(i+1);
                    if (pence.length() < 2) pence += "0";
                    TextView field_pounds = findViewById(R.id.cc_pounds);
                    if (field_pounds != null) field_pounds.setText(pounds);
                    TextView field_pence = findViewById(R.id.cc_pence);
                    if (field_pence != null) field_pence.setText(pence);
                }

            } catch (Exception ex) {
                Log.w(TAG, ex);
            }
        }
    }

}
