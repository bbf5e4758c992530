/*
 * Shows shared-data offers and account subscribers, and lets the user request a change. onResume
 * sends sharedData/list for the stored account number. httpGetCompleted handles both that reply
 * and sharedData/setup replies, telling them apart by action prefix. The list reply fills two
 * ListViews through their adapters, and tapping an entry opens a yes/no dialog that carries the
 * entry's request string. Yes sends sharedData/setup with that string and calls onResume again, so
 * the list is fetched anew while the setup reply later shows its message.
 */
package je.hollis.jtapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import je.hollis.jtapp.services.AppUtils;
import je.hollis.jtapp.services.HttpGetCompleted;
import je.hollis.jtapp.services.HttpGetTask;
import je.hollis.jtapp.services.MarsClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataShareActivity extends MainActivity implements HttpGetCompleted {
    String TAG = "DataShareActivity";
    /**
     * Kept so the anonymous dialog listeners can reach the activity, since inside them this refers
     * to the listener.
     */
    final DataShareActivity thisActivity = this;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getLayoutInflater().inflate(R.layout.activity_data_share, frameLayout);
    }
    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, MainActivity.calcBundle4Analytics(TAG));
        Log.i(TAG, "onResume()");
        this.setTitle(this.getTitle());
        progress.setVisibility(View.VISIBLE);
        // accountNumber is the preference saved by the dashboard's account step; credentials are
        // appended after it.
        String accountUrl = "sharedData/list?" + "accountInternalId="
                + AppUtils.getPreference(this, "accountNumber")+ "&" + MarsClient.getCredentials(this);
        HttpGetTask listOffers = new HttpGetTask(this, accountUrl, HttpGetTask.NO_CACHE);
        listOffers.execute();
    }
    public void httpGetCompleted(HttpGetTask httpGetTask) {
        // The spinner is hidden for every reply, list or setup, before any parsing.
        progress.setVisibility(View.GONE);
        try {
            JSONObject result = httpGetTask.jsonObject;
            int statusCode = result.getInt("status");
            // Any status other than 200 is reported through MarsClient.makeToast, and nothing else
            // on screen changes.
            if (statusCode != 200) {       // Somethings Gone wrong
                MarsClient.makeToast(this, statusCode);
                return;
            }
            String data;
            JSONObject lineView;
            Log.i(TAG, httpGetTask.action);
            Log.i(TAG, httpGetTask.jsonObject.toString());
            // A setup reply only shows its optional message and never rebuilds the lists.
            if (httpGetTask.action.startsWith("sharedData/setup")) {
                lineView = httpGetTask.jsonObject;
                if (lineView.has("message")) {
                    data = lineView.getString("message");
                    AppUtils.showInfo(this, "Shared Data", lineView.getString("message"));
                }
                return;
            }
            // get offers
            data = "offers";
            // A missing key in any entry throws and skips everything after it, so the offers list
            // can end up set while the subscriber list is not.
            JSONArray rArray = httpGetTask.jsonObject.getJSONArray(data);
            int rSize = rArray.length();
            ListView rList = findViewById(R.id.offer_list); //Associate layout view.
            ArrayList<ShareOfferItem> shareOfferList = new ArrayList<>();
            ShareOfferItem item;
            for (int i = 0; i < rSize; i++) {
                lineView = rArray.getJSONObject(i);
                item = new ShareOfferItem();
                // Offer entries map name to dataAmount, price to dataCost and action to text, and
                // copy state, message and request as they are.
                item.dataAmount = lineView.getString("name");
                item.dataCost = lineView.getString("price");
                item.text = lineView.getString("action");
                item.state = lineView.getInt("state");
                item.message = lineView.getString("message");
                item.request = lineView.getString("request");
                shareOfferList.add(item);
            }

            ShareOfferArrayAdaptor adaptor;
            adaptor = new ShareOfferArrayAdaptor(this, shareOfferList);

            rList.setAdapter(adaptor);
            rList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    // Offer entries can be selected whatever their state, unlike subscriber
                    // entries.
                    final ShareOfferItem item = (ShareOfferItem) parent.getItemAtPosition(position);
                    Log.i(TAG, "onItemClick " + item.message);
                    messageBox(item.message, item.request);
                }
            });
            // get subscribers
            data = "subscribers";
            rArray = httpGetTask.jsonObject.getJSONArray(data);
            rSize = rArray.length();
            rList = findViewById(R.id.msisdn_list); //Associate layout view.
            ArrayList<ShareSubscriberItem> shareSubscriberList = new ArrayList<>();
            ShareSubscriberItem subscriberitem;
            for (int i = 0; i < rSize; i++) {
                lineView = rArray.getJSONObject(i);
                subscriberitem = new ShareSubscriberItem();
                // A subscriber's number comes from msisdn and is stored as serviceExternalId.
                subscriberitem.serviceExternalId = lineView.getString("msisdn");
                subscriberitem.price = lineView.getString("price");
                subscriberitem.text = lineView.getString("action");
                subscriberitem.state = lineView.getInt("state");
                subscriberitem.message = lineView.getString("message");
                subscriberitem.request = lineView.getString("request");
                shareSubscriberList.add(subscriberitem);
            }

            ShareSubscriberArrayAdaptor subscriberAdaptor;
            subscriberAdaptor = new ShareSubscriberArrayAdaptor(this, shareSubscriberList);

            rList.setAdapter(subscriberAdaptor);
            rList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    final ShareSubscriberItem item = (ShareSubscriberItem) parent.getItemAtPosition(position);
                    if (item.state == 3)   // state 3 entries are not selectable
                        return;
                    Log.i(TAG, "onItemClick " + item.message);
                    messageBox(item.message, item.request);
                }
            });
        } catch (JSONException e) {
            Log.w(TAG,e);
        }
    }
    /**
     * Builds and shows the confirmation dialog; the request string passes into the setup URL
     * unchanged.
     */
    private void messageBox(String sMessage, final String passToListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(thisActivity)
                .setTitle(Html.fromHtml("<font color='#0037B374'   >Shared Data</font>"))
                .setMessage(sMessage + "\n")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String request = passToListener;
                        progress.setVisibility(View.VISIBLE);
                        System.out.println("Shared Data Request:" + request);
                        // The request string is appended as raw query text, before the
                        // credentials.
                        String accountUrl = "sharedData/setup?" +  request
                                + "&" + MarsClient.getCredentials(thisActivity);
                        HttpGetTask planAmend = new HttpGetTask(thisActivity, accountUrl, HttpGetTask.NO_CACHE);
                        planAmend.execute();
                        // The list reload starts straight after the setup request, without waiting
                        // for its reply, so the two replies can arrive in either order.
                        onResume();   // Refresh the screen
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    // do nothing
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
        // The dialog's views are looked up after show(), when they exist. Both buttons get the
        // same size and colours, and the no button gets a 20-pixel right margin.
        TextView textView = alertDialog.findViewById(android.R.id.message);
        textView.setTextSize(16);
        int jtWhite = ResourcesCompat.getColor(thisActivity.getResources(), R.color.jt_white, null);
        int jtGreen = ResourcesCompat.getColor(thisActivity.getResources(), R.color.jt_green2, null);
        Button yesButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        yesButton.setTextSize(16);
        yesButton.setTextColor(jtWhite);
        yesButton.setBackgroundColor(jtGreen);
        Button noButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        noButton.setTextSize(16);
        noButton.setTextColor(jtWhite);
        noButton.setBackgroundColor(jtGreen);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 20, 0);
        noButton.setLayoutParams(params);
    }
}
