/*
 * Tests the two ways to pay a bill. On the card screen, the app hands over to a 3-D Secure web
 * check. On the hosted-page screen, the test posts the page's form itself and then tells the web
 * view client which page it returned to. The server refuses payments until
 * AppHost.mars.approvePayments(true), so the first two tests expect the refusal dialog and the
 * third the receipt. The last test checks the field validation and the grouping of the card
 * number.
 */
package je.hollis.jtapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Paying by card with 3-D Secure and on the hosted page; the stand-in gateway answers unpaid unless approved. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    /**
     * Title and message joined with ": ", so one string checks both.
     */
    private static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    // reads a page the web view loaded, as a browser would: the first value of the attribute
    private static String attr(String pageUrl, String name) throws Exception {
        String page = new String(new URL(pageUrl).openStream().readAllBytes(), "UTF-8");
        // (?s) lets . cross line breaks, and the lazy .*? stops at the first name=' text on the
        // page. For <form action='x'> and name "action" the result is x. If nothing matches, the
        // whole page comes back unchanged.
        return page.replaceFirst("(?s).*?" + name + "='([^']*)'.*", "$1");
    }

    /**
     * Types the five card fields, presses pay and idles, so the confirmation or error dialog is
     * showing once it returns.
     */
    private static void fillCard(Activity pay, String name, String number, String cvv, String month, String year) {
        AppHost.type(pay, R.id.cc_name, name);
        AppHost.type(pay, R.id.cc_number, number);
        AppHost.type(pay, R.id.cc_cvv, cvv);
        AppHost.type(pay, R.id.cc_month, month);
        AppHost.type(pay, R.id.cc_year, year);
        pay.findViewById(R.id.cc_pay).performClick();
        AppHost.idle();
    }

    /** Pays on the hosted page shown in the popup: posts its form; the app sees the page it returns to. */
    private static void payOnHostedPage(PaymentEncodedActivity pay) throws Exception {
        pay.findViewById(R.id.cc_pay).performClick();
        AppHost.idle();
        // The URL of the page shown in the web view inside the popup, read back to find its form.
        String page = shadowOf(pay.encodedview).getLastLoadedUrl();
        HttpURLConnection post = (HttpURLConnection) new URL(attr(page, "action")).openConnection();
        // Redirects are not followed, so the 303 and its Location header can be read here rather
        // than being replaced by the page they point to.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        // The order id is the page's first value attribute, posted as the form would send it.
        post.getOutputStream().write(("orderId=" + attr(page, "value")).getBytes("UTF-8"));
        assertEquals(303, post.getResponseCode());
        String back = post.getHeaderField("Location");
        assertTrue(back.startsWith(PaymentEncodedActivity.returnUrl));
        // Calling onPageFinished with the return address is how the app learns the payment has
        // finished and asks for its result.
        shadowOf(pay.encodedview).getWebViewClient().onPageFinished(pay.encodedview, back);
        AppHost.idle();
    }

    @Test
    public void cardPaymentGoesThrough3dSecureToTheResult() throws Exception {
        Activity billing = AppHost.navigate(AppHost.signIn(), "Billing");
        billing.findViewById(R.id.pay_bill).performClick();
        Activity pay = AppHost.next(billing);
        // The outstanding balance is split between the pounds and pence fields: 106 and 89 for
        // £106.89.
        assertEquals("106", AppHost.text(pay, R.id.cc_pounds));
        assertEquals("89", AppHost.text(pay, R.id.cc_pence));

        fillCard(pay, "Alex Hollis", "4111111111111111", "123", "12", "30");
        assertEquals("Make Payment: Pay £106.89 to JT now?", dialog());
        AppHost.assertBlueTitle(pay);
        ok();

        Activity secure = AppHost.next(pay);
        // a volume key leaves the check open
        secure.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(secure.isFinishing());
        WebView web = secure.findViewById(R.id.secure3D);
        String link = attr(shadowOf(web).getLastLoadedUrl(), "href");
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the app handles the check's link itself instead of letting the web view load
        // it; in handling it, the app starts an activity with the s3d extra.
        assertTrue(client.shouldOverrideUrlLoading(web, link));
        Intent back = shadowOf(secure).getNextStartedActivity();
        assertEquals(2, back.getIntExtra("s3d", 0));

        // Launching the payment screen with that intent shows the payment result.
        AppHost.launch(PaymentActivity.class, back);
        assertTrue(dialog().startsWith("Payment not made: Your payment of £106.89 was not authorised"));
    }

    @Test
    public void hostedPagePaymentReturnsToTheResultAndHome() throws Exception {
        Activity dashboard = AppHost.signIn();
        dashboard.findViewById(R.id.pay_bill).performClick();
        PaymentEncodedActivity pay = (PaymentEncodedActivity) AppHost.next(dashboard);
        assertEquals("106", AppHost.text(pay, R.id.cc_pounds));

        payOnHostedPage(pay);
        assertTrue(dialog().startsWith("Payment not made: Your payment of £106.89 was not authorised"));
        // The popup holding the hosted page is closed before the result dialog shows.
        assertTrue(shadowOf(pay.popupPaymentDialog).hasBeenDismissed());
        ok();
        // Pressing OK on the result starts the dashboard.
        assertEquals(NewDashboardActivity.class.getName(),
                shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void approvedPaymentLowersTheBalanceAndTheAmountsFollowIt() throws Exception {
        AppHost.signIn();
        // From here on the server approves payments, so the payment below is received and the
        // balance becomes zero.
        AppHost.mars.approvePayments(true);
        payOnHostedPage(AppHost.launch(PaymentEncodedActivity.class));
        assertTrue(dialog().startsWith("Payment received: Thank you. Your payment of £106.89 was received"));

        // a zero balance: the card screen splits it, the hosted page one offers the £5 minimum
        Activity card = AppHost.launch(PaymentActivity.class);
        assertEquals("£0.00", AppHost.text(card, R.id.current_balance));
        assertEquals("0", AppHost.text(card, R.id.cc_pounds));
        assertEquals("00", AppHost.text(card, R.id.cc_pence));
        Activity hosted = AppHost.launch(PaymentEncodedActivity.class);
        assertEquals("5", AppHost.text(hosted, R.id.cc_pounds));
        assertEquals("00", AppHost.text(hosted, R.id.cc_pence));
    }

    @Test
    public void cardFieldsAreCheckedAndTheNumberGroupedInFours() throws Exception {
        AppHost.signIn();
        Activity pay = AppHost.launch(PaymentActivity.class);
        // Each field that fails adds its own line, in form order. The amount of 4 is under the £5
        // minimum. The name is a single word. The number has 8 digits, the CVV 2, and the month is
        // 13.
        AppHost.type(pay, R.id.cc_pounds, "4");
        fillCard(pay, "Alex", "4111 1111", "12", "13", "14");
        assertEquals("Payment Details: Please enter:\nThe payment to pay (minimum £5)\nThe name or your card\n"
                + "The 16 digit card number\nThe 3 digit CVV from the back of your card\nYour card expiry date\n", dialog());

        AppHost.type(pay, R.id.cc_number, "4111-1111 11111111 2222");
        // Anything that is not a digit is dropped and the rest is grouped in fours, up to 16
        // digits: the 20 digits typed keep only their first 16.
        assertEquals("4111 1111 1111 1111", AppHost.text(pay, R.id.cc_number));
        AppHost.type(pay, R.id.cc_number, "12345");
        // A partial number is grouped the same way, with a space after every fourth digit.
        assertEquals("1234 5", AppHost.text(pay, R.id.cc_number));
        // a card that expired last year
        AppHost.type(pay, R.id.cc_pounds, "10");
        // Month 12 of last year's two-digit year, so expiry is the only field that fails.
        fillCard(pay, "Alex Hollis", "4111111111111111", "123", "12",
                String.valueOf(Calendar.getInstance().get(Calendar.YEAR) % 100 - 1));
        assertEquals("Payment Details: Please enter:\nYour card expiry date\n", dialog());

        Activity hosted = AppHost.launch(PaymentEncodedActivity.class);
        AppHost.type(hosted, R.id.cc_pounds, "4");
        hosted.findViewById(R.id.cc_pay).performClick();
        assertEquals("Payment Details: Please enter:\nThe payment to pay (minimum £5)\n", dialog());
        // The rejected amount creates no order.
        assertNull(((PaymentEncodedActivity) hosted).orderId);
    }
}
