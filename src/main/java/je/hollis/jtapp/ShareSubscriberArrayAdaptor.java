/*
 * Turns a list of ShareSubscriberItem into share_msisdn_item rows, each showing the service
 * number, the price, and the item's text on both a button view and an action view.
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

public class ShareSubscriberArrayAdaptor extends ArrayAdapter<ShareSubscriberItem> {
  String TAG = "ShareSubscriberArrayAdaptor";
  private final Activity            activity;
  private final ArrayList<ShareSubscriberItem> shareSubscriberItems;
  private int                       selected=0;


  public ShareSubscriberArrayAdaptor(Activity activity, ArrayList<ShareSubscriberItem> data) {
    // @param context – The current context.
    // @param resource– The resource ID for a layout file containing a TextView to use when instantiating views.
    // @param objects – The objects to represent in the ListView.
    super(activity, R.layout.share_msisdn_item, data);
    this.activity = activity;
    // The same list given to ArrayAdapter, so positions passed to getView index straight into it.
    shareSubscriberItems = data;
  }


  public void setSelected(int item) {
    // Only stores the index; getView does not read it.
    selected=item;
  }


  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View rowView = null;    // row view object
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // A new row is inflated on every call and convertView is ignored; false means the list view
    // does the attaching.
    rowView = inflater.inflate(R.layout.share_msisdn_item, parent, false);

    TextView msisdn = rowView.findViewById(R.id.msisdn);
    msisdn.setText(shareSubscriberItems.get(position).serviceExternalId);
    TextView data_cost = rowView.findViewById(R.id.data_cost);
    data_cost.setText(shareSubscriberItems.get(position).price);
    int state = shareSubscriberItems.get(position).state;
    TextView data_button = rowView.findViewById(R.id.data_button);
    data_button.setText(shareSubscriberItems.get(position).text);
    // State 3 makes the button INVISIBLE rather than GONE, so its space is kept and columns stay
    // aligned.
    data_button.setVisibility((state == 3) ? View.INVISIBLE : View.VISIBLE);
    TextView data_action = rowView.findViewById(R.id.data_action);
    data_action.setText(shareSubscriberItems.get(position).text);

    return rowView;
  }
}
