package je.hollis.jtapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import je.hollis.jtapp.services.AppUtils;
import je.hollis.jtapp.services.MarsClient;
import je.hollis.jtapp.services.MyAppPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Contact, my account, privacy and developer settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @After
    public void tearDown() {
        MarsClient.disableCache = false;
        MarsClient.maxFontSize = 20;
        MarsClient.olarkId = "YOUR_OLARK_SITE_ID";
    }

    @Test
    public void contactSubjectPicksTheAddressAndSendStartsTheEmail() throws Exception {
        Activity contact = AppHost.navigate(AppHost.signIn(), "Contact us");
        assertEquals("700101", AppHost.text(contact, R.id.account_number));
        ((Spinner) contact.findViewById(R.id.contact_list)).setSelection(2);
        AppHost.idle();
        contact.findViewById(R.id.sendEmail).performClick();
        Intent email = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:fault.reporting@mail.example", email.getDataString());
        assertEquals("Fault report", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("700101"));
    }

    @Test
    public void myAccountShowsTheDetailsAndResetOpensTheFilledRegistration() throws Exception {
        Activity account = AppHost.navigate(AppHost.signIn(), "My account");
        assertEquals(AppHost.MOBILE, AppHost.text(account, R.id.mobile));
        assertEquals(AppHost.EMAIL, AppHost.text(account, R.id.email));
        account.findViewById(R.id.password_reset_button).performClick();
        Activity registration = AppHost.next(account);
        assertTrue(registration instanceof RegistrationActivity);
        assertEquals(AppHost.MOBILE, AppHost.text(registration, R.id.mobile));
        assertEquals("Update My Account", AppHost.text(registration, R.id.registration_button));
    }

    @Test
    public void deleteRefusedByTheServerKeepsTheDetails() throws Exception {
        Activity account = AppHost.navigate(AppHost.signIn(), "My account");
        AppUtils.setPreference(account, "password", "Changed!2025");
        account.findViewById(R.id.delete_account_button).performClick();
        account.findViewById(R.id.confirm_delete_account_button).performClick();
        AppHost.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(AppHost.next(account) instanceof LoginActivity);
        assertEquals(AppHost.MOBILE, AppUtils.getPreference(account, "mobile"));
        assertEquals(AppHost.EMAIL, AppUtils.getPreference(account, "email"));
    }

    @Test
    public void privacyButtonsOpenTheirPages() throws Exception {
        Activity privacy = AppHost.navigate(AppHost.signIn(), "Privacy");
        privacy.findViewById(R.id.jt_privacy_btn).performClick();
        Intent page = shadowOf(privacy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(PCIDSSActivity.privacyurl, page.getDataString());
        privacy.findViewById(R.id.terms_and_conditions_btn).performClick();
        assertEquals(PCIDSSActivity.tandcurl, shadowOf(privacy).getNextStartedActivity().getDataString());
    }

    @Test
    public void developerSettingsApplyOnOkAndAreNotInTheNavigation() throws Exception {
        Activity developer = AppHost.launch(DeveloperActivity.class);
        boolean listed = true;
        try {
            AppHost.navigate(developer, "Developer");
        } catch (AssertionError e) {
            listed = false;
        }
        assertFalse(listed);
        assertTrue(AppHost.text(developer, R.id.network_info).startsWith("WiFi: "));

        ((Switch) developer.findViewById(R.id.dev_phase3)).setChecked(false);
        ((Switch) developer.findViewById(R.id.dev_disable_cache)).setChecked(true);
        ((Switch) developer.findViewById(R.id.dev_test_server)).setChecked(true);
        ((SeekBar) developer.findViewById(R.id.adjust_font_size)).setProgress(14);
        AppHost.type(developer, R.id.dev_olark_id, "chat-7");
        developer.findViewById(R.id.dev_ok).performClick();
        assertFalse(MarsClient.phase3);
        assertTrue(MarsClient.disableCache);
        assertEquals(MarsClient.TEST_SERVER, MarsClient.server);
        assertEquals(24, MarsClient.maxFontSize);
        assertEquals("chat-7", MyAppPreference.getInstance().getOlarkId());
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(developer).getNextStartedActivity().getComponent().getClassName());

        // back on this machine's server and the new dashboard, the chat id survives it to the chat page
        MarsClient.server = AppHost.mars.url();
        MarsClient.phase3 = true;
        Activity home = AppHost.signIn();
        home.findViewById(R.id.live_chat_button).performClick();
        WebView web = AppHost.next(home).findViewById(R.id.webview);
        assertEquals("chat-7", ((OlarkActivity.WebAppInterface) shadowOf(web).getJavascriptInterface("Android")).getOlarkId());
    }
}
