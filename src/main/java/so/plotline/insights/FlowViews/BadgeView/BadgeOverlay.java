/*
 * Shows a flow step as a Material badge on the top-end corner of an anchor view, styled from the
 * step's layout. The renderer calls show and dismiss. Both post the attach or detach onto the
 * anchor's message queue, so the badge changes on a later UI pass, while the shown flag that
 * isShowing reads changes at once. Step events, including the immediate report when dismissAfter
 * is 0, go out through onStepAction to the optional listener.
 */
package so.plotline.insights.FlowViews.BadgeView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;

import so.plotline.insights.FlowRenderer;
import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.UiHelper;
import so.plotline.insights.Models.Step;
import so.plotline.insights.R;

public class BadgeOverlay implements FlowRenderer.FlowDisplay {

    public Step flowStep;
    public boolean shown;
    public FlowRenderer.ActionListener actionListener;
    public Activity activity;
    public BadgeDrawable badge;
    public View anchorView;

    public BadgeOverlay(Activity activity, View anchorView, Step flowStep, FlowRenderer.ActionListener actionListener) {
        shown = false;
        this.activity = activity;
        this.flowStep = flowStep;
        this.actionListener = actionListener;
        this.anchorView = anchorView;
    }

    @SuppressLint("UnsafeExperimentalUsageError")
    @Override
    public void show() {
        if(anchorView == null) {
            return;
        }

        // The badge takes its default look from the theme of the context it is created with, here
        // the modal style wrapped around the activity.
        badge = BadgeDrawable.create(new ContextThemeWrapper(activity, R.style.plotline_modal));

        badge.setBadgeGravity(BadgeDrawable.TOP_END);
        // Offsets are given in dp and converted to pixels; they shift the badge away from the
        // anchor's top-end corner.
        badge.setHorizontalOffset((int)ViewUtils.dpToPx(flowStep.layout.offsetX));
        badge.setVerticalOffset((int)ViewUtils.dpToPx(flowStep.layout.offsetY));

        if(UiHelper.isValidColor(flowStep.layout.styles.bgColor)) {
            badge.setBackgroundColor(Color.parseColor(flowStep.layout.styles.bgColor));
        }
        // A non-empty value that is a decimal integer is shown as the badge's number; any other
        // value shows the badge without one.
        if (!flowStep.layout.value.equals("")) {
            try {
                Integer number = Integer.valueOf(flowStep.layout.value);
                if (number != null) {
                    badge.setNumber(number);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (UiHelper.isValidColor(flowStep.layout.styles.fontColor)) {
            badge.setBadgeTextColor(Color.parseColor(flowStep.layout.styles.fontColor));
        }

        // Report the step right away when dismissAfter is 0
        if(flowStep.dismissAfter == 0) {
            onStepAction(flowStep.stepId, null, null, null, null, false, false);
        }

        try {
            // The attach runs later on the UI thread, so shown is already true before the badge is
            // drawn. An exception here can only come from posting, and it leaves shown unchanged.
            anchorView.post(() -> BadgeUtils.attachBadgeDrawable(badge, anchorView));
            shown = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("UnsafeExperimentalUsageError")
    @Override
    public void dismiss() {
        if(anchorView == null) {
            return;
        }
        try {
            // Detaching uses the badge created by the most recent show call.
            anchorView.post(() -> BadgeUtils.detachBadgeDrawable(badge, anchorView));
            shown = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isShowing() {
        return shown;
    }

    @Override
    public void onStepAction(String stepId, String action, String effect, String target,
                             String platform, boolean requireDismiss, boolean isDismissed) {
        // With no listener the event is dropped silently.
        if(actionListener != null) {
            actionListener.onStepAction(stepId, action, effect, target,
                    platform, requireDismiss, isDismissed);
        }
    }
}
