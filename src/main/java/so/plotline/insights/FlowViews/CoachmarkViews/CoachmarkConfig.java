package so.plotline.insights.FlowViews.CoachmarkViews;

import android.app.Activity;
import android.graphics.Rect;

import so.plotline.insights.FlowRenderer;
import so.plotline.insights.Models.Step;

/**
 * What a coachmark shows: the target's bounds in window coordinates, the radius in dp of the
 * circle around the target's centre, and the step whose view is placed next to it.
 */
public class CoachmarkConfig {
    public Rect bounds;
    public String title;
    public String description;
    /**
     * In dp. CoachmarkView turns it into pixels once, in its constructor. With 0, nearly every tap
     * counts as outside the circle.
     */
    public int radius;
    public Step step;
    public Activity activity;
    public FlowRenderer.ActionListener actionListener;

    /**
     * Title and description are what the coachmark announces to accessibility services.
     */
    public static CoachmarkConfig create(Rect bounds, String title, String description) {
        // Radius stays 0 and step stays null until the setters run.
        CoachmarkConfig config = new CoachmarkConfig();
        config.bounds = bounds;
        config.title = title;
        config.description = description;
        return config;
    }

    public CoachmarkConfig setRadius(int radius) {
        this.radius = radius;
        return this;
    }

    /**
     * The step's view is built with this activity when the coachmark is created.
     */
    public CoachmarkConfig setStep(Step step, Activity activity) {
        // CoachmarkView reads the step in its constructor, so this must be set before the view is
        // built.
        this.step = step;
        this.activity = activity;
        return this;
    }

    public CoachmarkConfig setActionListener(FlowRenderer.ActionListener actionListener) {
        this.actionListener = actionListener;
        return this;
    }
}
