/*
 * Runs end-to-end flow scenarios under Robolectric. Each test starts a host activity, loads steps
 * into the flow store through start(), then follows FlowRenderer's currentStepId and currentView
 * while tapping buttons found by their text across all windows, checking tracked event counts and
 * sent requests. The builders at the end assemble step and layout JSON in the backend's shape as
 * single-quoted JSON text, which org.json accepts. Each button is labelled with its own action id,
 * and modal steps reuse the step id for it, so tap() finds a step's button by the step id.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import so.plotline.insights.FlowViews.BadgeView.BadgeOverlay;
import so.plotline.insights.FlowViews.BottomSheetViews.FlowBottomSheet;
import so.plotline.insights.FlowViews.Carousel.CarouselView;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.FlowViews.FullPageDialog.FullPageView;
import so.plotline.insights.FlowViews.PipVideoDialog;
import so.plotline.insights.FlowViews.TooltipViews.TooltipView;
import so.plotline.insights.FlowViews.VideoContainer;
import so.plotline.insights.FlowViews.ViewUtils;

public class FlowTest extends BackendTestBase {

    @Test
    public void couponAppliedShowsTheOfferModalAndItsButtonTracksTheClick() {
        startHost();
        // Tracking the event alone brings up the offer, which the test expects to be rendered as a
        // TooltipView.
        Plotline.track("Coupon Applied");
        runUntil(() -> find("Add one more item and shipping is free!") != null);
        assertTrue(FlowRenderer.getInstance().currentView instanceof TooltipView);
        // The root container asks padding 16 on each side: its content sits that far inside the card.
        View content = (View) find("Add one more item and shipping is free!").getParent();
        // Before layout, getLeft() is 0, so the position checks wait for a measured layout.
        runUntil(() -> content.getLeft() > 0);
        // dpToPx returns a fractional value; the cast truncates it the same way as the layout's
        // pixel offset.
        assertEquals((int) ViewUtils.dpToPx(16), content.getLeft());
        assertEquals((int) ViewUtils.dpToPx(16), content.getTop());
        // The show is reported with the flow and step ids; the match is on a substring of the
        // request body.
        runUntil(() -> wasSent("track-flow-action", "{\"flowId\":\"flow_coupon_offer\",\"stepId\":\"step_offer\",\"actionType\":\"show\""));

        find("Show me").performClick();
        // A click reports the button's action id, and isCompleted stays false while the flow goes
        // on.
        runUntil(() -> wasSent("track-flow-action", "\"actionType\":\"click\",\"action\":\"btn_show_offer\",\"isCompleted\":false"));
        runUntil(() -> countOf("Offer Accepted") == 1);
        // The button's step is gone, and find skips views that are not shown, so nothing matches.
        assertNull(find("Show me"));
    }

    @Test
    public void eachActionDoesItsOwnThing() throws Exception {
        FragmentActivity activity = startHost();
        List<HashMap<String, String>> redirects = new ArrayList<>();
        // The CALLBACK effect hands this listener its target's keys and values as a string map.
        Plotline.setPlotlineRedirectListener(redirects::add);
        start("flow_actions",
                modal("a_track", "TRACK_EVENT", "{\"eventName\": \"Tour Tracked\", \"properties\": {\"step\": 1}}"),
                modal("a_callback", "CALLBACK", "{\"screen\": \"cart\", \"count\": 2}"),
                modal("a_identify", "IDENTIFY_USER", "{\"tier\": \"gold\"}"),
                modal("a_skip", "SKIP", "a_redirect"),
                modal("a_skipped", "END", ""),
                modal("a_redirect", "REDIRECT", "https://example.com/deal"),
                modal("a_redirect_end", "REDIRECTANDEND", "https://example.com/end"),
                modal("a_after_end", "END", ""));

        // The first button is kept so it can be clicked again after its step has ended.
        View oldButton = tap("a_track");
        runUntil(() -> countOf("Tour Tracked") == 1);
        tap("a_callback");
        oldButton.performClick();          // a view whose step is over acts no more
        // Only the callback's map arrived; the stale click triggered nothing.
        assertEquals(1, redirects.size());
        assertEquals("cart", redirects.get(0).get("screen"));
        // The number 2 in the callback target arrives as the string "2".
        assertEquals("2", redirects.get(0).get("count"));
        tap("a_identify");
        // IDENTIFY_USER sends the target's attribute key to the backend.
        runUntil(() -> wasSent("update-attributes", "tier"));
        // SKIP with target a_redirect jumps past a_skipped, which is later checked to be never
        // reported.
        tap("a_skip");
        tap("a_redirect");
        // REDIRECT opens the URL as the data of a started activity.
        assertEquals("https://example.com/deal", shadowOf(activity).getNextStartedActivity().getDataString());
        tap("a_redirect_end");
        Intent redirect = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, redirect.getAction());
        assertEquals("https://example.com/end", redirect.getDataString());
        // REDIRECTANDEND also ends the flow: no step is left pending, so a_after_end never shows.
        assertTrue(Plotline.getInstance().getFlowStore().pendingSteps.isEmpty());
        runUntil(() -> wasSent("track-flow-action", "\"stepId\":\"a_redirect_end\",\"actionType\":\"click\",\"action\":\"a_redirect_end\",\"isCompleted\":true"));
        assertFalse(wasSent("track-flow-action", "a_skipped"));
        // Still one: the stale click on the first button did not track the event again.
        assertEquals(1, countOf("Tour Tracked"));

        // A step's audio plays while it shows, and its player is released when the step ends.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each player the SDK creates, so their states can be inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String audio = File.createTempFile("chime", ".mp3").toURI().toString();
        // Registers 60,000 ms of media with no preparation delay at the cache path the SDK derives
        // for this URL, so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ViewUtils.getAudioCachePath(activity, audio)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        start("flow_end", modal("e_end", "END", "").put("audioUrl", audio), modal("e_after", "END", ""));
        runUntil(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        tap("e_end");
        // The shadow's END state is the one a player enters once released.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertTrue(Plotline.getInstance().getFlowStore().pendingSteps.isEmpty());
        runUntil(() -> wasSent("track-flow-action", "\"action\":\"e_end\",\"isCompleted\":true"));
        assertFalse(wasSent("track-flow-action", "e_after"));

        // A step type the SDK does not know is a failed show: the page's next search pass shows
        // the flow's next step.
        start("flow_unknown", step("u_card", "CARD", container(layout("TEXT", "Card", ""))), modal("u_next", "END", ""));
        // Tapping u_next only succeeds if u_next was shown after the CARD step failed.
        tap("u_next");
    }

    @Test
    public void closeButtonTimeoutPauseAndBackPressEndTheStep() throws Exception {
        FragmentActivity activity = startHost();
        // dismissAfter of 1 closes the step on a timeout, and the root layout's action tracks an
        // event when that happens.
        JSONObject timed = modal("x_timer", "END", "").put("dismissAfter", 1);
        timed.getJSONObject("layout").put("onAction", new JSONObject().put("action", "x_timer").put("effect", "TRACK_EVENT")
                .put("target", "{\"eventName\": \"Tip Timed Out\"}").put("platform", "ANDROID"));
        JSONObject closable = modal("x_close", "END", "");
        // Adds a close button and a one-second delay before the step shows.
        closable.put("showCloseButton", true).put("delay", 1);
        // Taken before start so the delay can be measured.
        long begun = System.nanoTime();
        start("flow_endings", closable, timed, modal("x_pause", "END", ""), modal("x_back", "END", ""));

        TooltipView view = shown("x_close");
        assertTrue(System.nanoTime() - begun >= 1_000_000_000L);       // not before its delay
        ((ViewGroup) view.contentView).getChildAt(1).performClick();   // the root container's close button
        assertFalse(view.isShowing());
        view = shown("x_timer");
        runUntil(() -> countOf("Tip Timed Out") == 1);                 // the root's action runs on a timeout
        assertFalse(view.isShowing());
        view = shown("x_pause");
        // A pause hides the step and clears the study-shown flag, so a later step can still
        // appear.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        assertFalse(view.isShowing());
        assertFalse(Plotline.getInstance().getStudyShown());
        // After resume, the last step can show.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        view = shown("x_back");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(view.isShowing());
        // None of these four endings counts as a click on the step.
        for (String step : new String[]{"x_close", "x_timer", "x_pause", "x_back"}) {
            assertFalse(wasSent("track-flow-action", "\"stepId\":\"" + step + "\",\"actionType\":\"click\""));
        }
    }

    @Test
    public void everyStepTypeShowsItsLayouts() throws Exception {
        // The media player acts as a device's does on a call in the wrong state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        FragmentActivity activity = startHost();
        // The anchor carries the PL_pay tag that anchored() puts in clientElementId, so the
        // tooltip, spotlight, coachmark and badge steps attach to it.
        Button anchor = new Button(activity);
        anchor.setText("Checkout");
        anchor.setTag("PL_pay");
        LinearLayout root = new LinearLayout(activity);
        root.addView(anchor);
        activity.setContentView(root);
        // The current page name serves as each anchored step's trigger event.
        String page = Plotline.getInstance().getCurrentPage();
        // One image URL under the test endpoint fills every image and icon slot.
        String image = endpoint + "missing.png";

        // The full-page modal's button skips to t_sheet.
        JSONObject full = step("t_full", "FULLPAGEMODAL", container(layout("TEXT", "Welcome aboard", ""),
                layout("IMAGE", image, ""), layout("SHAPEABLEIMAGE", image, ""), button("t_full", "SKIP", "t_sheet")));
        JSONObject sheet = step("t_sheet", "BOTTOMSHEET", container(layout("CAROUSEL", "", "",
                layout("TEXT", "Slide one", ""), layout("TEXT", "Slide two", ""))));
        sheet.getJSONObject("layout").getJSONObject("styles").put("bgColor", "");     // rounded, with no colour
        // Appends videoSettings through the comma-prefixed extra text; the video layout's child
        // container supplies the "Watch this" text.
        JSONObject video = layout("VIDEO", endpoint + "clip.mp4", ", 'videoSettings': {'autoplay': true, 'repeat': true, "
                + "'playButtonUrl': '" + image + "', 'pauseButtonUrl': '" + image + "', 'muteUrl': '', 'unmuteUrl': '', 'defaultMute': true, "
                + "'closeButtonUrl': '" + image + "'}", container(layout("TEXT", "Watch this", "")));
        JSONObject pip = step("t_pip", "PIPVIDEO", video);
        JSONObject tooltip = anchored(step("t_tooltip", "TOOLTIP", container(button("t_tooltip", "SKIP", "t_spotlight"))), page);
        JSONObject spotlight = anchored(step("t_spotlight", "SPOTLIGHT", container(layout("TEXT", "Spotlit", ""))), page);
        spotlight.put("showBackdrop", true);
        JSONObject coachmark = anchored(step("t_coachmark", "COACHMARK", container(layout("TEXT", "Coached", ""))), page);
        coachmark.put("showBackdrop", true);
        JSONObject badge = anchored(step("t_badge", "BADGE", layout("TEXT", "3", "")), page);
        JSONObject wordBadge = anchored(step("t_word_badge", "BADGE", layout("TEXT", "New", "")), page);
        // Steps show in this order, each ended by the next interaction below.
        start("flow_types", full, sheet, pip, tooltip, spotlight, coachmark, badge, wordBadge);

        shown("t_full");
        assertTrue(ShadowDialog.getLatestDialog() instanceof FullPageView);
        assertNotNull(find("Welcome aboard"));
        tap("t_full");
        shown("t_sheet");
        assertTrue(ShadowDialog.getLatestDialog() instanceof FlowBottomSheet);
        assertNotNull(find("Slide one"));
        ShadowDialog.getLatestDialog().onBackPressed();                  // a back press cancels the sheet
        shown("t_pip");
        assertTrue(ShadowDialog.getLatestDialog() instanceof PipVideoDialog);
        assertNotNull(find("Watch this"));
        // The video's surface comes and goes, as when its window is hidden; a tap on play then
        // finds no player, and no released one.
        VideoContainer player = FlowViewFactory.findVideoView(find("Watch this").getRootView());
        // Registers media for the video's URI so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, player.videoView.videoUri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        SurfaceTexture texture = new SurfaceTexture(0);
        // Makes the surface available and then destroys it before play is tapped; the test passes
        // as long as the tap raises nothing.
        player.videoView.onSurfaceTextureAvailable(texture, 100, 100);
        player.videoView.onSurfaceTextureDestroyed(texture);
        player.playButton.performClick();
        // The picture-in-picture window's close icon, the last one, ends the step.
        player.icons.get(player.icons.size() - 1).performClick();
        TooltipView tip = shown("t_tooltip");
        int[] at = new int[2];
        anchor.getLocationInWindow(at);
        runUntil(() -> tip.contentView.getY() >= at[1] + anchor.getHeight());   // below the element, as BOTTOM says
        tap("t_tooltip");
        TooltipView spot = shown("t_spotlight");
        spot.performClick();                                             // a tap on the backdrop
        assertFalse(spot.isShowing());
        shown("t_coachmark");
        // A coachmark display wraps its CoachmarkView, which is what receives touches.
        CoachmarkView mark = ((ViewPositionListener.CoachmarkDisplay) FlowRenderer.getInstance().currentView).coachmark;
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP at (1, 1) is enough to dismiss the coachmark.
        mark.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertFalse(mark.isShowing());
        runUntil(() -> FlowRenderer.getInstance().currentView instanceof BadgeOverlay
                && FlowRenderer.getInstance().currentView.isShowing());
        // The badge's text "3" is read as the number 3.
        runUntil(() -> ((BadgeOverlay) FlowRenderer.getInstance().currentView).badge.getNumber() == 3);
        // A badge whose value is not a number shows without one.
        shown("t_word_badge");
        assertFalse(((BadgeOverlay) FlowRenderer.getInstance().currentView).badge.hasNumber());

        // Every step but the last reports its show with isCompleted false.
        for (String step : new String[]{"t_full", "t_sheet", "t_pip", "t_tooltip", "t_spotlight", "t_coachmark", "t_badge"}) {
            runUntil(() -> wasSent("track-flow-action", "\"stepId\":\"" + step + "\",\"actionType\":\"show\",\"action\":\"\",\"isCompleted\":false"));
        }
        // The final step, t_word_badge, reports its show with isCompleted true.
        runUntil(() -> wasSent("track-flow-action", "\"stepId\":\"t_word_badge\",\"actionType\":\"show\",\"action\":\"\",\"isCompleted\":true"));
    }

    @Test
    public void carouselsPageOneAtATimeAndStopWithTheirStep() throws Exception {
        startHost();
        // Five pages, no dots, and an advance every 1000 ms.
        JSONObject auto = layout("CAROUSEL", "", ", 'carouselSettings': {'showIndicators': false, 'autoScroll': true, "
                + "'autoScrollDelay': 1000}", layout("TEXT", "One", ""), layout("TEXT", "Two", ""), layout("TEXT", "Three", ""),
                layout("TEXT", "Four", ""), layout("TEXT", "Five", ""));
        // selectedIndex 5 points past the second, and last, page.
        JSONObject dotted = layout("CAROUSEL", "", ", 'carouselSettings': {'selectedIndex': 5}",
                layout("TEXT", "Left", ""), layout("TEXT", "Right", ""));
        start("flow_carousels", step("c_sheet", "BOTTOMSHEET", container(auto, dotted, button("c_sheet", "END", ""))));
        shown("c_sheet");
        runUntil(() -> find("One") != null);
        // Four getParent hops lead from a page's text to its CarouselView, so changing the view
        // nesting breaks this cast.
        CarouselView autoView = (CarouselView) find("One").getParent().getParent().getParent().getParent();
        ViewPager2 pager = autoView.pager;

        // A selected dot past the last page: no dots, and paging goes on.
        CarouselView dottedView = (CarouselView) find("Right").getParent().getParent().getParent().getParent();
        // Moving to page 0 checks that paging still works despite the out-of-range dot.
        dottedView.pager.setCurrentItem(0);
        runUntil(() -> find("Left") != null);

        // With hidden dots, a swipe after the first page change restarts the timer: in the next
        // 1.5 s one page follows it, and no other.
        runUntil(() -> pager.getCurrentItem() == 1);
        // A programmatic jump stands in for a swipe.
        pager.setCurrentItem(3);
        int[] selected = {0};
        // Registered after the jump, so this callback counts only the selections that follow it.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                selected[0]++;
            }
        });
        long swiped = SystemClock.uptimeMillis();
        // 1500 ms leaves room for one 1000 ms tick of the restarted timer, moving from page 3 to
        // page 4, but not for a second one.
        runUntil(() -> SystemClock.uptimeMillis() - swiped > 1500);
        assertEquals(1, selected[0]);
        assertEquals(4, pager.getCurrentItem());
        // Wrapping to the first page binds its view again.
        runUntil(() -> pager.getCurrentItem() == 0 && find("One") != null);

        // Once the step ends, the carousel no longer pages.
        tap("c_sheet");
        // The page at the moment the step ends must not change over the next 3000 ms.
        int page = pager.getCurrentItem();
        long end = SystemClock.uptimeMillis() + 3000;
        runUntil(() -> SystemClock.uptimeMillis() > end);
        assertEquals(page, pager.getCurrentItem());
    }

    // --- the flow's steps, as the backend sends them ---

    private void start(String flowId, JSONObject... steps) {
        // Steps are stored in the order given, and showNextFlow(null, null) starts showing the
        // first one.
        JSONArray array = new JSONArray();
        for (JSONObject step : steps) array.put(step);
        Plotline.getInstance().getFlowStore().setSteps(flowId, array);
        Plotline.getInstance().getFlowStore().showNextFlow(null, null);
    }

    /**
     * A step with default settings: no delay, no auto-dismiss, no backdrop or close button, and
     * BOTTOM position; callers override fields with put.
     */
    private static JSONObject step(String id, String type, JSONObject layout) throws Exception {
        return new JSONObject("{'stepId': '" + id + "', 'stepType': '" + type + "', 'triggerEvents': [], 'clientElementId': '', "
                + "'delay': 0, 'dismissAfter': 0, 'showBackdrop': false, 'backdropColor': '#80000000', 'showCloseButton': false, "
                + "'closeButtonColor': '#000000', 'closeButtonSize': 12, 'position': 'BOTTOM', 'transitionIn': '', 'transitionOut': '', "
                + "'arrowHeight': 8, 'arrowWidth': 16, 'showAnimation': false}").put("layout", layout);
    }

    /**
     * A MODAL step whose only content is one button; the button's label and action id are both the
     * step id.
     */
    private static JSONObject modal(String id, String effect, String target) throws Exception {
        return step(id, "MODAL", container(button(id, effect, target)));
    }

    /**
     * Anchored steps are triggered by the page name and attach to the view tagged PL_pay.
     */
    private static JSONObject anchored(JSONObject step, String page) throws Exception {
        return step.put("triggerEvents", new JSONArray().put(page)).put("clientElementId", "PL_pay");
    }

    /**
     * value is spliced raw into single-quoted text, so it must hold no quote; more is spliced
     * before the closing brace and must begin with a comma. The children replace the empty layouts
     * array.
     */
    private static JSONObject layout(String type, String value, String more, JSONObject... children) throws Exception {
        return new JSONObject("{'layoutType': '" + type + "', 'value': '" + value + "', 'offsetX': 0, 'offsetY': 0, "
                + "'margin': [0, 0, 0, 0], 'padding': [4, 4, 4, 4], 'width': 0, 'height': 0, 'alignX': 'CENTER', 'alignY': 'TOP', "
                + "'layoutDirection': 'VERTICAL', 'layoutWeight': 0, 'layouts': [], 'styles': {'bgColor': '#FFFFFF', "
                + "'borderSize': 0, 'borderColor': '#FFFFFF', 'borderRadius': 4, 'fontSize': 14, 'fontColor': '#000000', "
                + "'fontSpacing': 0, 'fontWeight': 400, 'lineHeight': 0, 'textDecoration': [], 'fontFamily': ''}" + more + "}")
                .put("layouts", new JSONArray(java.util.Arrays.asList(children)));
    }

    private static JSONObject container(JSONObject... children) throws Exception {
        return layout("CONTAINER", "", "", children);
    }

    /** A button labelled with its action id. */
    private static JSONObject button(String id, String effect, String target) throws Exception {
        // JSONObject.quote double-quotes the target, so targets that hold JSON with double quotes
        // stay valid inside the single-quoted text.
        return layout("BUTTON", id, ", 'onAction': {'action': '" + id + "', 'effect': '" + effect + "', 'target': "
                + JSONObject.quote(target) + ", 'platform': 'ANDROID'}");
    }

    // --- what is on screen ---

    /** Waits for the step to be the one shown, and gives its view when it is a TooltipView. */
    private TooltipView shown(String stepId) {
        // The step id must match and its view must exist and be showing; a matching id alone is
        // not enough.
        runUntil(() -> stepId.equals(FlowRenderer.getInstance().currentStepId)
                && FlowRenderer.getInstance().currentView != null && FlowRenderer.getInstance().currentView.isShowing());
        FlowRenderer.FlowDisplay view = FlowRenderer.getInstance().currentView;
        // Gives null for displays that are not tooltips, such as badges or dialogs.
        return view instanceof TooltipView ? (TooltipView) view : null;
    }

    /** Waits for the step's button (labelled with its step id) and taps it; the step goes away. */
    private View tap(String stepId) {
        shown(stepId);
        // The display is captured before the click so the wait below watches this step's view, not
        // the next step's.
        FlowRenderer.FlowDisplay view = FlowRenderer.getInstance().currentView;
        View button = find(stepId);
        button.performClick();
        runUntil(() -> !view.isShowing());
        return button;
    }

    /** A shown text view with this text in any of the app's windows. */
    private static TextView find(String text) {
        // Searches every window root, which reaches dialogs and popups as well as the activity.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            TextView found = find(root, text);
            if (found != null) return found;
        }
        return null;
    }

    private static TextView find(View v, String text) {
        // Skipping views that are not shown keeps a dismissed step's text from being found.
        if (!v.isShown()) return null;
        // Matches the whole text exactly, depth first, and returns the first match.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
