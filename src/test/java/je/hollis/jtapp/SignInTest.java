/*
 * Robolectric tests of the sign-in flow: the server's kill-switch message, a wrong then a right
 * password, form checks that stop a request, an unreachable server, the reset offer after repeated
 * failures, and the kill-switch check on coming back to the foreground. Each test starts from
 * AppHost.reset(). It then drives the screens with clicks and AppHost helpers, runs the main
 * looper with AppHost.idle(), and reads the activity started next and the latest AlertDialog.
 */
package je.hollis.jtapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ComponentCallbacks2;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import je.hollis.jtapp.services.MarsClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @Test
    public void killSwitchMessageOffersTheStoreAndCloseOnlyWhenNotSwitchedOff() throws Exception {
        // With killSwitchOn false the message is only a warning, so the dialog keeps its buttons
        // and the store link becomes the positive action; the <b> tags must not reach the screen,
        // as the expected text shows.
        AppHost.mars.setKillSwitch("Please <b>update</b> the app", false, "market://details?id=je.hollis.jtapp");
        Activity check = AppHost.follow(AppHost.launch(LoginActivity.class));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please update the app", ((TextView) shadowOf(dialog).getView()).getText().toString());
        // The positive button opens the store, so the next started intent must carry the
        // androidLink as its data.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("market://details?id=je.hollis.jtapp",
                shadowOf(check).getNextStartedActivity().getDataString());
        // The negative button lets sign-in go on, so the screen after the check is the login form.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertTrue(AppHost.next(check) instanceof LoginActivity);

        // The field is static, so it outlives the first launch in this test; it is cleared before
        // KillSwitchActivity is launched directly with the second message.
        KillSwitchActivity.killSwitchMessage = null;
        // With killSwitchOn true and no link the app is switched off: the dialog must show neither
        // button and refuse to be cancelled, which leaves no way past it.
        AppHost.mars.setKillSwitch("Out of service", true, null);
        check = AppHost.launch(KillSwitchActivity.class);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Out of service", ((TextView) shadowOf(dialog).getView()).getText().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void wrongPasswordReturnsWithTheServersMessageThenTheRightOneSignsIn() throws Exception {
        // The password does not match, so the login screen stays, shows the same text
        // MarsServer.login raises for a mismatch, and keeps the typed email.
        Activity login = AppHost.signIn(AppHost.MOBILE, AppHost.EMAIL, "Jersey!2025");
        assertTrue(login instanceof LoginActivity);
        assertTrue(message().contains("The mobile number, email address or password is not correct."));
        assertEquals(AppHost.EMAIL, AppHost.text(login, R.id.email));
        // back from another screen (registration): the failure is not shown again
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // Pausing and resuming plays leaving the screen and coming back; the latest dialog must
        // still be the same object, so no second failure dialog was built.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(login);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(login);
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());

        // Only the password is typed again, because the mobile and email are still in the form
        // from the failed try.
        AppHost.type(login, R.id.password, AppHost.PASSWORD);
        login.findViewById(R.id.email_sign_in_button).performClick();
        AppHost.idle();
        assertTrue(AppHost.follow(login) instanceof NewDashboardActivity);
    }

    @Test
    public void badFormShowsFieldErrorsAndSendsNothing() throws Exception {
        // Each row holds an email, a password, the field that must carry the error, and the error
        // text; the third password has seven characters.
        String[][] forms = {{"", "Jersey!2024", "email", "This field is required"},
                {"alex@example", "Jersey!2024", "email", "This email address is invalid"},
                {AppHost.EMAIL, "Short!1", "password", "This password is too short"}};
        Activity login = AppHost.follow(AppHost.launch(LoginActivity.class));
        // All rows use the same screen, so each row types both fields over the values of the row
        // before.
        for (String[] form : forms) {
            AppHost.type(login, R.id.email, form[0]);
            AppHost.type(login, R.id.password, form[1]);
            login.findViewById(R.id.email_sign_in_button).performClick();
            AppHost.idle();
            int id = form[2].equals("email") ? R.id.email : R.id.password;
            assertEquals(form[3], String.valueOf(((TextView) login.findViewById(id)).getError()));
            // Any started activity here would mean the form was sent despite the error.
            assertNull(shadowOf(login).getNextStartedActivity());
        }
    }

    @Test
    public void anUnreachableServerGivesTheGeneralMessageNotAServerOne() throws Exception {
        // Stopping the server makes each request fail before any answer, unlike a wrong password,
        // which gets the server's own message.
        AppHost.mars.stop();
        AppHost.signIn();
        assertEquals("Please check your credentials and try again.", message());
        // refused before any answer: the service is down, not a status 0
        assertEquals(503, MarsClient.getJSONObject("message/list?").getInt("status"));
    }

    @Test
    public void moreThanFiveFailuresOfferToResetThePassword() throws Exception {
        // This first wrong password is failure 1. The loop checks that failures 1 to 6 each show
        // "Authentication problem" and adds failures 2 to 7, so the seventh is the one that brings
        // up the reset offer.
        Activity login = AppHost.signIn(AppHost.MOBILE, AppHost.EMAIL, "Wrong!2024");
        for (int i = 0; i < 6; i++) {
            assertEquals("Authentication problem", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            AppHost.type(login, R.id.password, "Wrong!2024");
            login.findViewById(R.id.email_sign_in_button).performClick();
            AppHost.idle();
            // The screen is read again after each failure, so the next round types into whatever
            // screen is current.
            login = AppHost.follow(login);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Having trouble signing in?", shadowOf(dialog).getTitle());
        // Accepting the offer must lead to RegistrationActivity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(AppHost.next(login) instanceof RegistrationActivity);
    }

    @Test
    public void comingBackToTheForegroundGoesThroughTheKillSwitchCheck() throws Exception {
        Activity dashboard = AppHost.signIn();
        AccountApp app = (AccountApp) dashboard.getApplication();
        // Android sends TRIM_MEMORY_UI_HIDDEN when all of the app's UI has left the screen; here
        // it comes before the dashboard's own pause, stop, restart and resume.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(dashboard);
        host.callActivityOnStop(dashboard);
        host.callActivityOnRestart(dashboard);
        host.callActivityOnStart(dashboard);
        host.callActivityOnResume(dashboard);
        AppHost.idle();
        // The first activity started on resume must be the kill-switch check, and that check must
        // then pass on to NewDashboardActivity.
        Activity check = AppHost.next(dashboard);
        assertTrue(check instanceof KillSwitchActivity);
        assertTrue(AppHost.follow(check) instanceof NewDashboardActivity);
    }

    /**
     * String.valueOf gives "null" for a dialog without a message, so the assertion compares text
     * instead of calling a method on null.
     */
    private static String message() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
