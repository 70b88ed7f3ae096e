/*
 * Checks what init leaves behind: the stores filled from the init response, the counted App Open
 * event, the default attributes identified at start, and calls made before init being queued and
 * run once init is done.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends BackendTestBase {

    @Test
    public void initFillsTheStoresAndTracksAppOpen() throws Exception {
        // Calls made before init are queued and replayed once it is done.
        Plotline.track("Opened Before Init");
        Plotline.identify(new JSONObject().put("plan", "pro"));
        // Two queued callbacks, one for each call above; the wait makes sure both are queued
        // before startHost begins init.
        runUntil(() -> Plotline.getInstance().getInitCallbacks().size() == 2);

        startHost();
        Plotline sdk = Plotline.getInstance();
        // These values come from the events, attributes, studies, flows and settings that the init
        // route returns from the campaign data.
        assertTrue(sdk.events.contains("Checkout Clicked"));
        assertTrue(sdk.getAttributes().contains("plan"));
        assertTrue(sdk.getStudyStore().studies.containsKey("study_checkout_feedback"));
        assertTrue(sdk.getStudyStore().studyIdsByTrigger.get("Checkout Clicked").contains("study_checkout_feedback"));
        assertTrue(sdk.getFlowStore().flowsById.containsKey("flow_coupon_offer"));
        // Composite events are looked up by the raw event that triggers them, so Checkout Clicked
        // maps to Big Cart Checkout.
        assertEquals("Big Cart Checkout", sdk.getCompositeCodeEventsMap().get("Checkout Clicked").get(0).optString("name"));
        assertEquals(500, sdk.searchIntervalMillis);
        assertEquals("SELECTED", sdk.getMetricEventsType());
        assertTrue(sdk.getMetricEvents().contains("Big Cart Checkout"));
        runUntil(() -> countOf("Default: App Open") == 1);
        // The default attributes are identified at start.
        runUntil(() -> "user-1".equals(IdentifyTest.stored("userId")));
        // os is set to Android among the default attributes.
        assertEquals("Android", IdentifyTest.stored("os"));
        // The queued calls ran after init.
        runUntil(() -> countOf("Opened Before Init") == 1 && "pro".equals(IdentifyTest.stored("plan")));
        // The queued event is also sent to the backend as a track-event request.
        runUntil(() -> wasSent("track-event", "Opened Before Init"));
    }
}
