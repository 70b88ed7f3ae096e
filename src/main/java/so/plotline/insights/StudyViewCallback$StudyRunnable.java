package so.plotline.insights;

import so.plotline.insights.FlowViews.StepAudioPlayer;

public class StudyViewCallback$StudyRunnable implements Runnable {

    public final StepAudioPlayer audioPlayer;
    public final StudyViewCallback outer;

    public StudyViewCallback$StudyRunnable(StudyViewCallback outer, StepAudioPlayer audioPlayer) {
        this.outer = outer;
        this.audioPlayer = audioPlayer;
    }

    /**
     * Shows the current view, then reports the step as started. Audio plays only when a step
     * listener exists.
     */
    @Override
    public void run() {
        try {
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
