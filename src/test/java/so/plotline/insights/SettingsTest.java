/*
 * Checks settings and hooks whose effect reaches beyond the SDK: an events listener that mirrors
 * the SDK's own events, the locale header on backend requests, logout stopping both tracking and
 * the element search, and framework hooks that take over the element search and the screenshot.
 * Each test sets the hook or setting before or right after startHost, then reads back what the
 * backend received or what the hooks recorded. waitMillis lets wall time pass in tests whose point
 * is that nothing was sent.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import backend.BackendStub;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.FlowViews.PlotlineViewPositionCallback;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.FlowViews.PlotlineViewsPresenceListener;
import so.plotline.insights.Models.ViewPosition;

/** The settings and hooks whose effect reaches the host or the backend. */
public class SettingsTest extends BackendTestBase {

    private void waitMillis(long millis) {
        long until = System.currentTimeMillis() + millis;
        // The condition turns true only after the given number of milliseconds, so background work
        // gets that long to run.
        runUntil(() -> System.currentTimeMillis() > until);
    }

    @Test
    public void eventsListenerMirrorsSdkEventsAndLocaleReachesTheHeader() throws Exception {
        // Thread-safe lists, because the listener may run on SDK threads while the test thread
        // reads them.
        List<String> mirrored = new CopyOnWriteArrayList<>();
        List<JSONObject> properties = new CopyOnWriteArrayList<>();
        // Set before startHost, so the listener is in place for every event from init onward.
        Plotline.setPlotlineEventsListener((name, props) -> {
            mirrored.add(name);
            properties.add(props);
        });
        startHost();
        // Set after start, yet the later fetch-eligible request must still carry it as a header.
        Plotline.setLocale("fr");
        // Tracking this event is expected to show flow_coupon_offer, which fires Plotline Flow
        // Shown to the listener.
        Plotline.track("Coupon Applied");
        runUntil(() -> mirrored.contains("Plotline Flow Shown"));

        // A size of 1 means the tracked Coupon Applied is not mirrored; only the SDK's own
        // Plotline Flow Shown is.
        assertEquals("only the SDK's own events", 1, mirrored.size());
        assertEquals("flow_coupon_offer", properties.get(0).getString("flowId"));
        assertEquals("user-1", properties.get(0).getString("userId"));
        assertTrue(Plotline.isPlotlineVisible());

        BackendStub.Request fetch = null;
        // Keeps the last fetch-eligible request, since received lists requests in arrival order.
        for (BackendStub.Request r : backend.received()) {
            if (r.route.equals("fetch-eligible")) fetch = r;
        }
        assertEquals("fr", fetch.header("locale"));
    }

    @Test
    public void logoutStopsTrackingAndTheElementSearch() {
        FragmentActivity activity = startHost();
        // The tagged button is on screen, so any tooltip that appeared would come from a search
        // started after logout.
        PageTest.addCheckoutButton(activity);
        // Logout runs before any track or page call, and every later call must then send and count
        // nothing.
        Plotline.logout();
        Plotline.track("Wishlist Opened");
        Plotline.trackPage("Checkout", activity);
        waitMillis(1500);

        assertFalse(wasSent("track-event", "Wishlist Opened"));
        // Zero counted page events shows that trackPage after logout records nothing locally
        // either.
        assertEquals(0, countOf("a:Checkout"));
        assertTrue(sent("fetch-eligible").isEmpty());
        assertNull(PageTest.shownTooltip());
    }

    @Test
    public void aFrameworksOwnHooksReplaceTheNativeSearchAndScreenshot() throws Exception {
        // The rect the position hook reports; the tooltip must use it unchanged as its target.
        RectF composed = new RectF(30, 150, 190, 210);
        List<String> asked = new CopyOnWriteArrayList<>();
        // The position callback replaces the native search, and each method records what it was
        // asked so the test can confirm the SDK went through it.
        PlotlineInternal.setPositionCallback(new PlotlineViewPositionCallback() {
            @Override
            public void getViewPosition(Activity activity, String fragmentId, String elementId, PlotlineViewPositionCompleteListener listener) {
                asked.add("position " + elementId);
                // The same rect is passed as both arguments of ViewPosition.
                listener.onViewReady(new ViewPosition(composed, composed));
            }

            @Override
            public void areViewsPresent(Activity activity, List<ElementSearchObject> views, PlotlineViewsPresenceListener listener) {
                if (!views.isEmpty()) asked.add("present " + views.get(0).clientElementId);
                // Reports every requested view as present, so the element counts as found without
                // any native view.
                listener.onViewsPresent(new ArrayList<>(views));
            }

            @Override
            public void getAllElements(Activity activity, PlotlineScreenshotPositionsCompleteListener listener) {
                try {
                    // Offers a single element, pay_button, which must reach register-page
                    // unchanged as pageElements.
                    listener.onPositionsReady(new JSONArray().put(new JSONObject().put("clientElementId", "pay_button")));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public View getView(Activity activity, String fragmentId, String elementId) {
                // No native view is returned for any element.
                return null;
            }
        });
        // The screenshot hook returns a blank 32 by 32 bitmap instead of a capture of the window.
        PlotlineInternal.setScreenshotCallback((activity, listener) -> {
            asked.add("screenshot");
            listener.onScreenshotReady(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        });
        // Test-user mode adds the floating button that later starts the screenshot and page
        // registration.
        Plotline.getInstance().setIsTestUser(true);
        FragmentActivity activity = startHost();

        // No native view carries the element: only the framework's search finds it.
        Plotline.trackPage("Checkout", activity);
        // addCheckoutButton is not called here, so a tooltip can only come from the rect reported
        // by the position hook.
        runUntil(() -> PageTest.shownTooltip() != null);
        assertEquals(composed, PageTest.shownTooltip().targetRect);
        assertTrue(asked.contains("present PL_checkout_button"));
        assertTrue(asked.contains("position PL_checkout_button"));

        // Tapping the floating button is expected to run both the screenshot hook and
        // getAllElements before the page is registered.
        activity.findViewById(R.id.plotlinefloatingbutton).performClick();
        runUntil(() -> !sent("register-page").isEmpty());
        assertTrue(asked.contains("screenshot"));
        // The upload body records the request's Content-Type, so this checks the hook's bitmap was
        // sent as an image.
        assertTrue(wasSent("upload", "image/*"));
        assertTrue(wasSent("register-page", "\"pageElements\":[{\"clientElementId\":\"pay_button\"}]"));
    }
}
