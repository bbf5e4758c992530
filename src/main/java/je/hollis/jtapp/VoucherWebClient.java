/*
 * Keeps navigation inside the same WebView by loading each requested URL there and reporting it
 * handled.
 */
package je.hollis.jtapp;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class VoucherWebClient extends WebViewClient
{
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
    	view.loadUrl(url);
        return true; // to prevent other browsers opening
    }

}
