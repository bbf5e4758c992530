/*
 * Popup that shows one text view centred above an anchor view and dismisses itself 4000 ms after
 * each showing. The content view is inflated once in the constructor and reused, so setText
 * changes the text for the next or current showing. Dismissal goes through a Handler message,
 * which showToolTip re-arms on each call.
 */
package je.hollis.jtapp;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

public class TooltipWindow {
	private Context ctx;
	private PopupWindow tipWindow;
	private View contentView;
	private LayoutInflater inflater;
	
	private static final int MSG_DISMISS_TOOLTIP = 100;
	
	/**
	 * Built without a Looper argument, so it runs handleMessage on the thread that created this
	 * object. It dismisses the popup only if it is still showing.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if(msg.what == MSG_DISMISS_TOOLTIP)
			{
				if(tipWindow != null && tipWindow.isShowing())
					tipWindow.dismiss();
			}
		}
	};
	
	public TooltipWindow(Context ctx){
		this.ctx=ctx;
		tipWindow = new PopupWindow(ctx);
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.tooltip_layout, null);
	}

	public TooltipWindow(Context ctx, String msg){
		this.ctx=ctx;
		tipWindow = new PopupWindow(ctx);
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.tooltip_layout, null);
		TextView tv = contentView.findViewById(R.id.tooltip_text);
		tv.setText(msg);
	}

	public void setText(String msg)
	{
		TextView tv = contentView.findViewById(R.id.tooltip_text);
		tv.setText(msg);		
	}

    
	/**
	 * Shows a tooltip on top of the view, with the
	 * text description
	 * @param anchor, view on the top of which we show 
	 * the tooltip
	 */
	void showToolTip(View anchor) 
	{   
		tipWindow.setHeight(LayoutParams.WRAP_CONTENT);
		tipWindow.setWidth(LayoutParams.WRAP_CONTENT);

		tipWindow.setOutsideTouchable(true);
		tipWindow.setTouchable(true);
		tipWindow.setFocusable(true);
		tipWindow.setBackgroundDrawable(new BitmapDrawable());
		tipWindow.setContentView(contentView);
		
		int[] location = new int[2];
		// get the view's location
		anchor.getLocationOnScreen(location);
		// using rect 
		Rect anchorRect = 
				new Rect(location[0], location[1], location[0] 
						+ anchor.getWidth(), location[1] 
								+ anchor.getHeight());

		// The popup has not been laid out yet, so the content is measured with no limits to learn
		// its natural size for positioning.
		contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		int contentViewHeight = contentView.getMeasuredHeight();
		int contentViewWidth = contentView.getMeasuredWidth();

		// Centres the tip over the anchor and lifts it twice its own height above the anchor's
		// top. For an anchor centred at x 500 with top 800, and content 200 by 60, the tip is
		// placed at (400, 680).
		int positionX =anchorRect.centerX()-(contentViewWidth/2);
		int positionY = 
				anchorRect.top-(contentViewHeight*2);

		tipWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, positionX, positionY);
		
		// handler to dismiss tooltip after certain seconds
		handler.removeMessages(MSG_DISMISS_TOOLTIP);
		// Clearing pending messages first means that showing again restarts the 4000 ms timer, so
		// an earlier timer cannot cut the new showing short.
		handler.sendEmptyMessageDelayed(MSG_DISMISS_TOOLTIP, 4000);
	}

	boolean isTooltipShown(){
		if(tipWindow != null && tipWindow.isShowing()) {
			return true;
		} else {
			return false;
		}
	}

	void dismissTooltip(){
		if(tipWindow != null && tipWindow.isShowing()) {
			tipWindow.dismiss();
		}
	}
}
