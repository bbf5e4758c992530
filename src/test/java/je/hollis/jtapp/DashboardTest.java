/*
 * Drives the signed-in dashboard under Robolectric through AppHost. Each test calls AppHost.reset
 * before it starts, signs in, and then checks three things: the text the screen shows, the
 * activity and mode each tap starts, and the service ids kept in preferences. The last test
 * follows the navigation to the logout screen and back to the login form. Tests that point
 * MarsClient.server at another answer or set MarsClient.disableCache change what every later
 * refresh in that same test receives.
 */
package je.hollis.jtapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import je.hollis.jtapp.services.AppUtils;
import je.hollis.jtapp.services.MarsClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so no test relies on the sign-in, preferences or server answers
        // left by an earlier one.
        AppHost.reset();
    }

    @Test
    public void dashboardShowsTheAccountItsChargesAndItsButtons() throws Exception {
        Activity dashboard = AppHost.signIn();
        assertEquals("Welcome Alex", AppHost.text(dashboard, R.id.greeting));
        // the 5 Jun bill, £126.89 with GST, less the £20.00 paid on 12 Jun
        assertEquals("£106.89", AppHost.text(dashboard, R.id.outstandingBalance));
        assertEquals("5 Jun 2025", AppHost.text(dashboard, R.id.issue_date));
        assertEquals("19 Jun 2025", AppHost.text(dashboard, R.id.due_date));
        // summed over the services of each type: calls and data over 447700900456's allowances,
        // roaming on 447700900123; landline 33 minutes at 5p; broadband within its allowance
        int[] ids = {R.id.voiceCost, R.id.dataCost, R.id.smsCost, R.id.voiceRoam, R.id.dataRoam, R.id.smsRoam,
                R.id.landlineCost, R.id.broadbandCost};
        // Entries are matched to ids by index, and the loop runs over ids.length, so an id added
        // without a cost throws ArrayIndexOutOfBoundsException.
        String[] costs = {"£1.00", "£1.50", "£0.00", "£2.25", "£4.00", "£0.50", "£1.65", "£0.00"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(costs[i], AppHost.text(dashboard, ids[i]));
        }
        assertEquals("Last Updated: 20/06/2025 14:05", AppHost.text(dashboard, R.id.lastUpdated));

        // Each row holds the view to click, the activity it must start, and the expected
        // currentMode extra. Because 0 is also the default given to getIntExtra, a row expecting 0
        // passes whether or not the extra is set.
        Object[][] taps = {{R.id.bolt_ons_button, BoltOnDirectActivity.class, 0},
                {R.id.live_chat_button, OlarkActivity.class, 0}, {R.id.pay_bill, PaymentEncodedActivity.class, 0},
                {R.id.view_my_bills, BillHistoryActivity.class, 0}, {R.id.voiceCost, ServiceActivity.class, 2},
                {R.id.landlineCost, ServiceActivity.class, 1}, {R.id.broadbandCost, ServiceActivity.class, 3}};
        for (Object[] tap : taps) {
            dashboard.findViewById((Integer) tap[0]).performClick();
            // getNextStartedActivity removes the intent it returns, so each click is checked only
            // against what it started itself. A click that starts nothing gives null, and the next
            // line then throws.
            Intent intent = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(((Class<?>) tap[1]).getName(), intent.getComponent().getClassName());
            assertEquals(tap[2], intent.getIntExtra("currentMode", 0));
        }
        // This view opens an alert dialog rather than an activity, so the test reads the dialog's
        // message.
        dashboard.findViewById(R.id.charge_info).performClick();
        assertEquals("Charges since your last bill, before any discounts. They are updated a few times a day.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void theSignedInNumberIsTheMobileUntilAnotherIsPicked() throws Exception {
        // The mobile is typed in national form with a space, and the stored id shows it was
        // matched to its international number.
        Activity dashboard = AppHost.signIn("07700 900123", AppHost.EMAIL, AppHost.PASSWORD);
        // 447700900123, not the fallback (the account's last mobile, 447700900456)
        assertEquals("800201", AppUtils.getPreference(dashboard, "mobileServiceId"));
        assertEquals("800203", AppUtils.getPreference(dashboard, "landlineServiceId"));
        assertEquals("800204", AppUtils.getPreference(dashboard, "broadbandServiceId"));

        AppUtils.setPreference(dashboard, "mobileServiceId", "800202");   // as PickListActivity saves a pick
        ((NewDashboardActivity) dashboard).onRefresh();
        AppHost.idle();
        assertEquals("800202", AppUtils.getPreference(dashboard, "mobileServiceId"));

        // a refresh, not from the answers kept, with no account in the answer: the general message
        MarsClient.server = AppHost.answering("[]");
        MarsClient.disableCache = true;
        ((NewDashboardActivity) dashboard).onRefresh();
        AppHost.idle();
        // The expected toast is taken from getStatusMessage(417) itself, so changing that
        // message's wording does not break the test.
        assertEquals(MarsClient.getStatusMessage(417), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyNavigationEntryOpensItsScreen() throws Exception {
        Activity dashboard = AppHost.signIn();
        Object[][] entries = {{"Unbilled usage", UnbilledActivity.class}, {"Billing", BillingActivity.class},
                {"Shared data", DataShareActivity.class}, {"Parental control", ParentalControlActivity.class},
                {"Rewards", VoucherActivity.class}, {"Contact us", ContactActivity.class},
                {"My account", AccountActivity.class}, {"Privacy", PCIDSSActivity.class},
                {"Log out", LogoutActivity.class}};
        // Holds the screen opened last, so Home is tried from the final entry's screen, the logout
        // screen, and not from the dashboard.
        Activity screen = null;
        for (Object[] entry : entries) {
            screen = AppHost.navigate(dashboard, (String) entry[0]);
            assertEquals(entry[1], screen.getClass());
        }
        assertEquals(NewDashboardActivity.class, AppHost.navigate(screen, "Home").getClass());
    }

    @Test
    public void logOutClearsThePasswordAndServicesAndReturnsToLogin() throws Exception {
        Activity logout = AppHost.navigate(AppHost.signIn(), "Log out");
        logout.findViewById(R.id.logout_button).performClick();
        AppHost.idle();
        // Each key must be gone (null), not merely empty, after logout.
        for (String key : new String[] {"password", "mobileServiceId", "landlineServiceId", "broadbandServiceId"}) {
            assertNull(AppUtils.getPreference(logout, key));
        }
        assertTrue(logout.isFinishing());
        // The activity the logout screen started once it finished.
        Activity login = AppHost.next(logout);
        assertTrue(login instanceof LoginActivity);
        assertEquals(AppHost.EMAIL, AppHost.text(login, R.id.email));
        // The email survives logout while the password field comes back empty.
        assertEquals("", AppHost.text(login, R.id.password));
        // The login screen starts nothing by itself, so it does not sign straight back in with the
        // kept email.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
