/*
 * Lists the bolt-ons for one service and lets the user add or remove them. onResume picks the
 * service from currentMode and fetches the list into taskCompleted, which builds BoltOnItem rows
 * for BoltOnArrayAdaptor. A tap on a row's action calls the static showChooser. On confirmation,
 * addBoltOn or removeBoltOn sends the request, and addRemoveFetchCompleted redraws the list from
 * the reply and calls checkBoltOns. checkBoltOns reports the outcome or hands a pending request to
 * BoltOnAlert. The OK button of every showInfo dialog restarts the activity through refresh.
 */
package je.hollis.jtapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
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
import je.hollis.jtapp.services.MarsClient;
import je.hollis.jtapp.services.TaskCompleted;

import org.json.JSONObject;

public class BoltOnActivity extends MainActivity implements TaskCompleted, AddRemoveFetchCompleted {

    private static final String TAG="BoltOnActivity";

    /**
     * Set by showChooser and read when its Yes button is clicked; addBoltOn and removeBoltOn clear
     * it.
     */
    static BoltOnItem itemselected;
    /**
     * Action code stored by showChooser: 2 means add, 6 means remove.
     */
    static Integer state;
    /**
     * The most recently created instance, set in onCreate. showChooser and refresh depend on it,
     * so neither works before some onCreate has run.
     */
    static Activity thisClass;

    /**
     * Holds whichever request ran last: list, add or remove. Both callbacks read their array from
     * it, so starting a new request changes the data they see.
     */
    FetchArrayTask fetchBoltOns;

    protected BoltOnAlert boltonalert;

    /**
     * The offer of the last add or remove. It is passed to checkBoltOns and saved to preferences
     * while the request is still processing.
     */
    String offerId;
    String serviceId;
    BoltOnItem requested;   // the bolt-on of the last add or remove, followed by BoltOnAlert

    private Spinner spinner;

    public BoltOnActivity() {
    }

