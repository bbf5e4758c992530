package je.hollis.jtapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;

// Shows the String[] extra "list" under the extra "title" and returns the pick
// (RESULT_OK) in the extra named by "resultName".
public class PickStringActivity extends Activity {
    private static final String TAG = "PickStringActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        final String resultName = extras.getString("resultName");
        setTitle(extras.getString("title"));

        ListView listview = new ListView(this);
        listview.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, extras.getStringArray("list")));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = (String) parent.getItemAtPosition(position);
                Log.i(TAG, resultName + " is " + item);

                Intent intent = new Intent();
                intent.putExtra(resultName, item);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        setContentView(listview);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ((AccountApp) getApplication()).getDefaultFirebaseAnalytics().logEvent(
                FirebaseAnalytics.Event.SCREEN_VIEW, MainActivity.calcBundle4Analytics(TAG));
    }
}
