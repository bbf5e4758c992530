/*
 * Checks that the launcher intent the manifest declares opens LoginActivity, that the first start
 * passes through KillSwitchActivity, and that with no message the app lands back on the login form
 * with its fields and sign-in button.
 */
package je.hollis.jtapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @Test
    public void launcherFromTheManifestShowsTheLoginForm() throws Exception {
        // The intent is resolved through the package manager, so the manifest's launcher entry is
        // what is tested, not just the class name.
        Intent launcher = AccountApp.context.getPackageManager()
                .getLaunchIntentForPackage(AccountApp.context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());

        // the first foreground goes through the kill switch check; with no message, back to the form
        Activity check = AppHost.next(AppHost.launch(LoginActivity.class, launcher));
        assertTrue(check instanceof KillSwitchActivity);
        Activity screen = AppHost.next(check);
        assertTrue(screen instanceof LoginActivity);
        // No dialog at all, because the kill-switch check had no message to show.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(screen.findViewById(R.id.mobile));
        assertNotNull(screen.findViewById(R.id.email));
        assertNotNull(screen.findViewById(R.id.password));
        assertNotNull(screen.findViewById(R.id.email_sign_in_button));
    }
}
