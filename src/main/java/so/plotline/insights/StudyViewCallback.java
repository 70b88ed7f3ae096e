/*
 * Reacts when a flow step's view is ready by storing it as the renderer's current view, posting
 * its display to the main thread, and optionally scheduling an automatic dismissal of the step. A
 * null view, or a failure while showing, releases the study-shown flag so another study can
 * appear.
 */
package so.plotline.insights;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import so.plotline.insights.FlowViews.StepAudioPlayer;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Tasks.DelayedTask;

public class StudyViewCallback implements FlowRenderer.ViewReadyListener {

    public final FlowRenderer.FlowStepListener stepListener;
    public final Step step;

    public StudyViewCallback(FlowRenderer.FlowStepListener l, Step step) {
        this.stepListener = l;
        this.step = step;
    }

    @Override
    public void onViewReady(FlowRenderer.FlowDisplay view, StepAudioPlayer player) {
        if (view != null) {
            FlowRenderer.getInstance().currentView = view;
            new Handler(Looper.getMainLooper()).post(new StudyRunnable(this, player));
            // When dismissAfter is positive, a delayed step action is sent with its last two flags
            // set; it reads the renderer's current view when the delay ends and does nothing if
            // that view was cleared. The task is kept as currentTask.
            if (step.dismissAfter > 0) {
                DelayedTask task = new DelayedTask(() -> {
                    if (FlowRenderer.getInstance().currentView == null) return;
                    FlowRenderer.getInstance().currentView.onStepAction(step.stepId, null, null, null, null, true, true);
                }, step.dismissAfter);
                FlowRenderer.getInstance().currentTask = task;
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            Plotline.getInstance().setStudyShown(false);
        }
    }

    public static class StudyRunnable implements Runnable {

        public final StepAudioPlayer audioPlayer;
        public final StudyViewCallback outer;

        public StudyRunnable(StudyViewCallback outer, StepAudioPlayer audioPlayer) {
            this.outer = outer;
            this.audioPlayer = audioPlayer;
        }

        @Override
        public void run() {
            try {
                // Shows the renderer's current view as it is when the post runs; the step start is
                // reported and audio played only when a step listener exists.
                FlowRenderer.getInstance().currentView.show();

                FlowRenderer.FlowStepListener stepListener = outer.stepListener;
                if (stepListener != null) {
                    stepListener.onStepStarted(outer.step.stepId);
                    audioPlayer.play();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Plotline.getInstance().setStudyShown(false);
                FlowRenderer.getInstance().currentView = null;
            }
        }
    }
}
