package so.plotline.insights.FlowViews.TooltipViews;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import so.plotline.insights.FlowRenderer;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.UiHelper;
import so.plotline.insights.Models.Step;

/**
 * Shows a step's view over the whole window, next to the target rect on the side the step's
 * position names, with an arrow pointing at the target. A MODAL step is centred on its rect
 * without an arrow. The backdrop is drawn only when the step asks for it, and a SPOTLIGHT step
 * leaves a rounded hole in it around the highlight rect.
 */
public class TooltipView extends FrameLayout implements FlowRenderer.FlowDisplay {

    public static class Builder {
        public Activity activity;
        public Step step;
        public RectF targetRect;
        public RectF highlightRect;
        public FlowRenderer.ActionListener actionListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setStep(Step step) {
            this.step = step;
            return this;
        }

        public Builder setTargetRect(RectF targetRect) {
            this.targetRect = targetRect;
            return this;
        }

        public Builder setHighlightRect(RectF highlightRect) {
            this.highlightRect = highlightRect;
            return this;
        }

        public Builder setActionListener(FlowRenderer.ActionListener actionListener) {
            this.actionListener = actionListener;
            return this;
        }

        /**
         * Returns null when no view can be built for the step.
         */
        public TooltipView build() {
            // The step must be set before build, because the constructor reads its type, position
            // and layout.
            View contentView = FlowViewFactory.createFlowView(activity, step, actionListener);
            if (contentView == null) {
                return null;
            }
            return new TooltipView(this, contentView);
        }
    }

    public Activity activity;
    public Step step;
    public RectF targetRect;
    public RectF highlightRect;
    public FlowRenderer.ActionListener actionListener;
    public View contentView;
    public int gravity;
    public int arrowIndex;
    public Paint backdropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TooltipView(Builder builder, View contentView) {
        super(builder.activity);
        this.activity = builder.activity;
        this.step = builder.step;
        this.targetRect = builder.targetRect;
        this.highlightRect = builder.highlightRect;
        this.actionListener = builder.actionListener;
        this.contentView = contentView;
        setWillNotDraw(false);
        // The position must be TOP, BOTTOM, START, END or CENTER; the arrow's side follows from it.
        gravity = step.stepType.equals("MODAL") ? Gravity.CENTER : FlowViewFactory.parseGravity(step.position);
        // onDraw draws an arrow only for indexes 0 to 3; any other value leaves the arrow path
        // empty.
        arrowIndex = ViewUtils.gravityToIndex(gravity);

        backdropPaint.setColor(Color.TRANSPARENT);
        if (step.showBackdrop && UiHelper.isValidColor(step.backdropColor)) {
            backdropPaint.setColor(Color.parseColor(step.backdropColor));
            // The backdrop takes the touches around the step's view, and a tap on it closes the
            // step. Without it, those touches reach the app below.
            setOnClickListener((View view) -> onStepAction(step.stepId, null, null, null, null, true, true));
        }
        // The arrow takes the colour of the step's root layout, and is not drawn without one.
        arrowPaint.setColor(Color.TRANSPARENT);
        // The step's layout styles must be present, since they are read without a check.
        if (UiHelper.isValidColor(step.layout.styles.bgColor)) {
            arrowPaint.setColor(Color.parseColor(step.layout.styles.bgColor));
        }
        // Touches on the step's view stay there instead of counting as a tap on the backdrop.
        contentView.setOnTouchListener((View v, MotionEvent event) -> true);
        addView(contentView);
    }

