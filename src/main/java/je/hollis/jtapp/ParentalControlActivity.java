/*
 * Shows the devices on a chosen broadband service and sends their enable state and schedules back
 * to the server. onResume fills the service spinner, restores the last pick and calls refresh,
 * which starts a device/list HttpGetTask. httpGetCompleted either shows the message from a
 * device/setup reply or rebuilds deviceItems and the list. A row's switch, or an OK result from
 * ScheduleActivity, sends a device/setup request built from the item, with
 * AccountApp.currentDevice carrying the item between screens. refresh and switch changes start no
 * new request while the previous task of the same kind is still running.
 */
package je.hollis.jtapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;

import je.hollis.jtapp.services.AppUtils;
import je.hollis.jtapp.services.HttpGetCompleted;
import je.hollis.jtapp.services.HttpGetTask;
import je.hollis.jtapp.services.MarsClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentalControlActivity extends MainActivity
        implements HttpGetCompleted, SwipeRefreshLayout.OnRefreshListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Used both as the log tag and as the screen name logged to analytics in onResume.
     */
    private static final String TAG = "ParentalControlActivity";
    /**
     * Lets the anonymous spinner listener and httpGetCompleted pass this activity as a context.
     */
    final Activity thisActivity = this;
    /**
     * Filled in onResume; refresh reads its size, so it must be set before any refresh runs.
     */
    ArrayList<String> broadbandServices;
    /**
     * Kept so refresh can tell whether a list request is still running.
     */
    HttpGetTask fetchDevices;
    /**
     * Kept so onCheckedChanged can skip a switch change while a setup request is still running.
     */
    HttpGetTask updateDevice;
    SwipeRefreshLayout swipeLayout;
    /**
     * Sorted in httpGetCompleted and given to the adapter, so list positions index straight into
     * it.
     */
    ArrayList<DeviceItem> deviceItems;
    /**
     * The shown service number, or null when there are no broadband services.
     */
    String serviceNumber = null;

    static final int EDIT_DEVICE_REQUEST = 1;

    @Override
    public void onRefresh() {

        // A zero delay still posts refresh to run after this callback returns; the swipe spinner
        // is stopped at once and the progress view shows loading instead.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                swipeLayout.setRefreshing(false);
                refresh();
            }
        }, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates into frameLayout, which MainActivity provides.
        getLayoutInflater().inflate(R.layout.activity_parental_control, frameLayout);

        swipeLayout = findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);

        Log.i(TAG, "onCreate()");

        Spinner spinner = findViewById(R.id.broadband_service_identifier);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first child is the closed spinner's own text view; it can be null before
                // layout.
                TextView tv = (TextView) parent.getChildAt(0);
                if (tv != null) {
                    tv.setTextColor(Color.WHITE);
                }
                // The pick is stored under "serviceSpinner" so onResume can restore it.
                serviceNumber = parent.getItemAtPosition(position).toString();
                AppUtils.setPreference(thisActivity, "serviceSpinner", serviceNumber);
                refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Starts a device/list request for the current service; the result arrives in
     * httpGetCompleted.
     */
    private void refresh() {
        if (broadbandServices.size() == 0) {
            MarsClient.makeToast("No broadband service available");
            return;
        }
        // A list request that has not finished makes this call do nothing.
        if (fetchDevices != null && fetchDevices.getStatus() != AsyncTask.Status.FINISHED) return;
        progress.setVisibility(View.VISIBLE);
        String broadbandServiceId = null;
        // A spinner pick is mapped to its internal id; with no pick, the last stored
        // "broadbandServiceId" is used.
        if (serviceNumber != null) {
            broadbandServiceId = AppUtils.getInternalIdentifier(this, serviceNumber, "20003");
        } else {
            broadbandServiceId = AppUtils.getPreference(this, "broadbandServiceId");
        }
        if (broadbandServiceId == null) {
            // No task will report back, so the progress view is hidden here.
            progress.setVisibility(View.GONE);
            return;
        }
        String ipAddress = AppUtils.getLocalIpAddress();
        String credentials = MarsClient.getCredentials(this);
        fetchDevices = new HttpGetTask(this, "device/list?serviceInternalId=" + broadbandServiceId +
                "&ipAddress=" + ipAddress + "&" +
                credentials, HttpGetTask.NO_CACHE);
        fetchDevices.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW,
                MainActivity.calcBundle4Analytics(TAG));

        Log.i(TAG, "onResume()");

        setTitle(getTitle());

        broadbandServices = AppUtils.getExternalIdentifiers(this, 1);

        Spinner spinner = findViewById(R.id.broadband_service_identifier);
        Log.i(TAG, "spinner1=" + spinner);

        Log.i(TAG, "External Identifiers:" + broadbandServices.size());
        // An empty list leaves the spinner disabled, and the refresh below then shows a toast.
        if (broadbandServices.size() < 1) spinner.setEnabled(false);

        ArrayAdapter<String> spinner1Adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, broadbandServices);
        spinner1Adapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinner1Adapter);

        //  restore current values
        String current = AppUtils.getPreference(this, "serviceSpinner");
        Log.i(TAG, "current " + current);
        if (current != null && spinner1Adapter.getPosition(current) >= 0)   // another screen's pick may be a mobile
            spinner.setSelection(spinner1Adapter.getPosition(current));

        // With an empty adapter nothing can be selected, so the selection stays null.
        if (spinner.getSelectedItem() == null) spinner.setSelection(0);

        // no item is selected when there are no broadband services
        Object selected = spinner.getSelectedItem();
        serviceNumber = selected != null ? selected.toString() : null;

        refresh();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // While a setup request is running, the switch change is logged and not sent.
        if (updateDevice != null && updateDevice.getStatus() != AsyncTask.Status.FINISHED){
            Log.i(TAG, "onCheckedChanged() - updateDevice busy");
            return;
        }
        // The switch sits two levels below its row view, and the row's parent is the ListView; a
        // layout change here breaks this lookup.
        View vwParentRow = (View) button.getParent().getParent();

        ListView listView = (ListView) vwParentRow.getParent();
        final int position = listView.getPositionForView(vwParentRow);
        DeviceItem item = deviceItems.get(position);
        Log.i(TAG, "onCheckedChanged() " + item.name);

        // Toggle enable state
        item.enabled = !isChecked;

        // Keeps the shared current device pointing at the item being changed.
        AccountApp.currentDevice = item;

        // Spaces in names or times would otherwise break the query string.
        String parameters = item.getParameters();
        // spaces in the query are sent as '+'
        parameters = parameters.replace(" ", "+");

        // Shown until httpGetCompleted hides it for this task.
        progress.setVisibility(View.VISIBLE);
        updateDevice = new HttpGetTask(this, "device/setup?" + parameters + "&" +
                MarsClient.getCredentials(this), HttpGetTask.NO_CACHE);
        updateDevice.execute();
    }

    @Override
    public void httpGetCompleted(HttpGetTask task) {
        // Hidden for both request kinds, before any parsing.
        progress.setVisibility(View.GONE);

        Log.i(TAG, "httpGetCompleted " + task.toString());
        try {
            // A status other than 200 shows the server's title and message; if either field is
            // absent, the JSONException is logged instead.
            if (task.jsonObject.getInt("status") != 200){
                AppUtils.showInfo(this,
                        task.jsonObject.getString("title"),
                        task.jsonObject.getString("message"));
                return;
            }

            // Setup replies are told apart by their action prefix; they only show a message and
            // leave the list as it is.
            if (task.action.startsWith("device/setup")){
                String message = task.jsonObject.getString("message");
                AppUtils.showInfo(thisActivity, "Schedule", message);
                return;
            }

            // Each result must have every field read below; a missing or mistyped one throws, and
            // the exception is logged and ends the rebuild.
            JSONArray json = task.jsonObject.getJSONArray("results");
            int size = json.length();
            deviceItems = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                JSONObject ji = json.getJSONObject(i);
                DeviceItem item = new DeviceItem();
                item.id = ji.getLong("id");
                item.mac = ji.getString("macAddress");
                item.name = ji.getString("deviceName");
                item.enabled = ji.getBoolean("enabled");
                item.startTime1 = ji.getString("startTime1");
                item.endTime1 = ji.getString("endTime1");
                item.weekdays1 = ji.getString("weekdays1");
                item.startTime2 = ji.getString("startTime2");
                item.endTime2 = ji.getString("endTime2");
                item.weekdays2 = ji.getString("weekdays2");
                deviceItems.add(item);
            }
            // Sorting uses DeviceItem's own ordering; the adapter and onCheckedChanged both rely
            // on this order.
            Collections.sort(deviceItems);
            DeviceArrayAdaptor adaptor = new DeviceArrayAdaptor(this, deviceItems);
            ListView listView = findViewById(R.id.device_list);
            listView.setAdapter(adaptor);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item goes to ScheduleActivity through AccountApp.currentDevice, not
                    // through intent extras.
                    DeviceItem item = (DeviceItem) parent.getItemAtPosition(position);
                    Log.i(TAG, "onItemClick "+item.id);
                    Intent showContent = new Intent(ParentalControlActivity.this, ScheduleActivity.class);
                    AccountApp.currentDevice = item;
                    startActivityForResult(showContent, EDIT_DEVICE_REQUEST);
                }
            });
        } catch (JSONException e) {
            Log.w(TAG, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the edit request is sent; the item is read back from
        // AccountApp.currentDevice.
        if (requestCode == EDIT_DEVICE_REQUEST && resultCode == RESULT_OK) {
            DeviceItem item = AccountApp.currentDevice;
            // Update result on server
            String parameters = item.getParameters();
            // spaces in the query are sent as '+'
            parameters = parameters.replace(" ", "+");
            progress.setVisibility(View.VISIBLE);
            updateDevice = new HttpGetTask(this, "device/setup?" + parameters + "&" +
                    MarsClient.getCredentials(this), HttpGetTask.NO_CACHE);
            updateDevice.execute();
        } else {
            // Cancelled or unrelated results send nothing.
            Log.i(TAG, "onActivityResult() - ignored");
        }
    }
}
