/*
 * Completes the anchored-step path started by FlowRenderer.showFlowStep. It receives the target's
 * on-screen position from the host callback, checks the position against the step's margins, and
 * builds a coachmark, tooltip or spotlight, or badge display for the ViewReadyListener.
 * CoachmarkListener and CoachmarkDisplay hold a reference to this listener to reach its step and
 * shared action handler, and report coachmark closes as dismissals to that handler.
 */
package so.plotline.insights;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import so.plotline.insights.FlowViews.BadgeView.BadgeOverlay;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkConfig;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.FlowViews.StepAudioPlayer;
import so.plotline.insights.FlowViews.TooltipViews.TooltipView;
import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Models.Step;

public class ViewPositionListener implements PlotlineViewPositionCompleteListener {

    public final FlowRenderer.ViewReadyListener viewReadyListener;
    public final StepAudioPlayer audioPlayer;
    public final Step flowStep;
    public final Activity activity;
    public final FlowRenderer.FlowStepListener stepListener;
    public final FlowRenderer.ActionListener actionListener;

    public ViewPositionListener(FlowRenderer.ViewReadyListener viewReadyListener, StepAudioPlayer stepAudioPlayer, Step step, Activity activity, FlowRenderer.FlowStepListener flowStepListener, FlowRenderer.ActionListener actionListener) {
        this.viewReadyListener = viewReadyListener;
        this.audioPlayer = stepAudioPlayer;
        this.flowStep = step;
        this.activity = activity;
        this.stepListener = flowStepListener;
        this.actionListener = actionListener;
    }

    @Override
    public void onViewReady(ViewPosition viewPosition) {
        // No position means the target was not found: the view is null, but the audio player is
        // still passed.
        if (viewPosition == null) {
            viewReadyListener.onViewReady(null, audioPlayer);
            return;
        }

        // Both rects come from the same call with the layout's offsets, shifting the target
        // position by offsetX and offsetY.
        RectF highlightRect = viewPosition.getOffsetRect(flowStep.layout.offsetX, flowStep.layout.offsetY);
        RectF targetRect = viewPosition.getOffsetRect(flowStep.layout.offsetX, flowStep.layout.offsetY);

        // A target outside the visible area, after the step's margin filter, ends the step and
        // reports a null view.
        if (!ViewUtils.isVisibleWithMargins(activity, highlightRect, flowStep.marginFilter)) {
            if (stepListener != null) {
                stepListener.onStepEnded(flowStep.stepId);
            }
            viewReadyListener.onViewReady(null, audioPlayer);
            return;
        }

        if (targetRect != null && highlightRect != null) {
            // Any other step type matches no case and returns without calling viewReadyListener.
            switch (flowStep.stepType) {
                case "COACHMARK":
                    // The highlight radius is half the rect width converted to dp: a 200px-wide
                    // target gives 100px before conversion.
                    CoachmarkConfig config = CoachmarkConfig.create(new Rect((int) targetRect.left, (int) targetRect.top, (int) targetRect.right, (int) targetRect.bottom), "", "").setRadius((int) ViewUtils.pxToDp((highlightRect.right - highlightRect.left) / 2.0f)).setStep(this.flowStep, this.activity).setActionListener(this.actionListener);
                    // Attached to the decor view at full size so the overlay covers the whole
                    // window, not just the content area.
                    ViewGroup viewGroup = (ViewGroup) this.activity.getWindow().getDecorView();
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    final CoachmarkView coachmarkView = new CoachmarkView(this.activity, viewGroup, viewGroup.findViewById(android.R.id.content), config, new CoachmarkListener(this));

                    FlowRenderer.FlowDisplay coachmarkDisplay = new CoachmarkDisplay(this, viewGroup, coachmarkView, layoutParams);

                    viewReadyListener.onViewReady(coachmarkDisplay, audioPlayer);
                    break;
                case "TOOLTIP":
                case "SPOTLIGHT":
                    TooltipView tooltipView = new TooltipView.Builder(activity).setStep(flowStep).setTargetRect(targetRect).setHighlightRect(highlightRect).setActionListener(actionListener).build();

                    viewReadyListener.onViewReady(tooltipView, audioPlayer);
                    break;
                case "BADGE":
                    // A badge attaches to the real target view from the host callback rather than
                    // to the rect.
                    View view = PlotlineInternal.getInstance().getViewPositionCallback().getView(activity, flowStep.clientFragmentId, flowStep.clientElementId);
                    BadgeOverlay badgeOverlay = new BadgeOverlay(activity, view, flowStep, actionListener);
                    viewReadyListener.onViewReady(badgeOverlay, audioPlayer);
                    break;
            }
            return;
        }

        // Reached only when a rect is null; the view is null and the audio player is still passed.
        viewReadyListener.onViewReady(null, audioPlayer);
    }

    /**
     * Turns coachmark closes into dismissals for the shared action handler. The effect is null and
     * isDismissed is true, so the step's configured onAction decides what follows.
     */
    public static class CoachmarkListener extends CoachmarkView.Callbacks {

        public final ViewPositionListener outer;

        public CoachmarkListener(ViewPositionListener outer) {
            this.outer = outer;
        }

        @Override
        public void onDismissed(CoachmarkView coachmarkView) {
            super.onDismissed(coachmarkView);
            if (outer.actionListener != null) {
                outer.actionListener.onStepAction(outer.flowStep.stepId, null, null, null, null, false, true);
            }
        }

        @Override
        public void onClosed(CoachmarkView coachmarkView) {
            super.onClosed(coachmarkView);
            if (outer.actionListener != null) {
                outer.actionListener.onStepAction(outer.flowStep.stepId, null, null, null, null, false, true);
            }
        }

        /**
         * The overload with userInitiated only defers to the base class and sends no action.
         */
        @Override
        public void onClosed(CoachmarkView coachmarkView, boolean userInitiated) {
            super.onClosed(coachmarkView, userInitiated);
        }
    }

    /**
     * Adapter that shows a coachmark by adding it to the decor view with the full-size params
     * built in onViewReady.
     */
    public static class CoachmarkDisplay implements FlowRenderer.FlowDisplay {

        public final ViewGroup group;
        public final ViewGroup.LayoutParams params;
        public final CoachmarkView coachmark;
        public final ViewPositionListener outer;

        public CoachmarkDisplay(ViewPositionListener outer, ViewGroup group, CoachmarkView coachmark, ViewGroup.LayoutParams params) {
            this.outer = outer;
            this.group = group;
            this.coachmark = coachmark;
            this.params = params;
        }

        @Override
        public void show() {
            group.addView(coachmark, params);
        }

        @Override
        public void dismiss(){
            // Passes true to the coachmark's own dismiss.
            coachmark.dismiss(true);
        }

        @Override
        public boolean isShowing() {
            return coachmark != null && coachmark.isShowing();
        }

        @Override
        public void onStepAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed){
            // Actions go to the same handler as every other display, so the current-step check and
            // the effects apply to coachmarks too.
            FlowRenderer.ActionListener actionListener = outer.actionListener;
            if (actionListener != null) {
                actionListener.onStepAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
            }
        }
    }
}
