package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends BackendTestBase {

    @Test
    public void initFillsTheStoresAndTracksAppOpen() {
        startHost();
        Plotline sdk = Plotline.getInstance();
        assertTrue(sdk.events.contains("Checkout Clicked"));
        assertTrue(sdk.getStudyStore().studies.containsKey("study_checkout_feedback"));
        assertTrue(sdk.getFlowStore().flowsById.containsKey("flow_coupon_offer"));
        assertEquals(500, sdk.searchIntervalMillis);
        runUntil(() -> countOf("Default: App Open") == 1);
    }
}
