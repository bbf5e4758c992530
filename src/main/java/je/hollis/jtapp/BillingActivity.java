/*
 * Shows the account's outstanding balance, the newest statement's dates and a four-bar chart of
 * recent charges. onResume requests the account list. httpGetCompleted receives that reply, fills
 * in the balance and then requests the invoice list, so the invoice request only ever follows a
 * successful account reply. The same callback then receives the invoice reply and fills the chart.
 * The four TooltipWindow objects are built in onCreate but get their text only when the invoice
 * reply arrives, and each bar's click opens its own tooltip.
 */
package je.hollis.jtapp;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import je.hollis.jtapp.services.AppUtils;
import je.hollis.jtapp.services.HttpGetCompleted;
import je.hollis.jtapp.services.HttpGetTask;
import je.hollis.jtapp.services.MarsClient;
import je.hollis.jtapp.services.MyAppPreference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingActivity extends MainActivity implements HttpGetCompleted {

    private static final String TAG="BillingActivity";

    /**
     * One tooltip per bar, indexed by bar number minus one. The size 4 matches the four bar_graph
     * views and the 4-step loops in onCreate and httpGetCompleted.
     */
    TooltipWindow[] tooltipWindow=new TooltipWindow[4];

    public BillingActivity() {
    }


    protected void onCreate(Bundle b) {

        super.onCreate(b);

        getLayoutInflater().inflate(R.layout.activity_billing, frameLayout);

        findViewById(R.id.pay_bill).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(BillingActivity.this, PaymentActivity.class);
                startActivity(intent);
            }
        });

        // Hidden from the start. Only the invoice reply can reveal it, when the newest invoice has
        // payMethod 1 or MarsClient.TEST_PAYMENTS is set.
        findViewById(R.id.pay_bill).setVisibility(View.GONE);

        findViewById(R.id.view_my_bills).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(BillingActivity.this, BillHistoryActivity.class);
                startActivity(intent);
            }
        });

        // Must run before any bar listener fires and before httpGetCompleted calls setText on
        // these windows.
        for (int i=0; i<4; i++) {
            tooltipWindow[i] = new TooltipWindow(this);
        }

        final View bar1 = findViewById(R.id.bar_graph1);

        bar1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The isTooltipShown check stops a second tap from opening the same tooltip again
                // while it is up.
                if (!tooltipWindow[0].isTooltipShown()) {
                    tooltipWindow[0].showToolTip(bar1);
                }
            }
        });

        final View bar2 = findViewById(R.id.bar_graph2);

        bar2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!tooltipWindow[1].isTooltipShown()) {
                    tooltipWindow[1].showToolTip(bar2);
                }
            }
        });

        final View bar3 = findViewById(R.id.bar_graph3);

        bar3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!tooltipWindow[2].isTooltipShown()) {
                    tooltipWindow[2].showToolTip(bar3);
                }
            }
        });

        final View bar4 = findViewById(R.id.bar_graph4);

        bar4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!tooltipWindow[3].isTooltipShown()) {
                    tooltipWindow[3].showToolTip(bar4);
                }
            }
        });

    }


    @Override
    protected void onResume() {

        super.onResume();

        mFirebaseAnalytics.logEvent("screen_view", MainActivity.calcBundle4Analytics("BillingActivity"));

        setTitle(getTitle());
        // Progress stays visible until the first reply reaches httpGetCompleted.
        progress.setVisibility(View.VISIBLE);


        TextView txt=findViewById(R.id.accountNumber);
        txt.setText(MyAppPreference.getInstance().getAccountNumber());

        // Runs on every resume, so coming back to this screen refetches the account and, in turn,
        // the invoice list.
        HttpGetTask task = new HttpGetTask(this, "account/list?"+ MarsClient.getCredentials(this));
        task.execute();

    }


    /**
     * Serves both requests and tells them apart by the action string. Anything not starting with
     * "account/list" is parsed as the invoice list.
     */
    public void httpGetCompleted(HttpGetTask task) {
        // Hidden on the first reply, even though the invoice request started below is still
        // outstanding.
        progress.setVisibility(View.GONE);

        // Handle fetch error from server / exception

        if (task.error()) {
            // When the account request fails, the invoice request is never made, so the chart and
            // dates keep their layout values.
            return;
        }

        try {

            if (task.action.startsWith("account/list")) {

                // Only the first account in results is used, and it is stored in the inherited
                // account field.
                account = task.jsonObject.getJSONArray("results").getJSONObject(0);

                TextView textView = findViewById(R.id.outstandingBalance);

                textView.setText(account.getString("balanceDueText"));

                HttpGetTask task2 = new HttpGetTask(this, "invoice/list?" + MarsClient.getCredentials(this));
                task2.execute();

                // Returns so the account reply is not also parsed as invoices.
                return;
            }
            JSONArray jsonArray =task.jsonObject.getJSONArray("results");

            int count=jsonArray.length();

            // Show from the end of the list going backwards

            if (count>0) {
                // The last element is taken as the newest invoice; its dates and payMethod drive
                // the header and the pay button.
                JSONObject jsonObject = jsonArray.getJSONObject(count - 1);
                int payMethod=jsonObject.getInt("payMethod");

                TextView textView = findViewById(R.id.issue_date);
                if (textView != null) {
                    textView.setText(jsonObject.get("statementDate").toString());
                }

                textView = findViewById(R.id.due_date);
                if (textView != null) {
                    textView.setText(jsonObject.get("paymentDueDate").toString());
                }

                final TextView payBill = findViewById(R.id.pay_bill);

                if (payMethod==1) {
                    payBill.setVisibility(View.VISIBLE);
                }

                // With the test flag set, the button shows whatever payMethod is.
                if (MarsClient.TEST_PAYMENTS) {
                    payBill.setVisibility(View.VISIBLE);
                }

            }

            // barHeight is 80 dp converted to pixels: a density of 2.0 gives 160.
            float density = getResources().getDisplayMetrics().density;
            int barHeight = (int)(density * 80);

            long peakCharges=0;

            // This first pass finds the largest newChargesLong across every invoice in the reply,
            // not just the four drawn, so all bars are scaled against that peak.
            for (int i=0; i<count; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                long newCharges=jsonObject.getLong("newChargesLong");
                

                if (newCharges>peakCharges) {
                    peakCharges=newCharges;
                }
            }

            // The peak charges take up the maximum bar height of 80 dips

            long pixelValue=peakCharges/barHeight;

            Resources res=getResources();
            String pkg=getPackageName();

            // i walks back from the last invoice: bar 1 shows the newest, bar 2 the one before,
            // and so on. Once i drops below 0, the remaining bars show "  n/a  " with zero
            // charges.
            int i = count - 1;

            for (int bar=1; bar<=4; bar++) {

                long charges;
                String value = "  n/a  ";
                String date = "  n/a  ";

                if (i>=0) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    value = AppUtils.longToCurrency(jsonObject.getLong("newChargesLong"));
                    
                    // The text is cut at the first '.', so a value such as "12.50" shows as "12".
                    // A value with no '.' stays whole.
                    int ix=value.indexOf('.');

                    if (ix != -1) value=value.substring(0, ix);

                    date = jsonObject.get("graphDate").toString();

                    charges=jsonObject.getLong("newChargesLong");
                    
                } else {
                    charges=0;
                }

                // The tooltip gets the same shortened value as the bar label.
                tooltipWindow[bar-1].setText(value);

                // Ids are looked up by name, "bar_value1" to "bar_value4". The null checks let a
                // layout leave a label out.
                TextView textView = findViewById(res.getIdentifier("bar_value" + (bar), "id", pkg));

                if (textView != null) {
                    textView.setText(value);
                }

                textView = findViewById(res.getIdentifier("bar_date" + (bar), "id", pkg));

                if (textView != null) {
                    textView.setText(date);
                }

                View barView = findViewById(res.getIdentifier("bar_graph" + (bar), "id", pkg));
                LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)barView.getLayoutParams();
                // pixelValue is charges per pixel. A peak of 48000 with barHeight 160 gives 300,
                // so an invoice of 24000 draws 80 px and the peak draws the full 160. When the
                // peak is below barHeight, the integer division gives 0 and every bar is set to
                // height 0.
                if (pixelValue>0) {
                    params.height=(int)(charges/pixelValue);
                } else {
                    params.height=0;
                }
                barView.setLayoutParams(params);

                i--;
                
            }
        } catch (JSONException e) {
            // A missing key or bad index ends the update at that point; views already set keep
            // their new values.
            Log.w(TAG, e);
        }
    }
}
