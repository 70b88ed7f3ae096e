/*
 * Tracks which activity is in front and turns its lifecycle into page views and flow clean-up. On
 * each resume, trackActivity records the activity as current and reports a page. It shows the
 * floating button and, for a FragmentActivity, installs a back-press handler that first closes any
 * showing flow view. On pause it closes a showing flow view, stops the running element search and
 * removes that handler, so exactly one handler is attached per resume. Plotline reads
 * currentActivity through getCurrentActivity and getFragments.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.HashSet;

import so.plotline.insights.Helpers.DebugHelper;

public class ActivityCallback implements Application.ActivityLifecycleCallbacks {
    /**
     * Set on every resume and never cleared on pause or destroy, so it holds the last resumed
     * activity even after that activity has left the front.
     */
    public Activity currentActivity;
    /**
     * Holds only the handler added on the latest FragmentActivity resume; each such resume
     * replaces it, and onActivityPaused removes it.
     */
    public OnBackPressedCallback backPressedCallback;

    /**
     * Called from onActivityResumed and also directly by Plotline.init for an activity that is
     * already visible when the callback is first registered.
     */
    public void trackActivity(Activity activity) {
        this.currentActivity = activity;

        // With "NATIVE" the page name is the activity's local class name; for other frameworks the
        // host sets currentPage, and nothing is tracked while it is empty. Plotline.trackPage adds
        // the "a:" prefix, e.g. "ui.MainActivity" becomes "a:ui.MainActivity".
        if (Plotline.getInstance().getFramework().equals("NATIVE")){
            Plotline.trackPage(activity.getLocalClassName());
        } else if (!Plotline.getInstance().getCurrentPage().isEmpty()) {
            Plotline.trackPage(Plotline.getInstance().getCurrentPage());
        }
        FlowRenderer.showFloatingButton(activity);
        DebugHelper.log("Activity onResume:"+activity.getLocalClassName());
        if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            // A callback is added on every resume and removed on the pause that follows.
            fragmentActivity.getOnBackPressedDispatcher().addCallback(backPressedCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // Sends the same step action for the current step that onActivityPaused sends,
                    // so back closes a showing flow before the activity handles back.
                    if (FlowRenderer.getInstance().currentView != null &&
                            FlowRenderer.getInstance().currentView.isShowing()) {
                        FlowRenderer.getInstance().currentView.onStepAction(FlowRenderer.getInstance().currentStepId, null, null, null, null, true, false);
                    }
                    // Let the system handle the back press, then re-enable this callback
                    setEnabled(false);
                    // Disabling first means onBackPressed goes through the dispatcher without
                    // reaching this same enabled callback again, which would otherwise loop.
                    fragmentActivity.onBackPressed();
                    // The handler is bound to the calling thread's looper; after 200 ms the
                    // callback is armed again for the next back press.
                    new Handler().postDelayed(() -> {
                        try {
                            setEnabled(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, 200);
                }
            });
        }

    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Builds a new set on each call. It is empty when there is no current activity or that
     * activity is not a FragmentActivity. It holds only fragments added to the support
     * FragmentManager, not child fragments.
     */
    public HashSet<Fragment> getFragments() {
        HashSet<Fragment> fragments = new HashSet<>();
        if (currentActivity != null && currentActivity instanceof FragmentActivity){
            FragmentActivity activity = (FragmentActivity) currentActivity;
            FragmentManager manager = activity.getSupportFragmentManager();
            fragments.addAll(manager.getFragments());
        }
        return fragments;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        trackActivity(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // Leaving the activity closes a showing flow view so it does not stay open over the next
        // screen.
        if (FlowRenderer.getInstance().currentView != null &&
                FlowRenderer.getInstance().currentView.isShowing()) {
            FlowRenderer.getInstance().currentView.onStepAction(FlowRenderer.getInstance().currentStepId, null, null, null, null, true, false);
        }
        // Stops the search for the page being left; trackPage starts a fresh one on the next page.
        if (Plotline.getInstance().getElementSearchTask() != null) {
            Plotline.getInstance().getElementSearchTask().setStopped(true);
        }
        // Pairs with addCallback in trackActivity; without removal, each resume would stack
        // another handler on the same dispatcher.
        if (backPressedCallback != null) {
            backPressedCallback.remove();
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }

}
