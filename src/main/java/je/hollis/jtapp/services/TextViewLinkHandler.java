/*
 * Handles taps in a TextView's text: when the finger lifts, it maps the touch point to a character
 * offset. It hands the URL of any link span there to the subclass's onLinkClick instead of opening
 * it.
 */
package je.hollis.jtapp.services;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

// Passes touched links to onLinkClick instead of opening them.
public abstract class TextViewLinkHandler extends LinkMovementMethod {
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // The touch point moves from view to layout coordinates: padding is removed, then
            // scroll is added. A touch x of 50 with left padding 10 and scrollX 0 gives 40.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
            if (link.length != 0) {
                onLinkClick(link[0].getURL());
            }
            // A finger lift is consumed even when no link is under it; other actions go to the
            // base class.
            return true;
        } else {
            return super.onTouchEvent(widget, buffer, event);
        }
    }
    public abstract void onLinkClick(String url);
}
