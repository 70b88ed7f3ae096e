package so.plotline.insights;

import android.view.ViewGroup;

import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;

/**
 * Adapts a coachmark to FlowDisplay. Showing attaches it to the given group with the params given
 * at construction, and step actions go to the outer listener's handler.
 */
public class ViewPositionListener$DialogAdapter implements FlowRenderer.FlowDisplay {

    public final ViewGroup group;
    public final ViewGroup.LayoutParams params;
    public final CoachmarkView coachmark;
    public final ViewPositionListener outer;

    public ViewPositionListener$DialogAdapter(ViewPositionListener outer, ViewGroup group, CoachmarkView coachmark, ViewGroup.LayoutParams params) {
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
        coachmark.dismiss(true);
    }

    @Override
    public boolean isShowing() {
        // A missing coachmark counts as not showing.
        return coachmark != null && coachmark.isShowing();
    }

    @Override
    public void onStepAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed){
        FlowRenderer.ActionListener actionListener = outer.actionListener;
        if (actionListener != null) {
            actionListener.onStepAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
        }
    }
}