    /**
     * Attached to the decor view, whose coordinates are the window coordinates of the rects.
     */
    @Override
    public void show() {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void dismiss() {
        // A second call finds no parent and does nothing.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public boolean isShowing() {
        return getParent() != null;
    }

    @Override
    public void onStepAction(String stepId, String action, String effect, String target,
                             String platform, boolean requireDismiss, boolean isDismissed) {
        // With no listener, actions from the step's view are dropped.
        if (actionListener != null) {
            actionListener.onStepAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
        }
    }

    /**
     * Places the step's view arrowHeight dp away from the target on the position's side, centred
     * on the target along that side, and kept inside the window. It runs again whenever the view's
     * size changes, for example when an image has loaded.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = contentView.getWidth();
        int height = contentView.getHeight();
        float gap = ViewUtils.dpToPx(step.arrowHeight);
        // Example: target (250,750)-(350,850), view 200x100, gap 20 px: TOP gives y 630, BOTTOM y
        // 870, START x 30; x 200 and y 750 otherwise.
        float x = targetRect.centerX() - width / 2f;
        float y = targetRect.centerY() - height / 2f;
        // CENTER, and any gravity not listed, keep the view centred on the target both ways.
        switch (gravity) {
            case Gravity.TOP:
                y = targetRect.top - gap - height;
                break;
            case Gravity.BOTTOM:
                y = targetRect.bottom + gap;
                break;
            case Gravity.START:
                x = targetRect.left - gap - width;
                break;
            case Gravity.END:
                x = targetRect.right + gap;
                break;
        }
        // max is applied last, so a view larger than this one keeps its left or top edge at 0.
        ViewUtils.setViewX(contentView, (int) Math.max(0, Math.min(x, getWidth() - width)));
        ViewUtils.setViewY(contentView, (int) Math.max(0, Math.min(y, getHeight() - height)));
        // The arrow is drawn from the new position.
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The inverse fill paints everything outside the spotlight's hole, or everything when
        // there is no hole.
        Path backdrop = new Path();
        backdrop.setFillType(Path.FillType.INVERSE_WINDING);
        if (step.stepType.equals("SPOTLIGHT")) {
            // Padding grows the hole on every side: a 100x40 highlight with 8 px padding gives a
            // 116x56 hole.
            float padding = ViewUtils.dpToPx(step.spotlightPadding);
            float radius = ViewUtils.dpToPx(step.spotlightRadius);
            // highlightRect must be set for a SPOTLIGHT step, since it is read without a check.
            backdrop.addRoundRect(new RectF(highlightRect.left - padding, highlightRect.top - padding,
                    highlightRect.right + padding, highlightRect.bottom + padding), radius, radius, Path.Direction.CW);
        }
        canvas.drawPath(backdrop, backdropPaint);

        // The arrow is skipped for every CENTER gravity, both MODAL steps and a CENTER position.
        if (gravity == Gravity.CENTER) {
            return;
        }
        // The arrow's base lies on the side of the step's view that faces the target, centred on
        // the target as far as that side reaches, and its tip arrowHeight dp further out.
        float left = contentView.getX();
        float top = contentView.getY();
        float right = left + contentView.getWidth();
        float bottom = top + contentView.getHeight();
        float halfBase = ViewUtils.dpToPx(step.arrowWidth) / 2f;
        float tip = ViewUtils.dpToPx(step.arrowHeight);
        // Keeps the whole base on the side: for a view from 30 to 230 with a half base of 10, a
        // target centred at 300 gives cx 220.
        float cx = Math.max(left + halfBase, Math.min(targetRect.centerX(), right - halfBase));
        float cy = Math.max(top + halfBase, Math.min(targetRect.centerY(), bottom - halfBase));
        Path arrow = new Path();
        switch (arrowIndex) {
            case 0: // pointing left, from the view's start side
                arrow.moveTo(left, cy - halfBase);
                arrow.lineTo(left - tip, cy);
                arrow.lineTo(left, cy + halfBase);
                break;
            case 1: // pointing up, from the view's top side
                arrow.moveTo(cx - halfBase, top);
                arrow.lineTo(cx, top - tip);
                arrow.lineTo(cx + halfBase, top);
                break;
            case 2: // pointing right, from the view's end side
                arrow.moveTo(right, cy - halfBase);
                arrow.lineTo(right + tip, cy);
                arrow.lineTo(right, cy + halfBase);
                break;
            case 3: // pointing down, from the view's bottom side
                arrow.moveTo(cx - halfBase, bottom);
                arrow.lineTo(cx, bottom + tip);
                arrow.lineTo(cx + halfBase, bottom);
                break;
        }
        // Closes the triangle back to the start of its base, so it fills as one shape.
        arrow.close();
        canvas.drawPath(arrow, arrowPaint);
    }
}
