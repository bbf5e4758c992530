package je.hollis.jtapp.pdfreader;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.recyclerview.widget.RecyclerView;

// A RecyclerView whose content zooms in and out with a pinch.
public class PinchToZoomRecyclerView extends RecyclerView {
    private static final float MAX_SCALE = 3f;

    private float scale = 1f;
    private float focusX;
    private float focusY;
    private final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(),
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    scale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), MAX_SCALE));
                    focusX = detector.getFocusX();
                    focusY = detector.getFocusY();
                    invalidate();
                    return true;
                }
            });

    public PinchToZoomRecyclerView(Context context) {
        super(context);
    }

    public PinchToZoomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinchToZoomRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(scale, scale, focusX, focusY);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
