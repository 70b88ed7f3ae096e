package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import so.plotline.insights.Database.EventStat;
import so.plotline.insights.Tasks.EventsBatchUploader;

public class TrackTest extends BackendTestBase {

    @Test
    public void trackedEventIsCountedSentAndMatched() throws Exception {
        startHost();
        // An event the backend does not know is registered with its property names only. Tracked
        // several times in a row before it has a row, every call is counted.
        for (int i = 0; i < 20; i++) Plotline.track("Wishlist Opened", new JSONObject().put("item", "lamp"));
        runUntil(() -> wasSent("track-event", "{\"eventName\":\"Wishlist Opened\",\"propertyKeys\":[\"item\"]}"));
        runUntil(() -> countOf("Wishlist Opened") == 20);

        Plotline.track("Checkout Clicked", new JSONObject().put("cartValue", 150));
        // The composite event "Big Cart Checkout" (cartValue > 100) is matched and counted too.
        runUntil(() -> countOf("Checkout Clicked") == 1 && countOf("Big Cart Checkout") == 1);
        EventStat first = stat("Checkout Clicked");
        // On first use, firstUsed equals lastUsed.
        assertEquals(first.firstUsed, first.lastUsed);
        // Both are metric events, sent in one batch with the raw event's properties.
        runUntil(() -> wasSent("events", "Big Cart Checkout"));
        assertTrue(wasSent("events", "{\"eventName\":\"Checkout Clicked\",\"properties\":{\"cartValue\":150}}"));
        // The composite event triggers the coupon flow, fetched from the backend.
        runUntil(() -> wasSent("fetch-eligible", "flow_coupon_offer"));
        // A known event is not registered through track-event, unlike the unknown one above.
        assertFalse(wasSent("track-event", "Checkout Clicked"));

        // Waits until the clock passes lastUsed, so the next use gets a strictly later time.
        runUntil(() -> System.currentTimeMillis() > first.lastUsed);
        Plotline.track("Checkout Clicked", new JSONObject().put("cartValue", 20));
        runUntil(() -> countOf("Checkout Clicked") == 2);
        EventStat second = stat("Checkout Clicked");
        assertEquals(first.firstUsed, second.firstUsed);
        assertTrue(second.lastUsed > first.lastUsed);
        // cartValue 20 is not above 100, so the composite event is not counted again.
        assertEquals(1, countOf("Big Cart Checkout"));

    }

    @Test
    public void onlyStudiesWhoseUserFiltersHoldAreFetched() throws Exception {
        startHost();
        Plotline.track("Checkout Clicked");
        // study_gold_members asks for plan = gold, which this user does not have.
        runUntil(() -> wasSent("fetch-eligible", "study_checkout_feedback"));
        assertFalse(wasSent("fetch-eligible", "study_gold_members"));

        Plotline.identify(new JSONObject().put("plan", "gold"));
        // Tracking waits for the stored attribute, so the user filter sees plan gold.
        runUntil(() -> "gold".equals(IdentifyTest.stored("plan")));
        Plotline.track("Checkout Clicked");
        runUntil(() -> wasSent("fetch-eligible", "study_gold_members"));
        assertTrue(wasSent("fetch-eligible", "\"userAttributes\":{\"plan\":\"gold\"}"));
    }

    @Test
    public void withAllMetricEventsTheUploaderBatchesEventsAndIdentify() throws Exception {
        startHost();
        // The identify from start is done before the batch is set up.
        runUntil(() -> "user-1".equals(IdentifyTest.stored("userId")));
        Plotline sdk = Plotline.getInstance();
        // The stand-in's campaign selects its metric events; "ALL" is what init sets for such a campaign.
        sdk.setsMetricEventsType("ALL");
        sdk.setEventsBatchUploader(new EventsBatchUploader(2, 30));
        Plotline.track("Wishlist Opened", new JSONObject().put("item", "lamp"));
        Plotline.identify(new JSONObject().put("plan", "free"));
        runUntil(() -> wasSent("events", "{\"eventName\":\"$identify\",\"properties\":{\"plan\":\"free\""));
        assertTrue(wasSent("events", "{\"eventName\":\"Wishlist Opened\",\"properties\":{\"item\":\"lamp\"}}"));
        // The uploader is stopped here so it does not outlive this test.
        EventsBatchUploader.shutdownUploader();
    }
}
