package je.hollis.jtapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Shows the 3-D Secure page given in the "url" extra. Once navigation reaches a URL containing
 * "callback", it restarts PaymentActivity with s3d=2 and hands the card and payment details back.
 */
public class Secure3DActivity extends Activity {
    private static final String TAG = "Secure3DActivity"; // for TAG label in log statements
    String secure3Durl;
    WebView webView;
    String cardName, cardNumber, cardMonth, cardYear;
    String paymentURL, merchantReference;
    final Activity thisActivity = this;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            secure3Durl = extras.getString("url");
            cardName = extras.getString("cardName");
            cardNumber = extras.getString("cardNumber");
            cardMonth = extras.getString("cardMonth");
            cardYear = extras.getString("cardYear");
            paymentURL = extras.getString("paymentURL");
            merchantReference = extras.getString("merchantReference");
        }

        setContentView(R.layout.activity_secure3_d);

        // create the web page's view to fill the screen
        webView = findViewById(R.id.secure3D);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Using the following to also set up zoom controls
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        // Provide a client to listen to events.
        webView.setWebViewClient(new MyWebViewClient());
        // load the web page.
        webView.loadUrl(secure3Durl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((AccountApp) getApplication()).getDefaultFirebaseAnalytics()
                .logEvent("screen_view", MainActivity.calcBundle4Analytics(TAG));
        Log.i(TAG, "onResume()");
    }

    // Goes back a page on the back key if possible; otherwise the back key finishes the activity.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history and leaves the activity only when there is
        // none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) finish();
        return super.onKeyDown(keyCode, event);
    }


    class MyWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(Secure3DActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            Log.i(TAG, "onPageFinished()" +url);
            // Any URL containing "callback" anywhere matches, including inside its query string.
            if (url.indexOf("callback")!=-1) {
                Log.i(TAG, "Restarting PaymentActivity with s3d=2");
                // We redirected to our callback so it's time to go back to the home page.
                Intent intent = new Intent(Secure3DActivity.this, PaymentActivity.class);
                // add some data back onto the stack.
                intent.putExtra("s3d", 2);
                intent.putExtra("cardName", cardName);
                intent.putExtra("cardNumber", cardNumber);
                intent.putExtra("cardMonth", cardMonth);
                intent.putExtra("cardYear", cardYear);
                intent.putExtra("paymentURL", paymentURL);
                intent.putExtra("merchantReference", merchantReference);
                startActivity(intent);
            }
        }

        /**
         * The String overload serves older API levels and the WebResourceRequest one serves API 24
         * and later. Both route through handleUri.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            return handleUri(uri);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUri(uri);
        }

        private boolean handleUri(final Uri uri) {
            Log.i(TAG, "Uri =" + uri);
            uri.getHost();
            String url = uri.toString();

            int index = url.indexOf("callback");
            // Returning false lets the WebView load the URL itself. Returning true stops that
            // load, and PaymentActivity is started instead.
            if (index==-1) {
                Log.i(TAG, "Loading URL to webview");
                return false;
            } else {
                Log.i(TAG, "Restarting PaymentActivity with s3d=2");
                // we redirected to our callback so it's time to go back to the home page.
                Intent intent = new Intent(Secure3DActivity.this, PaymentActivity.class);
                // add some data back onto the stack.
                intent.putExtra("s3d", 2);
                // This copies every extra this activity received, including "url", not just the
                // individual fields.
                intent.putExtras(getIntent());  // the card details, payment URL and merchant reference
                startActivity(intent);
                return true;
            }
        }

    }

}
