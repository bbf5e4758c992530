package je.hollis.jtapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @Test
    public void launcherFromTheManifestShowsTheLoginForm() throws Exception {
        Intent launcher = AccountApp.context.getPackageManager()
                .getLaunchIntentForPackage(AccountApp.context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());

        Activity screen = AppHost.follow(AppHost.launch(LoginActivity.class, launcher));

        assertTrue(screen instanceof LoginActivity);
        assertNotNull(screen.findViewById(R.id.mobile));
        assertNotNull(screen.findViewById(R.id.email));
        assertNotNull(screen.findViewById(R.id.password));
        assertNotNull(screen.findViewById(R.id.email_sign_in_button));
    }
}
