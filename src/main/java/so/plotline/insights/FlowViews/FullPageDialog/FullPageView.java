package so.plotline.insights.FlowViews.FullPageDialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import so.plotline.insights.FlowRenderer;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.Helpers.UiHelper;
import so.plotline.insights.Models.Step;

/**
 * Full-page step: a window over the whole activity whose content fills it with the step's view,
 * over the step's backdrop colour when it has one.
 */
public class FullPageView extends Dialog {

    public FullPageView(Activity activity, Step flowStep, FlowRenderer.ActionListener actionListener) {
        // The translucent theme keeps the window see-through unless a backdrop colour is set
        // below.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        if (flowStep.showBackdrop && UiHelper.isValidColor(flowStep.backdropColor)) {
            // An invalid colour leaves the theme's background, so the activity shows around the
            // step's view.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(flowStep.backdropColor)));
        }

        // A back press cancels the dialog and reports a dismiss for the step.
        setOnCancelListener(dialog -> {
            if (actionListener != null) {
                // requireDismiss is false because cancelling has already dismissed the dialog.
                actionListener.onStepAction(flowStep.stepId, null, null, null, null, false, true);
            }
        });
    }

    /**
     * Returns null when no view can be built for the step.
     */
    public static FullPageView create(Activity activity, Step step, FlowRenderer.ActionListener actionListener) {
        View contentView = FlowViewFactory.createFlowView(activity, step, actionListener);
        // The view is built first, so no dialog is created for a step without one.
        if (contentView == null) {
            return null;
        }
        FullPageView fullPageView = new FullPageView(activity, step, actionListener);
        fullPageView.setContentView(contentView);
        return fullPageView;
    }
}
