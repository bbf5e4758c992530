/*
 * Exercises adding and removing bolt-ons through both routes the app offers: the usage screen's
 * link and the dashboard's button with its number spinner. The act helper carries a row through
 * opening, its action button and the confirmation. It captures System.out to see which offer was
 * logged and returns the title of the last dialog. resultDialogs calls checkBoltOns, addBoltOn and
 * removeBoltOn directly, using either the screen's own list reply or a crafted FetchArrayTask.
 * boltOnAlertStopsOrTimesOut steers BoltOnAlert through the addOfferId and removeOfferId
 * preferences and simulated looper time. Dialog titles read through ShadowAlertDialog are how
 * every outcome is checked.
 */
package je.hollis.jtapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import je.hollis.jtapp.services.AppUtils;
import je.hollis.jtapp.services.BoltOnAlert;
import je.hollis.jtapp.services.FetchArrayTask;
import je.hollis.jtapp.services.TaskCompleted;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BoltOnTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts against a freshly seeded server, so offer states changed by earlier
        // adds and removes are reset.
        AppHost.reset();
    }

    /** The usage screen's bolt-ons link; add and remove, each followed by BoltOnAlert to its end. */
    @Test
    public void boltOnsFromUsage() throws Exception {
        Activity dash = AppHost.signIn();
        Activity usage = AppHost.launch(UsageActivity.class,
                new Intent(dash, UsageActivity.class).putExtra("currentMode", 2));
        long t = SystemClock.uptimeMillis();
        // The link is driven by a raw ACTION_UP at (0,0) stamped with the current uptime, not by
        // performClick.
        usage.findViewById(R.id.boltons).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        Activity screen = AppHost.next(usage);
        assertTrue(screen instanceof BoltOnActivity);
        // visibleText puts each visible text on its own line, so this checks the first row shows
        // the number, the bolt-on name and its price in that order.
        assertTrue(AppHost.visibleText(screen).contains("447700900123\n1 GB Data\n£5.00"));

        assertEquals("Bolt-On Added", act(screen, 0, "Add Bolt-On"));
        assertEquals("Bolt-On Removed", act(screen, 1, "Remove Bolt-On"));
    }

    /** The dashboard's button; a number from the spinner, then as from the usage screen. */
    @Test
    public void boltOnsFromTheDashboard() throws Exception {
        Activity dash = AppHost.signIn();
        dash.findViewById(R.id.bolt_ons_button).performClick();
        Activity screen = AppHost.next(dash);
        Spinner numbers = screen.findViewById(R.id.boltson_serviceIdentifier_spinner);
        // Position 1 holds the customer's second number. Selecting it and idling loads that
        // number's list.
        assertEquals("447700900456", numbers.getItemAtPosition(1));
        numbers.setSelection(1);
        AppHost.idle();
        assertTrue(AppHost.visibleText(screen).contains("100 Minutes"));

        // These are rows 2 and 1 of the second number's list, acted on in turn against the stub.
        assertEquals("Bolt-On Added", act(screen, 2, "Add Bolt-On"));
        assertEquals("Bolt-On Removed", act(screen, 1, "Remove Bolt-On"));
    }

    /**
     * checkBoltOns: list state -> dialog (title in blue), for both screens; an add or a remove the server refuses
     * (Error), or a reply whose entry lacks its texts -> the request's error dialog.
     */
    @Test
    public void resultDialogs() throws Exception {
        Activity dash = AppHost.signIn();
        // This screen is named usage because BoltOnActivity is what the usage link opens; the
        // currentMode extra matches the one that path passes.
        Activity usage = AppHost.launch(BoltOnActivity.class,
                new Intent(dash, BoltOnActivity.class).putExtra("currentMode", 2));
        BoltOnDirectActivity direct = AppHost.launch(BoltOnDirectActivity.class);
        for (Activity screen : new Activity[] {usage, direct}) {
            // the mobile's list: 1101 can add (1), 1102 removable (5), 1104 cannot add (9)
            String[][] cases = {{"1101", "Error adding Bolt-On"}, {"1102", "Bolt-On Added"}, {"1104", "Not available"}};
            for (String[] c : cases) {
                if (screen == usage) {
                    ((BoltOnActivity) screen).checkBoltOns(((BoltOnActivity) screen).fetchBoltOns, c[0]);
                } else {
                    direct.checkBoltOns(direct.fetchBoltOns, c[0]);
                }
                // The offer id is the failure message, so a broken case names itself.
                assertEquals(c[0], c[1], title());
            }
            AppHost.assertBlueTitle(screen);
            // Row 3 holds 1104, the offer the list marks as not addable.
            BoltOnItem cannot = (BoltOnItem) ((ListView) screen.findViewById(R.id.listview)).getItemAtPosition(3);
            assertEquals("1104", cannot.offerId);
            // The old dialogs are cleared so title() can only see a dialog raised by the next
            // call.
            ShadowAlertDialog.reset();
            if (screen == usage) {
                ((BoltOnActivity) screen).addBoltOn(cannot);
            } else {
                direct.addBoltOn(cannot);
            }
            // The stub refuses the add, and after idling the screen shows its add error.
            AppHost.idle();
            assertEquals("Error adding Bolt-On", title());
            // The entry has an id and a state but none of the text fields an entry normally
            // carries.
            JSONArray lacking = new JSONArray("[{\"offerId\": \"1101\", \"state\": 3}]");
            // This task is never run; it only supplies the crafted array to checkBoltOns through
            // getArray, so no callback is needed.
            FetchArrayTask reply = new FetchArrayTask((TaskCompleted) null, "") {
                @Override
                public JSONArray getArray() {
                    return lacking;
                }
            };
            ShadowAlertDialog.reset();
            BoltOnItem canAdd = (BoltOnItem) ((ListView) screen.findViewById(R.id.listview)).getItemAtPosition(0);
            if (screen == usage) {
                ((BoltOnActivity) screen).checkBoltOns(reply, "1101");
                assertEquals("Error adding Bolt-On", title());
                ((BoltOnActivity) screen).removeBoltOn(canAdd);
            } else {
                direct.checkBoltOns(reply, "1101");
                assertEquals("Error adding Bolt-On", title());
                // Row 0 can be added, not removed, so the stub refuses the removal.
                direct.removeBoltOn(canAdd);
            }
            AppHost.idle();
            assertEquals("Error removing Bolt-On", title());
        }
    }

    /** BoltOnAlert: stops on removed (1) or added (5), polls on while an add is not done, times out with an error. */
    @Test
    public void boltOnAlertStopsOrTimesOut() throws Exception {
        AppHost.signIn();
        Activity screen = AppHost.launch(BoltOnActivity.class);
        BoltOnItem item = new BoltOnItem();
        // Only the service id is filled in, which is what this test gives BoltOnAlert for the
        // item.
        item.serviceInternalId = "800201";
        // Each case gives the preference key, the offer id and the title expected once the stub
        // reports the final state.
        String[][] cases = {{"removeOfferId", "1101", "Bolt-On Removed"}, {"addOfferId", "1102", "Bolt-On Added"}};
        for (String[] c : cases) {
            AppUtils.setPreference(screen, c[0], c[1]);
            // Constructing the alert is enough to start it. With 60000 and 10000 it must not
            // answer within 50s and must time out by 70s.
            new BoltOnAlert(60000, 10000, screen, item);
            AppHost.idle();
            AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(c[2], title());
            // The preference is cleared once the outcome is known.
            assertNull(AppUtils.getPreference(screen, c[0]));
            // Two minutes runs past the 60000 ms limit, so any time-out still queued would have
            // raised a newer dialog.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            assertSame(result, ShadowAlertDialog.getLatestAlertDialog());   // cancelled: no time-out after it
        }
        // an add still shown as "can add" (1) keeps it polling until the time-out
        AppUtils.setPreference(screen, "addOfferId", "1101");
        ShadowAlertDialog.reset();
        new BoltOnAlert(60000, 10000, screen, item);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // 70s in total is past the 60000 ms limit, so the time-out has fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("Error adding Bolt-On", title());
        assertNull(AppUtils.getPreference(screen, "addOfferId"));
    }

    // taps the row (it opens), its action button and yes on the confirmation (titled in blue, it logs the row's offer);
    // the title of the dialog that ends it
    private static String act(Activity screen, int row, String confirm) {
        ListView list = screen.findViewById(R.id.listview);
        // The row index serves as both the position and the id.
        list.performItemClick(list.getChildAt(row), row, row);
        AppHost.idle();
        // A body height of WRAP_CONTENT shows the row has expanded after the tap.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT,
                list.getChildAt(row).findViewById(R.id.body).getLayoutParams().height);
        String offerId = ((BoltOnItem) list.getItemAtPosition(row)).offerId;
        list.getChildAt(row).findViewById(R.id.bolton_action).performClick();
        assertEquals(confirm, title());
        AppHost.assertBlueTitle(screen);
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // A buffer with autoflush replaces System.out so the log line can be read. The finally
        // block restores it even if the click throws.
        System.setOut(new PrintStream(log, true));
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHost.idle();
        } finally {
            System.setOut(out);
        }
        // The suffix match fits any verb ending in "ing" before "bolt-on", so one check serves
        // both add and remove.
        assertTrue(log.toString(), log.toString().contains("ing bolt-on " + offerId + "\n"));
        return title();
    }

    private static String title() {
        // String.valueOf turns a null title into "null" instead of throwing during the comparison.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
