/*
 * Turns a list of unbilled usage items into list rows: each getView call inflates a new row from
 * the unbilled_item layout and fills its date, units, charge and target text from the item at that
 * position. The adapter keeps the same list reference it hands to ArrayAdapter, so both read the
 * same items.
 */
package je.hollis.jtapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class UnbilledArrayAdaptor extends ArrayAdapter<UnbilledItem>
{
	String TAG = "UnbilledArrayAdaptor";
	private final Activity activity;
	private final ArrayList<UnbilledItem>	 unbilled;
	private int selected = 0;

public void setSelected(int index)
{
    selected = index;
}

	
	public UnbilledArrayAdaptor(Activity activity, ArrayList<UnbilledItem> items)
	{
		super(activity, R.layout.unbilled_item, items);
		this.activity = activity;
		this.unbilled  = items;
	}
	
@Override
public View getView(int position, View view, ViewGroup parent)
{
    final LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	View rowView = inflater.inflate(R.layout.unbilled_item, parent, false);
	
	TextView dateView = rowView.findViewById(R.id.timestamp);
	dateView.setText(unbilled.get(position).date);

	TextView unitsView = rowView.findViewById(R.id.units);
	unitsView.setText(unbilled.get(position).units);

	TextView chargeView = rowView.findViewById(R.id.charge);
	chargeView.setText(unbilled.get(position).charge);
	// Any balance id other than 655 replaces the charge just set with a green FREE label; an item
	// with balance id 655 keeps its charge text.
	if (!unbilled.get(position).balanceId.equals("655"))
		{
		chargeView.setTextColor(Color.parseColor("#00CC00"));
		chargeView.setText("FREE");
		Log.i(TAG,"BalanceId=" + unbilled.get(position).balanceId);
		}
	
	// dateView is reused for the target view, which shows the item's display text, not its target
	// field.
	dateView = rowView.findViewById(R.id.target);
	dateView.setText(unbilled.get(position).display);
	
	return rowView;
}


}
