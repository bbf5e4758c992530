/*
 * Robolectric tests of the usage screens: the classic dashboard (reached with MarsClient.phase3
 * off), spend by service, UsageActivity's panels per mode, the number picker, usage alerts, and
 * the AppUtils lookups and money format behind them. Tests sign in through AppHost and drive views
 * by clicks or by tap(), which sends only the end of a touch. They read each started activity with
 * opened() and find views by their text with find(). MarsClient.phase3 is static and is set back
 * to true after every test, so a test that turns it off does not leak into the next.
 */
package je.hollis.jtapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import je.hollis.jtapp.services.AppUtils;
import je.hollis.jtapp.services.MarsClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

// Classic dashboard, spend by service, usage, pick a number, usage alerts
@RunWith(RobolectricTestRunner.class)
public class UsageTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @After
    public void tearDown() {
        MarsClient.phase3 = true;
    }

    // the app's links act when a touch ends
    static void tap(View view) {
        // MotionEvent.obtain(downTime, eventTime, action, x, y, metaState) gives an ACTION_UP at
        // the view's top-left corner, with no ACTION_DOWN before it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AppHost.idle();
    }

    static String opened(Activity from) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call gives the
        // next started activity; if none was started, the call on null throws.
        return shadowOf(from).getNextStartedActivity().getComponent().getShortClassName();
    }

    static View find(View view, String text) {
        // Depth-first search for a TextView whose whole text equals the string. The loop stops at
        // the first match, so the earliest in child order wins, and null comes back when nothing
        // matches.
        View found = view instanceof TextView && text.equals(((TextView) view).getText().toString()) ? view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    @Test
    public void classicDashboardBindsAllowancesAndOpensUsage() throws Exception {
        // With phase3 off the dashboard stays classic instead of passing on to
        // NewDashboardActivity, as the end of this test checks.
        MarsClient.phase3 = false;
        Activity dash = AppHost.signIn();

        // The figure has the form MarsServer's cacheJson gives voiceTotalUsageText: minutes used,
        // then " of " and the grant, own plus shared.
        assertEquals("38 of 300 mins", AppHost.text(dash, R.id.voiceTotalUsageText));
        assertEquals("£2.25", AppHost.text(dash, R.id.voiceRoamText));
        assertEquals(View.VISIBLE, dash.findViewById(R.id.voiceRoamText).getVisibility());
        assertEquals("33", AppHost.text(dash, R.id.landLineVoiceUsageText));
        // 35.0GB is the one-decimal form that shortBytes in MarsServer uses for a gigabyte or
        // more.
        assertEquals("35.0GB", AppHost.text(dash, R.id.broadbandDataUsageText));
        // bind leaves out the skipped fields
        JSONObject cache = new JSONObject().put("lastUpdated", "20/06/2025").put("usage_info", "an ImageView");
        // The first bind skips lastUpdated, so the field keeps the text the dashboard gave it; the
        // second, with no skip list, writes the raw 20/06/2025 into it.
        MarsClient.bind(dash, cache, new ArrayList<>(Arrays.asList("lastUpdated")));
        assertEquals("Last Updated: 20 Jun 2025 14:05", AppHost.text(dash, R.id.lastUpdated));
        MarsClient.bind(dash, cache, null);
        assertEquals("20/06/2025", AppHost.text(dash, R.id.lastUpdated));

        // The broadband figure must open UsageActivity in mode 3; joining class and mode into one
        // string shows both on a failure.
        dash.findViewById(R.id.broadbandDataUsageText).performClick();
        Intent usage = shadowOf(dash).getNextStartedActivity();
        assertEquals(".UsageActivity 3",
                usage.getComponent().getShortClassName() + " " + usage.getIntExtra("currentMode", 0));

        MarsClient.phase3 = true;
        // With phase3 back on, launching the classic dashboard passes straight on to the new one.
        assertEquals(".NewDashboardActivity", opened(AppHost.launch(DashboardActivity.class)));
    }

    @Test
    public void classicDashboardShowsBroadbandWithoutALandline() throws Exception {
        // the seed's second customer: a mobile and broadband, no landline; signed up at the server
        MarsClient.getJSONObject("userAccount/register?msisdn=447700900789&email=sam@example.je&password=Secret1!");
        // The PIN is the one MarsServer's register stored for lastSms, so confirm finds it
        // matching and adds the login, as a user would by typing the texted PIN.
        MarsClient.getJSONObject("userAccount/confirm?msisdn=447700900789&pin=" + AppHost.mars.lastSms("447700900789"));
        MarsClient.phase3 = false;
        Activity dash = AppHost.signIn("447700900789", "sam@example.je", "Secret1!");
        // 0MB is what shortBytes gives below a megabyte.
        assertEquals("0MB", AppHost.text(dash, R.id.broadbandDataUsageText));

        // spend by service has no landline panel; a later load with one (Alex's, signed in after Sam) shows it
        ServiceActivity spend = AppHost.launch(ServiceActivity.class);
        // Loaded while Sam, with no landline, is signed in, so the landline panel starts hidden.
        assertEquals(View.GONE, spend.findViewById(R.id.landline_parent).getVisibility());
        // With the stored password cleared, AppHost.signIn() signs in the default user; the same
        // ServiceActivity then reloads and must show the panel it hid before.
        AppUtils.setPreference(spend, "password", null);   // signed out
        AppHost.signIn();
        spend.onRefresh();
        AppHost.idle();
        assertEquals(View.VISIBLE, spend.findViewById(R.id.landline_parent).getVisibility());
    }

    @Test
    public void spendByServiceShowsTotalsAndANumberOpensItsUsage() throws Exception {
        Activity dash = AppHost.signIn();
        // The voice cost on the new dashboard opens spend by service.
        dash.findViewById(R.id.voiceCost).performClick();
        Activity spend = AppHost.next(dash);

        String text = AppHost.visibleText(spend);
        // visibleText joins the shown texts with newlines, so each check finds a run of figures in
        // screen order; the whole text is the failure message.
        assertTrue(text, text.contains("447700900123\n£2.25\n£0.50\n£4.00\nTotal Spend\n£3.25\n£0.50\n£5.50\n"));
        assertTrue(text, text.contains("Landline\n441534700100\n£1.65\nTotal Spend\n£1.65\n"));

        // Clicking a mobile's number opens that number's usage, where its 110 minutes must show.
        find(spend.getWindow().getDecorView(), "447700900456").performClick();
        assertEquals("110 minutes used", AppHost.text(AppHost.next(spend), R.id.mins_used));
    }

    @Test
    public void usageShowsPanelsPerModeRoamingAndLinks() throws Exception {
        Activity dash = AppHost.signIn();
        // Mode 2 is asked for directly, bypassing the dashboard; 38 of 300 minutes must appear as
        // the call bar's progress and maximum.
        Intent start = new Intent(dash, UsageActivity.class).putExtra("currentMode", 2);
        Activity usage = AppHost.launch(UsageActivity.class, start);

        ProgressBar calls = usage.findViewById(R.id.call_progress);
        assertEquals("38 of 300", calls.getProgress() + " of " + calls.getMax());
        // The roaming link acts on a touch end, hence tap(); its dialog lists voice, data and SMS
        // roaming in that order.
        tap(usage.findViewById(R.id.roaming));
        assertEquals("VOICE: 5 minutes used - £2.25\n\nDATA: 20 MB used - £4.00\n\nSMS: 2 texts sent - £0.50",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        String links = "";
        // Each tap starts one activity and opened() takes one off the queue, so the joined names
        // show both that each link works and their order.
        for (int id : new int[] {R.id.change_phone, R.id.alerts, R.id.boltons, R.id.handsets}) {
            tap(usage.findViewById(id));
            links += opened(usage);
        }
        assertEquals(".PickListActivity.SmsNotifyActivity.BoltOnActivity.HandsetActivity", links);

        // Switching to the landline hides the SMS panel by a zero layout height, and broadband
        // then hides the call panel the same way.
        usage.findViewById(R.id.landline).performClick();
        AppHost.idle();
        assertEquals("33 minutes used", AppHost.text(usage, R.id.mins_used));
        assertEquals(0, usage.findViewById(R.id.smsUsagePanel).getLayoutParams().height);
        usage.findViewById(R.id.broadband).performClick();
        AppHost.idle();
        // 65.00 GB has the two-decimal form bytes() in MarsServer uses for a gigabyte or more.
        assertEquals("65.00 GB remain", AppHost.text(usage, R.id.mb_remaining));
        assertEquals(0, usage.findViewById(R.id.callUsagePanel).getLayoutParams().height);
    }

    @Test
    public void pickingANumberSetsItsServiceAndReopensTheCaller() throws Exception {
        MarsClient.phase3 = false;
        Activity dash = AppHost.signIn();
        dash.findViewById(R.id.voiceTotalUsageText).performClick();
        Activity usage = AppHost.next(dash);
        tap(usage.findViewById(R.id.change_phone));
        ListView list = AppHost.next(usage).findViewById(R.id.picklist);
        // Two entries, the account's two mobiles, as getExternalIdentifiers gives for mode 2 in
        // the last test.
        assertEquals(2, list.getCount());

        // performItemClick(view, position, id) at position 1 picks the second mobile; the list's
        // context is the picker, whose next started activity is the usage screen again.
        list.performItemClick(null, 1, 1);
        usage = AppHost.next((Activity) list.getContext());
        assertEquals("447700900456", AppHost.text(usage, R.id.serviceExternalId));

        // the home phone shares its number with the broadband: picking it picks the landline and its calls
        usage.findViewById(R.id.landline).performClick();
        AppHost.idle();
        tap(usage.findViewById(R.id.change_phone));
        list = AppHost.next(usage).findViewById(R.id.picklist);
        list.performItemClick(null, 0, 0);
        usage = AppHost.next((Activity) list.getContext());
        // 800203 is the landline's service id, which getInternalIdentifier gives for this number
        // with type 10000; type 20003 gives the broadband's 800204.
        assertEquals("800203", AppUtils.getPreference(usage, "landlineServiceId"));
        assertEquals("33 minutes used", AppHost.text(usage, R.id.mins_used));

        // home shows that number: its minutes used up, no roaming
        dash = AppHost.navigate(usage, "Home");
        // 110 minutes used against a grant of 100, so the figure must be drawn in opaque red,
        // 0xffff0000, and the roaming figure hidden.
        assertEquals("110 of 100 mins", AppHost.text(dash, R.id.voiceTotalUsageText));
        assertEquals(0xffff0000, ((TextView) dash.findViewById(R.id.voiceTotalUsageText)).getCurrentTextColor());
        assertEquals(View.GONE, dash.findViewById(R.id.voiceRoamText).getVisibility());

        // 100 more minutes: no longer red
        String creds = MarsClient.getCredentials(dash);
        // In MarsServer the add sets the bolt-on to processing and, by listing it in the same
        // reply, marks it seen. The list after it finds it seen and sets state 5, which usage()
        // counts into the grant, so 100 + 100 gives 200 minutes.
        MarsClient.getJSONObject("boltOn/add?serviceInternalId=800202&offerId=1203&" + creds);
        MarsClient.getJSONObject("boltOn/list?serviceInternalId=800202&" + creds);   // the add completes
        ((DashboardActivity) dash).onRefresh();
        AppHost.idle();
        assertEquals("110 of 200 mins", AppHost.text(dash, R.id.voiceTotalUsageText));
        assertNotEquals(0xffff0000, ((TextView) dash.findViewById(R.id.voiceTotalUsageText)).getCurrentTextColor());
    }

    @Test
    public void usageAlertsShowSettingsPickNumbersAndSave() throws Exception {
        Activity dash = AppHost.signIn();
        Intent start = new Intent(dash, SmsNotifyActivity.class).putExtra("currentMode", 2);
        // Built through an ActivityController instead of AppHost.launch, so the test can pause and
        // resume it around each result.
        ActivityController<SmsNotifyActivity> alerts =
                Robolectric.buildActivity(SmsNotifyActivity.class, start).setup();
        AppHost.idle();
        Activity screen = alerts.get();
        assertEquals("447700900123", AppHost.text(screen, R.id.msisdn_3));
        assertEquals("alex.hollis@example.je", AppHost.text(screen, R.id.email_address));

        // copy to (PickStringActivity), alerts for (PickServiceActivity): the last number
        for (int id : new int[] {R.id.change_service_3, R.id.change_service_1}) {
            tap(screen.findViewById(id));
            // The tap must start a picker for a result; launching it with that same intent gives
            // it the extras the alerts screen sent.
            Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
            Activity picker = AppHost.launch(Class.forName(request.getComponent().getClassName())
                    .asSubclass(Activity.class), request);
            // The ListView is found as the parent of the row showing 447700900456, and its last
            // item is clicked.
            ListView list = (ListView) find(picker.getWindow().getDecorView(), "447700900456").getParent();
            list.performItemClick(null, list.getCount() - 1, 0);
            // On a device a result arrives between onPause and onResume, so the controller pauses
            // before receiveResult and resumes after it.
            alerts.pause();
            shadowOf(screen).receiveResult(request, shadowOf(picker).getResultCode(),
                    shadowOf(picker).getResultIntent());
            alerts.resume();
        }
        // change_service_1 sets the number the alerts are for and change_service_3 the copy-to
        // number; both must end as the last mobile.
        assertEquals("447700900456", AppHost.text(screen, R.id.msisdn_1));
        assertEquals("447700900456", AppHost.text(screen, R.id.msisdn_3));

        AppHost.type(screen, R.id.email_address, "alex.hollis+alerts@example.je");
        tap(screen.findViewById(R.id.save_alarms));
        // The text follows MarsServer.alertSetup for a mobile: one number gives "it", and a text
        // copy plus an email makes the tail ", with a copy by text to … and by email to …".
        assertEquals("Alerts for 447700900456 will be sent to it, with a copy by text to 447700900456"
                + " and by email to alex.hollis+alerts@example.je.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // saved while the settings load again: each answer goes to its own request, one dialog
        alerts = Robolectric.buildActivity(SmsNotifyActivity.class, start).setup().pause().resume();
        // Counting the shown dialogs before the tap keeps the dialogs of earlier steps out of the
        // check.
        int shown = ShadowDialog.getShownDialogs().size();
        tap(alerts.get().findViewById(R.id.save_alarms));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void usageModeFallbackIdentifiersByModeAndTypeAndCurrency() throws Exception {
        Activity dash = AppHost.signIn();
        // In each case, c[0] is the preference written, c[1] its value, c[2] the mode asked for in
        // the intent, and c[3] the mode UsageActivity must settle on.
        Object[][] cases = {   // service id set, mode asked, mode shown
            {"mobileServiceId", null, 2, 3}, {"broadbandServiceId", null, 2, 1},
            {"mobileServiceId", "800201", 3, 1}, {"landlineServiceId", null, 3, 2}};
        for (Object[] c : cases) {
            AppUtils.setPreference(dash, (String) c[0], (String) c[1]);
            Intent intent = new Intent(dash, UsageActivity.class).putExtra("currentMode", (int) c[2]);
            // The message names the case, so a failing row can be told apart.
            assertEquals(c[0] + " " + c[1], c[3], AppHost.launch(UsageActivity.class, intent).currentMode);
        }
        // without a mode asked, the last one shown
        assertEquals(2, AppHost.launch(UsageActivity.class).currentMode);

        // Modes 1 and 3 both give only 441534700100 and mode 2 gives the two mobiles. That one
        // number has two service ids, told apart by type: 10000 is the home phone and 20003 the
        // broadband, as MarsServer's pages name them.
        assertEquals(Arrays.asList("441534700100"), AppUtils.getExternalIdentifiers(dash, 1));
        assertEquals(Arrays.asList("447700900123", "447700900456"), AppUtils.getExternalIdentifiers(dash, 2));
        assertEquals(Arrays.asList("441534700100"), AppUtils.getExternalIdentifiers(dash, 3));
        assertEquals("800203", AppUtils.getInternalIdentifier(dash, "441534700100", "10000"));
        assertEquals("800204", AppUtils.getInternalIdentifier(dash, "441534700100", "20003"));

        // longToCurrency reads pence: 5 is £0.05, 123450 is £1,234.50 with a grouping comma, and a
        // minus sign goes before the pound sign.
        assertEquals("£0.05", AppUtils.longToCurrency(5));
        assertEquals("£1,234.50", AppUtils.longToCurrency(123450));
        assertEquals("-£2.50", AppUtils.longToCurrency(-250));
    }
}
