package so.plotline.insights.Models;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import so.plotline.insights.ActivityUtils;
import so.plotline.insights.FlowRenderer;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Network.InsightsApi;
import so.plotline.insights.Plotline;

/**
 * Holds parsed flows indexed by id and by trigger event, plus the queue of remaining steps for the
 * one flow in progress, identified by currentFlowId.
 */
public class FlowManager {
    public Map<String, Flow> flowsById = new HashMap<>();
    public Map<String, Set<String>> flowIdsByTrigger = new HashMap<>();

    public Queue<Step> pendingSteps = new LinkedList<>();
    public String currentFlowId = "";

    /**
     * Keeps only flows with a non-empty id and with trigger events, user filters, flow type and
     * element id all set. A malformed entry is logged and skipped without stopping the rest.
     * Calling again adds to the maps: a repeated id replaces the earlier flow in flowsById, but
     * the earlier flow's trigger entries stay.
     */
    public void parseFlows(JSONArray flows) {
        for (int i=0; i < flows.length(); i++) {
            try {
                Flow f = new Flow(flows.getJSONObject(i));
                if (f.campaignId != null && f.triggerEvents != null && f.userFilters != null && f.flowType != null
                        && f.clientElementId != null && !f.campaignId.equals("")) {
                    flowsById.put(f.campaignId, f);
                    for (String event: f.triggerEvents) {
                        if (!flowIdsByTrigger.containsKey(event)) {
                            flowIdsByTrigger.put(event, new HashSet<String>());
                        }
                        flowIdsByTrigger.get(event).add(f.campaignId);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setSteps(String flowId, JSONArray steps) {
        // Re-sending the flow already in progress keeps its remaining queue, so a repeated trigger
        // does not restart it from the first step.
        if (pendingSteps.size() > 0 && currentFlowId.equals(flowId)) {
            return;
        }

        // A different flow, or an exhausted queue, replaces the queue. Steps that fail to parse or
        // are not valid are dropped, and the rest keep their order.
        pendingSteps.clear();
        currentFlowId = flowId;
        for (int i=0; i < steps.length(); i++) {
            try {
                Step step = new Step(steps.getJSONObject(i));
                if (step.valid)
                    pendingSteps.add(step);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the head of the queue is considered. Nothing is shown while a study is on screen or
     * when no Activity can be found from the context.
     */
    public void showNextFlow(final Context context, Set<String> events) {
        final Activity activity = ActivityUtils.getVisibleActivity(context);
        if (activity == null || Plotline.getInstance().getStudyShown()) {
            return;
        }

        // A step without trigger events shows at once unless its type is in STEP_TYPES
        Step step = pendingSteps.peek();
        if (step != null && step.triggerEvents.size() == 0 && !Step.STEP_TYPES.contains(step.stepType)) {
            showStep(activity);
            return;
        }
        else if (step != null && step.triggerEvents.size() != 0) {
            // Step types in STEP_TYPES are not shown for events
            if (events != null) {
                if (Step.STEP_TYPES.contains(step.stepType)) {
                    return;
                }

                // step trigger events contain some event happening now
                Set<String> firedTriggers = new HashSet<>(step.triggerEvents);
                // Intersects a copy so the step's own trigger list is left unchanged.
                firedTriggers.retainAll(events);
                if (firedTriggers.isEmpty())
                    return;

                showStep(activity);
            }

            // Without events, show a STEP_TYPES step when the current page is one of its triggers
            // and its view (clientFragmentId, clientElementId) is found
            else if (events == null) {
                if (!Step.STEP_TYPES.contains(step.stepType))
                    return;

                String currentPage = Plotline.getInstance().getCurrentPage();
                if (!step.triggerEvents.contains(currentPage))
                    return;

                // Showing happens later, and only if a position is returned. A null position
                // leaves the step at the head of the queue for a later attempt.
                PlotlineViewPositionCompleteListener listener = new PlotlineViewPositionCompleteListener() {
                    @Override
                    public void onViewReady(ViewPosition position) {
                        if (position != null)
                            showStep(activity);
                    }
                };
                PlotlineInternal.getInstance().getViewPositionCallback().getViewPosition(activity,
                        step.clientFragmentId, step.clientElementId, listener);
            }
        }
    }

    /**
     * The head is removed before rendering, so the listener's size check counts only the steps
     * after this one.
     */
    public void showStep(final Activity activity) {
        if (pendingSteps.size() == 0)
            return;

        final Step step = pendingSteps.remove();
        DebugHelper.log("Showing Flow Step "+ step.stepId);
        FlowRenderer.FlowStepListener listener = new FlowRenderer.FlowStepListener() {
            @Override
            public void onStepStarted(String id) {
                DebugHelper.log("Shown Flow Step "+ id);

                // True when the step just shown was the last one queued.
                boolean lastVisible = pendingSteps.size() == 0;
                InsightsApi.trackFlowEvent(currentFlowId, id, "show", "", lastVisible);
            }

            @Override
            public void onStepEnded(String id) {
                // Dismissal ends the flow by discarding every remaining step.
                pendingSteps.clear();
            }

            @Override
            public void onStepWithData(String currentStepId, String nextStepId) {
                // Traverse queue till nextStepId
                while (pendingSteps.peek() != null && !pendingSteps.peek().stepId.equals(nextStepId)) {
                    // Skips ahead until nextStepId is at the head. If that id is not queued, the
                    // queue ends up empty.
                    pendingSteps.remove();
                }
            }
        };

        FlowRenderer.showStudyStep(activity, step, listener);
    }
}
