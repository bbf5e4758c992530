/*
 * Lists the handset purchases for the service chosen in a spinner. onResume fills the spinner with
 * external identifiers and restores the last choice. Selecting an item saves it and calls refresh,
 * which resolves an internal id and starts an HttpGetTask. httpGetCompleted parses the results
 * into HandsetItem rows for the list. refresh returns early while an earlier fetch is still
 * running, so only one fetch runs at a time.
 */
package je.hollis.jtapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import je.hollis.jtapp.services.AppUtils;
import je.hollis.jtapp.services.HttpGetCompleted;
import je.hollis.jtapp.services.HttpGetTask;
import je.hollis.jtapp.services.MarsClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandsetActivity extends MainActivity implements HttpGetCompleted {
	private static final String TAG = "HandsetActivity";
    /**
     * Stays null until the spinner reports a selection; until then refresh uses the stored
     * mobileServiceId preference.
     */
    String serviceNumber = null;
	HttpGetTask fetchDevices;
    /**
     * Used inside anonymous listeners, where this refers to the listener instead of the activity.
     */
    final Activity thisActivity = this;
    SwipeRefreshLayout swipeLayout;

    /**
     * Posting with zero delay runs the body on a later pass of the main loop. It clears the
     * pull-to-refresh indicator before fetching.
     */
    public void onRefresh() {
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(false);
                refresh();
            }
        }, 0);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        inflater.inflate(R.layout.activity_handset, frameLayout);

		Spinner spinner = findViewById(R.id.device_serviceIdentifier);
		spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Child 0 is the view showing the current choice; it can be null before layout,
				// which is why it is checked.
				TextView selectedView = (TextView) parent.getChildAt(0);
				if (selectedView != null)
					selectedView.setTextColor(Color.WHITE);
				serviceNumber = parent.getItemAtPosition(position).toString();
                // The label is stored as shown so that onResume can find it again with
                // adapter.getPosition.
                AppUtils.setPreference(thisActivity, "serviceSpinner", serviceNumber);
				refresh();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		findViewById(R.id.jt_shop_button).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.jtglobal.com"));
				startActivity(browserIntent);
			}});
	}

	private void refresh() {
		// Returns while a previous fetch exists and is not FINISHED, so repeated selections or
		// refreshes never start a second request.
		if (fetchDevices != null && fetchDevices.getStatus() != AsyncTask.Status.FINISHED )
			return;
		String internalId = null;
		if (serviceNumber != null) {
			// Tries the type codes "1", then "20003", then "10000"; the first one that gives a
			// non-null id is used.
			internalId = AppUtils.getInternalIdentifier(this, serviceNumber, "1");
			if (internalId == null)
				internalId = AppUtils.getInternalIdentifier(this, serviceNumber, "20003");
			if (internalId == null)
				internalId = AppUtils.getInternalIdentifier(this, serviceNumber, "10000");
		} else {
			internalId = AppUtils.getPreference(this, "mobileServiceId");
		}
		// Without an id nothing is fetched, and the progress indicator stays hidden.
		if (internalId == null)
			return;
		// Shown here and hidden at the start of httpGetCompleted.
		progress.setVisibility(View.VISIBLE);
		fetchDevices = new HttpGetTask(this, "devicePurchase/list?serviceInternalId=" + internalId +
				"&" + MarsClient.getCredentials(this));
		fetchDevices.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mFirebaseAnalytics.logEvent("screen_view", MainActivity.calcBundle4Analytics(TAG));
		Log.i(TAG, "onResume()");
		setTitle(getTitle());

		ArrayList<String> serviceNumbers = new ArrayList<String>();
		// Type 2 identifiers come first in the spinner, followed by the type 1 identifiers
		// appended below.
		ArrayList<String> serviceIds     = AppUtils.getExternalIdentifiers(this, 2);
		ArrayList<String> homeIds        = AppUtils.getExternalIdentifiers(this, 1);
		serviceIds.addAll(homeIds);
		Spinner spinner = findViewById(R.id.device_serviceIdentifier);
		Log.i(TAG, "External Identifiers:" + serviceIds.size() );
		// With no identifiers the spinner is disabled, and refresh can only use the stored
		// preference.
		if (serviceIds.size() < 1 )
			spinner.setEnabled(false);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, serviceIds);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
        String savedSelection = AppUtils.getPreference(this, "serviceSpinner");
        // The selection listener set in onCreate then saves the choice and calls refresh.
        if (savedSelection != null)
            spinner.setSelection(adapter.getPosition(savedSelection));
	}

    @Override
    public void httpGetCompleted(HttpGetTask fetchDevices) {
		// Hidden before any parsing, so it goes away for error statuses and JSON failures too.
		progress.setVisibility(View.GONE);
		try {
			int status = fetchDevices.jsonObject.getInt("status");
			// A status other than 200 shows a toast and leaves the current list as it is.
			if ( status != 200 )  {
                MarsClient.makeToast(this, status);
				return;
			}
			Log.i(TAG,  fetchDevices.jsonObject.toString());
			JSONArray devices = fetchDevices.jsonObject.getJSONArray("results");
			int size = devices.length();
			ListView handsetList = findViewById(R.id.handset_list);
			ArrayList<HandsetItem> handsets = new ArrayList<HandsetItem>();
			// Items keep the server's order. A missing key throws JSONException, which drops the
			// whole batch and keeps the old adapter.
			for (int i=0; i < size; i++) {
				JSONObject object = devices.getJSONObject(i);
				HandsetItem item = new HandsetItem();
				item.model     = object.getString("model");
				item.startDate = object.getString("startDate");
				item.payment   = object.getString("payment");
				item.endDate   = object.getString("endDate");
				handsets.add(item);
			} // TODO: need to sort/order
			// A new adapter replaces the old one on each successful fetch.
			handsetList.setAdapter(new HandsetArrayAdaptor(this, handsets));
		} catch (JSONException e) {
			Log.w(TAG, e);
		}
	}

}
