/*
 * Parses one flow step from JSON into typed fields with defaults. `valid` becomes true only when
 * every required key reads successfully and the nested `Layout` reports itself valid. Callers can
 * check that flag instead of catching errors.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.ElementHelper;

public class Step {
    /**
     * A fixed-size list of four step type names created by `Arrays.asList`; adding or removing
     * entries throws.
     */
    final public static List<String> STEP_TYPES = Arrays.asList("TOOLTIP", "COACHMARK", "BADGE", "SPOTLIGHT");
    public String stepId = "";
    public String stepType = "";
    public List<String> triggerEvents = new ArrayList<>();
    public String clientElementId = "";
    public String clientFragmentId = "";
    public JSONArray marginFilter;
    public Integer delay = 0;
    public Integer dismissAfter = 0;
    /**
     * Stays false unless the constructor reaches its end, so a step that failed to parse can be
     * detected.
     */
    public Boolean valid = false;
    public Boolean showBackdrop = false;
    public String backdropColor = "#000000";
    public Boolean showCloseButton = false;
    public String closeButtonColor = "#000000";
    public Integer closeButtonSize = 0;
    public Integer closeButtonPadding = 8;
    public String position = "TOP";
    public String transitionIn = "";
    public String transitionOut = "";
    public Integer arrowWidth = 0;
    public Integer arrowHeight = 0;
    public Layout layout = new Layout();
    public Boolean showAnimation = false;
    public Integer spotlightRadius = 3;
    public Integer spotlightPadding = 0;
    public String audioUrl = "";
    public Boolean audioRepeat = false;
    /**
     * Starts as true and is not changed by the constructor.
     */
    public Boolean complete = true;


    /**
     * Required keys are read with get* calls that throw when absent; optional keys are guarded by
     * `has` and keep their defaults when missing.
     */
    public Step(JSONObject step) {
        try {
            stepId = step.getString("stepId");
            stepType = step.getString("stepType");
            triggerEvents = ElementHelper.toStringList(step.getJSONArray("triggerEvents"));
            clientElementId = step.getString("clientElementId");
            if (step.has("clientFragmentId"))
                clientFragmentId = step.getString("clientFragmentId");
            delay = step.getInt("delay");
            dismissAfter = step.getInt("dismissAfter");
            showBackdrop = step.getBoolean("showBackdrop");
            backdropColor = step.getString("backdropColor");
            showCloseButton = step.getBoolean("showCloseButton");
            closeButtonColor = step.getString("closeButtonColor");
            closeButtonSize = step.getInt("closeButtonSize");
            if (step.has("closeButtonPadding"))
                closeButtonPadding = step.getInt("closeButtonPadding");
            position = step.getString("position");
            transitionIn = step.getString("transitionIn");
            transitionOut = step.getString("transitionOut");
            arrowHeight = step.getInt("arrowHeight");
            arrowWidth = step.getInt("arrowWidth");
            showAnimation = step.getBoolean("showAnimation");
            if (step.has("spotlightRadius"))
                spotlightRadius = step.getInt("spotlightRadius");
            if (step.has("spotlightPadding"))
                spotlightPadding = step.getInt("spotlightPadding");
            layout = new Layout(step.getJSONObject("layout"));

            // An invalid layout returns before `marginFilter` and the audio fields are read, so
            // those keep their defaults and `valid` stays false.
            if (!layout.isValid) {
                valid = false;
                return;
            }

            if (step.has("marginFilter"))
                marginFilter = step.getJSONArray("marginFilter");

            if (step.has("audioUrl"))
                audioUrl = step.getString("audioUrl");

            if (step.has("audioRepeat"))
                audioRepeat = step.getBoolean("audioRepeat");

            valid = true;
        } catch (JSONException e) {
            // Fields assigned before the failing key keep their parsed values, but `valid` marks
            // the whole step as unusable.
            valid = false;
            e.printStackTrace();
        }
    }
}
