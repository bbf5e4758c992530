/*
 * Lists the service numbers of stored subscriptions that belong to the current mode. A tap saves
 * that subscription's internal id as the chosen service for the mode and starts the calling
 * activity. Subscriptions are read from preferences: subCount, plus subIntId, subExtId and
 * subExtIdType suffixed with an index from 0. Mode 1 matches type "10000", mode 2 matches "1" and
 * mode 3 matches "20003". onResume sets currentMode and callerClass from the intent extras and
 * rebuilds the list, and the click handler depends on both.
 */
package je.hollis.jtapp;

import android.app.Activity;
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

public class PickListActivity extends MainActivity {
    private static final String TAG = "PickListActivity";
    /**
     * Resolved in onResume from the caller extra and stays null if that class cannot be found.
     */
    Class callerClass = null;
    ListView listview;
    ArrayList<String> list;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getLayoutInflater().inflate(R.layout.activity_pick_list, frameLayout);
        final Activity thisActivity = this;

        listview = findViewById(R.id.picklist);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                String item = (String ) parent.getItemAtPosition(position);

                /********************************************************************************
                 * Determine the service id from the item picked
                 ********************************************************************************/
                int subCount = Integer.parseInt(AppUtils.getPreference(thisActivity, "subCount"));
                String extId, extIdType, intId;
                for (int i = 0; i < subCount; i++) {
                    intId = AppUtils.getPreference(thisActivity, "subIntId" + i);
                    extId = AppUtils.getPreference(thisActivity, "subExtId" + i);
                    extIdType = AppUtils.getPreference(thisActivity, "subExtIdType" + i);
                    // The nested conditional maps the mode to its type code. The loop does not
                    // stop at a match, so duplicate matches are all written and the last one wins.
                    // Any mode other than 1 to 3 compares against "20003", but the switch has no
                    // case for it, so nothing is saved.
                    if (item.equals(extId) && extIdType.equals(currentMode == 1 ? "10000" : currentMode == 2 ? "1" : "20003")) {
                        /* found an entry for this service number */
                        switch (currentMode) {
                            case 1:
                                AppUtils.setPreference(thisActivity, "landlineServiceId", intId);
                                break;
                            case 2:
                                AppUtils.setPreference(thisActivity, "mobileServiceId", intId);
                                break;
                            case 3:
                                AppUtils.setPreference(thisActivity, "broadbandServiceId", intId);
                                break;
                        }
                    }
                }

                // Starts the caller as a new activity and passes the mode on.
                Intent intent = new Intent(PickListActivity.this,callerClass);
                intent.putExtra("currentMode", currentMode);
                startActivity(intent);

            }
        });

    }

    protected void onResume() {
        super.onResume();

        mFirebaseAnalytics.logEvent("screen_view", calcBundle4Analytics("PickListActivity"));

        // determine calling activity and the currentmode
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt gives 0 when the extra is absent, and mode 0 matches no type, which leaves
            // the list empty.
            currentMode = extras.getInt("currentMode");

            // The caller extra is a class name without its package, so "X" resolves to
            // je.hollis.jtapp.X.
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

        String extId, extIdType, intId;
        int subCount = Integer.parseInt(AppUtils.getPreference(PickListActivity.this, "subCount"));
        for (int i = 0; i < subCount; i++) {
            intId = AppUtils.getPreference(PickListActivity.this, "subIntId" + i);
            extId = AppUtils.getPreference(PickListActivity.this, "subExtId" + i);
            extIdType = AppUtils.getPreference(PickListActivity.this, "subExtIdType" + i);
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
     * Gives each row an id equal to the position of its text in the initial list. A duplicate text
     * maps to its last position, because later puts overwrite earlier ones.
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
            // The id depends on the row's text, not the position asked for.
            return mIdMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }
}
