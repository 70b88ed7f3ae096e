package so.plotline.insights;

import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;

/**
 * Reports both dismissal and close as a step action with no effect and isDismissed set. The
 * handler then falls back to the step's configured action. requireDismiss is false because the
 * coachmark is already gone.
 */
public class ViewPositionListener$CoachmarkListener extends CoachmarkView.Callbacks {

    public final ViewPositionListener outer;

    public ViewPositionListener$CoachmarkListener(ViewPositionListener outer) {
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

    @Override
    public void onClosed(CoachmarkView coachmarkView, boolean userInitiated) {
        super.onClosed(coachmarkView, userInitiated);
    }
}
