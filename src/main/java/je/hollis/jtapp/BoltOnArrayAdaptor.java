/*
 * Turns BoltOnItem objects into list rows showing name, price, narrative and an action label, with
 * only the selected row's body expanded. Tapping the action label opens a confirm dialog through
 * the static showChooser of BoltOnActivity or of BoltOnDirectActivity, depending on the hosting
 * activity.
 */
package je.hollis.jtapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import je.hollis.jtapp.services.FetchArrayTask;

public class BoltOnArrayAdaptor extends ArrayAdapter<BoltOnItem> {

    private static final String TAG="BoltOnArrayAdaptor";

    private final Activity context;

    FetchArrayTask fetchBoltOns;

    private final ArrayList<BoltOnItem> boltons;

    /**
     * Position whose body is expanded. It starts at 0, so the first row is open when the list
     * appears.
     */
    private int selected=0;

    public BoltOnArrayAdaptor(Activity context, ArrayList<BoltOnItem> boltons) {
        super(context, R.layout.bolton_item, boltons);

        this.context = context;
        this.boltons = boltons;

    }

    /**
     * Only stores the position; the caller must call notifyDataSetChanged for the rows to redraw.
     */
    public void setSelected(int which) {
        selected=which;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // Inflate a new row for the current item

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, and the recycled view passed in is not reused.
        View row = inflater.inflate(R.layout.bolton_item, parent, false);

        View body = row.findViewById(R.id.body);

        TextView textView;

        textView = row.findViewById(R.id.bolton_name);
        textView.setText(boltons.get(position).title);

        textView = row.findViewById(R.id.bolton_cost);
        textView.setText(boltons.get(position).price);

        textView = row.findViewById(R.id.bolton_narrative);
        textView.setText(boltons.get(position).description);

        textView = row.findViewById(R.id.bolton_action);
        textView.setText(boltons.get(position).buttonText);


        // Only states 1 and 5 react; in any other state the tap does nothing.
        textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // State 1 can be added, state 5 can be removed
                if ((boltons.get(position).state==1 ||
                        boltons.get(position).state==5))
                {
                    // isAdd is true for state 1 and false for state 5. It picks the dialog wording
                    // and the action code, 2 or 6.
                    boolean isAdd=false;

                    if (boltons.get(position).state==1) {
                        isAdd=true;
                    }

                    String title = boltons.get(position).title;

                    // Any host that is not a BoltOnActivity sends the tap to
                    // BoltOnDirectActivity's static showChooser.
                    if (context instanceof BoltOnActivity) {
                        if (isAdd) {
                            BoltOnActivity.showChooser("Add Bolt-On","Are you sure you want to add the " + title.trim() + " bolt-on?",boltons.get(position),2);
                        } else {
                            BoltOnActivity.showChooser("Remove Bolt-On","Are you sure you want to remove the " + title.trim() + " bolt-on?", boltons.get(position),6);
                        }
                    } else {
                        if (isAdd) {
                            BoltOnDirectActivity.showChooser("Add Bolt-On","Are you sure you want to add the " + title.trim() + " bolt-on?",boltons.get(position),2);
                        } else {
                            BoltOnDirectActivity.showChooser("Remove Bolt-On","Are you sure you want to remove the " + title.trim() + " bolt-on?", boltons.get(position),6);
                        }

                    }
                }

            }
        });

        LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)body.getLayoutParams();

        // Only the selected row's body gets WRAP_CONTENT. Every other body gets height 0, which
        // hides it while the rest of its row still shows.
        if (position==selected) {
            params.height=LinearLayout.LayoutParams.WRAP_CONTENT;
        } else {
            params.height=0;
        }

        body.setLayoutParams(params);

        return row;
    }
}
