package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import so.plotline.insights.FlowRenderer;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Models.VideoSettings;

/**
 * Picture-in-picture step: the step's view floats pipWidth dp wide in the bottom end corner while
 * the app below keeps its touches. The expand icon widens it to the screen's width at the centre
 * and the minimize icon brings it back; the close icon closes the step.
 */
public class PipVideoDialog extends Dialog {

    public VideoContainer videoContainer;
    public ImageView expandButton;
    public boolean expanded = false;

    public PipVideoDialog(Activity activity, Step flowStep, FlowRenderer.ActionListener actionListener) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        // Touches outside this window go to the windows behind it, so the app stays usable around
        // the video.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        // A back press cancels the dialog and reports a dismiss for the step.
        setOnCancelListener(dialog -> {
            if (actionListener != null) {
                actionListener.onStepAction(flowStep.stepId, null, null, null, null, false, true);
            }
        });
    }

    /**
     * Returns null when the step's view can't be built or holds no video.
     */
    public static PipVideoDialog create(Activity activity, FlowRenderer.ActionListener actionListener, Step step) {
        View contentView = FlowViewFactory.createFlowView(activity, step, actionListener);
        VideoContainer videoContainer = FlowViewFactory.findVideoView(contentView);
        if (videoContainer == null) {
            return null;
        }
        // The dialog is created only once a video is found.
        PipVideoDialog dialog = new PipVideoDialog(activity, step, actionListener);
        dialog.videoContainer = videoContainer;
        dialog.setContentView(contentView);

        VideoSettings settings = videoContainer.settings;
        dialog.expandButton = videoContainer.addIcon(settings.expandUrl, Gravity.TOP | Gravity.START);
        // Without an expand icon the video stays minimised.
        if (dialog.expandButton != null) {
            dialog.expandButton.setOnClickListener((View view) -> dialog.setExpanded(!dialog.expanded));
        }
        ImageView closeButton = videoContainer.addIcon(settings.closeButtonUrl, Gravity.TOP | Gravity.END);
        if (closeButton != null) {
            // Reported like the step's own close button.
            closeButton.setOnClickListener((View view) -> {
                if (actionListener != null) {
                    // Unlike a back press, this passes requireDismiss true, so the dialog is still
                    // showing when reported.
                    actionListener.onStepAction(step.stepId, null, null, null, null, true, true);
                }
            });
        }
        // Runs after expandButton is set, so the icon starts with expandUrl and the window gets
        // its first size.
        dialog.setExpanded(false);
        return dialog;
    }

    /**
     * Minimised: pipWidth dp, moved in by the pip offsets, small icons; expanded: full width, large icons.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        VideoSettings settings = videoContainer.settings;
        // Height always wraps the content; only the width changes, for example from pipWidth 160
        // dp to the full width.
        getWindow().setLayout(expanded ? ViewGroup.LayoutParams.MATCH_PARENT : (int) ViewUtils.dpToPx(settings.pipWidth),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // With BOTTOM|END gravity, x and y are offsets inward from the right and bottom edges.
        params.gravity = expanded ? Gravity.CENTER : Gravity.BOTTOM | Gravity.END;
        // Offsets are reset when expanded, so the window sits exactly centred.
        params.x = expanded ? 0 : (int) ViewUtils.dpToPx(settings.pipOffsetX);
        params.y = expanded ? 0 : (int) ViewUtils.dpToPx(settings.pipOffsetY);
        // Changes to the attributes take effect only once they are set back on the window.
        getWindow().setAttributes(params);
        videoContainer.resizeIcons(expanded ? settings.maxPipIconSize : settings.minPipIconSize);
        if (expandButton != null) {
            // The same icon shows the minimise image while expanded and the expand image
            // otherwise.
            ViewUtils.loadImage(expanded ? settings.minimizeUrl : settings.expandUrl, getContext(), expandButton);
        }
    }
}
