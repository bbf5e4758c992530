/*
 * Opens a support chat page inside a WebView. Each resume requests home/hash for the stored
 * account number, and a successful reply's "link" becomes smartLink, after which loadChatClient
 * loads the server's home/chatV2 page with JavaScript turned on. The page can call back through a
 * bridge named "Android" to read the account details, the chat id and a link built from smartLink.
 * The WebView stays hidden until a fixed delay has passed, and links that point away from the
 * server's scheme, host and port are handed to another app.
 */
package je.hollis.jtapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

import je.hollis.jtapp.services.AppUtils;
import je.hollis.jtapp.services.HttpGetCompleted;
import je.hollis.jtapp.services.HttpGetTask;
import je.hollis.jtapp.services.MarsClient;
import je.hollis.jtapp.services.MyAppPreference;

import org.json.JSONException;

public class OlarkActivity extends MainActivity implements HttpGetCompleted {

    public static String TAG = "OlarkActivity";

    /**
     * Lets the inner bridge class pass this activity as the preference context.
     */
    public OlarkActivity thisActivity = this;

    private EncodedWebView webView;
    /**
     * Set to true when the page calls startedChat through the bridge.
     */
    public boolean loaded = false;
    /**
     * Overwritten by the reply's "link" before the chat page loads, and then read by the bridge's
     * getAccountNumber.
     */
    private String smartLink = "xyzzy";
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.activity_olark, frameLayout);

    }

    @Override
    public void httpGetCompleted(HttpGetTask task) {
        Log.i(TAG, "httpGetCompleted() " + task);
        // When a request fails, no chat page is loaded and the screen stays as inflated.
        if (task.error()) {
            return;
        }
        try {
            // A reply without "link" throws here, so loadChatClient is skipped and the error is
            // only logged.
            smartLink = task.jsonObject.getString("link");
            loadChatClient();
        } catch (JSONException e) {
            Log.w(TAG, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, calcBundle4Analytics(TAG));

        setTitle(getTitle());

        Log.i(TAG, "onResume()");
        MyAppPreference mp = MyAppPreference.getInstance();
        String account = mp.getAccountNumber();
        // Sent on every resume, so coming back to this screen fetches a new link and reloads the
        // chat page.
        HttpGetTask task = new HttpGetTask(this, "home/hash?account=" + account + "&" + MarsClient.getCredentials(this));
        task.execute();
    }


    private void loadChatClient() {

        loadingView = findViewById(R.id.loading);

        webView = findViewById(R.id.webview);
        webView.setVisibility(View.INVISIBLE);

        progress.setVisibility(View.VISIBLE);

        webView.setWebChromeClient(new WebChromeClient());

        // Keep the chat page within the mobile service; other links open in the browser
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load pages on the server itself; any other URL
                // goes to an ACTION_VIEW intent and returns true. If no app can handle it, the
                // error is logged and the page stays where it is.
                if (isServerUrl(url)) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, e);
                }
                return true;
            }
        });

        // Passing true clears the disk cache files as well as the in-memory cache, so the chat
        // page is fetched fresh.
        webView.clearCache(true);

        // this will enable the javascript settings, it can also allow xss vulnerabilities
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(false);

        // JavaScript must be on for the page to call the "Android" bridge methods below.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");

        webView.loadUrl(MarsClient.server + "home/chatV2");

        // Show the chat page once it has had time to load
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
            }
        }, 4500);

    }

    private static boolean isServerUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(MarsClient.server);
        return target.getScheme() != null && target.getScheme().equalsIgnoreCase(base.getScheme())
                && target.getHost() != null && target.getHost().equalsIgnoreCase(base.getHost())
                && target.getPort() == base.getPort();
    }

    /**
     * JavaScript bridge exposed to the chat page as "Android"
     */
    public class WebAppInterface {
        Context context;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            context = c;
        }

        /**
         * Get the smart link for the account
         */
        @JavascriptInterface
        public String getAccountNumber() {
            // Returns a URL made from the server address, "home/link?h=" and smartLink, not an
            // account number.
            return MarsClient.server + "home/link?h=" + smartLink;
        }

        /**
         * Mark the chat as started
         */
        @JavascriptInterface
        public String startedChat() {
            // Bridge methods run on a WebView background thread rather than the UI thread, so this
            // field is written from that thread.
            loaded = true;

            return "Android App - started chat at " + new Date();
        }

        /**
         * Get the Account Name
         */
        @JavascriptInterface
        public String getAccountName() {
            // Returns the "accountName" preference, which the dashboard saves as the bill first
            // and last names.
            return AppUtils.getPreference(thisActivity, "accountName");
        }

        /**
         * Get the Phone Number
         */
        @JavascriptInterface
        public String getPhoneNumber() {
            return AppUtils.getPreference(thisActivity, "mobile");
        }

        /**
         * Get the Email address
         */
        @JavascriptInterface
        public String getEmail() {
            return AppUtils.getPreference(thisActivity, "email");
        }

        /**
         * Get the Olark ID
         */
        @JavascriptInterface
        public String getOlarkId() {
            // Returns the value the dashboard copies from MarsClient.olarkId on each of its
            // resumes.
            return MyAppPreference.getInstance().getOlarkId();
        }

    }

}
