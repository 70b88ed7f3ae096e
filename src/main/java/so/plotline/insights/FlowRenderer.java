/*
 * Renders the steps of a flow on the current activity and routes what the user does with them.
 * showFlowStep records the step id in the shared singleton and builds the step's view. It wraps a
 * modal tooltip, picture-in-picture video, full-page view or bottom sheet as a FlowDisplay, or
 * hands anchored types to the host's position callback, which finishes in ViewPositionListener.
 * Either way the result goes to a ViewReadyListener. Every display sends user actions to one
 * handler that drops actions from steps other than the last recorded one, then stops audio and
 * applies the effect. showStudyStep gates study steps with the study-shown flag and a delay, and
 * showFloatingButton adds a draggable test-user button that captures a screenshot with element
 * positions.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.fragment.NavHostFragment;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.BottomSheetViews.FlowBottomSheet;
import so.plotline.insights.FlowViews.FullPageDialog.FullPageView;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineScreenshotCompleteListener;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.FlowViews.PipVideoDialog;
import so.plotline.insights.FlowViews.StepAudioPlayer;
import so.plotline.insights.FlowViews.TooltipViews.TooltipView;
import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.ElementHelper;
import so.plotline.insights.Helpers.StudyHelper;
import so.plotline.insights.Modal.FloatingButton;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Network.InsightsApi;
import so.plotline.insights.Tasks.DelayedTask;
import so.plotline.insights.Tasks.PositionsTask;

public class FlowRenderer {
    /**
     * Callbacks to whoever runs the flow. In this code onStepEnded fires for END and
     * REDIRECTANDEND effects and when an anchored target is off screen, and onStepWithData fires
     * for a SKIP effect whose target is not empty.
     */
    public interface FlowStepListener {
        void onStepStarted(String stepId);

        void onStepEnded(String stepId);

        void onStepWithData(String stepId, String requiredData);
    }

    /**
     * Receives the built display for a step. A null view means the step could not be shown, and on
     * the non-anchored failure paths the audio player is null as well.
     */
    public interface ViewReadyListener {
        void onViewReady(FlowDisplay view, StepAudioPlayer stepAudioPlayer);
    }

    /**
     * Common surface over dialogs, sheets, tooltips, coachmarks and badges, so callers can show,
     * dismiss and forward actions without knowing the concrete view.
     */
    public interface FlowDisplay {
        void show();

        void dismiss();

        boolean isShowing();

        void onStepAction(String stepId, String action, String effect, String target,
                          String platform, boolean requireDismiss, boolean isDismissed);
    }

    /**
     * Lazily created singleton whose fields are the state shared between the static entry points
     * and the action handlers: the current step id, the pending task, the current view and the
     * dragged button position.
     */
    public static FlowRenderer instance;

    public static FlowRenderer getInstance() {
        if (instance == null) {
            instance = new FlowRenderer();
        }
        return instance;
    }

    /**
     * Removes a leading "a:" for display: null gives "", "a:Home" gives "Home", and "Home" is
     * returned unchanged.
     */
    public static String stripPrefix(String value) {
        if (value == null) {
            return "";
        }
        return value.startsWith("a:") ? value.substring(2) : value;
    }

    public static void showFloatingButton(Activity activity) {
        // The button is only for test users; for anyone else nothing is added.
        if (!Plotline.getInstance().getIsTestUser()) {
            return;
        }

        FloatingButton existing;
        // An existing button is removed first, so calling this again on the same activity leaves
        // exactly one button.
        if ((existing = activity.findViewById(R.id.plotlinefloatingbutton)) != null) {
            ((ViewGroup) existing.getParent()).removeView(existing);
        }

        // Dragging stores the new position on the singleton, so a button created later for another
        // activity starts where the user left it.
        final FloatingButton floatingButton = new FloatingButton(activity, new FloatingButton.OnDragListener() {
            @Override
            public void onDrag(int newX, int newY) {
                FlowRenderer.getInstance().setOverridePosition(newX, newY);
            }
        });
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        floatingButton.setId(R.id.plotlinefloatingbutton);
        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Hidden before the capture so it does not appear in the screenshot; it becomes
                // visible again only when PositionsTask reports done.
                floatingButton.setVisibility(View.INVISIBLE);
                DelayedTask delayedTask = new DelayedTask(new Runnable() {
                    @Override
                    public void run() {
                        // Chain of three asynchronous steps: the host's screenshot callback, then
                        // its element-position callback, then PositionsTask with both the bitmap
                        // and the positions.
                        PlotlineInternal.getInstance().getScreenshotCallback().onScreenshot(activity, new PlotlineScreenshotCompleteListener() {
                            @Override
                            public final void onScreenshotReady(final Bitmap bitmap) {
                                PlotlineInternal.getInstance().getViewPositionCallback().getAllElements(activity, new PlotlineScreenshotPositionsCompleteListener() {
                                    @Override
                                    public void onPositionsReady(JSONArray positions) {
                                        new PositionsTask(activity, new PositionsTask.OnScreenshotDoneListener() {
                                            @Override
                                            public final void onDone() {
                                                floatingButton.setVisibility(View.VISIBLE);
                                            }
                                        }, bitmap, positions).execute();
                                    }
                                });
                            }
                        });
                    }
                }, 1);
                delayedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        TextView textView = floatingButton.findViewById(R.id.plotlinefloatingbutton_screen_name);
        textView.setText(stripPrefix(Plotline.getInstance().getCurrentPage()));
        // Keeps the label in step with page changes after the button is created.
        Plotline.getInstance().setCurrentPageListener(new PageListener() {
            @Override
            public final void onValue(String clientPageId) {
                textView.setText(stripPrefix(clientPageId));
            }
        });

        activity.addContentView(floatingButton, layoutParams);
        // Posted so the button has been laid out and getWidth returns its measured size.
        floatingButton.post(new Runnable() {
            @Override
            public void run() {
                int rootHeight = ViewUtils.getRootHeight(activity);
                // Centred horizontally and placed one button-width above the bottom: with a
                // 1080x1920 root and a 200px button, x = 440 and y = 1720.
                int x = (ViewUtils.getRootWidth(activity) - floatingButton.getWidth()) / 2;
                int y = rootHeight - floatingButton.getWidth();
                // A non-zero dragged coordinate overrides the default; zero counts as no override,
                // so each axis falls back separately.
                if (FlowRenderer.getInstance().overrideX != 0.0f) {
                    x = (int) FlowRenderer.getInstance().overrideX;
                }
                if (FlowRenderer.getInstance().overrideY != 0.0f) {
                    y = (int) FlowRenderer.getInstance().overrideY;
                }
                floatingButton.setX(x);
                floatingButton.setY(y);
            }
        });
    }

    /**
     * Finds the view for an element id, optionally limited to a fragment. Returns null when the
     * activity is null or nothing matches.
     */
    public static View findElementView(Activity activity, String fragmentId, String elementId) {
        if (activity == null) {
            return null;
        }
        View view = null;
        // An empty fragment id, or any framework other than NATIVE, searches the whole content
        // view instead of a fragment.
        if (fragmentId.equals("") || !Plotline.getInstance().getFramework().equals("NATIVE")) {
            return ElementHelper.findElement(activity, activity.findViewById(android.R.id.content), elementId);
        }
        try {
            Iterator<Fragment> it = Plotline.getInstance().getCurrentFragments().iterator();
            while (it.hasNext()) {
                Fragment next = it.next();
                // A NavHostFragment is replaced by its primary navigation fragment, unless the
                // step targets the host itself by that name.
                if ((next instanceof NavHostFragment) && !fragmentId.equals("NavHostFragment")) {
                    next = ((NavHostFragment) next).getChildFragmentManager().getPrimaryNavigationFragment();
                }
                // Matches on simple class name, visibility and an attached view. The loop does not
                // stop at a match, so the last matching fragment in the list wins.
                if (next != null && next.getClass().getSimpleName().equals(fragmentId) && next.isVisible() && next.getView() != null) {
                    view = ElementHelper.findElement(activity, next.getView(), elementId);
                }
            }
            return view;
        } catch (Exception e) {
            e.printStackTrace();
            return view;
        }
    }

    /**
     * Single entry point for every user action on a step's view, carrying the effect to apply and
     * whether the view must be, or already was, dismissed.
     */
    public interface ActionListener {
        void onStepAction(String stepId, String action, String effect, String target, String platform,
                          boolean requireDismiss, boolean isDismissed);
    }

    /**
     * Records the step as current, then builds its view. Anchored types are resolved
     * asynchronously through the position callback. The other types are built here. An unknown
     * type is a failed show: viewReadyListener gets a null view.
     */
    public static void showFlowStep(Activity resumedActivity, Step step,
                                    FlowStepListener flowStepListener,
                                    ViewReadyListener viewReadyListener) {
        // One audio player per shown step, shared by the view and the action handler, which stops
        // it when the step is dismissed.
        final StepAudioPlayer audioPlayer = new StepAudioPlayer(resumedActivity, step);
        ActionListener actionHandler = new ActionListener() {
            @Override
            public void onStepAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
                // Views of earlier steps can still fire actions. Those are dropped because
                // currentStepId is overwritten each time a new step is shown.
                if (!stepId.equals(FlowRenderer.getInstance().currentStepId)) {
                    return;
                }

                // Cancels the pending delayed task so it cannot act after the user has already
                // responded.
                if (FlowRenderer.getInstance().currentTask != null) {
                    FlowRenderer.getInstance().currentTask.cancel(true);
                }
                // Only actions that ask for dismissal close the stored view; the others leave it
                // on screen.
                if (FlowRenderer.getInstance().currentView != null && requireDismiss) {
                    FlowRenderer.getInstance().currentView.dismiss();
                }
                // Audio stops both when the action closes the view and when the view reports it
                // was already dismissed.
                if (isDismissed || requireDismiss) {
                    audioPlayer.stop();
                }
                // Tracking uses the effect as passed in, before the dismissal fallback, so a bare
                // dismissal with no effect is not tracked as a click. The last argument is true
                // for END and REDIRECTANDEND.
                if (effect != null) {
                    InsightsApi.trackFlowEvent(Plotline.getInstance().getFlowStore().currentFlowId, step.stepId, "click", action, effect.equals("END") || effect.equals("REDIRECTANDEND"));
                }
                // Clearing the flag lets the next study step be shown; after the click is tracked,
                // so that event can't show it before this action has run.
                Plotline.getInstance().setStudyShown(false);
                // A dismissal without an own effect falls back to the step's configured action
                if (effect == null && isDismissed) {
                    // For example, a coachmark close passes only isDismissed=true, so the step's
                    // layout.onAction decides what happens.
                    Layout.Action onAction = step.layout.onAction;
                    effect = onAction.effect;
                    target = onAction.target;
                    platform = onAction.platform;
                }
                if (effect != null) {
                    switch (effect) {
                        // The target is JSON such as {"eventName":"x","properties":{...}}. The
                        // properties are optional and default to an empty object, and malformed
                        // JSON is logged and ignored.
                        case "TRACK_EVENT":
                            if (target != null) {
                                try {
                                    JSONObject eventJson = new JSONObject(target);
                                    String eventName = eventJson.getString("eventName");
                                    JSONObject properties = new JSONObject();
                                    if (eventJson.has("properties")) {
                                        properties = eventJson.getJSONObject("properties");
                                    }
                                    Plotline.track(eventName, properties);
                                    return;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                            }
                            return;
                        case "CALLBACK":
                            // Only callbacks meant for ANDROID run. Each top-level key is read
                            // with getString into a string map for the redirect listener, and
                            // without a listener nothing happens.
                            if (target != null && platform.equals("ANDROID")) {
                                try {
                                    JSONObject callbackJson = new JSONObject(target);
                                    if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                        HashMap<String, String> hashMap = new HashMap<>();
                                        Iterator<String> itKeys = callbackJson.keys();
                                        while (itKeys.hasNext()) {
                                            String key = itKeys.next();
                                            hashMap.put(key, callbackJson.getString(key));
                                        }
                                        Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(hashMap);
                                        return;
                                    }
                                    return;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                            }
                            return;
                        case "SKIP":
                            // The target is passed on as data for the flow runner; a null or empty
                            // target does nothing.
                            if (target != null && !target.equals("")) {
                                if (flowStepListener != null) {
                                    flowStepListener.onStepWithData(step.stepId, target);
                                    return;
                                }
                                return;
                            }
                            return;
                        // No return here: the step is ended and control falls through to REDIRECT,
                        // which opens the target.
                        case "REDIRECTANDEND":
                            if (flowStepListener != null) {
                                flowStepListener.onStepEnded(step.stepId);
                            }
                        case "REDIRECT":
                            // Opens the target URI with ACTION_VIEW when the platform is ANDROID.
                            // A failure such as no app handling the URI is logged.
                            if (target != null && platform.equals("ANDROID")) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(target));
                                    resumedActivity.startActivity(intent);
                                    return;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                            }
                            return;
                        case "IDENTIFY_USER":
                            // The target is parsed as a JSON object of user attributes for
                            // identify.
                            if (target != null) {
                                try {
                                    Plotline.identify(new JSONObject(target));
                                    return;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                            }
                            return;
                        case "END":
                            if (flowStepListener != null) {
                                flowStepListener.onStepEnded(step.stepId);
                                return;
                            }
                            return;
                        // Unrecognised effects are ignored.
                        default:
                            return;
                    }
                }
            }
        };
        // Set before the view is built so the handler accepts this step's actions from the first
        // one.
        getInstance().currentStepId = step.stepId;
        // Anchored types need the target element's position, which the host callback delivers to
        // ViewPositionListener.
        if (Step.STEP_TYPES.contains(step.stepType)) {
            PlotlineInternal.getInstance().getViewPositionCallback().getViewPosition(resumedActivity, step.clientFragmentId, step.clientElementId, new ViewPositionListener(viewReadyListener, audioPlayer, step, resumedActivity, flowStepListener, actionHandler));
            return;
        }
        switch (step.stepType) {
            case "MODAL":
                // A modal has no anchor, so a 2x2 rect at the root centre is used as both target
                // and highlight: with a 1080x1920 root it is (539, 959, 541, 961).
                RectF rectF = new RectF((ViewUtils.getRootWidth(resumedActivity) / 2) - 1, (ViewUtils.getRootHeight(resumedActivity) / 2) - 1, (ViewUtils.getRootWidth(resumedActivity) / 2) + 1, (ViewUtils.getRootHeight(resumedActivity) / 2) + 1);

                viewReadyListener.onViewReady(new TooltipView.Builder(resumedActivity).setStep(step).setTargetRect(rectF).setHighlightRect(rectF).setActionListener(actionHandler).build(), audioPlayer);
                return;
            case "PIPVIDEO":
                PipVideoDialog pipVideoDialog = PipVideoDialog.create(resumedActivity, actionHandler, step);
                if (pipVideoDialog == null) {
                    // Creation failed: both the view and the audio player are reported as null.
                    viewReadyListener.onViewReady(null, null);
                    return;
                } else {
                    // Adapter that keeps the dialog behind FlowDisplay. Exceptions from dismiss
                    // are logged and swallowed so a dialog that is already gone does not crash the
                    // caller.
                    viewReadyListener.onViewReady(new FlowDisplay() {
                        @Override
                        public void show() {
                            pipVideoDialog.show();
                        }

                        @Override
                        public void dismiss() {
                            try {
                                pipVideoDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public boolean isShowing() {
                            return pipVideoDialog != null && pipVideoDialog.isShowing();
                        }

                        @Override
                        public void onStepAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
                            if (actionHandler != null) {
                                actionHandler.onStepAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
                            }
                        }
                    }, audioPlayer);
                    return;
                }
            case "FULLPAGEMODAL":
                final FullPageView fullPageView = FullPageView.create(resumedActivity, step, actionHandler);
                if (fullPageView == null) {
                    viewReadyListener.onViewReady(null, null);
                    return;
                } else {
                    // Same adapter shape as the video dialog, wrapping the full-page view.
                    viewReadyListener.onViewReady(new FlowDisplay() {
                        @Override
                        public void show() {
                            fullPageView.show();
                        }

                        @Override
                        public void dismiss() {
                            try {
                                fullPageView.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public boolean isShowing() {
                            return fullPageView != null && fullPageView.isShowing();
                        }

                        @Override
                        public void onStepAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
                            if (actionHandler != null) {
                                actionHandler.onStepAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
                            }
                        }
                    }, audioPlayer);
                    return;
                }
            case "BOTTOMSHEET":
                final FlowBottomSheet flowBottomSheet = FlowBottomSheet.newInstance(resumedActivity, step, actionHandler);
                if (flowBottomSheet == null) {
                    viewReadyListener.onViewReady(null, null);
                    return;
                } else {
                    // Same adapter shape again, wrapping the bottom sheet.
                    viewReadyListener.onViewReady(new FlowDisplay() {
                        @Override
                        public void show() {
                            flowBottomSheet.show();
                        }

                        @Override
                        public void dismiss() {
                            try {
                                flowBottomSheet.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public boolean isShowing() {
                            return flowBottomSheet != null && flowBottomSheet.isShowing();
                        }

                        @Override
                        public void onStepAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
                            if (actionHandler != null) {
                                actionHandler.onStepAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
                            }
                        }
                    }, audioPlayer);
                    return;
                }
            default:
                // Unknown step types get a null view and no audio player.
                viewReadyListener.onViewReady(null, null);
                return;
        }
    }

    /**
     * Shows a study step after its delay, on the activity that is resumed at that moment.
     */
    public static void showStudyStep(final Activity activity, final Step step,
                                     final FlowStepListener flowStepListener) {
        // Only one study step at a time. The flag is cleared by the action handler once the user
        // acts on the shown step.
        if (Plotline.getInstance().getStudyShown()) {
            return;
        }

        Plotline.getInstance().setStudyShown(true);
        // Waits step.delay, lets StudyHelper prepare the step, and only then builds it.
        new DelayedTask(new Runnable() {
            @Override
            public void run() {
                StudyHelper.prepare(activity, step, new StudyHelper.StudyHelperCallback() {
                    @Override
                    public void onReady() {
                        Activity activityContext = activity;
                        // A paused native activity hands over to the currently resumed one
                        if ((activityContext instanceof FragmentActivity) && ((FragmentActivity) activityContext).getLifecycle().getCurrentState() != Lifecycle.State.RESUMED && Plotline.getInstance().getFramework().equals("NATIVE") && Plotline.getInstance().getResumedActivity() != null) {
                            activityContext = Plotline.getInstance().getResumedActivity();
                        }
                        // StudyViewCallback receives the built view for this study step.
                        showFlowStep(activityContext, step, flowStepListener, new StudyViewCallback(flowStepListener, step));
                    }
                });
            }
        }, step.delay).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Id of the step shown last. The action handler compares against it, and the empty start value
     * matches no step.
     */
    public String currentStepId = "";
    /**
     * Pending delayed task, cancelled by the action handler when the user acts.
     */
    public DelayedTask currentTask = null;
    /**
     * Display of the step on screen, dismissed by the action handler when an action requires it.
     */
    public FlowDisplay currentView = null;
    /**
     * Dragged floating-button position; zero on an axis means no override.
     */
    public float overrideX = 0.0f;
    public float overrideY = 0.0f;

    public interface PageListener {
        void onValue(String clientPageId);
    }

    /**
     * Stored on the singleton by the drag listener and read when a button is positioned.
     */
    public void setOverridePosition(float newX, float newY) {
        this.overrideX = newX;
        this.overrideY = newY;
    }

}
