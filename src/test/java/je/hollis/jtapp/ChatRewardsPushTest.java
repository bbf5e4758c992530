/*
 * Covers the live chat WebView screen, the rewards WebView and the two push services. Chat tests
 * sign in, open the chat from the dashboard button and inspect the WebView through its shadow.
 * They read the last loaded URL, call the JavaScript bridge registered as "Android" and check the
 * client's shouldOverrideUrlLoading decisions. The push test needs no sign-in: it starts each
 * service directly with a crafted intent. It then checks the token, the foreground notification
 * and where that notification leads.
 */
package je.hollis.jtapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.NotificationManagerCompat;

import java.time.Duration;

import je.hollis.jtapp.services.MarsClient;
import je.hollis.jtapp.services.MyAppPreference;
import je.hollis.jtapp.services.MyFirebaseListenerService;
import je.hollis.jtapp.services.MyFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Live chat, rewards and push messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatRewardsPushTest {

    @Before
    public void setUp() throws Exception {
        // Push tests depend on this too: it clears the preference singleton, so the token is set
        // fresh in each test.
        AppHost.reset();
    }

    private static OlarkActivity openChat() throws Exception {
        Activity home = AppHost.signIn();
        home.findViewById(R.id.live_chat_button).performClick();
        // The cast fails if the live chat button opens any screen other than OlarkActivity.
        return (OlarkActivity) AppHost.next(home);
    }

    @Test
    public void liveChatLoadsTheChatPageWithTheAndroidBridge() throws Exception {
        OlarkActivity chat = openChat();
        WebView web = chat.findViewById(R.id.webview);
        assertEquals(MarsClient.server + "home/chatV2", shadowOf(web).getLastLoadedUrl());
        // The WebView is shown only after a delay, and 4.5s of simulated time covers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals(View.VISIBLE, web.getVisibility());

        // The page calls this bridge object, and its getters return the signed-in customer's
        // details.
        OlarkActivity.WebAppInterface android = (OlarkActivity.WebAppInterface) shadowOf(web).getJavascriptInterface("Android");
        assertEquals("Alex Hollis", android.getAccountName());
        assertEquals(AppHost.MOBILE, android.getPhoneNumber());
        assertEquals(AppHost.EMAIL, android.getEmail());
        assertEquals(MarsClient.olarkId, android.getOlarkId());
        String link = android.getAccountNumber();
        // The account number comes back as a link to the server's home/link page with an h
        // parameter. Fetching that link returns a page carrying the customer's name.
        assertTrue(link, link.startsWith(MarsClient.server + "home/link?h="));
        assertTrue(MarsClient.getHtml(link).contains("Alex Hollis"));
        // loaded is set only when the page reports a started chat through the bridge.
        assertFalse(chat.loaded);
        android.startedChat();
        assertTrue(chat.loaded);

        web.getWebViewClient().shouldOverrideUrlLoading(web, "https://www.jtglobal.com/");
        // A URL outside the server is not loaded in the WebView; it is handed out as a viewing
        // intent.
        assertEquals("https://www.jtglobal.com/", shadowOf(chat).getNextStartedActivity().getDataString());
    }

    @Test
    public void onlyTheServersOwnPagesStayInTheChat() throws Exception {
        OlarkActivity chat = openChat();
        WebView web = chat.findViewById(R.id.webview);
        WebViewClient client = web.getWebViewClient();
        String server = MarsClient.server;   // http://127.0.0.1:<port>/mars/
        assertFalse(client.shouldOverrideUrlLoading(web, server + "home/link?h=1"));
        // An upper-case scheme and a path outside /mars/ still stay in the chat, so only scheme,
        // host and port are required to match.
        assertFalse(client.shouldOverrideUrlLoading(web, server.replace("http:", "HTTP:").replace("/mars/", "/other")));
        assertNull(shadowOf(chat).getNextStartedActivity());
        int port = Integer.parseInt(server.replaceAll(".*:(\\d+)/.*", "$1"));
        for (String outside : new String[] {server.replace(":" + port, ":" + (port + 1)),
                server.replace("http:", "https:"), server.replace("127.0.0.1", "localhost"), "mailto:help@jtglobal.com"}) {
            // A different port, https, localhost or another scheme each count as outside and start
            // an activity.
            assertTrue(outside, client.shouldOverrideUrlLoading(web, outside));
            assertEquals(outside, shadowOf(chat).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void rewardsLoadTheRewardsSite() throws Exception {
        Activity rewards = AppHost.navigate(AppHost.signIn(), "Rewards");
        WebView web = rewards.findViewById(R.id.voucherwebview);
        assertEquals("https://www.jtrewards.com", shadowOf(web).getLastLoadedUrl());
        // Unlike the chat, a link inside the rewards site is loaded in the same WebView while
        // still being reported as handled.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "https://www.jtrewards.com/offers"));
        assertEquals("https://www.jtrewards.com/offers", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pushMessagesClearTheTokenAndRaiseANotificationThatOpensTheApp() throws Exception {
        MyAppPreference.getInstance().setGcmToken("old-token");
        Robolectric.buildService(MyFirebaseListenerService.class).create().startCommand(0, 1);
        // Starting the listener service discards the stored token.
        assertNull(MyAppPreference.getInstance().getGcmToken());

        String[][] messages = {{"deleted_messages", null, "Deleted messages on server"},
                {"send_event", "m-42", "Upstream message sent. Id=m-42"}};
        for (String[] m : messages) {
            // The deleted-messages case sends no message id; the sent-message case puts its id
            // into the text.
            Intent intent = new Intent().putExtra("message_type", m[0]).putExtra("google.message_id", m[1]);
            MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class, intent)
                    .create().startCommand(0, 1).get();
            Notification shown = shadowOf(service).getLastForegroundNotification();
            assertEquals(m[2], shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // on a channel, as Android 8 and later require, and the service leaves the foreground
            assertNotNull(NotificationManagerCompat.from(service).getNotificationChannel(shown.getChannelId()));
            assertTrue(shadowOf(service).isForegroundStopped());
            Intent open = shadowOf(shown.contentIntent).getSavedIntent();
            assertEquals(DashboardActivity.class.getName(), open.getComponent().getClassName());
            // This test never signs in, so the dashboard opened from the notification goes on to
            // the login screen.
            assertTrue(AppHost.follow(AppHost.launch(DashboardActivity.class, open)) instanceof LoginActivity);
        }
    }
}
