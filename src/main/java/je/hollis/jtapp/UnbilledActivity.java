/*
 * Lists the unbilled usage of one selected service, filtered by usage type and sorted. Changing
 * the service spinner, changing the filter spinner or swiping down each calls refresh. refresh
 * resolves the service's internal identifier and starts a single HTTP request. httpGetCompleted
 * parses the reply, applies the filter, swaps phone targets for contact names when contacts may be
 * read, sorts the lines and installs the adapter. onResume rebuilds the service spinner and
 * restores the last chosen service.
 */
package je.hollis.jtapp;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import je.hollis.jtapp.services.AppUtils;
import je.hollis.jtapp.services.HttpGetCompleted;
import je.hollis.jtapp.services.HttpGetTask;
import je.hollis.jtapp.services.MarsClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Shows a list of the current period's unbilled usage,
 *  filtered by usage type and sorted.
 */
public class UnbilledActivity extends MainActivity implements HttpGetCompleted, OnRefreshListener {

	private static final String TAG = "UnbilledActivity";
	/**
	 * Codes compared with each result's "type" field. Voice accepts SECONDS or MINUTES, Text
	 * accepts SMS, and Data accepts OCTETS or KBYTES.
	 */
	static String SECONDS = "2";
	static String MINUTES = "120";
	static String KBYTES = "201";
	static String OCTETS = "3";
	static String SMS = "4";
	static String CURRENCY = "1";
	HttpGetTask fetchUnbilled;		// Downloads the list asynchronously

	final Activity thisActivity = this;
	SwipeRefreshLayout swipeLayout;
	String filter="All";
	String serviceNumber=null;		// The currently selected service number
	boolean canReadContacts=false;
	
	/**
	 * Caches contact lookups by target, including null answers, so each number is looked up at
	 * most once per activity.
	 */
	HashMap<String,String> contacts = new HashMap<String,String>();
	
	@Override
	public void onRefresh() {
		// Posting defers the work until the refresh callback has returned. The spinner indicator
		// is stopped at once, and the progress view shows the fetch instead.
		new Handler().postDelayed(new Runnable() {
			@Override public void run() {
				swipeLayout.setRefreshing(false);
				refresh();
			}
		}, 0);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set up our content which is going into the framelayout exposed by the base activity.
		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(R.layout.activity_unbilled, frameLayout);

		swipeLayout = findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);

		Log.i(TAG, "onCreate()");

		final Spinner servicePicker = findViewById(R.id.unbilled_serviceIdentifier);
		servicePicker.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Child 0 is the spinner's displayed item, which is recoloured white. The chosen
				// number is saved so that onResume can restore it.
				TextView tv = (TextView) parent.getChildAt(0);
				if (tv != null) {
					tv.setTextColor(Color.WHITE);
				}
				serviceNumber = parent.getItemAtPosition(pos).toString();
				AppUtils.setPreference(thisActivity, "serviceSpinner", serviceNumber);
				refresh();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		Spinner usageFilter = findViewById(R.id.usage_filter);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.usage_filter_list, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		usageFilter.setAdapter(adapter);
		usageFilter.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				TextView tv = (TextView) parent.getChildAt(0);
				if (tv != null) {
					tv.setTextColor(Color.WHITE);
				}
				filter = parent.getItemAtPosition(position).toString();
				refresh();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// This request code must match the case in onRequestPermissionsResult. Until permission is
		// granted, canReadContacts stays false and raw numbers are shown.
		int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1234;

