/*
 * Polls the current screen for elements that trigger element flows and starts flows whose elements
 * are found. A task is bound to one page: inspectPage builds search requests for the pending step
 * and the page's non-page flows, and asks the view position callback which are present. Its
 * listener then shows the pending step, or checks eligibility and triggers eligible flows, and
 * reschedules through scheduleInspection. Scrolls hold searching back for 500 ms, and
 * seenSearchIds keeps acted-on elements from being searched again. Polling ends when the page has
 * changed, setStopped(true) was called, flows are disabled or page state is missing.
 */
package so.plotline.insights.Tasks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

import so.plotline.insights.ActivityUtils;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewsPresenceListener;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.FlowManager;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Models.Study;
import so.plotline.insights.Plotline;

public class ElementSearchTask {
    /**
     * Wall-clock time of the last scroll in milliseconds; 0 means no scroll yet, so the first
     * inspection is not held back.
     */
    public long lastScrollTime = 0;
    public String searchPage;
    /**
     * Search IDs already acted on during this task; nothing here removes entries, so a handled
     * element is not searched again while this task lives.
     */
    public HashSet<String> seenSearchIds;
    public ViewTreeObserver.OnScrollChangedListener scrollListener;
    /**
     * Once true, the next inspectPage removes the scroll listener and returns without
     * rescheduling, which ends polling.
     */
    public boolean stopped = false;

