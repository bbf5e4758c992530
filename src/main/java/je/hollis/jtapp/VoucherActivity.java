/*
 * Shows the rewards website inside the app. onCreate places the voucher layout into MainActivity's
 * frame, and each onResume logs a screen view, then loadRewardClient finds the WebView, attaches a
 * default WebChromeClient and a VoucherWebClient so links stay in the view, loads the page and
 * makes it visible.
 */
package je.hollis.jtapp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.firebase.analytics.FirebaseAnalytics;

import je.hollis.jtapp.services.HttpGetCompleted;

public class VoucherActivity extends MainActivity implements HttpGetCompleted
{
	private static final String TAG = "VoucherActivity";
	private WebView webView;
    Activity thisActivity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
        super.onCreate(savedInstanceState);
		getLayoutInflater().inflate(R.layout.activity_voucher, frameLayout);
		}	    


    @Override
	protected void onResume()
    {
    	super.onResume();
    	mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW,calcBundle4Analytics("VoucherActivity"));
    	Log.i(TAG,"onResume()");
		setTitle(getTitle());
		// Any failure while setting up or loading the page is only logged, so the screen still
		// opens.
		try 
			{
			loadRewardClient();
			} 
		catch (Exception e) 
			{
			Log.w(TAG, e);
			}
    }



private void loadRewardClient() 
    {
        webView = findViewById(R.id.voucherwebview);
        WebChromeClient client = new WebChromeClient();
        webView.setWebChromeClient(client);
        webView.setWebViewClient(new VoucherWebClient());
        String url = "https://www.jtrewards.com";
        webView.loadUrl(url);
        webView.setVisibility(WebView.VISIBLE);
    }

}
