/*
 * Tests the page event and the element search. The SDK is expected to record the page as
 * a:Checkout once, fetch the flow tied to that page and place a tooltip over the view tagged
 * PL_checkout_button. addCheckoutButton builds that view inside a real layout, queueTipStep loads
 * the flow's steps straight from the campaign data file, and shownTooltip reads back what
 * FlowRenderer is currently displaying. The second test queues a step before its element exists
 * and expects it to wait until a Compose rect is registered and scrolling has stopped.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import backend.BackendStub;

import so.plotline.insights.FlowViews.TooltipViews.TooltipView;
import so.plotline.insights.FlowViews.ViewUtils;

/** The page event and the element search that shows anchored steps and ELEMENT flows. */
public class PageTest extends BackendTestBase {

    /** A checkout page as the example host builds it: a button tagged PL_checkout_button. */
    static Button addCheckoutButton(Activity activity) {
        Button checkout = new Button(activity);
        checkout.setText("Checkout");
        // The tag is the element id the SDK searches for, and the Compose rect in the second test
        // is registered under the same string.
        checkout.setTag("PL_checkout_button");
        LinearLayout root = new LinearLayout(activity);
        // The top padding of 120 moves the button away from the window origin, so matching
        // targetRect checks a real window position rather than zeros.
        root.setPadding(24, 120, 24, 24);
        root.addView(checkout, 160, 60);
        // addContentView adds the layout on top of the host's existing content instead of
        // replacing it.
        activity.addContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return checkout;
    }

    static TooltipView shownTooltip() {
        FlowRenderer.FlowDisplay view = FlowRenderer.getInstance().currentView;
        // Gives null both when nothing is rendered and when the current view is not a showing
        // tooltip, so tests can poll it until a tooltip appears.
        return view instanceof TooltipView && view.isShowing() ? (TooltipView) view : null;
    }

    /** Queues the steps of flow_checkout_tip from the campaign data, as a fetched flow does. */
    static void queueTipStep() throws Exception {
        // Reads the same campaign file that BackendStub answers from, so the queued steps match
        // what fetch-eligible returns for this flow.
        JSONObject campaign = new JSONObject(new String(Files.readAllBytes(Paths.get(BackendStub.DATA_FILE)), StandardCharsets.UTF_8));
        JSONArray flows = campaign.getJSONArray("flows");
        for (int i = 0; i < flows.length(); i++) {
            if (flows.getJSONObject(i).getString("flowId").equals("flow_checkout_tip")) {
                // The loop does not break, so any later entry with the same flowId would be passed
                // to setSteps again.
                Plotline.getInstance().getFlowStore().setSteps("flow_checkout_tip", flows.getJSONObject(i).getJSONArray("flowSteps"));
            }
        }
    }

    @Test
    public void trackPageFindsTheTaggedViewAndShowsTheElementFlowAtIt() {
        FragmentActivity activity = startHost();
        Button checkout = addCheckoutButton(activity);
        // The page name is expected to come back prefixed, as a:Checkout, both as the current page
        // and as the counted event.
        Plotline.trackPage("Checkout", activity);

        runUntil(() -> shownTooltip() != null);
        assertEquals("a:Checkout", Plotline.getInstance().getCurrentPage());
        assertEquals(1, countOf("a:Checkout"));
        // The exact flowIds array shows that flow_checkout_tip is the one flow requested for this
        // page.
        assertTrue(wasSent("fetch-eligible", "\"flowIds\":[\"flow_checkout_tip\"]"));
        // The tooltip must target the button's rect in window coordinates, as
        // ViewUtils.getWindowRect computes it.
        assertEquals(ViewUtils.getWindowRect(checkout), shownTooltip().targetRect);
        // Showing the step is expected to be reported to the backend as a flow action that carries
        // its stepId.
        runUntil(() -> wasSent("track-flow-action", "\"stepId\":\"step_tip\""));
    }

    @Test
    public void aWaitingStepShowsOnceItsComposeElementAppearsAndNotScrolling() throws Exception {
        FragmentActivity activity = startHost();
        Plotline.trackPage("Checkout", activity);
        // Waits for the page event, so the page is current before any step is queued.
        runUntil(() -> countOf("a:Checkout") == 1);
        // The steps are queued directly rather than fetched, and no view carries the tag, so the
        // step has nothing to anchor to.
        queueTipStep();

        // No element yet: the step waits at the head of the queue.
        long until = System.currentTimeMillis() + 1500;
        runUntil(() -> System.currentTimeMillis() > until);
        assertTrue(shownTooltip() == null);
        // One pending step shows that the step is kept rather than dropped while its element is
        // missing.
        assertEquals(1, Plotline.getInstance().getFlowStore().pendingSteps.size());

        // The element appears as a Compose rect; while the page keeps scrolling the search holds.
        RectF rect = new RectF(40, 200, 200, 260);
        // A registered Compose rect is the only source of the element in this test.
        Plotline.addComposeCoordinates("PL_checkout_button", rect);
        long scrollUntil = System.currentTimeMillis() + 1500;
        runUntil(() -> {
            // notifyScroll is called on every poll for 1.5 s, and the tooltip must still be absent
            // once the polling ends.
            Plotline.notifyScroll();
            return System.currentTimeMillis() > scrollUntil;
        });
        assertTrue(shownTooltip() == null);

        // After the scroll notifications stop, the search is expected to find the rect and show
        // the step.
        runUntil(() -> shownTooltip() != null);
        assertEquals(rect, shownTooltip().targetRect);
        // Showing the step removes it from the pending queue.
        assertTrue(Plotline.getInstance().getFlowStore().pendingSteps.isEmpty());
    }
}
