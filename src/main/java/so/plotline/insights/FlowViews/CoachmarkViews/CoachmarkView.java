package so.plotline.insights.FlowViews.CoachmarkViews;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.UiHelper;
import so.plotline.insights.Models.Step;

/**
 * Covers the window with the step's backdrop, leaving a circle around the target clear, and places
 * the step's view above or below that circle. It takes every touch while attached to parent.
 */
public class CoachmarkView extends FrameLayout {

    /**
     * What happens when the user touches the coachmark. By default a tap on the target or outside
     * the step's view removes the coachmark.
     */
    public static class Callbacks {
        /**
         * The target's circle was tapped.
         */
        public void onDismissed(CoachmarkView coachmarkView) {
            // A tap on the target reports userInitiated true, a tap on the backdrop false.
            coachmarkView.dismiss(true);
        }

        /**
         * The backdrop outside the circle and the step's view was tapped.
         */
        public void onClosed(CoachmarkView coachmarkView) {
            coachmarkView.dismiss(false);
        }

        /**
         * The coachmark has been removed from its parent.
         */
        public void onClosed(CoachmarkView coachmarkView, boolean userInitiated) {
        }
    }

    public ViewGroup parent;
    public ViewGroup boundingParent;
    public CoachmarkConfig config;
    public Callbacks callbacks;
    public View contentView;
    public Paint backdropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float circleRadius;

    /**
     * The step's view is kept inside boundingParent's window rect, so it does not go under the
     * system bars that parent may cover.
     */
    public CoachmarkView(Activity activity, ViewGroup parent, ViewGroup boundingParent,
                         CoachmarkConfig config, Callbacks callbacks) {
        super(activity);
        this.parent = parent;
        this.boundingParent = boundingParent;
        this.config = config;
        this.callbacks = callbacks;
        setWillNotDraw(false);
        // trim drops the joining space when the title or description is empty.
        setContentDescription((config.title + " " + config.description).trim());
        circleRadius = ViewUtils.dpToPx(config.radius);

        Step step = config.step;
        // Without a valid backdrop colour nothing is drawn, but the view still takes every touch.
        backdropPaint.setColor(Color.TRANSPARENT);
        if (step.showBackdrop && UiHelper.isValidColor(step.backdropColor)) {
            backdropPaint.setColor(Color.parseColor(step.backdropColor));
        }

        // Without a view for the step only the circle is shown.
        contentView = FlowViewFactory.createFlowView(config.activity, step, config.actionListener);
        if (contentView != null) {
            // Touches on the step's view stay there instead of counting as a tap on the backdrop.
            contentView.setOnTouchListener((View v, MotionEvent event) -> true);
            addView(contentView);
        }
    }

    public boolean isShowing() {
        // Checks the actual parent, not the parent field, which stays set after removal.
        return getParent() != null;
    }

    public void dismiss(boolean userInitiated) {
        // Removed before the callback runs, so isShowing is already false inside onClosed.
        parent.removeView(this);
        callbacks.onClosed(this, userInitiated);
    }

    /**
     * A TOP step goes above the circle, any other below it, centred on the target horizontally.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (contentView == null) {
            return;
        }
        RectF area = ViewUtils.getWindowRect(boundingParent);
        int width = contentView.getWidth();
        int height = contentView.getHeight();
        // Example: target centre (300, 500), circle radius 60, view 200x150 gives x 200, y 290 for
        // TOP and 560 otherwise.
        float x = config.bounds.exactCenterX() - width / 2f;
        float y = config.step.position.equals("TOP")
                ? config.bounds.exactCenterY() - circleRadius - height
                : config.bounds.exactCenterY() + circleRadius;
        // max is applied last, so a view wider than the area keeps its left edge at area.left.
        ViewUtils.setViewX(contentView, (int) Math.max(area.left, Math.min(x, area.right - width)));
        ViewUtils.setViewY(contentView, (int) Math.max(area.top, Math.min(y, area.bottom - height)));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The inverse fill paints everything outside the circle.
        Path backdrop = new Path();
        backdrop.setFillType(Path.FillType.INVERSE_WINDING);
        // The circle is centred on the target and is not fitted to its rect, so part of a large
        // target can stay under the backdrop.
        backdrop.addCircle(config.bounds.exactCenterX(), config.bounds.exactCenterY(), circleRadius, Path.Direction.CW);
        canvas.drawPath(backdrop, backdropPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A tap on the circle's edge counts as a tap on the target.
            if (Math.hypot(event.getX() - config.bounds.exactCenterX(), event.getY() - config.bounds.exactCenterY()) <= circleRadius) {
                callbacks.onDismissed(this);
            } else {
                callbacks.onClosed(this);
            }
        }
        // Every event is taken, DOWN included, so UP arrives here and nothing below gets the
        // touch.
        return true;
    }
}
