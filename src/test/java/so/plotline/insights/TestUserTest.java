/*
 * Checks the floating button a test user gets. Its label follows the current page, and a tap hides
 * it while a screenshot is uploaded and the page is registered. The registered elements are the
 * tagged views in layout order, each with its window position. The second test confirms that no
 * button is added for a user who is not marked as a test user.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** A test user's floating button registers the page with its screenshot and elements. */
public class TestUserTest extends BackendTestBase {

    @Test
    public void aTapUploadsTheScreenshotAndRegistersThePageWithItsElements() throws Exception {
        // Set before startHost, so the button is present once the host has started.
        Plotline.getInstance().setIsTestUser(true);
        FragmentActivity activity = startHost();
        Button checkout = PageTest.addCheckoutButton(activity);
        // A tagged group is listed once, before its children; an empty one is listed too.
        LinearLayout content = (LinearLayout) checkout.getParent();
        // Tagging the parent makes it an element too, and it must be listed first, ahead of the
        // button inside it.
        content.setTag("PL_checkout_page");
        // An empty tagged FrameLayout added after the button must be listed third.
        FrameLayout adSlot = new FrameLayout(activity);
        adSlot.setTag("PL_ad_slot");
        content.addView(adSlot, 160, 60);
        View button = activity.findViewById(R.id.plotlinefloatingbutton);
        TextView label = button.findViewById(R.id.plotlinefloatingbutton_screen_name);
        // Before any trackPage call, the label shows the activity's class name.
        assertEquals("androidx.fragment.app.FragmentActivity", label.getText().toString());
        Plotline.trackPage("Checkout", activity);
        // trackPage updates the label at once, with the plain page name rather than the a: page
        // id.
        assertEquals("Checkout", label.getText().toString());

        button.performClick();
        // The button is invisible right after the click, and the next wait needs it visible again
        // once registration is done.
        assertEquals(View.INVISIBLE, button.getVisibility());
        runUntil(() -> !sent("register-page").isEmpty() && button.getVisibility() == View.VISIBLE);

        // upload-url is requested with the page id.
        JSONObject uploadUrl = new JSONObject(sent("upload-url").get(0));
        assertEquals("a:Checkout", uploadUrl.getString("clientPageId"));
        String upload = sent("upload").get(0);
        // The upload body holds the Content-Type and the byte count, so this checks that a
        // non-empty image was sent.
        assertTrue(upload, upload.startsWith("image/*, ") && !upload.contains(" 0 bytes"));

        JSONObject page = new JSONObject(sent("register-page").get(0));
        assertEquals("a:Checkout", page.getString("clientPageId"));
        // pageImage is the key handed out by upload-url, which the upload body ends with.
        assertTrue(upload.endsWith(" at " + page.getString("pageImage")));
        assertEquals("PORTRAIT", page.getString("pageOrientation"));
        JSONArray elements = page.getJSONArray("pageElements");
        // Three elements in layout order: the tagged page, the button, then the ad slot.
        assertEquals(3, elements.length());
        assertEquals("PL_checkout_page", elements.getJSONObject(0).getString("clientElementId"));
        assertEquals("PL_ad_slot", elements.getJSONObject(2).getString("clientElementId"));
        JSONObject element = elements.getJSONObject(1);
        assertEquals("PL_checkout_button", element.getString("clientElementId"));
        int[] at = new int[2];
        checkout.getLocationInWindow(at);
        JSONObject position = element.getJSONObject("position");
        // y and width must match the button's location in the window and its measured width.
        assertEquals(at[1], position.getInt("y"));
        assertEquals(checkout.getWidth(), position.getInt("width"));
    }

    @Test
    public void noButtonForOtherUsers() {
        FragmentActivity activity = startHost();
        // Without setIsTestUser(true), no floating button is added to the activity.
        assertNull(activity.findViewById(R.id.plotlinefloatingbutton));
    }
}
