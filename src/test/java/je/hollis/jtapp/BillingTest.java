/*
 * Drives the billing screens as the seed customer would, through AppHost, against the stub
 * server's four bills. Each test gets a fresh server and static state in setUp, signs in, then
 * opens BillingActivity or BillHistoryActivity and reads back what the screen renders. Two tests
 * step outside the normal screen flow. One hands BillingActivity.httpGetCompleted a hand-built
 * HttpGetTask reply to pin down how bars scale and when the pay button shows. The other moves the
 * main looper clock to time a tooltip. Sign-in comes before any billing screen is launched
 * directly.
 */
package je.hollis.jtapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import je.hollis.jtapp.services.HttpGetTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Billing summary, bill history and viewing a bill, against the seed customer's four bills. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Before
    public void setUp() throws Exception {
        // Starts a new stub server on a free port, points MarsClient at it and clears the
        // preference singleton, so no session or bill data carries over between tests.
        AppHost.reset();
    }

    /**
     * Bars have numbered ids, so each one is looked up by resource name. For example, bar 1 is
     * bar_graph1. The result is the layout height in pixels.
     */
    private static int barHeight(Activity a, int bar) {
        return a.findViewById(a.getResources().getIdentifier("bar_graph" + bar, "id", a.getPackageName()))
                .getLayoutParams().height;
    }

    @Test
    public void billingShowsBalanceLastBillGraphAndOpensPayAndBills() throws Exception {
        // Reaching the screen through the options menu also checks that the Billing entry opens
        // BillingActivity; the cast fails if any other screen opens.
        BillingActivity billing = (BillingActivity) AppHost.navigate(AppHost.signIn(), "Billing");

        assertEquals("£106.89", AppHost.text(billing, R.id.outstandingBalance));
        assertEquals("5 Jun 2025", AppHost.text(billing, R.id.issue_date));
        assertEquals("19 Jun 2025", AppHost.text(billing, R.id.due_date));
        assertEquals("£126", AppHost.text(billing, R.id.bar_value1));
        assertEquals("Mar 25", AppHost.text(billing, R.id.bar_date4));
        // The tallest bar is 80dp scaled by density. Robolectric's default density is 1, so it is
        // 80 pixels, which means bar 1 holds the peak bill.
        assertEquals(80, barHeight(billing, 1));
        billing.findViewById(R.id.bar_graph1).performClick();
        // Tapping bar 1 shows the tooltip held at index 0.
        assertTrue(billing.tooltipWindow[0].isTooltipShown());

        assertEquals(View.VISIBLE, billing.findViewById(R.id.pay_bill).getVisibility());
        billing.findViewById(R.id.pay_bill).performClick();
        // next launches the intent the tap started, so instanceof checks which screen the button
        // leads to.
        assertTrue(AppHost.next(billing) instanceof PaymentActivity);
        billing.findViewById(R.id.view_my_bills).performClick();
        assertTrue(AppHost.next(billing) instanceof BillHistoryActivity);
    }

    @Test
    public void billHistoryListsBillsNewestFirstAndOpensTheTappedBill() throws Exception {
        AppHost.signIn();
        Activity history = AppHost.launch(BillHistoryActivity.class);

        assertEquals("5 Jun 2025", AppHost.text(history, R.id.bill_date1));
        assertEquals("£120.85", AppHost.text(history, R.id.bill_amount1));
        // payMethod 1 shows the total due, others what is left of the bill
        assertEquals("£126.89", AppHost.text(history, R.id.bill_outstanding1));
        assertEquals("5 Apr 2025", AppHost.text(history, R.id.bill_date3));
        assertEquals("£0.00", AppHost.text(history, R.id.bill_outstanding3));
        // There are only four bills, so the fifth row is left blank.
        assertEquals("", AppHost.text(history, R.id.bill_date5));
        assertEquals("£120", AppHost.text(history, R.id.bar_value1));

        history.findViewById(R.id.bill_amount2).performClick();
        Intent intent = shadowOf(history).getNextStartedActivity();
        assertEquals(BillViewPDFActivity.class.getName(), intent.getComponent().getClassName());
        // The viewer gets its URL as the server base, then invoice/pdf/, then the bill id.
        assertEquals(AppHost.mars.url() + "invoice/pdf/B1003", intent.getStringExtra("url"));
    }

    @Test
    public void billViewDownloadsThePdfAndHandsItToTheRenderer() throws Exception {
        AppHost.signIn();
        Activity history = AppHost.launch(BillHistoryActivity.class);
        // Tapping the row's date opens the bill just as tapping its amount does.
        history.findViewById(R.id.bill_date2).performClick();

        // PdfRenderer has no native side under Robolectric: it fails once the download hands it the file
        NoSuchMethodError e = assertThrows(NoSuchMethodError.class, () -> AppHost.next(history));
        // Checking the stack trace ties the failure to the renderer's constructor, so an error
        // earlier in the download would not pass.
        assertTrue(Arrays.toString(e.getStackTrace()).contains("PdfRenderer.<init>"));
        File[] files = AccountApp.context.getCacheDir().listFiles((dir, name) -> name.endsWith(".pdf"));
        assertEquals(1, files.length);
        // ISO-8859-1 maps every byte to one char, so the binary PDF survives as a string for the
        // text checks.
        String pdf = new String(Files.readAllBytes(files[0].toPath()), "ISO-8859-1");
        assertTrue(pdf.startsWith("%PDF"));
        assertTrue(pdf.contains("JT bill B1003"));

        // left before the download finished: the file goes and nothing is opened
        files[0].delete();
        Intent intent = new Intent(AccountApp.context, BillViewPDFActivity.class)
                .putExtra("url", AppHost.mars.url() + "invoice/pdf/B1003");
        // Under the executor set in reset, the download runs at once but its result waits on the
        // main looper. Destroying before idling means the result arrives after the screen is gone.
        Robolectric.buildActivity(BillViewPDFActivity.class, intent).create().destroy();
        AppHost.idle();
        assertEquals(0, AccountApp.context.getCacheDir().listFiles((dir, name) -> name.endsWith(".pdf")).length);
    }

    /**
     * The first tap arms a four-second hide. The manual dismiss does not cancel that queued hide,
     * so the second tap must restart the timer.
     */
    @Test
    public void barTooltipShownAgainStaysItsFourSeconds() throws Exception {
        AppHost.signIn();
        BillingActivity billing = AppHost.launch(BillingActivity.class);
        billing.findViewById(R.id.bar_graph1).performClick();
        billing.tooltipWindow[0].dismissTooltip();
        // 3s pass, so the hide from the first show has 1s left.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        billing.findViewById(R.id.bar_graph1).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // 5s have now passed since the first show, so its hide is overdue. The tooltip still
        // showing proves the second show restarted the timer.
        assertTrue(billing.tooltipWindow[0].isTooltipShown());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // 4s have passed since the second show, so it is now hidden.
        assertFalse(billing.tooltipWindow[0].isTooltipShown());
    }

    @Test
    public void barsScaleToThePeakAndPayShowsOnlyForPayMethod1() throws Exception {
        AppHost.signIn();
        // Only create() runs and the looper is not idled, so the hand-built reply below decides
        // what is shown.
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class).create().get();
        // The task is never executed; its jsonObject is set directly and handed to the callback.
        HttpGetTask task = new HttpGetTask(billing, "invoice/list?");
        // Dates are left empty. Only the charge and the payment method vary between the three
        // entries.
        String bill = "{graphDate:'%s',statementDate:'',paymentDueDate:'',newChargesLong:%d,payMethod:%d}";
        task.jsonObject = new JSONObject("{status:200,results:[" + String.format(bill, "Apr", 2000, 1) + ","
                + String.format(bill, "May", 4000, 1) + "," + String.format(bill, "Jun", 8000, 2) + "]}");
        billing.httpGetCompleted(task);

        // The last entry (Jun, 8000, payMethod 2) feeds bar 1 and decides the pay button, so the
        // button is hidden.
        assertEquals(View.GONE, billing.findViewById(R.id.pay_bill).getVisibility());
        int full = (int) (80 * billing.getResources().getDisplayMetrics().density);
        assertEquals(full, barHeight(billing, 1));
        // 8000 is the peak, so 4000 gets half the height and 2000 a quarter; at density 1 that is
        // 80, 40 and 20.
        assertEquals(full / 2, barHeight(billing, 2));
        assertEquals(full / 4, barHeight(billing, 3));
        // With only three entries, bar 4 has no data and a height of 0.
        assertEquals(0, barHeight(billing, 4));
        // A charge of 8000 shows as £80, so the values are in pence.
        assertEquals("£80", AppHost.text(billing, R.id.bar_value1));
        assertEquals("n/a", AppHost.text(billing, R.id.bar_value4).trim());

        // Only the last entry's payMethod changes and the same task is delivered again, which
        // shows that this entry alone decides the button.
        task.jsonObject.getJSONArray("results").getJSONObject(2).put("payMethod", 1);
        billing.httpGetCompleted(task);
        assertEquals(View.VISIBLE, billing.findViewById(R.id.pay_bill).getVisibility());
    }
}
