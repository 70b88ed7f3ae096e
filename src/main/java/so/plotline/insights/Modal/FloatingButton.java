/*
 * Inflates its content from a layout resource and handles its own touches. ACTION_DOWN records the
 * raw touch point and the offset to the view's position. ACTION_MOVE moves the view by that offset
 * once the slop is passed. ACTION_UP either clicks or hands the final x and y to the listener.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.R;

/**
 * Test user button that shows the current page name. It follows the finger when dragged and
 * reports where it was left; a touch that does not move past the touch slop is a click.
 */
public class FloatingButton extends FrameLayout {

    public interface OnDragListener {
        void onDrag(int newX, int newY);
    }

    private final OnDragListener onDragListener;
    private float downRawX;
    private float downRawY;
    /**
     * Offset from the raw touch point to the view's x and y, so the button keeps the point where
     * it was grabbed instead of jumping to the finger.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Once set, it stays true until the next ACTION_DOWN, so moving back inside the slop still
     * drags.
     */
    private boolean dragging;

    public FloatingButton(Context context, OnDragListener onDragListener) {
        super(context);
        this.onDragListener = onDragListener;

        inflate(getContext(), R.layout.plotline_floating_button, this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                offsetX = getX() - downRawX;
                offsetY = getY() - downRawY;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Slop is measured from the down point on each axis. With a slop of 16 px, a move
                // of 10 px right and 20 px down starts a drag.
                if (Math.abs(event.getRawX() - downRawX) > touchSlop || Math.abs(event.getRawY() - downRawY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    ViewUtils.setViewX(this, (int) (event.getRawX() + offsetX));
                    ViewUtils.setViewY(this, (int) (event.getRawY() + offsetY));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    // performClick runs any click listener set on the button.
                    return performClick();
                }
                onDragListener.onDrag((int) getX(), (int) getY());
                return true;
        }
        // Other actions, such as ACTION_CANCEL, get FrameLayout's default handling.
        return super.onTouchEvent(event);
    }
}