    protected void onCreate(Bundle b) {

        super.onCreate(b);

        thisClass=this;

        getLayoutInflater().inflate(R.layout.activity_bolt_on, frameLayout);

        prefs = getSharedPreferences(AppUtils.PREFS_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();

        spinner= findViewById(R.id.boltson_serviceIdentifier_spinner);

        spinner.setVisibility(View.GONE);

    }

    /**
     * Starts a new BoltOnActivity with the same currentMode, so the list reloads for the same
     * service type.
     */
    public void refresh() {
       Intent activity=new Intent(thisClass, BoltOnActivity.class);
       activity.putExtra("currentMode", currentMode);
       thisClass.startActivity(activity);
    }

    
    public void addBoltOn(BoltOnItem item) {
        System.out.println("Adding bolt-on " + item.offerId);
        // Clearing the static selection here means a later dialog click cannot replay this
        // request.
        state = null;
        itemselected = null;
        String sId = item.serviceInternalId;
        String oId = item.offerId;

        serviceId = sId;
        offerId = oId;
        requested = item;
        // The AddRemoveFetchCompleted cast selects the constructor that routes the reply to
        // addRemoveFetchCompleted rather than taskCompleted.
        fetchBoltOns = new FetchArrayTask((AddRemoveFetchCompleted) this, "boltOn/add?serviceInternalId=" + sId + "&offerId=" + oId + "&" + MarsClient.getCredentials(thisClass));
        fetchBoltOns.execute();
    }

    
    public void removeBoltOn(BoltOnItem item) {
        System.out.println("Removing bolt-on " + item.offerId);
        state=null;
        itemselected=null;
        String sId=item.serviceInternalId;
        String oId=item.offerId;

        serviceId=sId;
        offerId=oId;
        requested=item;
        // Same flow as addBoltOn, but with the remove endpoint.
        fetchBoltOns = new FetchArrayTask((AddRemoveFetchCompleted) this, "boltOn/remove?serviceInternalId=" + sId + "&offerId=" + oId+"&"+MarsClient.getCredentials(this));
        fetchBoltOns.execute();
    }

    public void addRemoveFetchCompleted(String action) {


        // A null or empty reply counts as failure. The wording switches to removal when action
        // starts with "boltOn/remove".
        if (fetchBoltOns.getArray()==null || fetchBoltOns.getArray().length()==0) {
            String message="We could not add your bolt-on. Please call our customer service team for assistance on +441632960000 (Mon-Sat) 8am-5pm.";
            String title="Error adding Bolt-On";
            if (action.startsWith("boltOn/remove")) {
                message="We could not remove your bolt-on. Please call our customer service team for assistance on +441632960000 (Mon-Sat) 8am-5pm.";
                title="Error removing Bolt-On";
            }

            showInfo(BoltOnActivity.this, title, message);
            return;
        } else {
            // A non-empty reply is read as the updated bolt-on list. taskCompleted redraws the
            // rows from it, then checkBoltOns looks up the requested offer's state in the same
            // array.
            taskCompleted("");
            checkBoltOns(fetchBoltOns, offerId);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        mFirebaseAnalytics.logEvent("screen_view", MainActivity.calcBundle4Analytics("BoltOnActivity"));

        spinner.setVisibility(View.GONE);

        setTitle(getTitle());
        progress.setVisibility(View.VISIBLE);

        // A currentMode extra, as put there by refresh, overrides the inherited value.
        Bundle extras = getIntent().getExtras();
        if (extras!=null) {
            currentMode=extras.getInt("currentMode");
        }

        Log.i(TAG, "currentMode "+currentMode);

        mobileServiceId = AppUtils.getPreference(this, "mobileServiceId");
        landlineServiceId = AppUtils.getPreference(this, "landlineServiceId");
        broadbandServiceId = AppUtils.getPreference(this, "broadbandServiceId");

        // This local shadows the serviceId field, which keeps the service of the last add or
        // remove. Any mode other than 1 or 3 keeps the mobile id and title.
        String serviceId=mobileServiceId;

        String title = "MOBILE BOLT-ONS";

        // Mode 1 is home phone, mode 3 is broadband
        if (currentMode==1) {
            serviceId=landlineServiceId;
            title = "HOME PHONE BOLT-ONS";
        } else {
            if (currentMode==3) {
                serviceId=broadbandServiceId;
                title = "BROADBAND BOLT-ONS";
            }
        }

        final TextView page_title = findViewById(R.id.boltons_title);
        if (page_title!=null) {
            page_title.setText(title);
        }

        TextView textView = findViewById(R.id.boltons_serviceIdentifier);
        // Stays empty until the list reply supplies serviceExternalId from its first entry.
        textView.setText("");

        // The TaskCompleted cast routes this reply to taskCompleted.
        fetchBoltOns = new FetchArrayTask((TaskCompleted) this, "boltOn/list?serviceInternalId=" + serviceId+"&"+MarsClient.getCredentials(this));
        fetchBoltOns.execute();

    }


    public void taskCompleted(String action) {

        // Convert bolt-on list data to array list

        progress.setVisibility(View.GONE);

        // Reads whichever fetch fetchBoltOns holds: the list on resume, or the add/remove reply
        // when called from addRemoveFetchCompleted.
        boltons = fetchBoltOns.getArray();

        int count=boltons.length();

        // With no entries, the list view is left as it was.
        if (count==0) return;

        final ListView list = findViewById(R.id.listview);

        final ArrayList<BoltOnItem> items = new ArrayList<BoltOnItem>();

        TextView textView;
        BoltOnItem item;

        JSONObject jsonObject;


        // Formats with exactly two decimals, so a price of 5.5 becomes "5.50" and is shown after a
        // pound sign.
        DecimalFormat twoDecimalPlaces = new DecimalFormat();
        twoDecimalPlaces.setMaximumFractionDigits(2);
        twoDecimalPlaces.setMinimumFractionDigits(2);

        String amount;

        try {

            for (int i=0; i<count; i++) {

                jsonObject = boltons.getJSONObject(i);

                // The service identifier comes from the first entry only.
                if (i==0) {

                    textView = findViewById(R.id.boltons_serviceIdentifier);
                    if (textView!=null) textView.setText(jsonObject.getString("serviceExternalId"));

                }

                item=new BoltOnItem();

                item.offerId=jsonObject.getString("offerId");
                item.title=jsonObject.getString("displayValue");

                amount=twoDecimalPlaces.format(jsonObject.getDouble("price"));

                item.price="\u00a3"+amount;
                item.description=jsonObject.getString("narrative");
                item.buttonText=jsonObject.getString("actionText");
                item.serviceInternalId=jsonObject.getString("serviceInternalId");
                item.state=jsonObject.getInt("state");
                item.parentactivity=this;

                items.add(item);

            }
        } catch (Exception e) {

        }

        // The loop stops at the first entry that cannot be read, and the rows built before it are
        // still shown.
        final BoltOnArrayAdaptor adapter = new BoltOnArrayAdaptor(this, items);

        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // Storing the position and notifying makes the tapped row's body expand while
                // every other row collapses on redraw.
                adapter.setSelected(position);
                adapter.notifyDataSetChanged();

            }
        });

    }

    
    /**
     * Stores the item and action code in static fields, then shows a Yes/No dialog. Yes dispatches
     * on the code through thisClass; No only closes the dialog. A second call before Yes is
     * pressed replaces the stored item.
     */
    public static void showChooser(String title,String message,BoltOnItem item,int actionstatus) {


        state=actionstatus;
        itemselected=item;

        AlertDialog alertDialog = new AlertDialog.Builder(thisClass)
                .setTitle(Html.fromHtml("<font color='#0037B374'   >"+title+"</font>"))
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 2 adds the bolt-on, 6 removes it
                        if (state==2) {
                            ((BoltOnActivity)thisClass).addBoltOn(itemselected);
                        } else {
                            if (state==6) {
                                ((BoltOnActivity)thisClass).removeBoltOn(itemselected);
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();


        // The title view is looked up by the platform's "alertTitle" name, which may not exist,
        // hence the null check.
        TextView textView = alertDialog.findViewById(thisClass.getResources().getIdentifier("alertTitle", "id", "android"));
        if(textView != null){
            textView.setTextColor(thisClass.getResources().getColor (R.color.jt_blue));
        }

        TextView txtmessage = alertDialog.findViewById(android.R.id.message);
        // The message here is 10sp, against 12 in showInfo.
        txtmessage.setTextSize( 10 );

        Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        nbutton.setTextSize(16);
        nbutton.setTextColor(thisClass.getResources().getColor (R.color.jt_blue));
        Button nbutton1 = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton1.setTextSize(16);
        nbutton1.setTextColor(thisClass.getResources().getColor (R.color.jt_blue));
    }

    
    /**
     * Returns silently on a blank offerId or a null or empty array. Otherwise it finds each entry
     * whose offerId matches and acts on its state.
     */
    public void checkBoltOns(FetchArrayTask fetchTask,String offerId) {
        if (offerId==null || offerId.trim().length()==0) {
            return;
        }

        boltons = fetchTask.getArray();

        if (boltons==null) return;

        int count=boltons.length();

        if (count==0) return;

        JSONObject jsonObject;

        try {
            for (int i=0; i<count; i++) {

                jsonObject = boltons.getJSONObject(i);

                String offer = jsonObject.getString("offerId");


                if (offer.equals(offerId)) {

                    int actionstate = jsonObject.getInt("state");

                    System.out.println("Monitor bolt-on state "+actionstate);

                    // State 2 means the request is still processing.
                    if (actionstate==2) {
                        // still processing: record the request for BoltOnAlert, which follows it until it ends
                        String request = requested.state==1 ? "add" : "remove";
                        AppUtils.setPreference(this, request+"OfferId", offerId);
                        AppUtils.setPreference(this, request+"ServiceId", serviceId);
                        // BoltOnAlert takes over, following the requested item. The loop stops
                        // here, so the keys just set are not cleared below.
                        boltonalert = new BoltOnAlert(120000, 10000, this, requested);
                        break;


                    }
                    else {

                        // Other states use the server's actionText and narrative unless one of the
                        // checks below overrides them.
                        String title = jsonObject.getString("actionText");
                        String message = jsonObject.getString("narrative");

                        // State 1 after a request means the offer is addable again, and it is
                        // reported as a failed add.
                        if (actionstate==1) {
                            message = "We could not add your bolt-on. Please call our customer service team for assistance on +441632960000 (Mon-Sat) 8am-5pm.";
                            title = "Error adding Bolt-On";
                        }

                        // States 3, 5 and 10 are all reported as a successful add, using the
                        // entry's displayValue.
                        if (actionstate==3 || actionstate==5 || actionstate==10) {
                            message = "Your "+jsonObject.getString("displayValue")+" has been added to your account. The charge will appear on your next bill.";
                            title = "Bolt-On Added";
                        }

                        // The dialog's OK button calls refresh, which reloads the list.
                        showInfo(BoltOnActivity.this, title, message);
                    }


                }
                // These lines run for every entry the loop reaches, matching or not. So all four
                // keys end up null unless a state-2 match broke out first.
                AppUtils.setPreference(this, "addOfferId", null);
                AppUtils.setPreference(this, "addServiceId", null);
                AppUtils.setPreference(this, "removeOfferId", null);
                AppUtils.setPreference(this, "removeServiceId", null);

                serviceId = serviceId;
                this.offerId = offerId;

            }
        } catch (Exception e) {
            // a reply that can't be read gets the error of an empty one
            if (requested!=null && requested.state==5) {
                showInfo(BoltOnActivity.this, "Error removing Bolt-On", "We could not remove your bolt-on. Please call our customer service team for assistance on +441632960000 (Mon-Sat) 8am-5pm.");
            } else {
                showInfo(BoltOnActivity.this, "Error adding Bolt-On", "We could not add your bolt-on. Please call our customer service team for assistance on +441632960000 (Mon-Sat) 8am-5pm.");
            }
        }
    }
    /**
     * Builds the dialog and looks up colours from the given activity, and its OK button always
     * calls refresh.
     */
    public void showInfo(Activity parentactivity,String title,String message) {

        AlertDialog alertDialog =new AlertDialog.Builder(parentactivity)
                .setTitle(Html.fromHtml("<font color='#0037B374'   >"+title+"</font>"))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        refresh();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();

        TextView textView = alertDialog.findViewById(parentactivity.getResources().getIdentifier("alertTitle", "id", "android"));

        if(textView != null){
            textView.setTextColor(parentactivity.getResources().getColor (R.color.jt_blue));
        }
        TextView txtmessage = alertDialog.findViewById(android.R.id.message);
        txtmessage.setTextSize( 12 );

        Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        nbutton.setTextSize(16);
        // The positive button is drawn as white text on green.
        nbutton.setTextColor(parentactivity.getResources().getColor (R.color.jt_white));
        nbutton.setBackgroundColor(parentactivity.getResources().getColor (R.color.jt_green2));

    }



}
