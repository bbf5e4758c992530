/*
 * Builds an account dashboard by chaining HTTP GET requests, where the action prefix of each
 * finished request decides which request goes next: message/list, then account/list, then
 * invoice/list, then subscriber/list by account, then one subscriber/list per service, and finally
 * subscriberCache/list, whose rows fill the charge figures. onResume starts the chain, and a
 * swipe-refresh simply calls onResume again. subscriberArray and subscriberIndex carry the walk
 * through the subscribers from one reply to the next, and autherror stops replies from being
 * handled once a login screen has been launched. Messages, account details and service ids are
 * saved as preferences so that later steps and other screens can read them.
 */
package je.hollis.jtapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import je.hollis.jtapp.services.AppUtils;
import je.hollis.jtapp.services.HttpGetCompleted;
import je.hollis.jtapp.services.HttpGetTask;
import je.hollis.jtapp.services.MarsClient;
import je.hollis.jtapp.services.MyAppPreference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewDashboardActivity extends MainActivity implements SwipeRefreshLayout.OnRefreshListener, HttpGetCompleted {

    private static final String TAG = "NewDashboardActivity";
    Activity activity = this;

    SwipeRefreshLayout swipeLayout;
    View chatButton, boltonsButton, payBill, viewBill, toggleBar;
    TextView dueDate, issueDate, outstandingBalance;
    ImageView chargeInformation, toggleInfo;
    LinearLayout billingDetails;

    /**
     * Set from the subscriber/list-by-account reply; subscriberIndex is the position of the next
     * subscriber to request, and both are reset each time that list arrives.
     */
    private JSONArray subscriberArray = null;
    private int subscriberIndex = 0;
    private boolean inhibitToggleListener = false;
    /**
     * Counts login redirects caused by a 401 since the last onResume; while it is above zero,
     * httpGetCompleted ignores any replies still in flight.
     */
    private Integer autherror = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflates the dashboard layout into the frameLayout inherited from MainActivity, so every
        // findViewById below depends on this running first.
        getLayoutInflater().inflate(R.layout.activity_new_dashboard, frameLayout);

        swipeLayout = findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);

        billingDetails = findViewById(R.id.billing_details);

        chatButton = findViewById(R.id.live_chat_button);
        boltonsButton = findViewById(R.id.bolt_ons_button);
        payBill = findViewById(R.id.pay_bill);
        viewBill = findViewById(R.id.view_my_bills);
        outstandingBalance = findViewById(R.id.outstandingBalance);
        issueDate = findViewById(R.id.issue_date);
        dueDate = findViewById(R.id.due_date);
        chargeInformation = findViewById(R.id.charge_info);

        toggleBar = findViewById(R.id.toggle_bar);
        // The toggle bar starts hidden.
        toggleBar.setVisibility(View.GONE);
        toggleInfo = findViewById(R.id.toggle_info);

        // The chat entry point appears only when the MarsClient.CHAT_BUTTON flag is set.
        chatButton.setVisibility(MarsClient.CHAT_BUTTON ? View.VISIBLE : View.GONE);

        boltonsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent boltOnIntent = new Intent(NewDashboardActivity.this, BoltOnDirectActivity.class);
                // SINGLE_TOP reuses the target activity if it is already on top of the stack
                // rather than stacking a second copy; the same applies to the other buttons.
                boltOnIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(boltOnIntent);
            }
        });

        chatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent chatIntent = new Intent(NewDashboardActivity.this, OlarkActivity.class);
                chatIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(chatIntent);
            }
        });
        payBill.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent payIntent = new Intent(NewDashboardActivity.this, PaymentEncodedActivity.class);
                payIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(payIntent);
            }
        });
        viewBill.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent billIntent = new Intent(NewDashboardActivity.this, BillHistoryActivity.class);
                billIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(billIntent);
            }
        });
        chargeInformation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog text is the "dashboard.charges" preference, which is written when a
                // message/list result carries that name.
                AppUtils.showInfo(activity, getString(R.string.usage_title), AppUtils.getPreference(activity, "dashboard.charges"));
            }
        });
        toggleInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.showInfo(activity, "Limitless", "Toggle on UNLIMITED broadband for just £5.25 per month. This will remove any current broadband bolt-ons that you have.");
            }
        });
    }

    /**
     * Posting with a delay of 0 defers the reload to a later pass of the main looper, after this
     * refresh callback has returned.
     */
    @Override
    public void onRefresh() {

        // Reload the dashboard straight away
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                //Ensure progress spinner hides
                swipeLayout.setRefreshing(false);
                // Calling onResume directly also runs super.onResume and logs another screen view,
                // then restarts the whole request chain from message/list.
                onResume();

            };
        }, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, calcBundle4Analytics(TAG));

        // The flag is cleared before the launch so the kill-switch screen opens only once each
        // time it is set, and no requests are made on that pass.
        if (AccountApp.applicationReactivated) {
            AccountApp.applicationReactivated = false;
            Intent splashIntent = new Intent(this, KillSwitchActivity.class);
            startActivity(splashIntent);
        } else {
            setTitle(getTitle());

            // Copies the chat id into the shared preference singleton, where the chat screen's
            // getOlarkId bridge reads it.
            MyAppPreference.getInstance().setOlarkId(MarsClient.olarkId);

            // Resetting to zero lets this new chain trigger a login redirect again.
            autherror = 0;
            HttpGetTask task = new HttpGetTask(this, "message/list?" + MarsClient.getCredentials(this));
            task.execute();
            progress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void httpGetCompleted(HttpGetTask task) {

        Log.i(TAG, "httpGetCompleted() - " + task.toString());

        // The spinner is hidden on every reply and shown again by each step that starts the next
        // request.
        progress.setVisibility(View.GONE);

        Log.i(TAG, "autherror - " + autherror.toString());

        if (autherror > 0) {      // A login screen has already been launched
            return;
        }

        try {
            int status = task.status();
            // Unlike the 401 path below, this one does not increment autherror, and the login
            // message includes the server's own "Error" text.
            if (status == 903) {        // Authorisation fail-wrong credentials
                String message = "The mobile service responded with the message: \n\n\t'" + task.jsonObject.getString("Error") + "'.\n\nPlease check your credentials and try again.";
                Intent i = new Intent(this, LoginActivity.class);
                i.putExtra("authfail", message);
                redirectToLogin(i, true);
                return;
            }
            // Every status other than 200 (and 903, handled above) is treated as 401; for example,
            // a 500 ends up on the login screen with the generic message.
            if (status != 200) {
                status = 401;
            }
            if (status == 401) {        // Will launch a login screen
                autherror++;
                Intent i = new Intent(this, LoginActivity.class);
                i.putExtra("authfail", "Please check your credentials and try again.");
                redirectToLogin(i, true);
                return;
            }

            // Each message result is saved as a preference keyed by its "name", which is how texts
            // such as "dashboard.charges" reach the info dialogs.
            if (task.action.startsWith("message/list")) {
                JSONArray array = task.jsonObject.getJSONArray("results");
                Integer mlen = array.length();
                for (int i = 0; i < mlen; i++) {
                    JSONObject obj = array.getJSONObject(i);
                    AppUtils.setPreference(this, obj.getString("name"), obj.getString("text"));
                    Log.i(TAG, obj.getString("name") + " - " + obj.getString("text"));
                }
                HttpGetTask task2 = new HttpGetTask(this, "account/list?" + MarsClient.getCredentials(this));
                task2.execute();

            } else if (task.action.startsWith("account/list")) {
                // Only the first account result is used, and an empty results array makes
                // getJSONObject(0) throw, which lands in the catch below.
                account = task.jsonObject.getJSONArray("results").getJSONObject(0);
                if (account.has("Error")) {
                    String message = "The mobile service responded with the message: \n\n\t'" + account.getString("Error") + "'.\n\nPlease check your credentials and try again.";
                    Intent i = new Intent(this, LoginActivity.class);
                    i.putExtra("authfail", message);
                    redirectToLogin(i, true);
                } else {
                    if (account.has("balanceDueText")) {
                        outstandingBalance.setText(account.getString("balanceDueText"));
                    }
                    int accountCategory = account.getInt("accountCategory");

                    TextView textView = findViewById(R.id.greeting);
                    textView.setText("Welcome " + account.getString("billFname"));
                    AppUtils.setPreference(this, "accountName", account.getString("billFname") + " " + account.getString("billLname"));
                    // The accountNumber saved here is read back to build the subscriber/list and
                    // subscriberCache/list URLs later in the chain.
                    AppUtils.setPreference(this, "accountNumber", account.getString("accountInternalId"));

                    HttpGetTask task3 = new HttpGetTask(this, "invoice/list?" + MarsClient.getCredentials(this));
                    progress.setVisibility(View.VISIBLE);
                    task3.execute();
                }
            } else if (task.action.startsWith("invoice/list")) {
                JSONArray array = task.jsonObject.getJSONArray("results");
                updateBalance(array);

                String accountInternalId = AppUtils.getPreference(this, "accountNumber");
                HttpGetTask task4 = new HttpGetTask(this, "subscriber/list?accountInternalId=" + accountInternalId + "&" + MarsClient.getCredentials(this));
                progress.setVisibility(View.VISIBLE);
                task4.execute();

            } else if (task.action.startsWith("subscriber/list?accountInternalId") || task.action.startsWith("subscriber/list?serviceExternalId")) {

                // Whichever of the two list variants arrived, the walk restarts from the first
                // subscriber, and initialiseApp saves their ids before any per-service request
                // goes out.
                subscriberArray = task.jsonObject.getJSONArray("results");
                subscriberIndex = 0;
                Log.i(TAG, "Found " + subscriberArray.length() + " subscribers on the account");

                initialiseApp(subscriberArray);

                // With an empty list no further request is sent, so the chain stops and the
                // charges are never updated; otherwise the first service is requested and the
                // index moves to 1.
                if (subscriberIndex < subscriberArray.length()) {
                    Log.i(TAG, "Loading subscriber " + subscriberIndex);
                    JSONObject subscriber = subscriberArray.getJSONObject(subscriberIndex++);
                    int serviceInternalId = subscriber.getInt("serviceInternalId");
                    HttpGetTask task5 = new HttpGetTask(this, "subscriber/list?serviceInternalId=" + serviceInternalId + "&" + MarsClient.getCredentials(this));
                    progress.setVisibility(View.VISIBLE);
                    task5.execute();
                }

            } else if (task.action.startsWith("subscriber/list?serviceInternalId")) {
                Log.i(TAG, "subscriberIndex:"+subscriberIndex+"subscriberArray.length()"+subscriberArray.length());
                if (subscriberIndex < subscriberArray.length()) {
                    Log.i(TAG, "Loading subscriber " + subscriberIndex);
                    JSONObject subscriber = subscriberArray.getJSONObject(subscriberIndex++);
                    int serviceInternalId = subscriber.getInt("serviceInternalId");
                    HttpGetTask task6 = new HttpGetTask(this, "subscriber/list?serviceInternalId=" + serviceInternalId + "&" + MarsClient.getCredentials(this));
                    progress.setVisibility(View.VISIBLE);
                    task6.execute();
                } else {
                    String accountInternalId = AppUtils.getPreference(this, "accountNumber");
                    HttpGetTask task7 = new HttpGetTask(this, "subscriberCache/list?accountInternalId=" + accountInternalId + "&" + MarsClient.getCredentials(this));
                    progress.setVisibility(View.VISIBLE);
                    task7.execute();
                }
            } else if (task.action.startsWith("subscriberCache/list?")) {
                JSONArray array = task.jsonObject.getJSONArray("results");
                Log.i(TAG, "Loaded " + array.length() + " subscribers");
                updateCharges(array);
            } else {
                // Reached for any reply whose action matches none of the prefixes above.
                Log.wtf(TAG, "Surprise response: " + task.action);
            }
        } catch (JSONException e) {
            Log.w(TAG, e);
            MarsClient.makeToast(this, 417);   // MarsClient's status for a reply it cannot use
        }
    }

    /**
     * Saves subCount plus subIntId, subExtId and subExtIdType for each index, then chooses one
     * service id per kind: mobile for type 1, landline for 10000, broadband for 20003. A stored id
     * that is not null is kept, and an id that is null is filled from this list.
     */
    private void initialiseApp(JSONArray array) throws JSONException {
        Log.i(TAG, "initialiseApp() - subscribers: " + array.length());
        AppUtils.setPreference(this, "subCount", "" + array.length());
        mobileServiceId = AppUtils.getPreference(this, "mobileServiceId");
        landlineServiceId = AppUtils.getPreference(this, "landlineServiceId");
        broadbandServiceId = AppUtils.getPreference(this, "broadbandServiceId");
        String tryServiceId = null;
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            AppUtils.setPreference(this, "subIntId" + i, obj.getString("serviceInternalId"));
            AppUtils.setPreference(this, "subExtId" + i, obj.getString("serviceExternalId"));
            AppUtils.setPreference(this, "subExtIdType" + i, obj.getString("serviceExternalIdType"));
            // With no stored mobile id, tryServiceId follows each type-1 entry in turn, and the
            // first entry whose external id equals the saved "mobile" preference is chosen. For
            // example, with entries A and then B where B matches, tryServiceId becomes A and then
            // B, and mobileServiceId becomes B.
            if (obj.getInt("serviceExternalIdType") == 1) {
                if (mobileServiceId == null) {
                    Log.i(TAG, "Mobile serviceId is null");
                    tryServiceId = obj.getString("serviceInternalId");
                    Log.i(TAG, "Fallback set to " + tryServiceId);
                    String thisMobile = AppUtils.getPreference(this, "mobile");
                    if (thisMobile == null) {
                        thisMobile = "";
                    }
                    Log.i(TAG, "thisMobile is " + thisMobile);
                    String sExtId = obj.getString("serviceExternalId");
                    Log.i(TAG, "sExtId is " + sExtId);
                    if (sExtId.equals(thisMobile)) {
                        Log.i(TAG, "Defaulting serviceId to: " + tryServiceId + ", " + thisMobile);
                        mobileServiceId = tryServiceId;
                    }
                } else {
                    // The looked-up external identifier is only logged.
                    String mobile = AppUtils.getExternalIdentifier(this, mobileServiceId);
                    Log.i(TAG, "Mobile serviceId already: " + mobileServiceId + " - " + mobile);
                }
            } else if (obj.getInt("serviceExternalIdType") == 10000) {
                // Only the first landline and the first broadband entry are taken when no id is
                // stored yet.
                if (landlineServiceId == null) {
                    landlineServiceId = obj.getString("serviceInternalId");
                }
            } else if (obj.getInt("serviceExternalIdType") == 20003) {        //Broadband
                if (broadbandServiceId == null) {
                    broadbandServiceId = obj.getString("serviceInternalId");
                }
            }
        }

        // If no type-1 entry matched, the last type-1 id seen is used; with no type-1 entries at
        // all, the value stays null and null is saved.
        if (mobileServiceId == null) {      // Set Mobile Id to fall back value
            mobileServiceId = tryServiceId;
        }
        AppUtils.setPreference(this, "mobileServiceId", mobileServiceId);
        AppUtils.setPreference(this, "landlineServiceId", landlineServiceId);
        AppUtils.setPreference(this, "broadbandServiceId", broadbandServiceId);
    }

    /**
     * Fills the issue and due dates from the last invoice in the array, or blanks both when there
     * are no invoices.
     */
    private void updateBalance(JSONArray array) throws JSONException {
        if (array.length() == 0) {
            issueDate.setText("");
            dueDate.setText("");
            return;
        }
        JSONObject invoice = array.getJSONObject(array.length() - 1);
        int paymentType = invoice.getInt("payMethod");
        // get(...).toString() shows the value as given, whether it arrives as a string or as a
        // number.
        issueDate.setText(invoice.get("statementDate").toString());
        dueDate.setText(invoice.get("paymentDueDate").toString());
    }

    /**
     * Totals the costs over all subscribers by service kind. Type 1 adds six mobile figures, type
     * 20003 adds its dataCost to broadband, and every other type adds its voiceCost to landline.
     * For example, mobile voiceCosts of 150 and 250 give 400, which is passed to longToCurrency.
     */
    private void updateCharges(JSONArray array) throws JSONException {
        int arrayLength = array.length();
        Log.i(TAG, "updateCharges() - " + arrayLength + " subscribers");
        long voiceCost = 0, dataCost = 0, smsCost = 0, voiceRoamCost = 0, dataRoamCost = 0, smsRoamCost = 0, landlineCost = 0, broadbandCost = 0;
        String lastUpdated = "";

        for (int i = 0; i < arrayLength; i++) {
            JSONObject obj = array.getJSONObject(i);
            int extIdType = obj.getInt("serviceExternalIdType");
            if (extIdType == 1) {
                voiceCost += obj.getLong("voiceCost");
                dataCost += obj.getLong("dataCost");
                smsCost += obj.getLong("smsCost");
                voiceRoamCost += obj.getLong("voiceRoamCost");
                dataRoamCost += obj.getLong("dataRoamCost");
                smsRoamCost += obj.getLong("smsRoamCost");
            } else if (extIdType == 20003) {
                broadbandCost += obj.getLong("dataCost");
            } else {
                landlineCost += obj.getLong("voiceCost");
            }
            // The timestamp shown comes from the last row only, and stays an empty string when the
            // array is empty.
            lastUpdated = obj.getString("lastUpdated");
        }

        TextView tv = findViewById(R.id.lastUpdated);
        tv.setText("Last Updated: " + lastUpdated);

        tv = findViewById(R.id.voiceCost);
        // Each mobile figure opens the service screen in mode 2; the landline figure uses mode 1
        // and the broadband figure mode 3.
        tv.setOnClickListener(mobileClick);
        tv.setText(AppUtils.longToCurrency(voiceCost));

        tv = findViewById(R.id.dataCost);
        tv.setOnClickListener(mobileClick);
        tv.setText(AppUtils.longToCurrency(dataCost));

        tv = findViewById(R.id.smsCost);
        tv.setOnClickListener(mobileClick);
        tv.setText(AppUtils.longToCurrency(smsCost));

        tv = findViewById(R.id.voiceRoam);
        tv.setOnClickListener(mobileClick);
        tv.setText(AppUtils.longToCurrency(voiceRoamCost));

        tv = findViewById(R.id.dataRoam);
        tv.setOnClickListener(mobileClick);
        tv.setText(AppUtils.longToCurrency(dataRoamCost));

        tv = findViewById(R.id.smsRoam);
        tv.setOnClickListener(mobileClick);
        tv.setText(AppUtils.longToCurrency(smsRoamCost));

        tv = findViewById(R.id.landlineCost);
        tv.setOnClickListener(landlineClick);
        tv.setText(AppUtils.longToCurrency(landlineCost));

        tv = findViewById(R.id.broadbandCost);
        tv.setOnClickListener(broadbandClick);
        tv.setText(AppUtils.longToCurrency(broadbandCost));
    }

    /**
     * Created when the activity is constructed, but attached only once the charges load, so the
     * figures cannot be tapped before then.
     */
    View.OnClickListener mobileClick = new View.OnClickListener() {
        public void onClick(View v) {
            Intent serviceIntent = new Intent(NewDashboardActivity.this, ServiceActivity.class);
            serviceIntent.putExtra("currentMode", 2);
            startActivity(serviceIntent);
        }
    };

    View.OnClickListener broadbandClick = new View.OnClickListener() {
        public void onClick(View v) {
            Intent serviceIntent = new Intent(NewDashboardActivity.this, ServiceActivity.class);
            serviceIntent.putExtra("currentMode", 3);
            startActivity(serviceIntent);
        }
    };

    View.OnClickListener landlineClick = new View.OnClickListener() {
        public void onClick(View v) {
            Intent serviceIntent = new Intent(NewDashboardActivity.this, ServiceActivity.class);
            serviceIntent.putExtra("currentMode", 1);
            startActivity(serviceIntent);
        }
    };
}
