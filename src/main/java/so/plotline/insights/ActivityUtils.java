/*
 * Routes tracked events to in-app campaigns. track waits until the SDK is initialized. It then
 * adds any matching composite event names to the event, shows any next flow step and reports
 * metric events. It also stores the names in the background and collects the studies and flows
 * triggered by any of those names. checkCampaignEligibility filters those campaigns against the
 * user's stored filters and splits the survivors into study and flow ids. triggerCampaigns asks
 * the server which content to show, then either hands flow steps to the flow store or shows a
 * study bottom sheet after a delay, using getVisibleActivity and findActivity to find the activity
 * to draw on.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.EligibilityCallback;
import so.plotline.insights.Database.EventNamesTask;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.ElementHelper;
import so.plotline.insights.Modal.ModalDialog;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.Study;
import so.plotline.insights.Models.Survey;
import so.plotline.insights.Models.SurveyQuestion;
import so.plotline.insights.Models.TrackedEvent;
import so.plotline.insights.Network.InsightsApi;
import so.plotline.insights.Tasks.CompositeEventsFilter;
import so.plotline.insights.Tasks.DelayedTask;
import so.plotline.insights.Tasks.EventsBatchUploader;

public class ActivityUtils {

    /**
     * Does nothing for an empty list; otherwise the eligible subset arrives later in onEligible,
     * which decides which ids go on to triggerCampaigns.
     */
    public static void checkCampaignEligibility(
            List<Study> campaigns,
            String eventName,
            Set<String> compositeEvents,
            JSONObject properties,
            Context context
    ) {
        if (campaigns.size() > 0) {
            DebugHelper.log("Eligibility check start with " + campaigns.size() + " campaigns");
            Study.checkEligibility(campaigns, new EligibilityCallback() {
                @Override
                public void onEligible(List<Study> eligibleCampaigns) {
                    // No request is made to the server when no campaign passed its user filters.
                    if (eligibleCampaigns.size() == 0) return;

                    try {
                        List<String> eligibleStudyIds = new ArrayList<>();
                        List<String> eligibleFlowIds = new ArrayList<>();

                        for (Study c : eligibleCampaigns) {
                            if (c.campaignType.equals("STUDY")) {
                                eligibleStudyIds.add(c.campaignId);
                            } else if (c.campaignType.equals("FLOW")) {
                                Flow f = Plotline.getInstance().getFlowStore().flowsById.get(c.campaignId);
                                // PAGE flows are kept only when an event name is given, and all
                                // other flow types only when it is null, so one call never mixes
                                // the two; campaign types other than STUDY and FLOW are dropped.
                                if (f.flowType.equals("PAGE") && eventName != null) {
                                    eligibleFlowIds.add(f.campaignId);
                                } else if (!f.flowType.equals("PAGE") && eventName == null) {
                                    eligibleFlowIds.add(f.campaignId);
                                }
                            }
                        }

                        DebugHelper.log("Campaign Trigger start with " + eligibleStudyIds.size() + " studies, " + eligibleFlowIds.size() + " flows");
                        ActivityUtils.triggerCampaigns(eligibleStudyIds, eligibleFlowIds, eventName, compositeEvents, properties, context);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Skips the network request when both lists are empty; otherwise the response names one
     * campaign type, and only FLOW and STUDY lead to anything being shown.
     */
    public static void triggerCampaigns(List<String> eligibleStudyIds, List<String> eligibleFlowIds, String eventName, Set<String> compositeEvents, JSONObject properties, Context context) {
        if (eligibleStudyIds.size() == 0 && eligibleFlowIds.size() == 0) return;

        InsightsApi.fetchEligibleContent(eligibleFlowIds, eligibleStudyIds, eventName, properties, response -> {
            try {
                JSONObject data = response.getJSONObject("data");
                String campaignType = data.getString("campaignType");
                DebugHelper.log("Campaign trigger response received with " + campaignType);

                switch (campaignType) {
                    case "FLOW":
                        JSONObject flowData = data.getJSONObject("flowData");
                        String flowId = flowData.getString("flowId");
                        JSONArray flowSteps = flowData.getJSONArray("flowSteps");
                        // Steps are stored under the flow id first so that showNextFlow can find
                        // them when it matches the composite event names.
                        Plotline.getInstance().getFlowStore().setSteps(flowId, flowSteps);
                        Plotline.getInstance().getFlowStore().showNextFlow(context, compositeEvents);
                        break;

                    case "STUDY":
                        JSONObject studyData = data.getJSONObject("studyData");
                        String studyId = studyData.getString("studyId");
                        // getBoolean, getString, getJSONArray and getInt throw JSONException when
                        // a key is missing, which the outer catch prints, so a study missing any
                        // required field is not shown.
                        Boolean showThankYouScreen = studyData.getBoolean("showThankYouScreen");
                        // This default text is used only when the thank-you screen is turned off;
                        // otherwise the server's text replaces it.
                        String thankYouScreenText = "Thanks for your input!";
                        if (showThankYouScreen) {
                            thankYouScreenText = studyData.getString("thankYouScreenText");
                        }
                        List<SurveyQuestion> questions = SurveyQuestion.parseQuestions(studyData.getJSONArray("questions"));
                        // A study with no parsed questions is dropped without a sheet or a
                        // tracking event.
                        if (questions.size() == 0) break;
                        Boolean hidePlotlineBranding = false;
                        // hidePlotline is optional and counts as false when absent.
                        if (studyData.has("hidePlotline") && studyData.getBoolean("hidePlotline")) {
                            hidePlotlineBranding = true;
                        }
                        Integer delay = studyData.getInt("delay");

                        // Final copies are needed because the lambda can capture only effectively
                        // final locals.
                        Boolean hidePlotlineBrandingFinal = hidePlotlineBranding;
                        String finalThankYouScreenText = thankYouScreenText;
                        DelayedTask task = new DelayedTask(() -> {
                            Activity activity = getVisibleActivity(context);
                            // The activity is looked up when the delay ends, not when the response
                            // arrives, and the study is skipped if none is visible then or another
                            // study already holds the shown flag.
                            if (activity == null || Plotline.getInstance().getStudyShown()) return;
                            try {
                                BottomSheetDialog bottomSheetDialog = ModalDialog.create(
                                        activity,
                                        studyId,
                                        questions,
                                        showThankYouScreen,
                                        finalThankYouScreenText,
                                        hidePlotlineBrandingFinal
                                );
                                // The flag is set before show so that a second delayed study
                                // firing next sees it and returns.
                                Plotline.getInstance().setStudyShown(true);
                                bottomSheetDialog.show();
                                JSONObject eventProps = new JSONObject();
                                eventProps.put("studyId", studyId);
                                ElementHelper.trackEvent("Plotline Study Shown", eventProps);
                            } catch (Exception err) { err.printStackTrace(); }
                        }, delay);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Both short overloads pass null for the properties and context they lack.
     */
    public static void track(String eventName) {
        track(eventName, null, null);
    }

    public static void track(String eventName, JSONObject properties) {
        track(eventName, properties, null);
    }

    /**
     * Called before initialization, it only registers a callback that repeats the call through
     * Plotline.track later; nothing is tracked, shown or stored now.
     */
    public static void track(final String eventName, final JSONObject properties, final Context context) {
        Initializer.InitCallback callback = new Initializer.InitCallback() {
            @Override
            public void run() {
                Plotline.track(eventName, properties, context);
            }
        };
        if (!Plotline.getInstance().getInitialized()) {
            Plotline.getInstance().registerInitCallback(callback);
        } else {
            // match any composite events locally
            Plotline plotline = Plotline.getInstance();
            // Holds the event itself plus any composite names matched below; being a set, a name
            // matched twice is kept once.
            Set<String> eventNames = new HashSet<>();
            eventNames.add(eventName);

            // register events not seen before
            if (plotline.shouldRegisterAttributesEvents() && !plotline.getEvents().contains(eventName)) {
                // Only the property keys are sent, not their values, and null properties give an
                // empty key list.
                ArrayList<String> propertyKeys = new ArrayList<>();
                if (properties != null) {
                    Iterator<String> keyIterator = properties.keys();
                    while (keyIterator.hasNext()) {
                        propertyKeys.add(keyIterator.next());
                    }
                }
                InsightsApi.trackEvent(eventName, propertyKeys, null, null);
            }

            // Composite matching needs properties and a non-empty list of composite definitions
            // for this event name; otherwise eventNames holds just the event.
            if (properties != null && plotline.getCompositeCodeEventsMap().size() > 0 &&
                    plotline.getCompositeCodeEventsMap().get(eventName) != null &&
                    plotline.getCompositeCodeEventsMap().get(eventName).size() > 0) {
                List<String> matches = CompositeEventsFilter.getMatchingEventNames(plotline.getCompositeCodeEventsMap().get(eventName), properties);
                eventNames.addAll(matches);
            }
            // Flow display gets the whole expanded set, so a flow waiting on a composite name can
            // advance too.
            Plotline.getInstance().getFlowStore().showNextFlow(context, eventNames);

            // Metric Event Tracking
            if (Plotline.getInstance().getMetricEventsType().equals("ALL") || Plotline.getInstance().getMetricEvents().size() > 0) {
                // Names in the metric list go into one batch sent at once with sendEventsBatch;
                // other names are queued on EventsBatchUploader only when the type is ALL.
                // Example: purchase with a composite match big_purchase, only purchase in the
                // metric list and type ALL, sends purchase with its properties now and queues
                // big_purchase without properties.
                JSONArray metricEvents = new JSONArray();
                try {
                    for (String en : eventNames) {
                        JSONObject metricEvent = new JSONObject();
                        metricEvent.put("eventName", en);
                        // Properties belong only to the event actually tracked, never to the
                        // composite names derived from it.
                        if (properties != null && eventName.equals(en)) {
                            metricEvent.put("properties", properties);
                        }
                        if (Plotline.getInstance().getMetricEvents().contains(en)) {
                            metricEvents.put(metricEvent);
                        } else if (Plotline.getInstance().getMetricEventsType().equals("ALL")) {
                            EventsBatchUploader.enqueueEvent(new TrackedEvent(metricEvent));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (metricEvents.length() > 0) InsightsApi.sendEventsBatch(metricEvents);
            }

            // save events in the background
            new EventNamesTask(eventNames).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // check study/flow triggers eligibility
            Set<String> studyIds = new HashSet<>();
            // A campaign triggered by several of the names is gathered once because ids go into a
            // set; a trigger key mapped to null is skipped.
            for (String en : eventNames) {
                if (plotline.getStudyStore().studyIdsByTrigger.containsKey(en)) {
                    Set<String> sIds = plotline.getStudyStore().studyIdsByTrigger.get(en);
                    if (sIds == null) continue;
                    studyIds.addAll(sIds);
                }
            }

            Set<String> flowIds = new HashSet<>();
            for (String en : eventNames) {
                if (plotline.getFlowStore().flowIdsByTrigger.containsKey(en)) {
                    Set<String> fIds = plotline.getFlowStore().flowIdsByTrigger.get(en);
                    if (fIds == null) continue;
                    flowIds.addAll(fIds);
                }
            }

            // Flows come first and studies after; ELEMENT flows are left out and ids with no
            // stored flow or study are skipped. Both Flow and Survey are added as Study, so one
            // eligibility pass handles both.
            List<Study> campaigns = new ArrayList<>();
            if (flowIds.size() > 0) {
                for (String fId : flowIds) {
                    Flow f = plotline.getFlowStore().flowsById.get(fId);
                    if (f != null && !f.flowType.equals("ELEMENT")) {
                        campaigns.add(f);
                    }
                }
            }
            if (studyIds.size() > 0) {
                for (String sId : studyIds) {
                    Survey s = plotline.getStudyStore().studies.get(sId);
                    if (s == null) continue ;
                    campaigns.add(s);
                }
            }

            // The original eventName goes along with the expanded set; when it is not null, only
            // PAGE flows from this list survive the split in onEligible.
            checkCampaignEligibility(campaigns, eventName, eventNames, properties, context);
        }
    }

    /**
     * Unwraps nested ContextWrapper layers until an Activity is found; returns null for a null
     * context or once the chain reaches a context that is not a wrapper.
     */
    public static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }

        return null;
    }

    /**
     * A null context falls back to the activity the SDK recorded as resumed. A FragmentActivity is
     * returned only while STARTED or RESUMED and null otherwise; any other activity is returned
     * without a lifecycle check.
     */
    public static Activity getVisibleActivity(Context context) {
        Activity activity;
        if (context != null) {
            activity = findActivity(context);
        } else {
            activity = findActivity(Plotline.getInstance().getResumedActivity());
        }
        if (activity != null && activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            if (fragmentActivity.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED ||
                    fragmentActivity.getLifecycle().getCurrentState() == Lifecycle.State.STARTED) {
                return activity;
            } else {
                return null;
            }
        } else {
            return activity;
        }
    }
}
