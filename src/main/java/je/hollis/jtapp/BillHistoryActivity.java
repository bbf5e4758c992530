/*
 * Shows the user's bills: each resume requests invoice/list, and httpGetCompleted fills up to
 * billinglistlimit numbered rows of date, amount and outstanding text, newest first, each row
 * opening its bill PDF in BillViewPDFActivity. With MarsClient.phase3 set, a second layout is used
 * and addGraph draws the four newest charges as bars scaled to the largest charge. Row and bar
 * views are found by name, such as "bill_date3", through Resources.getIdentifier, so the layouts
 * need ids numbered from 1 up to those counts.
 */
package je.hollis.jtapp;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import je.hollis.jtapp.services.AppUtils;
import je.hollis.jtapp.services.HttpGetCompleted;
import je.hollis.jtapp.services.HttpGetTask;
import je.hollis.jtapp.services.MarsClient;
import je.hollis.jtapp.services.MyAppPreference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillHistoryActivity extends MainActivity implements HttpGetCompleted {

    private static final String TAG = "BillHistoryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MarsClient.phase3) {
            getLayoutInflater().inflate(R.layout.activity_bill_history2, frameLayout);
        } else {
            getLayoutInflater().inflate(R.layout.activity_bill_history, frameLayout);
        }
    }

    /**
     * Rows cleared and filled, and the highest row number looked up by name.
     */
    protected static Integer billinglistlimit = 12;

    @Override
    protected void onResume() {
        super.onResume();
        {
            Bundle bundle = MainActivity.calcBundle4Analytics("BillHistoryActivity");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
        this.setTitle(getTitle());
        // Hidden again at the start of httpGetCompleted, the error path included.
        progress.setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.accountNumber)).setText(MyAppPreference.getInstance().getAccountNumber());
        // The task calls httpGetCompleted on this activity and passes itself in.
        HttpGetTask task = new HttpGetTask(this, "invoice/list?" + MarsClient.getCredentials(this));
        task.execute();
    }

    @Override
    public void httpGetCompleted(HttpGetTask httpGetTask) {
        progress.setVisibility(View.GONE);
        // On error, the rows and graph keep whatever they showed before.
        if (httpGetTask.error())
            return;
        try {
            JSONArray jsonArray = httpGetTask.jsonObject.getJSONArray("results");
            int length = jsonArray.length();
            // An empty list still calls addGraph whatever phase3 says, which resets the bars to
            // blank labels and zero height.
            if (length == 0) {
                ((TextView)findViewById(R.id.bill_history_title)).setText("There are no bills to display");
                addGraph(httpGetTask);
                return;
            }

            Resources resource = getResources();
            String packageName = getPackageName();
            // Every row is blanked first so rows past the current list length do not keep text
            // from an earlier response.
            for (int i = 1; i <= billinglistlimit; i++) {
                TextView view = findViewById(resource.getIdentifier("bill_date"+i, "id", packageName));
                view.setText("");
                view = findViewById(resource.getIdentifier("bill_amount"+i, "id", packageName));
                view.setText("");
                view = findViewById(resource.getIdentifier("bill_outstanding"+i, "id", packageName));
                view.setText("");
            }
            // j is the number of rows filled, the smaller of limit and length: 15 bills fill 12
            // rows, 5 bills fill rows 1 to 5 and leave 6 to 12 blank.
            int j = billinglistlimit;
            if (billinglistlimit > length)
                j = length;

            // newest bills first
            for (int i = length - 1, k = 1; k <= j; k++, i--) {
                // Row k takes array index length-k, so the last entry goes in row 1; with 15
                // bills, rows 1 to 12 show indices 14 down to 3.
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                Log.i(TAG,jsonObject.toString());

                String billRefNo = jsonObject.getString("billRefNo");
                // Captured by the row's three click listeners, so tapping the date, amount or
                // outstanding cell opens the same bill's PDF.
                final String url = MarsClient.server + "invoice/pdf/"+billRefNo;

                TextView view = findViewById(resource.getIdentifier("bill_date"+k, "id", packageName));
                if (view != null) {
                    view.setText(jsonObject.get("statementDate").toString());
                    //listener for statementdate
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(BillHistoryActivity.this, BillViewPDFActivity.class);
                            intent.putExtra("url", url);
                            startActivity(intent);
                        }
                    });
                }

                view = findViewById(resource.getIdentifier("bill_amount"+k, "id", packageName));
                //listener for bill amount
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(BillHistoryActivity.this, BillViewPDFActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }
                });

                //listener for bill outstanding
                view = findViewById(resource.getIdentifier("bill_outstanding"+k, "id", packageName));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(BillHistoryActivity.this, BillViewPDFActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }
                });

                // Both branches show netNewChargesLong as the amount; they differ only in the
                // outstanding text, which is totalDueText when payMethod is 1 and balanceDueText
                // otherwise.
                int paymethod = jsonObject.getInt("payMethod");
                if (paymethod == 1) {
                    Log.i("BillHistoryActivity", "payMethod = " + paymethod);
                    view = findViewById(resource.getIdentifier("bill_amount" + k, "id", packageName));
                    String billamt = AppUtils.longToCurrency(jsonObject.getLong("netNewChargesLong"));
                    view.setText(billamt);

                    // use the total due
                    view = findViewById(resource.getIdentifier("bill_outstanding" + k, "id", packageName));
                    if (view != null)
                        view.setText(jsonObject.getString("totalDueText"));

                } else {
                    view = findViewById(resource.getIdentifier("bill_amount"+k, "id", packageName));
                    String s = AppUtils.longToCurrency(jsonObject.getLong("netNewChargesLong"));
                    if (view != null)
                        view.setText(s);

                    view = findViewById(resource.getIdentifier("bill_outstanding" + k, "id", packageName));
                    if (view != null)
                        view.setText(jsonObject.getString("balanceDueText"));
                }

            }
        } catch (JSONException e) {
            // A JSON error stops filling at the row being read; earlier rows keep their new values
            // and the graph step below still runs.
            Log.w(TAG, e);
        }
        if (MarsClient.phase3)
            addGraph(httpGetTask);
    }

    /**
     * Bar 1 shows the last array entry, bar 2 the one before, and so on for four bars; missing
     * entries get seven-space labels and zero height.
     */
    private void addGraph(HttpGetTask httpGetTask) {
        Log.i(TAG, "addGraph()");
        try {
            JSONArray jsonArray = httpGetTask.jsonObject.getJSONArray("results");
            int length = jsonArray.length();

            // A full-height bar is 80 dp in pixels, for example 160 at density 2.
            int pixelsPerGraph = (int) (80*getResources().getDisplayMetrics().density);
            long largest = 0;
            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                long value = jsonObject.getLong("netNewChargesLong");
                if (value > largest)
                    largest = value;
            }
            // Charge units per pixel: a largest charge of 48000 over 160 pixels gives 300, so a
            // 24000 charge becomes an 80-pixel bar. A largest charge below the pixel count divides
            // to 0, and every bar is then set to zero height.
            long weight = largest/pixelsPerGraph;

            Resources resources = getResources();
            String packageName = getPackageName();
            String noValue = "       ";
            int i = length - 1;
            for (int j = 1; j <= 4; j++, i--) {
                String str = noValue;
                String date = noValue;
                long value = 0;
                Log.i(TAG, "addGraph "+j);
                if (i < 0)
                    ; // use the placeholders already assigned for empty date and value
                else {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    str = AppUtils.longToCurrency(jsonObject.getLong("netNewChargesLong"));
                    // Drops everything from the first '.' on, so only the part before the decimal
                    // point is shown.
                    int k = str.indexOf('.');
                    if (k != -1)
                        str = str.substring(0,k);
                    date = jsonObject.get("graphDate").toString();
                    value = jsonObject.getLong("netNewChargesLong");
                }

                TextView view = findViewById(resources.getIdentifier("bar_value"+j, "id", packageName));
                if (view != null) {
                    view.setText(str);
                }
                view = findViewById(resources.getIdentifier("bar_date"+j, "id", packageName));
                if (view != null) {
                    view.setText(date);
                }
                View v = findViewById(resources.getIdentifier("bar_graph"+j, "id", packageName));
                // The cast requires each bar view to sit in a LinearLayout.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
                if (weight > 0)
                    params.height = (int) (value/weight);
                else
                    params.height = 0;
                v.setLayoutParams(params);

            }

        } catch (JSONException e) {
            Log.w(TAG, e);
        }
    }

}
