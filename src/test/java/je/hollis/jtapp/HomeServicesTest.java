/*
 * Tests the screens for shared data, parental control, device schedules and handsets, each reached
 * after AppHost signs in. Two helpers do the common steps: tap clicks a list row and confirm
 * presses the positive button on the latest dialog, and both idle the looper so the work the app
 * posted runs before the next assertion. The parental-control test edits a device on a
 * ScheduleActivity, hands that result back by hand, and then reads the device list from the server
 * to check what was saved. The schedule test builds a DeviceItem itself and watches the fields the
 * screen changes on it.
 */
package je.hollis.jtapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import je.hollis.jtapp.services.MarsClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared data, parental control and its schedules, handsets. */
@RunWith(RobolectricTestRunner.class)
public class HomeServicesTest {

    @Before
    public void setUp() throws Exception {
        // Gives each test the same starting state, whatever an earlier test changed.
        AppHost.reset();
    }

    /**
     * list.getChildAt only returns rows that are laid out, so row must be a visible position. The
     * row index is passed as both position and id.
     */
    private static void tap(Activity activity, int listId, int row) {
        ListView list = activity.findViewById(listId);
        list.performItemClick(list.getChildAt(row), row, row);
        AppHost.idle();
    }

    /** Answers the dialog shown last with its positive button; the dialog's message. */
    private static String confirm() {
        // The message is read before the button is pressed, because the press can dismiss the
        // dialog or lead to another one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        return message;
    }

    @Test
    public void sharedDataAddsANumberAfterConfirmation() throws Exception {
        Activity share = AppHost.navigate(AppHost.signIn(), "Shared data");
        String shown = AppHost.visibleText(share);
        // The whole visible text is the assertion message, so a failure shows what the screen
        // actually held.
        assertTrue(shown, shown.contains("5 GB shared data\n£5.00 a month\nChoose"));
        assertTrue(shown, shown.contains("447700900456\n£3.00 a month\nAdd"));

        tap(share, R.id.msisdn_list, 0);   // the owner's row, state 3: nothing to do
        // Checks that no dialog of any kind was shown, not only that a confirmation was absent.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        tap(share, R.id.msisdn_list, 1);
        // The first confirm answers the question. The second reads and closes the result dialog
        // that the answer leads to.
        assertEquals("Share your data with 447700900456 for £3.00 a month?\n", confirm());
        assertEquals("447700900456 now shares your data.", confirm());
        assertTrue(AppHost.visibleText(share).contains("447700900456\n£3.00 a month\nRemove"));
    }

    @Test
    public void parentalControlSwitchesADeviceAndSavesItsSchedule() throws Exception {
        ParentalControlActivity control = (ParentalControlActivity) AppHost.navigate(AppHost.signIn(), "Parental control");
        assertTrue(AppHost.visibleText(control).contains("441534700100\n"
                + "Devices: switch internet access on or off, tap a device for its schedule\n"
                + "Alex Laptop\nGames Console\nKids iPad\n"));

        ListView list = control.findViewById(R.id.device_list);
        ((Switch) list.getChildAt(1).findViewById(R.id.on_off)).performClick();   // Games Console: blocked -> on
        AppHost.idle();
        assertEquals("The settings for Games Console have been saved.", confirm());

        // Tapping a device row opens its schedule; the device being edited is kept in
        // AccountApp.currentDevice, which the test reads further down.
        tap(control, R.id.device_list, 2);
        ScheduleActivity schedule = (ScheduleActivity) AppHost.next(control);
        assertEquals("Kids iPad", AppHost.text(schedule, R.id.device_name));
        // Each day is one character, Monday first. saturday flips the sixth character of weekdays1
        // and monday2 flips the first of weekdays2, as the saved parameters below show.
        schedule.findViewById(R.id.saturday).performClick();
        schedule.findViewById(R.id.monday2).performClick();
        schedule.findViewById(R.id.apply_button).performClick();
        assertTrue(schedule.isFinishing());
        // the schedule's result goes back to the screen that asked for it
        shadowOf(control).receiveResult(schedule.getIntent(), shadowOf(schedule).getResultCode(),
                shadowOf(schedule).getResultIntent());
        AppHost.idle();
        assertEquals("The settings for Kids iPad have been saved.", confirm());

        // the server keeps each device as the app sent it
        JSONArray saved = MarsClient.getJSONObject("device/list?serviceInternalId=800204&"
                + MarsClient.getCredentials(control)).getJSONArray("results");
        DeviceItem kids = AccountApp.currentDevice;
        for (int i = 0; i < saved.length(); i++) {
            JSONObject d = saved.getJSONObject(i);
            if (d.getString("deviceName").equals("Games Console")) {
                assertTrue(d.getBoolean("enabled"));
            } else if (d.getLong("id") == 9001) {
                assertEquals("Kids iPad", kids.name);
                assertEquals("id=9001&mac=" + d.getString("macAddress") + "&name=Kids iPad&enabled=true"
                        + "&startTime1=19:00&endTime1=21:00&weekdays1=1111110&startTime2=20:00&endTime2=22:30"
                        + "&weekdays2=1000011", kids.getParameters());
            }
        }
    }

