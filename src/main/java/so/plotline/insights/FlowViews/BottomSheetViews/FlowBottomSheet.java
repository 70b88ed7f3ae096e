/*
 * Presents a flow step as a bottom-sheet dialog. The dialog's inner layout is coloured and rounded
 * from the step's styles and filled with the view that FlowViewFactory builds for the step.
 * newInstance stores the step and listener first, because addContent reads the step's styles and
 * the cancel listener reads both. Cancelling the dialog reports the step as dismissed. When the
 * factory gives no view, newInstance returns null instead of a sheet; when no step is set,
 * addContent dismisses the sheet.
 */
package so.plotline.insights.FlowViews.BottomSheetViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import so.plotline.insights.FlowRenderer;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.UiHelper;
import so.plotline.insights.Models.Step;
import so.plotline.insights.R;

public class FlowBottomSheet extends BottomSheetDialog {

    public Step flowStep;
    public FlowRenderer.ActionListener actionListener;

    public FlowBottomSheet(@NonNull Context context) {
        super(context, R.style.plotline_modal_transparent);

        // Set plotline dialog layout
        setContentView(LayoutInflater.from(context).inflate(R.layout.plotline_dialog_layout, null));

        // A cancel reports the step with isDismissed true and no action, which requires flowStep
        // to be set by then, as newInstance does.
        setOnCancelListener(dialog -> {
            if(actionListener != null) {
                actionListener.onStepAction(flowStep.stepId, null, null, null,
                        null, false, true);
            }
        });
    }

    public static FlowBottomSheet newInstance(Activity activity, Step flowStep,
                                              FlowRenderer.ActionListener actionListener) {
        FlowBottomSheet bottomSheet = new FlowBottomSheet(activity);
        bottomSheet.setFlowStep(flowStep);
        bottomSheet.setActionListener(actionListener);

        // The content is built after the step and listener are stored. A step the factory cannot
        // render gives null, and the caller gets null rather than an empty sheet.
        View contentView = FlowViewFactory.createFlowView(activity, flowStep, actionListener);
        if (contentView == null) {
            return null;
        }
        bottomSheet.addContent(contentView);

        return bottomSheet;
    }

    public void setFlowStep(Step flowStep) {
        this.flowStep = flowStep;
    }

    public void setActionListener(FlowRenderer.ActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Any exception from dismiss is printed and swallowed, so callers need no try block.
     */
    public void dismissSafely() {
        try {
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addContent(View view) {
        LinearLayout dialogLayout = findViewById(R.id.ll_dialog_layout);

        if (flowStep != null) {
            if(UiHelper.isValidColor(flowStep.layout.styles.bgColor)) {
                dialogLayout.setBackgroundColor(Color.parseColor(flowStep.layout.styles.bgColor));
            }

            // A non-zero radius replaces the plain background with one whose top two corners are
            // rounded and bottom two are square. It needs a valid colour because the shape is
            // filled with it. For example, a borderRadius of 12 sets 12 dp in pixels as both radii
            // of the top-left and top-right corners.
            if(flowStep.layout.styles.borderRadius != 0 && UiHelper.isValidColor(flowStep.layout.styles.bgColor)) {
                float radius = ViewUtils.dpToPx(flowStep.layout.styles.borderRadius);
                float[] cornerRadii = new float[]{radius, radius,
                        radius, radius, 0, 0, 0, 0};
                ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(cornerRadii, null, null));
                drawable.getPaint().setColor(Color.parseColor(flowStep.layout.styles.bgColor));
                dialogLayout.setBackground(drawable);
            }

            // Add the view to UI
            dialogLayout.addView(view);

            try {
                // Setting the expanded state keeps the sheet from stopping at its collapsed peek
                // height. A failure here is only logged, and the sheet opens in its default state.
                BottomSheetBehavior<FrameLayout> behavior = getBehavior();
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without a step there are no styles to apply, so the sheet dismisses itself and the
            // given view is never added.
            dismissSafely();
        }
    }
}
