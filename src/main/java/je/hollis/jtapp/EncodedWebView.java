/*
 * WebView that tells the input system it is a text editor, so the soft keyboard can be used with
 * it. Each constructor passes straight to WebView's constructor, which covers both creation in
 * code and inflation from XML.
 */
package je.hollis.jtapp;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class EncodedWebView extends WebView {

    public EncodedWebView(Context context) {
        super(context);
    }
    public EncodedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public EncodedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public EncodedWebView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }


    @Override
    public boolean onCheckIsTextEditor() {
        // Returning true makes the input method manager treat this view as editable.
        return true;
    }

}