    @Test
    public void scheduleDaysToggleAndTimesStayInOrder() throws Exception {
        // The device is built in the test and set as AccountApp.currentDevice before launch,
        // because the schedule screen edits that object in place; the assertions read its fields.
        DeviceItem device = new DeviceItem();
        device.name = "Alex Laptop";
        device.weekdays1 = "0000000";
        device.weekdays2 = "1111111";
        device.startTime1 = device.startTime2 = "10:00";
        device.endTime1 = device.endTime2 = "12:00";
        AccountApp.currentDevice = device;
        ScheduleActivity schedule = AppHost.launch(ScheduleActivity.class);

        schedule.findViewById(R.id.tuesday).performClick();
        schedule.findViewById(R.id.sunday2).performClick();
        // Tuesday sets the second character of the first pattern: 0000000 becomes 0100000. sunday2
        // clears the seventh of the second: 1111111 becomes 1111110. A second tap on tuesday sets
        // the character back.
        assertEquals("0100000", device.weekdays1);
        assertEquals("1111110", device.weekdays2);
        schedule.findViewById(R.id.tuesday).performClick();
        assertEquals("0000000", device.weekdays1);

        // a start at or after the end moves the end an hour on, up to 23:59; an end before the start moves the start back
        select(schedule, R.id.start_time, "23:45");
        // 23:45 plus one hour would pass midnight, so the end is capped at 23:59.
        assertEquals("23:59", device.endTime1);
        select(schedule, R.id.end_time, "00:30");
        // An end of 00:30 is now before the 23:45 start; an hour back would be before midnight, so
        // the start stops at 00:00.
        assertEquals("00:00", device.startTime1);
        select(schedule, R.id.end_time2, "09:00");
        // With the second start at 10:00, an end of 09:00 moves the start to 08:00, one hour
        // earlier.
        assertEquals("08:00", device.startTime2);

        // Clearing empties both day patterns and also sets RESULT_OK, so the cleared schedule is
        // returned to the caller.
        schedule.findViewById(R.id.clear_button).performClick();
        assertEquals("0000000" + "0000000", device.weekdays1 + device.weekdays2);
        assertEquals(Activity.RESULT_OK, shadowOf(schedule).getResultCode());
    }

    /**
     * Items are compared with equals, so the adapter must hold the time strings exactly. If none
     * matches, the selection stays as it was. Idling lets the spinner's selection listener run.
     */
    private static void select(Activity activity, int spinnerId, String time) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (time.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        AppHost.idle();
    }

    @Test
    public void handsetsOfTheChosenNumberAndTheShop() throws Exception {
        // Signing in first gives the handset screen an account to load; the screen is then
        // launched directly rather than through navigation.
        AppHost.signIn();
        Activity handsets = AppHost.launch(HandsetActivity.class);
        assertTrue(AppHost.visibleText(handsets).contains("447700900123\nModel\nEnds\nMonthly\n"
                + "Apple iPhone 15 128GB\n1 Sep 2026\n£35.00 a month\n"));

        ((Spinner) handsets.findViewById(R.id.device_serviceIdentifier)).setSelection(1);
        AppHost.idle();
        assertTrue(AppHost.visibleText(handsets).contains("Samsung Galaxy A55\n15 Jan 2027\n£18.00 a month\n"));

        handsets.findViewById(R.id.jt_shop_button).performClick();
        Intent shop = shadowOf(handsets).getNextStartedActivity();
        // The shop button hands a web address to whatever app views it, rather than starting an
        // activity inside this app.
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https://shop.jtglobal.com", shop.getDataString());
    }
}
