package je.hollis.jtapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Lets the user edit the two weekly schedules (days plus start and end times) of the current device.
 */
public class ScheduleActivity extends MainActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private static final String TAG = "ScheduleActivity";  // for log statements
    /**
     * The first seven ids are schedule 1 from Monday to Sunday, and the next seven are schedule 2.
     * Index i maps to character i of weekdays1 + weekdays2, so this order must match those
     * strings.
     */
    private static final int[] weekdays = {R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday,R.id.sunday,
            R.id.monday2, R.id.tuesday2, R.id.wednesday2, R.id.thursday2, R.id.friday2, R.id.saturday2,R.id.sunday2};
    private DeviceItem device;
    private Spinner spinner1, spinner2, spinner3, spinner4;
    private ArrayAdapter<String> adapter1;
    private ArrayAdapter<String> adapter2;
    private ArrayAdapter<String> adapter3;
    private ArrayAdapter<String> adapter4;
    private ArrayList<String> times;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_schedule, frameLayout);

        Log.i(TAG, "onCreate()");

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Each day button gets a ninth of the screen width, so the seven buttons together take
        // 7/9. For example, at 1080 px each button is 120 px.
        int width = (int) (dm.widthPixels / 9.0f);

        // for each day in the week add an on-click-listener and set its width.
        for (int i=0; i<weekdays.length; i++) {
            TextView day = findViewById(weekdays[i]);
            day.setOnClickListener(this);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) day.getLayoutParams();
            params.width = width;
            day.setLayoutParams(params);
        }

        // build the list of times in 15 minute steps
        times = new ArrayList<>();
        // 24 hours × 4 steps gives 96 entries, 00:00 to 23:45, at indexes 0–95.
        for(int i=0; i < 24; i++ ) {
            for(int j=0; j < 60; j+=15) {
                // Zero-padding produces "HH:MM", the form of the device times that getPosition
                // looks up.
                times.add(((i<10)?"0":"")+i+":"+((j<10)?"0":"")+j);
            }
        }
        // 23:59 at index 96 stands for the end of the day. It is the highest value withinBounds
        // allows.
        times.add("23:59");

        spinner1 = findViewById(R.id.start_time);
        // Create an ArrayAdapter using the string array and a default spinner layout
        adapter1 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, times);
        // Specify the layout to use when the list of choices appears
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner1.setAdapter(adapter1);
        spinner1.setOnItemSelectedListener(this);

        spinner2 = findViewById(R.id.end_time);
        // Create an ArrayAdapter using the string array and a default spinner layout
        adapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, times);
        // Specify the layout to use when the list of choices appears
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner2.setAdapter(adapter2);
        spinner2.setOnItemSelectedListener(this);

        spinner3 = findViewById(R.id.start_time2);
        // Create an ArrayAdapter using the string array and a default spinner layout
        adapter3 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, times);
        // Specify the layout to use when the list of choices appears
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner3.setAdapter(adapter3);
        spinner3.setOnItemSelectedListener(this);

        spinner4 = findViewById(R.id.end_time2);
        // Create an ArrayAdapter using the string array and a default spinner layout
        adapter4 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, times);
        // Specify the layout to use when the list of choices appears
        adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner4.setAdapter(adapter4);
        spinner4.setOnItemSelectedListener(this);

        TextView clear = findViewById(R.id.clear_button);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear the schedules
                device.weekdays1 = "0000000";
                device.weekdays2 = "0000000";
                // update the UI
                for(int i = 0 ; i < weekdays.length; i++) {
                    setButtonState(weekdays[i], false);
                }
                // Resetting to 00:00–23:59 gives both schedules the whole day.
                spinner1.setSelection(adapter1.getPosition("00:00"));
                spinner2.setSelection(adapter2.getPosition("23:59"));
                spinner3.setSelection(adapter3.getPosition("00:00"));
                spinner4.setSelection(adapter4.getPosition("23:59"));

                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        TextView apply = findViewById(R.id.apply_button);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.logEvent("screen_view", MainActivity.calcBundle4Analytics(TAG));
        Log.i(TAG, "onResume()");

        // Initialise the user interface.
        setTitle(getTitle());

        // The device is read here rather than in onCreate. The click and selection handlers use
        // it, and onResume always runs before the user can interact.
        device = AccountApp.currentDevice;
        TextView deviceTitle = findViewById(R.id.device_name);
        deviceTitle.setText(device.name);

        // Each string must have seven characters of '0' or '1'. The combined string must be at
        // least 14 characters long, or substring throws.
        String weekdaysString = device.weekdays1 + device.weekdays2;
        // now update the selection on the buttons depending on the current state for the user
        for(int i = 0 ; i < weekdays.length; i++) {
            String str = weekdaysString.substring(i, i+1);
            setButtonState(weekdays[i], str.equals("1"));
        }
        // A time not in the list, meaning one not on a 15-minute step other than 23:59, gives
        // position -1.
        spinner1.setSelection(adapter1.getPosition(device.startTime1));
        spinner2.setSelection(adapter2.getPosition(device.endTime1));
        spinner3.setSelection(adapter3.getPosition(device.startTime2));
        spinner4.setSelection(adapter4.getPosition(device.endTime2));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        for(int i = 0 ; i < weekdays.length; i++) {
            if(weekdays[i] == id) {
                StringBuffer weekdays = new StringBuffer(device.weekdays1+device.weekdays2);
                String str = weekdays.substring(i, i+1);
                boolean selected = !(str.equals("1"));
                if(selected) {
                    weekdays.replace(i,i+1,"1");
                } else {
                    weekdays.replace(i,i+1,"0");
                }
                // Split back into the two seven-day schedules: the first 7 characters, then the
                // rest.
                device.weekdays1 = weekdays.substring(0,7);
                device.weekdays2 = weekdays.substring(7);
                setButtonState(this.weekdays[i], selected);
            }
        }
    }

    /**
     * Clamps a list index to the range 0..times.size()-1, which is 0..96.
     */
    private int withinBounds(int period) {
        if(period < 0) return 0;
        else if(period >= times.size()) return times.size()-1;
        else return period;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        switch (parent.getId()) {
            case R.id.start_time:
                // time in human terms
                device.startTime1 = (String) parent.getItemAtPosition(pos);
                // Keep the end after the start. If the end is at or before the new start, move it
                // one hour later (4 steps). For example, a start of 09:00 (index 36) moves the end
                // to 10:00 (index 40). A start of 23:30 (index 94) clamps the end to 23:59.
                int val = spinner2.getSelectedItemPosition();
                if(val <= pos) {
                    // Changing the other spinner fires its own onItemSelected, which records that
                    // time in the device. Because the order then holds, it does not adjust back.
                    spinner2.setSelection(withinBounds(pos+4), true);
                }
                break;
            case R.id.end_time:
                // time in human terms
                device.endTime1 = (String) parent.getItemAtPosition(pos);
                // This mirrors the start case. An end at or before the start pulls the start one
                // hour earlier, clamped at 00:00.
                val = spinner1.getSelectedItemPosition();
                if(val >= pos) {
                    spinner1.setSelection(withinBounds(pos-4), true);
                }
                break;
            case R.id.start_time2:
                // time in human terms
                device.startTime2 = (String) parent.getItemAtPosition(pos);
                val = spinner4.getSelectedItemPosition();
                if(val <= pos) {
                    spinner4.setSelection(withinBounds(pos+4), true);
                }
                break;
            case R.id.end_time2:
                // time in human terms
                device.endTime2 = (String) parent.getItemAtPosition(pos);
                val = spinner3.getSelectedItemPosition();
                if(val >= pos) {
                    spinner3.setSelection(withinBounds(pos-4), true);
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    /**
     * A selected day gets the filled background with white text, and an unselected day gets the
     * disabled background with grey text.
     */
    private void setButtonState(int id, boolean selected) {
        TextView day = findViewById(id);
        if(selected) {
            day.setBackgroundResource(R.drawable.small_rounded);
            day.setTextColor(ContextCompat.getColor(this, R.color.jt_white));
        } else {
            day.setBackgroundResource(R.drawable.small_rounded_disabled);
            day.setTextColor(ContextCompat.getColor(this, R.color.jt_grey_text));
        }
    }

    /**
     * Sets the text size of every TextView under rootView. It recurses only into nested
     * LinearLayouts, so other container types are skipped.
     */
    private void setTextViews(LinearLayout rootView, float size) {
        for(int i = 0; i < rootView.getChildCount(); i++) {
            View view = rootView.getChildAt(i);
            if(view instanceof TextView) {
                ((TextView)view).setTextSize(size);
            } else  {
                if(view instanceof LinearLayout) {
                    LinearLayout layout = (LinearLayout) view;
                    setTextViews(layout, size);
                }
            }
        }
    }
}
