/*
 * Walks a new customer from the login screen's create-account link through registration and PIN
 * confirmation, then signs in and deletes the account, checking the server's status for those
 * details after each stage. The other tests cover form validation, the password rules, and the PIN
 * screen's answers to a short PIN, a wrong PIN, an unreachable server and an unreadable reply.
 * register and confirm fill a screen, press its button and idle the looper; tapLink clicks the
 * create-account link the way a finger would. The email's '+' and the password's '&' check that
 * the details are encoded on their way to the server.
 */
package je.hollis.jtapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import java.net.URLEncoder;

import je.hollis.jtapp.services.MarsClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Register, confirm the PIN and the new customer's way to deleting the account. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    // the seed's second customer, with no login yet
    private static final String MOBILE = "447700900789";
    private static final String EMAIL = "sam.lebrun+jt@example.je";   // its '+' too
    private static final String PASSWORD = "Secret&2025";   // its '&' must reach the server whole

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @Test
    public void newCustomerRegistersConfirmsThePinSignsInAndDeletesTheAccount() throws Exception {
        // The screen the launched login leads to, so the link is tapped on the form that is
        // actually showing.
        Activity login = AppHost.follow(AppHost.launch(LoginActivity.class));
        tapLink(login, R.id.signin_create_account);
        Activity registration = AppHost.next(login);
        assertNull(shadowOf(login).getNextStartedActivity());   // the link's own page is not opened
        // The number is given in national form; the server holds it as the international MOBILE.
        Activity pin = register(registration, "07700900789", EMAIL, PASSWORD);
        assertTrue(message().contains("4 digit PIN"));

        // The PIN the server texted to the new number, typed just as the customer would.
        confirm(pin, AppHost.mars.lastSms(MOBILE));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("confirmed"));
        // Encoding turns '+' into %2B and '&' into %26, so both reach the server whole. Status 200
        // here contrasts with the 903 the same query gives after deletion.
        assertEquals(200, MarsClient.getJSONObject("account/list?msisdn=" + MOBILE + "&email=" + URLEncoder.encode(EMAIL)
                + "&password=" + URLEncoder.encode(PASSWORD)).getInt("status"));
        assertTrue(AppHost.visibleText(AppHost.follow(pin)).contains("Welcome Sam"));

        // back at the launcher the details sign in
        Activity home = AppHost.follow(AppHost.launch(LoginActivity.class));
        assertTrue(AppHost.visibleText(home).contains("Welcome Sam"));

        Activity account = AppHost.navigate(home, "My account");
        assertEquals(EMAIL, AppHost.text(account, R.id.email));
        // Deleting takes two presses, the delete button and then its confirmation.
        account.findViewById(R.id.delete_account_button).performClick();
        account.findViewById(R.id.confirm_delete_account_button).performClick();
        AppHost.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Account deleted", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Activity after = AppHost.follow(account);
        assertTrue(after instanceof LoginActivity);
        // Both fields are joined, so one assertion checks that neither kept the deleted details.
        assertEquals("", AppHost.text(after, R.id.mobile) + AppHost.text(after, R.id.email));
        assertEquals(903, MarsClient.getJSONObject("account/list?msisdn=" + MOBILE + "&email=" + URLEncoder.encode(EMAIL)
                + "&password=" + URLEncoder.encode(PASSWORD)).getInt("status"));
    }

    @Test
    public void badDetailsGiveFieldErrorsAndSendNothing() throws Exception {
        Activity registration = AppHost.launch(RegistrationActivity.class);
        // Eleven digits not starting with 0, a short email, and a password with no symbol from the
        // allowed set: all three fields get errors.
        assertNull(register(registration, "77009007890", "a@b.c", "Secret2025"));
        TextView mobile = registration.findViewById(R.id.mobile);
        TextView email = registration.findViewById(R.id.email);
        TextView password = registration.findViewById(R.id.password);
        assertNotNull(mobile.getError());
        assertNotNull(email.getError());
        assertEquals(registration.getString(R.string.message_incorrect_format_password), password.getError());
        // No dialog means the request was never sent.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // 12 digits starting 44, or 11 starting 0 (the first test sends it as 44...): no other length, no '+'
        for (String bad : new String[] {"557700900789", "7700900789", "+447700900789"}) {
            assertNull(register(registration, bad, EMAIL, PASSWORD));
            assertNotNull(bad, mobile.getError());
        }

        // 8 to 48 characters: a lowercase and an uppercase letter, a digit, one of @$!%*?& and nothing else
        assertFalse(RegistrationActivity.isPasswordValid("Secre&1"));
        assertTrue(RegistrationActivity.isPasswordValid("Secret&1"));
        // 8 plus 41 characters makes 49, one over the maximum of 48.
        assertFalse(RegistrationActivity.isPasswordValid("Secret&1" + "x".repeat(41)));
        // Each string breaks one rule: no uppercase, no lowercase, no symbol, no digit, or a
        // symbol outside the set.
        for (String bad : new String[] {"secret&1", "SECRET&1", "Secret&x", "Secret11", "Secret&1#"}) {
            assertFalse(bad, RegistrationActivity.validatePassword(bad));
        }
        assertTrue(RegistrationActivity.validatePassword("Secret&1"));
    }

    @Test
    public void pinMustHaveFourDigitsAndAWrongPinShowsTheServersMessage() throws Exception {
        Activity pin = register(AppHost.launch(RegistrationActivity.class), MOBILE, EMAIL, PASSWORD);
        // A three-digit PIN is refused on the screen itself, with a toast and nothing started.
        confirm(pin, "123");
        assertEquals("Please enter the 4 digit pin.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pin).getNextStartedActivity());

        String right = AppHost.mars.lastSms(MOBILE);
        // Any four digits except the right ones, so this is certain to be a wrong PIN.
        confirm(pin, right.equals("0000") ? "1111" : "0000");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("The PIN is not correct."));
        assertNull(shadowOf(pin).getNextStartedActivity());

        // no answer at all: the status is shown
        MarsClient.server = "http://127.0.0.1:1/mars/";
        confirm(pin, right);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error "));
        assertNull(shadowOf(pin).getNextStartedActivity());
        // an answer it can't read: the general message
        MarsClient.server = AppHost.answering("{\"status\":\"confirmed\"}");
        confirm(pin, right);
        assertEquals(MarsClient.getStatusMessage(417), ShadowToast.getTextOfLatestToast());
    }

    /** Fills the registration form and sends it; the ConfirmPinActivity it opens, or null. */
    private static Activity register(Activity registration, String mobile, String email, String password)
            throws Exception {
        AppHost.type(registration, R.id.mobile, mobile);
        AppHost.type(registration, R.id.email, email);
        AppHost.type(registration, R.id.password, password);
        registration.findViewById(R.id.registration_button).performClick();
        AppHost.idle();
        Activity next = AppHost.next(registration);
        // null when the form was refused; otherwise the screen started must be the PIN screen.
        assertTrue(next == null || next instanceof ConfirmPinActivity);
        return next;
    }

    /**
     * Types the digits, presses confirm and idles, so the toast or started activity is there to
     * check.
     */
    private static void confirm(Activity pin, String digits) {
        AppHost.type(pin, R.id.pin, digits);
        pin.findViewById(R.id.confirm_button).performClick();
        AppHost.idle();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    // a finger's tap on the middle of the text's link: down, then up
    private static void tapLink(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        Spannable text = (Spannable) view.getText();
        // Only the first link in the text is tapped.
        URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
        Layout layout = view.getLayout();
        int start = text.getSpanStart(link);
        int line = layout.getLineForOffset(start);
        // Halfway between the left edges of the link's first and last characters, so the tap lands
        // inside the link.
        float x = (layout.getPrimaryHorizontal(start) + layout.getPrimaryHorizontal(text.getSpanEnd(link) - 1)) / 2;
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The layout's coordinates exclude the view's padding, so the padding is added to get
            // view coordinates. The down must come before the up, because the movement method acts
            // on the up that follows a down.
            view.getMovementMethod().onTouchEvent(view, text, MotionEvent.obtain(0, 0, action,
                    x + view.getTotalPaddingLeft(), y + view.getTotalPaddingTop(), 0));
        }
    }
}
