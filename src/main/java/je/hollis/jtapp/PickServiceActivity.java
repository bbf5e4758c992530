/*
 * Shows the service numbers of stored subscriptions for the current mode, using the same
 * preference keys and type codes as PickListActivity: mode 1 is "10000", mode 2 is "1" and mode 3
 * is "20003". A tap hands the chosen number back to the activity that started this one and closes,
 * so callers must start it for a result. onResume sets currentMode and callerClass from the intent
 * extras and rebuilds the list before any tap is handled.
 */
package je.hollis.jtapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import je.hollis.jtapp.services.AppUtils;

public class PickServiceActivity extends MainActivity {
    private static final String TAG = "PickServiceActivity";
    /**
     * Used only as the target class of the result intent.
     */
    Class callerClass = null;
    ListView listview;
    ArrayList<String> list;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getLayoutInflater().inflate(R.layout.activity_pick_list, frameLayout);

        listview = findViewById(R.id.picklist);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                String item = (String ) parent.getItemAtPosition(position);
                Log.i(TAG, "Service number is " + item);

                // The result carries the mode and the picked number under "serviceNumber".
                // setResult must come before finish so the caller receives RESULT_OK.
                Intent intent = new Intent(PickServiceActivity.this,callerClass);
                intent.putExtra("currentMode", currentMode);
                intent.putExtra("serviceNumber", item);
                setResult(RESULT_OK, intent);
                finish();

            }
        });

    }

    protected void onResume() {
        super.onResume();

        mFirebaseAnalytics.logEvent("screen_view", calcBundle4Analytics("PickServiceActivity"));

        // determine calling activity and the currentmode
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Defaults to 0 when the extra is absent, which matches no type and leaves the list
            // empty.
            currentMode = extras.getInt("currentMode");

            // A bare class name from the extra, qualified with this package.
            String caller = "je.hollis.jtapp." + extras.getString("caller");
            Log.i(TAG, "Caller is " + caller);
            try {
                callerClass = Class.forName(caller);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        // From the list of subscriptions create a list of items we can pick from
        list = new ArrayList<String>();

        String extId, extIdType;
        // Integer.parseInt throws if subCount is missing or not a number.
        int subCount = Integer.parseInt(AppUtils.getPreference(this, "subCount"));
        for (int i = 0; i < subCount; i++) {
            extId = AppUtils.getPreference(this, "subExtId" + i);
            extIdType = AppUtils.getPreference(this, "subExtIdType" + i);
            if ((currentMode == 1) && (extIdType.equals("10000"))) {
                /* got a Landline subscription */
                list.add(extId);
            } else if ((currentMode == 2) && (extIdType.equals("1"))) {
                /* got a Mobile subscription */
                list.add(extId);
            } else if ((currentMode == 3) && (extIdType.equals("20003"))) {
                /* got a Broadband subscription */
                list.add(extId);
            }
        }

        final StableArrayAdapter adapter = new StableArrayAdapter(this,
                android.R.layout.simple_list_item_1, list);
        listview.setAdapter(adapter);

    }

    /**
     * Row ids come from each text's position in the initial list, and a duplicate text takes its
     * last position.
     */
    private class StableArrayAdapter extends ArrayAdapter<String> {

        HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

        public StableArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            for (int i = 0; i < objects.size(); ++i) {
                mIdMap.put(objects.get(i), i);
            }
        }

        @Override
        public long getItemId(int position) {
            String item = getItem(position);
            return mIdMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }
}
