/*
 * Shows the bolt-ons for each of an account's services and lets the user add or remove one.
 * onResume asks subscriberCache/list for the account's services, and httpGetCompleted puts their
 * external ids in a spinner. Picking a service runs selectService, which fetches boltOn/list into
 * the shared fetchBoltOns task; taskCompleted then draws the result as a list. A confirmed choice
 * from showChooser calls addBoltOn or removeBoltOn, whose reply arrives in
 * addRemoveFetchCompleted; that redraws the list and has checkBoltOns either hand a pending
 * request to BoltOnAlert or show the outcome. The static thisClass, state and itemselected link
 * the static chooser to the latest instance created, so onCreate must run before showChooser is
 * used.
 */
package je.hollis.jtapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import je.hollis.jtapp.services.AddRemoveFetchCompleted;
import je.hollis.jtapp.services.AppUtils;
import je.hollis.jtapp.services.BoltOnAlert;
import je.hollis.jtapp.services.FetchArrayTask;
import je.hollis.jtapp.services.HttpGetCompleted;
import je.hollis.jtapp.services.HttpGetTask;
import je.hollis.jtapp.services.MarsClient;
import je.hollis.jtapp.services.ServiceListWrapper;
import je.hollis.jtapp.services.ServiceWrapper;
import je.hollis.jtapp.services.TaskCompleted;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bolt-Ons Activity
 */

public class BoltOnDirectActivity extends MainActivity implements TaskCompleted, AddRemoveFetchCompleted, HttpGetCompleted, AdapterView.OnItemSelectedListener {
    private static final String TAG = "BoltOnDirectActivity";

    /**
     * Used as the context for the preference writes in selectService; it is the same object as
     * this.
     */
    Activity thisActivity = BoltOnDirectActivity.this;

    protected BoltOnAlert boltonalert;

    protected ServiceListWrapper servicelistwrapper;

    protected TextView serviceidentifier;

    protected TextView boltonstitle;

    private Spinner boltsonserviceIdentifier;

    /**
     * Shared by the list fetch and the add or remove request: taskCompleted and checkBoltOns read
     * whichever task was started last, so each new request replaces the array they see.
     */
    FetchArrayTask fetchBoltOns;
    String offerId, serviceId;
    BoltOnItem requested; // the bolt-on of the last add or remove, followed by BoltOnAlert

    /**
     * Set in onCreate to the newest instance; the static showChooser and refresh use it as their
     * context and as the target of add and remove.
     */
    static Activity thisClass;
    /**
     * The state passed to showChooser and read when the user confirms: 2 leads to an add, 6 to a
     * remove. addBoltOn and removeBoltOn set it back to null.
     */
    static Integer state;
    /**
     * The item passed to showChooser, handed to addBoltOn or removeBoltOn on confirmation.
     */
    static BoltOnItem itemselected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before anything calls showChooser or refresh, which reach this activity only
        // through thisClass.
        thisClass = this;

        // Attaches the bolt-on layout to the inherited frameLayout instead of setting a new
        // content view.
        getLayoutInflater().inflate(R.layout.activity_bolt_on, frameLayout);

        prefs = getSharedPreferences(AppUtils.PREFS_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();

        boltsonserviceIdentifier = findViewById(R.id.boltson_serviceIdentifier_spinner);
        boltsonserviceIdentifier.setVisibility(View.VISIBLE);
        // Each selection the spinner reports goes to onItemSelected, which loads that service's
        // bolt-ons.
        boltsonserviceIdentifier.setOnItemSelectedListener(this);

        boltonstitle = findViewById(R.id.boltons_title);

        serviceidentifier = findViewById(R.id.boltons_serviceIdentifier);
        // Hidden, though taskCompleted still writes the first bolt-on's external id into it.
        serviceidentifier.setVisibility(View.GONE);
    }

    /**
     * Handle the user picking a service from the spinner
     */

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Child 0 is the view showing the current choice; it can be null before the spinner has
        // laid out, hence the check.
        final TextView tv = (TextView) parent.getChildAt(0);
        if(null != tv) {
            tv.setTextColor(Color.WHITE);
        }