    public ElementSearchTask(String searchPage) {
        seenSearchIds = new HashSet<>();
        this.searchPage = searchPage;

        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                onScrolled();
            }
        };

        // The listener attaches to whichever activity is resumed at construction; if none is,
        // scroll times are never recorded and the 500 ms hold never applies.
        Activity resumedActivity = Plotline.getInstance().getResumedActivity();
        if (resumedActivity != null) {
            resumedActivity.getWindow().getDecorView().getViewTreeObserver()
                    .addOnScrollChangedListener(scrollListener);
        }
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void onScrolled() {
        lastScrollTime = System.currentTimeMillis();
        DebugHelper.log("Scrolled");
    }

    public void inspectPage(Context context){
        // Before initialization finishes, the task keeps polling at the search interval instead of
        // ending, so it can be started early.
        if (Plotline.getInstance().getInitialized() == false) {
            // If flows are not initialized, keep checking after some duration and skip flow trigger
            scheduleInspection(context);
            return;
        }

        if (Plotline.getInstance().getShouldEnableFlows() == false) {
            // Flows not enabled, return
            return;
        }

        String currentPage = Plotline.getInstance().getCurrentPage();
        Activity resumedActivity = Plotline.getInstance().getResumedActivity();
        HashSet<Fragment> currentFragments = Plotline.getInstance().getCurrentFragments();

        DebugHelper.log("Inspect Page: " + currentPage);

        // Returning here schedules no further inspection.
        if (currentPage == null || resumedActivity == null || currentFragments == null) {
            return;
        }

        // Once the current page is no longer searchPage, the task stops as below.
        if (!currentPage.equals(searchPage)) {
            this.stopped = true;
        }

        if (this.stopped) {
            try {
                // An exception while removing the listener is printed, so stopping still
                // completes.
                resumedActivity.getWindow().getDecorView().getViewTreeObserver()
                        .removeOnScrollChangedListener(scrollListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        FlowManager flowStore = Plotline.getInstance().getFlowStore();

        // searchInputs stays empty while a study is shown or within 500 ms of the last scroll; for
        // example, a scroll at 10,000 ms holds searching until after 10,500 ms. The view callback
        // is still called with the empty list, so the polling loop continues.
        List<ElementSearchObject> searchInputs = new ArrayList<>();
        // Add any elements from pending steps
        if (Plotline.getInstance().getStudyShown() == false &&
                System.currentTimeMillis() - lastScrollTime > 500) {
            // Only the head of the pending step queue is considered; peek leaves it queued for
            // showNextFlow.
            Step nextStep = flowStore.pendingSteps.peek();

            if (nextStep != null) {
                // A step with no trigger events whose type is not an element step type is shown at
                // once, without a view search.
                if (nextStep.triggerEvents.size() == 0 && !Step.STEP_TYPES.contains(nextStep.stepType)) {
                    // If no trigger conditions, just show the flow
                    // if stepType contains element - we need viewPositionCallBack
                    Plotline.getInstance().getFlowStore().showNextFlow(context, null);
                    // Call this method again to schedule next check after searchIntervalMillis
                    // Return here to avoid unnecessary processing for active campaign
                    scheduleInspection(context);
                    return;
                } else if (nextStep.triggerEvents.contains(currentPage) &&
                        Step.STEP_TYPES.contains(nextStep.stepType)) {
                    // An element step is searched only when the current page is among its trigger
                    // events, and it is marked active so the listener can tell it from ordinary
                    // flows.
                    ElementSearchObject activeCampaignSearchObj = new ElementSearchObject(nextStep.stepId, currentPage,
                            nextStep.clientFragmentId, nextStep.clientElementId, nextStep.marginFilter);
                    activeCampaignSearchObj.setActiveFlow(true);
                    if (!seenSearchIds.contains(activeCampaignSearchObj.getSearchId())) {
                        searchInputs.add(activeCampaignSearchObj);
                    }
                }
            }

            // Collect search objects for other flows (that are not active)
            Set<String> flowsOnPage = new HashSet<>();
            if (flowStore.flowIdsByTrigger.containsKey(currentPage)) {
                flowsOnPage = flowStore.flowIdsByTrigger.get(currentPage);
            }

            if (flowsOnPage != null && flowsOnPage.size() > 0) {
                for (String flowId : flowsOnPage) {
                    Flow flow = flowStore.flowsById.get(flowId);
                    // Page flows are not searched for elements
                    if (flow == null || flow.flowType.equals("PAGE")) {
                        continue;
                    }

                    ElementSearchObject searchObj = new ElementSearchObject(flow.campaignId, currentPage, flow.clientFragmentId, flow.clientElementId, flow.marginFilter);
                    if (!seenSearchIds.contains(searchObj.getSearchId())) {
                        searchInputs.add(searchObj);
                    }
                }
            }

        }

        /* Get positions and sizes of views on page */
        if (searchInputs.size() > 0) {
            // Note: This array is created from JSONArray only to show in the debug log
            JSONArray searchList = new JSONArray();
            for (ElementSearchObject searchInput : searchInputs) {
                searchList.put(searchInput.clientElementId + "," + searchInput.clientFragmentId);
            }

            DebugHelper.log("Inspect Element:" + searchList.toString());
        }

        // The next inspection is scheduled only from this listener, so polling continues only if
        // the view position callback reports back.
        PlotlineInternal.getInstance().getViewPositionCallback().areViewsPresent(resumedActivity, searchInputs, new PlotlineViewsPresenceListener() {
            @Override
            public void onViewsPresent(List<ElementSearchObject> searchOutputs) {
                boolean activeCampaignExists = false;
                List<Study> foundFlows = new ArrayList<>();

                for (ElementSearchObject searchOutput : searchOutputs) {
                    // The active step's search ID is marked seen as soon as it is found, before it
                    // is shown.
                    if (searchOutput.getActiveFlow()) {
                        activeCampaignExists = true;
                        seenSearchIds.add(searchOutput.getSearchId());
                    } else {
                        // Process non-active campaign against eligibility
                        Flow foundFlow = Plotline.getInstance().getFlowStore().flowsById.get(searchOutput.flowId);
                        if (foundFlow!= null) {
                            foundFlows.add(foundFlow);
                        }
                    }
                }

                // If trigger condition is satisfied for active campaign
                if (activeCampaignExists) {
                    // Show active campaign without any fetch delay
                    Plotline.getInstance().getFlowStore().showNextFlow(context, null);
                } else if (foundFlows.size() > 0) {
                    // Validate eligibility of the found flows first
                    DebugHelper.log("Eligibility check start with " + foundFlows.size() + " campaigns");
                    // Found non-active flows are shown only after the eligibility check, and the
                    // active step takes priority, so they are not checked in a pass where the
                    // active step was found.
                    Study.checkEligibility(foundFlows, (eligibleStudies) -> {
                        if (eligibleStudies.size() == 0) {
                            return;
                        }

                        try {
                            List<String> eligibleFlowIds = new ArrayList<>();

                            for (Study study: eligibleStudies) {
                                // Only eligible FLOW studies that map to an ELEMENT flow are
                                // triggered; other studies in the eligibility result are dropped.
                                if (study.campaignType.equals("FLOW")) {
                                    // This should be a flow and campaignId should be present in allFlows
                                    Flow flow = Plotline.getInstance().getFlowStore().flowsById.get(study.campaignId);
                                    if (flow != null && flow.flowType.equals("ELEMENT")) {
                                        eligibleFlowIds.add(flow.campaignId);
                                    }
                                }
                            }

                            // Add searchIds of eligible flows to seenSearchIds
                            for (ElementSearchObject searchOutput : searchOutputs) {
                                // Search IDs are marked seen only for eligible flows, so an
                                // element of an ineligible flow keeps being searched on later
                                // passes.
                                if (eligibleFlowIds.contains(searchOutput.flowId)) {
                                    seenSearchIds.add(searchOutput.getSearchId());
                                }
                            }

                            // Triggering goes through ActivityUtils with only the flow IDs; the
                            // other arguments are left empty or null.
                            ActivityUtils.triggerCampaigns(new ArrayList<>(), eligibleFlowIds, null, null, null, context);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }

                // Call this method again to schedule next check again after searchIntervalMillis
                scheduleInspection(context);

                if (searchOutputs.size() > 0) {
                    // Note: This array is created from JSONArray only to show in the debug log
                    JSONArray foundElements = new JSONArray();
                    for (ElementSearchObject searchOutput : searchOutputs) {
                        foundElements.put(searchOutput.clientElementId + "," + searchOutput.clientFragmentId);
                    }

                    DebugHelper.log("Elements Found:" + foundElements.toString());
                }

            }
        });
    }

    public void scheduleInspection(Context context) {
        // Inspections are posted to the main looper after getSearchIntervalMillis, so inspectPage
        // runs on the main thread when scheduled this way.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            inspectPage(context);
        }, Plotline.getInstance().getSearchIntervalMillis());
    }

}
