/*
 * Turns a list of DeviceItem records into rows, each with an underlined name and an on/off switch.
 * Toggling a switch is reported to the hosting activity, and the device id is carried in the
 * switch tag.
 */
package je.hollis.jtapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

public class DeviceArrayAdaptor extends ArrayAdapter<DeviceItem> {
  private static final String TAG = "DeviceArrayAdaptor";
	private final Activity context;
	private final ArrayList<DeviceItem> devices;
	private int  selected = 0;
	
    public DeviceArrayAdaptor(Activity context, ArrayList<DeviceItem> devices) {
        super(context, R.layout.handset_item, devices);
        this.context = context;
        this.devices = devices;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Inflates a new row on every call; convertView is not reused.
    	View rowView =
    			( (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ).inflate(R.layout.device_item, parent, false);
    	TextView textView = rowView.findViewById(R.id.device_name);
    	textView.setText( devices.get(position).name);
    	textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    	Switch onOffSwitch = rowView.findViewById(R.id.on_off);
		// The switch shows the opposite of enabled, so it is checked when the device is disabled.
		onOffSwitch.setChecked( ! (devices.get(position).enabled) );
		// The hosting activity must implement OnCheckedChangeListener, or this cast throws
		// ClassCastException.
		onOffSwitch.setOnCheckedChangeListener( (CompoundButton.OnCheckedChangeListener)context );
		// Lets the shared listener tell which device's switch was toggled.
		onOffSwitch.setTag( devices.get(position).id );
    	return rowView;
    }
}
