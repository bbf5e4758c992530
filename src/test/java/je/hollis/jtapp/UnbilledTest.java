/*
 * Robolectric tests of the unbilled usage screen. They check which numbers it offers and the rows
 * it lists for a number and a usage type. They also check that contact names replace numbers only
 * when contacts may be read, and that UnbilledItem sorts newest first. A fake contacts provider,
 * registered before each test, knows one name for one number. rows() reads each list row back as
 * one string, and select() changes a spinner and lets its callbacks run.
 */
package je.hollis.jtapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Unbilled usage
@RunWith(RobolectricTestRunner.class)
public class UnbilledTest {

    // the phone's contacts: one, for 447700900456
    public static class Contacts extends ContentProvider {
        /**
         * Answers any query with the caller's projection as its columns, plus one row only when
         * the URI's last segment is 447700900456. addRow passes one value, so this assumes a
         * projection of exactly one column; MatrixCursor rejects a row of any other length.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if ("447700900456".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[] {"Sam Le Brun"});
            }
            return cursor;
        }

        /**
         * onCreate returns true so the provider counts as loaded; the write calls change nothing
         * and answer null or 0.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        // Registered under the contacts authority, so the app's contact lookups reach Contacts
        // instead of the device's own data.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    // each row as "date | what | charge"
    static List<String> rows(Activity unbilled) {
        ListView list = unbilled.findViewById(R.id.unbilled_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the view to reuse makes the adapter build a fresh row for each
            // position, so rows off the screen are read as well.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.timestamp)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.target)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.charge)).getText());
        }
        return rows;
    }

    static void select(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        // Spinner selection listeners run from the main looper, so idle() must come before the
        // result is read.
        AppHost.idle();
    }

    @Test
    public void unbilledListsTheNumbersUsageNewestFirstWithContactNames() throws Exception {
        // READ_CONTACTS is what lets the name replace 447700900456 below; the next test leaves it
        // out and sees the raw number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity unbilled = AppHost.navigate(AppHost.signIn(), "Unbilled usage");

        Spinner numbers = unbilled.findViewById(R.id.unbilled_serviceIdentifier);
        // Three numbers, the last being the landline 441534700100 that the next test selects.
        assertEquals(3, numbers.getCount());
        assertEquals("441534700100", numbers.getItemAtPosition(2));
        List<String> rows = rows(unbilled);
        // Eight rows, newest first: index 0 is the latest roaming text and index 7 the oldest
        // call, whose number resolves to the contact's name.
        assertEquals(8, rows.size());
        assertEquals("18 Jun 2025 11:30 | Roaming text to 33612345678 | £0.50", rows.get(0));
        assertEquals("15 Jun 2025 20:30 | Data via mobile.jt.example | FREE", rows.get(3));   // shared allowance
        assertEquals("6 Jun 2025 09:15 | Call to Sam Le Brun | FREE", rows.get(7));
    }

    @Test
    public void unbilledFiltersByTypeForTheChosenNumberAndSortsNewestFirst() throws Exception {
        // no number known yet: nothing to wait for
        assertEquals(View.GONE, AppHost.launch(UnbilledActivity.class).findViewById(R.id.progress).getVisibility());
        // Signed in without READ_CONTACTS, so the Voice rows below show 447700900456 as a number.
        Activity unbilled = AppHost.navigate(AppHost.signIn(), "Unbilled usage");   // contacts not allowed

        // After each filter change the list holds only rows of that type, still newest first.
        select(unbilled, R.id.usage_filter, 1);   // Voice
        assertEquals(Arrays.asList("18 Jun 2025 10:05 | Roaming call to 33612345678 | £2.25",
                "10 Jun 2025 18:02 | Call to 441534700100 | FREE",
                "6 Jun 2025 09:15 | Call to 447700900456 | FREE"), rows(unbilled));
        select(unbilled, R.id.usage_filter, 2);   // Text
        assertEquals("11 Jun 2025 12:00 | Text to 447700900789 | FREE", rows(unbilled).get(1));

        // the landline number: its calls under Voice, else the broadband of the same number
        select(unbilled, R.id.usage_filter, 1);
        // The number changes while Voice stays chosen, so the filter carries over to the landline.
        select(unbilled, R.id.unbilled_serviceIdentifier, 2);
        assertEquals("8 Jun 2025 19:00 | Call to 447700900123 | £1.05", rows(unbilled).get(1));
        select(unbilled, R.id.usage_filter, 0);
        assertEquals(Arrays.asList("20 Jun 2025 14:05 | Data via broadband | FREE"), rows(unbilled));

        // The expected order holds only if UnbilledItem reads the English month names whatever the
        // default locale: 1 Jul 2025 is later than 18 Jun 2025, so it must sort first.
        Locale.setDefault(Locale.FRANCE);   // the server's dates stay English
        UnbilledItem june = new UnbilledItem(), july = new UnbilledItem();
        june.date = "18 Jun 2025 11:30";
        july.date = "1 Jul 2025 08:00";
        List<UnbilledItem> items = new ArrayList<>(Arrays.asList(june, july));
        Collections.sort(items);
        assertEquals(Arrays.asList(july, june), items);
    }
}
