/*
 * Turns a list of HandsetItem records into rows showing the model, end date and monthly payment.
 * The start date is not displayed.
 */
package je.hollis.jtapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class HandsetArrayAdaptor extends ArrayAdapter<HandsetItem> {
  private static final String TAG = "HandsetArrayAdaptor";
	private final Activity activity;
	private final ArrayList<HandsetItem> devices;
	
    public HandsetArrayAdaptor(Activity context, ArrayList<HandsetItem> devices) {
        super(context, R.layout.device_item, devices);
        this.activity = context;
        this.devices = devices;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Inflates a new handset_item row on every call; convertView is not reused.
    	View rowView =
    			( (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ).inflate(R.layout.handset_item, parent, false);
    	TextView textView = rowView.findViewById(R.id.model);
    	textView.setText(devices.get(position).model);
    	textView = rowView.findViewById(R.id.end_date);
    	textView.setText(devices.get(position).endDate);
    	textView = rowView.findViewById(R.id.monthly_payment);
    	// The payment string is shown exactly as received, with no formatting.
    	textView.setText(devices.get(position).payment);
    	return rowView;
    }
}