        // The spinner position is used directly as an index into servicelistwrapper.
        selectService(Integer.valueOf(position));
    }

    public void refresh() { // refresh the bolt-ons
        // Starts a fresh copy of this activity and passes currentMode so onResume restores it; the
        // new instance's onResume fetches the services and bolt-ons again.
        Intent intent = new Intent(thisClass, BoltOnDirectActivity.class);
        intent.putExtra("currentMode", currentMode);
        thisClass.startActivity(intent);
    }

    /**
     * Add the bolt-on
     * @param boltOnItem
     */
    public void addBoltOn(BoltOnItem boltOnItem) {
        System.out.println("Adding bolt-on " + boltOnItem.offerId);
        // Clears the chooser's stored choice now that it has been acted on.
        state = null;
        itemselected = null;

        String param_serviceId = boltOnItem.serviceInternalId;
        String param_offerId = boltOnItem.offerId;

        // Kept for the reply: checkBoltOns reads offerId, serviceId and requested once
        // addRemoveFetchCompleted runs.
        this.serviceId = param_serviceId;
        this.offerId = param_offerId;
        this.requested = boltOnItem;

        // Example: service "S1" and offer "O7" give boltOn/add?serviceInternalId=S1&offerId=O7&
        // followed by the credentials query from MarsClient.
        String path = "boltOn/add?serviceInternalId=" + param_serviceId + "&offerId=" + param_offerId + "&" + MarsClient.getCredentials(thisClass);

        // The cast picks the AddRemoveFetchCompleted callback, so the reply goes to
        // addRemoveFetchCompleted instead of taskCompleted.
        fetchBoltOns = new FetchArrayTask((AddRemoveFetchCompleted) this, path);

        fetchBoltOns.execute();
    }

    /**
     * Remove the bolt-on
     * @param boltOnItem
     */
    public void removeBoltOn(BoltOnItem boltOnItem) {

        System.out.println("Removing bolt-on " + boltOnItem.offerId);
        state = null;
        itemselected = null;

        String param_serviceId = boltOnItem.serviceInternalId;
        String param_offerId = boltOnItem.offerId;

        this.serviceId = param_serviceId;
        this.offerId = param_offerId;
        this.requested = boltOnItem;

        // Call web fetch method
        String path2 = "boltOn/remove?serviceInternalId=" + param_serviceId + "&offerId=" + param_offerId +"&"+ MarsClient.getCredentials(this);
        // Same flow as addBoltOn with the remove path; this reply also lands in
        // addRemoveFetchCompleted.
        fetchBoltOns = new FetchArrayTask((AddRemoveFetchCompleted) this, path2);
        fetchBoltOns.execute();
    }

    /**
     * Check the status of the bolt-ons
     * @param output
     */

    @Override
    public void addRemoveFetchCompleted(String output) { // Handle the response for the bolt-on request
        // A missing or empty array counts as failure; whether the output starts with the remove
        // path decides which error wording is shown.
        if (fetchBoltOns.getArray()==null || fetchBoltOns.getArray().length()==0) {
            if (output.startsWith("boltOn/remove")) {
                showInfo(this, "Error removing Bolt-On", "We could not remove your bolt-on. Please call our customer service team for assistance on +440000000000 (Mon-Sat) 8am-5pm.");
            } else {
                showInfo(this, "Error adding Bolt-On", "We could not add your bolt-on. Please call our customer service team for assistance on +440000000000 (Mon-Sat) 8am-5pm.");
            }
        } else {
            // Redraws the list from the reply array that fetchBoltOns now holds, before the state
            // check can open a dialog.
            taskCompleted(""); // refresh bolt-on display
            // offerId was set by addBoltOn or removeBoltOn, so the check looks only at the
            // requested offer.
            checkBoltOns(fetchBoltOns, offerId); // check if needs processing or display the success message
        }
    }

    @Override
    public void onResume() {
        //  Resume the system
        super.onResume();

        // Analytics
        mFirebaseAnalytics.logEvent("screen_view", MainActivity.calcBundle4Analytics(TAG));

        setTitle(getTitle());
        progress.setVisibility(View.VISIBLE);

        // Extras are present when this instance was started by refresh, which passes the previous
        // currentMode.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            currentMode = extras.getInt("currentMode");
        }

        Log.i(TAG, "currentMode " + currentMode);

        // Grab the account number and send to the account cache list web service
        String api = "subscriberCache/list?";
        String accountNumber = AppUtils.getPreference(this, "accountNumber");
        Log.i(TAG, "accountNumber " + accountNumber);

        // The account number comes from preferences; the reply arrives in httpGetCompleted.
        api = api + "accountInternalId=" + accountNumber + "&" + MarsClient.getCredentials(this);

        HttpGetTask fetchServices = new HttpGetTask(this, api);
        progress.setVisibility(View.VISIBLE);
        fetchServices.execute();
    }

    protected void selectService(Integer position) {
        try {
            // servicelistwrapper is null until httpGetCompleted has run; the resulting exception
            // is caught and logged below, and the title is left unchanged.
            ServiceWrapper serviceWrapper = servicelistwrapper.get(position);
            String titleBar = "BOLT-ONS";

            if (serviceWrapper != null) {
                String id = null;

                // Example: a type 20003 entry stores broadbandServiceId, sets the title "BROADBAND
                // BOLT_ONS" and fetches that service's bolt-ons. A type matching none of 1, 20003
                // and 10000 leaves id null, so nothing is fetched and the title stays "BOLT-ONS".
                if (serviceWrapper.getType() == 1) {
                    AppUtils.setPreference(thisActivity, "mobileServiceId", serviceWrapper.getInternalid());
                    id = serviceWrapper.getInternalid();
                    titleBar = "MOBILE BOLT-ONS";
                } else if (serviceWrapper.getType() == 20003) {
                    AppUtils.setPreference(thisActivity, "broadbandServiceId", serviceWrapper.getInternalid());
                    id = serviceWrapper.getInternalid();
                    titleBar = "BROADBAND BOLT_ONS";
                }

                if (serviceWrapper.getType() == 10000) {
                    AppUtils.setPreference(thisActivity, "landlineServiceId", serviceWrapper.getInternalid());
                    id = serviceWrapper.getInternalid();
                    titleBar = "HOME PHONE BOLT-ONS";
                }


                if (id != null) {
                    String api2 = "boltOn/list?serviceInternalId=" + serviceWrapper.getInternalid()+"&"+ MarsClient.getCredentials(this);

                    // The cast picks TaskCompleted, so the list reply goes to taskCompleted.
                    fetchBoltOns = new FetchArrayTask((TaskCompleted) BoltOnDirectActivity.this, api2);
                    fetchBoltOns.execute();
                }
            }

            TextView titleText = findViewById(R.id.boltons_title);
            if (titleText != null) {
                titleText.setText(titleBar);
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

    }


    @Override
    public void httpGetCompleted(HttpGetTask task) {
        Log.i(TAG, "httpGetCompleted() - " + task.toString());

        progress.setVisibility(View.GONE);

        // On error the spinner and servicelistwrapper keep whatever they already held.
        if (task.error()) return;

        try {
            JSONArray serviceList = task.jsonObject.getJSONArray("results");

            final int count = serviceList.length();

            // A new wrapper is built for each reply, so services from an earlier load don't
            // linger.
            servicelistwrapper = new ServiceListWrapper();

            for (int index = 0; index < count; ++index) {
                JSONObject next = serviceList.getJSONObject(index);

                // Each entry must carry serviceExternalIdType, serviceExternalId and
                // serviceInternalId; a missing one throws, which ends parsing before the spinner
                // is updated.
                int serviceType = next.getInt("serviceExternalIdType");
                Log.i(TAG, "serviceType - " + serviceType);
                Log.i(TAG, "serviceExternalId - " + next.getString("serviceExternalId"));
                Log.i(TAG, "serviceInternalId - " + next.getString("serviceInternalId"));
                String identifier = next.getString("serviceExternalId");
                String serviceInternalId = next.getString("serviceInternalId");

                servicelistwrapper.add(serviceType, serviceInternalId, identifier);

            }

            // The spinner shows external ids, and selectService maps a spinner position back to
            // the wrapper entry.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, servicelistwrapper.getExternalIdArray());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Setting the adapter normally makes the spinner report its first item as selected,
            // which loads the first service's bolt-ons.
            boltsonserviceIdentifier.setAdapter(adapter);
        } catch (JSONException je) {
            Log.w(TAG, je);
        }
    }

    @Override
    public void taskCompleted(String output) {
        progress.setVisibility(View.GONE);

        ListView listView = findViewById(R.id.listview);
        // boltons is inherited; it takes the array of the last task started, which may be a list
        // fetch or an add or remove reply.
        boltons = fetchBoltOns.getArray();

        int numRows = boltons.length();
        // With no rows the list is hidden and any earlier adapter is left in place.
        if (numRows == 0) {
            listView.setVisibility(View.GONE);
            return;
        } else {
            listView.setVisibility(View.VISIBLE);
        }

        // convert this array to our wrapper class and create an arrayAdaptor from it
        ArrayList<BoltOnItem> boltonitems = new ArrayList<>();

        // Always exactly two decimals, e.g. a price of 5 becomes "5.00" and 4.5 becomes "4.50".
        DecimalFormat priceFormat = new DecimalFormat();
        priceFormat.setMaximumFractionDigits(2);
        priceFormat.setMinimumFractionDigits(2);

        try {
            for (int lp = 0; lp < numRows; lp++) {

                JSONObject jo = boltons.getJSONObject(lp);

                // Only the first entry sets the identifier text.
                if (lp==0) {
                    TextView extref = findViewById(R.id.boltons_serviceIdentifier);
                    if (extref != null) {
                        String externalRef = jo.getString("serviceExternalId");
                        extref.setText(externalRef);

                    }
                }

                BoltOnItem boltOnItem = new BoltOnItem();
                boltOnItem.offerId = jo.getString("offerId");
                boltOnItem.title = jo.getString("displayValue");
                boltOnItem.price =  "" + (char) 163 + /* &pound; */ "" + priceFormat.format(jo.getDouble("price"));
                boltOnItem.description =  jo.getString("narrative");
                boltOnItem.buttonText =  jo.getString("actionText");
                boltOnItem.serviceInternalId =  jo.getString("serviceInternalId");
                // checkBoltOns later reads this state on the requested item: 1 records the request
                // under the add keys, any other value under the remove keys.
                boltOnItem.state =  jo.getInt("state");

                boltonitems.add(boltOnItem);
            }

        } catch (Exception ae) {
            // Stop at the first malformed entry and show what was read so far
        }

        // A new adapter is built each time, so any earlier row selection is dropped.
        final BoltOnArrayAdaptor adapter = new BoltOnArrayAdaptor(this, boltonitems);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the tapped row as selected and redraws the list so the adapter can show
                // it.
                adapter.setSelected(position);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Show Layout info on a colour background with colour buttons
     *
     * @param title
     * @param message
     */
    public static void showChooser(String title, String message, BoltOnItem boltOnItem, int origstate) {

        // Stored in static fields because the button listener runs later and reads them then; a
        // second call before the answer overwrites them.
        state = origstate;
        itemselected = boltOnItem;

        AlertDialog dialog = new AlertDialog.Builder(thisClass)
                .setTitle(Html.fromHtml("<font color='#0037B374'   >" + title + "</font>"))
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only 2 and 6 start a request; any other state closes the dialog without
                        // action.
                        if (state == 2) {
                            ((BoltOnDirectActivity) thisClass).addBoltOn(itemselected);
                        } else if (state == 6) {
                            ((BoltOnDirectActivity) thisClass).removeBoltOn(itemselected);
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();

        // The title view has no public id, so it is looked up by name in the android package; it
        // may be absent, hence the null check.
        TextView textView = dialog.findViewById(thisClass.getResources().getIdentifier("alertTitle", "id", "android"));
        if (textView != null) {
            textView.setTextColor(thisClass.getResources().getColor(R.color.jt_blue));
        }

        // Styling happens after show(), since the dialog's message view and buttons exist only
        // once it is shown.
        textView = dialog.findViewById(android.R.id.message);
        textView.setTextSize(10);

        Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
        button.setTextSize(16);
        button.setTextColor(thisClass.getResources().getColor(R.color.jt_blue));

        button = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        button.setTextSize(16);
        button.setTextColor(thisClass.getResources().getColor(R.color.jt_blue));
    }


    /**
     * Check the bolt-ons list for the given offer and show its result,
     * unless it is still being processed
     */

    public void checkBoltOns(FetchArrayTask fetchBoltOns, String offerIdChecking) {

        // A null or blank offer id leaves nothing to look for.
        if (offerIdChecking == null || offerIdChecking.trim().length() == 0) {
            return;
        }

        boltons = fetchBoltOns.getArray();
        if (boltons==null) return;

        int count = boltons.length();
        if (count==0) return;

        try {
            for (int lp=0; lp<count;lp++) {

                JSONObject jo = boltons.getJSONObject(lp);

                // Does the offer ID match ?
                String offerId = jo.getString("offerId");
                // Only a matching entry shows a dialog, but the reset of the four preference keys
                // below runs for every entry.
                if (offerId.equals(offerIdChecking)) {

                    int boltOnState = jo.getInt("state");
                    System.out.println("Monitor bolt-on state " + boltOnState);

                    if (boltOnState == 2) {
                        // Still in the process of adding the bolt-ons: record the request for BoltOnAlert, which follows it until it ends
                        String request = requested.state == 1 ? "add" : "remove";
                        AppUtils.setPreference(this, request + "OfferId", offerIdChecking);
                        AppUtils.setPreference(this, request + "ServiceId", serviceId);
                        // Returning here skips the preference reset below, so the stored ids stay
                        // in place.
                        boltonalert = new BoltOnAlert(120000, 10000, this, requested);
                        return;
                    }

                    String title = jo.getString("actionText");
                    String message = jo.getString("narrative");

                    if (boltOnState == 1) {
                        title = "Error adding Bolt-On";
                        message = "We could not add your bolt-on. Please call our customer service team for assistance on +440000000000 (Mon-Sat) 8am-5pm.";
                    }

                    // The server's actionText and narrative are the default; state 1 swaps in the
                    // add error and states 3, 5 and 10 a success text. For example, state 5 with
                    // displayValue "Data 1GB" gives "Your Data 1GB has been added to your
                    // account…".
                    if (boltOnState == 3 || boltOnState == 5 || boltOnState == 10) {
                        title = "Bolt-On Added";
                        message = "Your " + jo.getString("displayValue") + " has been added to your account. The charge will appear on your next bill.";
                    }

                    // Show the result to the user
                    showInfo(this, title, message);
                }

                // Reset the preferences
                AppUtils.setPreference(this, "addOfferId", null);
                AppUtils.setPreference(this, "addServiceId", null);
                AppUtils.setPreference(this, "removeOfferId", null);
                AppUtils.setPreference(this, "removeServiceId", null);

                this.serviceId = serviceId;
                this.offerId = offerIdChecking;
            }
        } catch (Exception e) {
            // A reply that can't be read gets the error of an empty one
            if (requested != null && requested.state == 5) {
                showInfo(this, "Error removing Bolt-On", "We could not remove your bolt-on. Please call our customer service team for assistance on +440000000000 (Mon-Sat) 8am-5pm.");
            } else {
                showInfo(this, "Error adding Bolt-On", "We could not add your bolt-on. Please call our customer service team for assistance on +440000000000 (Mon-Sat) 8am-5pm.");
            }
        }
    }

    public void showInfo(Activity act, String title, String message) {
        // act supplies the dialog's context and resources, but the OK handler still refreshes
        // through thisClass.
        AlertDialog dialog = new AlertDialog.Builder(act)
                .setTitle(Html.fromHtml("<font color='#0037B374'   >" + title + "</font>"))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Redraw (this will fetch a new bolt-on list)
                        refresh(); // refresh the bolt-ons
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
        TextView textView = dialog.findViewById(act.getResources().getIdentifier("alertTitle", "id", "android"));
        if (textView != null) {
            textView.setTextColor(act.getResources().getColor(R.color.jt_blue));
        }

        textView = dialog.findViewById(android.R.id.message);
        textView.setTextSize(12);

        // The positive button is styled white on green, again after show() so that it exists.
        Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
        button.setTextSize(16);
        button.setTextColor(act.getResources().getColor(R.color.jt_white));
        button.setBackgroundColor(act.getResources().getColor(R.color.jt_green2));
    }

}