		if (ContextCompat.checkSelfPermission(thisActivity,
				Manifest.permission.READ_CONTACTS)
				== PackageManager.PERMISSION_GRANTED) {
			canReadContacts=true;
		} else {
			// The callback method gets the result of the request.
			ActivityCompat.requestPermissions(thisActivity,
					new String[]{Manifest.permission.READ_CONTACTS},
					MY_PERMISSIONS_REQUEST_READ_CONTACTS);
		}


	}

	protected void refresh() {

		// Only one fetch runs at a time. A refresh during a fetch is dropped, but the filter is
		// read when the reply arrives, so the newest filter still applies.
		if(fetchUnbilled!=null) {
			if(fetchUnbilled.getStatus()!= android.os.AsyncTask.Status.FINISHED) {
				return;
			}
		}
		progress.setVisibility(View.VISIBLE);

		// Lookup order is type "1", then "20003" (skipped when the filter is Voice), then "10000".
		// With no service chosen, the stored "mobileServiceId" is used. If nothing resolves, no
		// request is made.
		String serviceId=null;
		if(serviceNumber != null) {
			serviceId = AppUtils.getInternalIdentifier( this, serviceNumber, "1" );
			if(serviceId == null) {
				if(! filter.equalsIgnoreCase("Voice")) {
					serviceId = AppUtils.getInternalIdentifier( this, serviceNumber, "20003" );
				}
			}
			if(serviceId == null) {
				serviceId = AppUtils.getInternalIdentifier( this, serviceNumber, "10000" );
			}
		} else {
			serviceId = AppUtils.getPreference(this,"mobileServiceId");
		}
		if(serviceId==null) {
			progress.setVisibility(View.GONE);
			return;
		}
		String qry= MarsClient.getCredentials(this);
		fetchUnbilled = new HttpGetTask(this,"unbilledUsage/list?serviceInternalId="+serviceId +"&"+qry);
		fetchUnbilled.execute();
	}

	protected void onResume() {
		super.onResume();
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, MainActivity.calcBundle4Analytics("UnbilledActivity"));
		Log.i(TAG, "onResume()");
		setTitle(getTitle());
		Bundle extras = getIntent().getExtras();
		if(extras!=null) {
			currentMode = extras.getInt("currentMode");
		}
		Log.i(TAG,"currentMode "+currentMode);
		ArrayList<String> identifiers = new ArrayList<String>();
		// Mode-2 identifiers come first, followed by mode-1 identifiers. The restored selection
		// reaches refresh through the spinner's onItemSelected listener.
		ArrayList<String> externalIdentifiers = AppUtils.getExternalIdentifiers(this,2);
		externalIdentifiers.addAll(AppUtils.getExternalIdentifiers(this,1));
		Spinner servicePicker = findViewById(R.id.unbilled_serviceIdentifier);
		Log.i(TAG,"External Identifiers:"+externalIdentifiers.size());
		if(externalIdentifiers.size() < 1 ) {
			servicePicker.setEnabled(false);
		}
		ArrayAdapter<String> serviceMenu = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, externalIdentifiers);
		serviceMenu.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		servicePicker.setAdapter(serviceMenu);


		String savedSelection = AppUtils.getPreference(this,"serviceSpinner");
		if(savedSelection!=null) servicePicker.setSelection(serviceMenu.getPosition(savedSelection));
	}

	// Callback with result for READ CONTACTS permission
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Empty result arrays mean the request was cancelled, which counts as a denial.
		switch (requestCode) {
			case 1234: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission was granted
					canReadContacts=true;

				} else {

					// permission denied
					canReadContacts=false;
				}
			}
		}
	}

	public void httpGetCompleted(HttpGetTask activityTask) {
		progress.setVisibility(View.GONE);
		try {
			// Any status other than 200 shows a toast and leaves the current list unchanged.
			int completionStatus = activityTask.jsonObject.getInt("status");
			if(completionStatus != 200) {
				MarsClient.makeToast(this, completionStatus);
				return;
			}
			JSONArray unbilled = activityTask.jsonObject.getJSONArray("results");
			
			int unbilledSize = unbilled.length();
			int unbilledBytes = unbilled.toString().length();
			Log.i(TAG, "JSON Stream is " + unbilledBytes + " bytes");
			long millis = System.currentTimeMillis();
			ListView listView= findViewById(R.id.unbilled_list);
			ArrayList<UnbilledItem> lines = new ArrayList<UnbilledItem>();
			for (int count = 0; count < unbilledSize; count++) {
				JSONObject aLine = unbilled.getJSONObject(count);
				String type = aLine.getString("type");
				// "all" accepts every line. Otherwise each clause is true unless its filter is
				// selected. With "Text", type "4" passes and type "3" fails. An unrecognised
				// filter name passes every line.
				if(filter.equalsIgnoreCase("all") || 
				  ((!filter.equalsIgnoreCase("Voice") || type.equals(SECONDS) || type.equals(MINUTES)) &&
				  (!filter.equalsIgnoreCase("Text") || type.equals(SMS)) &&
				  (!filter.equalsIgnoreCase("Data") || type.equals(OCTETS) || type.equals(KBYTES)))) {
					UnbilledItem line = new UnbilledItem();
					line.date = aLine.getString("transDt");
					String display = aLine.getString("display");
					String target = aLine.getString("target");
					// Clearing the target for data lines also skips the contact lookup below.
					if( type.equals(OCTETS) || type.equals(KBYTES)) target = ""; // Target is not interesting for data
					line.target=target;
					if(target.length() > 0 && canReadContacts) {
						String name;
						if(contacts.containsKey(target)) {
							name = contacts.get(target);
						} else {
							name = AppUtils.getContactName(this, target);
							contacts.put(target, name);
						}
						if (name != null) {
							// Assumes that display ends with the target and replaces that tail
							// with the contact name. With display "Call 12345", target "12345" and
							// name "Sam", the line reads "Call Sam".
							display = display.substring(0, display.length() - target.length()) + name;
						}
					}
					line.display = display;
					line.units = aLine.getString("units");
					line.charge = aLine.getString("charge");
					line.balanceId = aLine.getString("balId");
					line.type = aLine.getString("type");
					lines.add(line);
				}
			}
			// Order comes from UnbilledItem's own compareTo.
			Collections.sort(lines);
			listView.setAdapter(new UnbilledArrayAdaptor(this,lines));
			millis = System.currentTimeMillis() - millis;
			Log.i(TAG,"List built in "+millis+"ms");
		} catch (JSONException e) {
			// Malformed JSON is only logged, and the list keeps its previous contents.
			Log.w(TAG,e);
		} 
	}
}
