/*
 * Keeps, in a lazily created shared instance, the two replaceable callbacks used to locate
 * on-screen elements and to capture the screen, each with a built-in default. The default locator
 * looks for a native View first. If none matches, it asks the WebView bridge when that is active
 * on the current page, and otherwise uses Compose coordinates recorded per current page and
 * element id. Results reach listeners either synchronously or later, from the view's message queue
 * or the bridge's reply. The default capture uses PixelCopy from API 26 on and the view drawing
 * cache below that, and the static setters swap either default for one supplied by the host.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.PixelCopy;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.FlowRenderer;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.WebViewBridge;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.PositionsTask;

public class PlotlineInternal {
    public static PlotlineInternal instance = null;
    /**
     * Default locator; for each query, a null position or false result means the element cannot be
     * used on screen right now.
     */
    public PlotlineViewPositionCallback viewPositionCallback = new PlotlineViewPositionCallback() {
        @Override
        public void getViewPosition(Activity activityContext, String fragmentId, String elementId, PlotlineViewPositionCompleteListener listener) {
            // A matching native View always wins, so the WebView and Compose lookups run only when
            // findElementView returns null.
            View foundEl = FlowRenderer.findElementView(activityContext, fragmentId, elementId);
            if (foundEl != null) {
                // Visibility and rects are read in a runnable posted to the view, so the listener
                // is called later from its message queue, not before this method returns.
                foundEl.post(
                        () -> {
                            boolean isVisible = false;
                            // If reading the accessibility info throws, isVisible stays false and
                            // the listener receives null.
                            try {
                                AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
                                foundEl.onInitializeAccessibilityNodeInfo(info);
                                isVisible = info.isVisibleToUser();
                                info.recycle();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            if (!isVisible) {
                                listener.onViewReady(null);
                            } else {
                                ViewPosition viewPosition = new ViewPosition(
                                        ViewUtils.getScreenRect(foundEl),
                                        ViewUtils.getWindowRect(foundEl)
                                );

                                listener.onViewReady(viewPosition);
                            }
                        }
                );
            } else {
                if (WebViewBridge.isActiveOnCurrentPage()) {
                    DebugHelper.log("Search all elements in WebView");
                    WebViewBridge.requestViewPosition(fragmentId, elementId, new WebViewBridge.ElementListener() {
                        @Override
                        public void onViewPosition(RectF boundingRect) {
                            if (boundingRect == null){
                                listener.onViewReady(null);
                            } else {
                                // The bridge rect is shifted by the WebView's window origin, e.g.
                                // an element at (10, 20) in a WebView whose window rect starts at
                                // (0, 300) becomes (10, 320, ...).
                                RectF webViewRect = ViewUtils.getWindowRect(WebViewBridge.getInstance().webView);
                                float offsetX = webViewRect.left;
                                float offsetY = webViewRect.top;

                                RectF elementPos = new RectF(
                                        (boundingRect.left + offsetX),
                                        (boundingRect.top + offsetY),
                                        (boundingRect.right + offsetX),
                                        (boundingRect.bottom + offsetY));

                                // The shifted rect serves as both the screen and the window rect
                                // of the position.
                                ViewPosition viewPosition = new ViewPosition(
                                        elementPos,
                                        elementPos
                                );

                                listener.onViewReady(viewPosition);
                            }
                        }
                        // Only the position reply matters for this request, so the other listener
                        // methods are left empty.
                        @Override
                        public void onViewsPresent(List<ElementSearchObject> screenElements) {
                        }

                        @Override
                        public void onAllElements(JSONArray elements){

                        }
                    });
                } else {
                    // Compose entries are keyed by (current page, element id); fragmentId takes no
                    // part in this lookup.
                    Pair<String, String> searchPair = new Pair<>(Plotline.getInstance().getCurrentPage(), elementId);

                    if (Plotline.getInstance().getComposeCoordinates().containsKey(searchPair)){
                        Pair<RectF, Long> timedRect = Plotline.getInstance().getComposeCoordinates().get(searchPair);
                        // A recorded rect is used only once it is more than 500 ms old, e.g. one
                        // stamped at t=1000 qualifies when the clock passes 1500; a newer entry
                        // gives null.
                        if (timedRect.second < (System.currentTimeMillis() - 500)) {
                            ViewPosition viewPosition = new ViewPosition(
                                    timedRect.first,
                                    timedRect.first
                            );
                            listener.onViewReady(viewPosition);
                        } else {
                            listener.onViewReady(null);
                        }
                    } else {
                        listener.onViewReady(null);
                    }
                }
            }
        }

        // Synchronous test used by areViewsPresent. A native view must be visible to
        // accessibility, pass the margin filter when one is given and have a non-zero size. With
        // no native view, the Compose entry for the current page must be over 500 ms old and pass
        // the margin filter. WebView content is never checked here.
        public boolean isElementVisible(Activity activity, String fragmentId, String elementId, JSONArray marginFilter) {
            View view = FlowRenderer.findElementView(activity, fragmentId, elementId);
            if (view != null) {
                try {
                    AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
                    view.onInitializeAccessibilityNodeInfo(info);
                    boolean isVisible = info.isVisibleToUser();
                    info.recycle();

                    if (isVisible) {
                        if (marginFilter != null) {
                            ViewPosition viewPosition = new ViewPosition(
                                    ViewUtils.getScreenRect(view),
                                    ViewUtils.getWindowRect(view)
                            );

                            if (!ViewUtils.isVisibleWithMargins(activity, viewPosition.getOffsetRect(0, 0), marginFilter)) {
                                return false;
                            }
                        }

                        // A view with zero width or height counts as absent even when
                        // accessibility reports it visible.
                        if (view.getWidth() == 0) {
                            return false;
                        }

                        if (view.getHeight() == 0 || !isVisible) {
                            return false;
                        }

                        return true;
                    }

                    return false;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
            } else {
                Pair<String, String> searchPair = new Pair<>(Plotline.getInstance().getCurrentPage(), elementId);
                if (Plotline.getInstance().getComposeCoordinates().containsKey(searchPair)) {
                    Pair<RectF, Long> timedRect = Plotline.getInstance().getComposeCoordinates().get(searchPair);
                    if (timedRect.second < (System.currentTimeMillis() - 500)) {
                        // Unlike the native path, a null marginFilter is passed straight to
                        // isVisibleWithMargins here.
                        return ViewUtils.isVisibleWithMargins(activity, timedRect.first, marginFilter);
                    }
                    return false;
                } else {
                    return false;
                }
            }
        }
        @Override
        public void areViewsPresent(Activity activityContext, List<ElementSearchObject> views, PlotlineViewsPresenceListener listener) {
            // Final so the WebView reply can append to it after this method has returned.
            final List<ElementSearchObject> foundViews = new ArrayList<>();

            // An empty request is answered at once, with no call to the WebView bridge.
            if (views.size() == 0) {
                listener.onViewsPresent(foundViews);
            } else {
                for (ElementSearchObject searchObject : views) {
                    if (isElementVisible(activityContext, searchObject.clientFragmentId, searchObject.clientElementId, searchObject.marginFilter)) {
                        foundViews.add(searchObject);
                    }
                }
                // With a WebView active, the listener waits for the bridge reply and then receives
                // the native matches followed by the bridge's matches. The full request list, not
                // only the unmatched entries, is sent to the bridge.
                if (WebViewBridge.isActiveOnCurrentPage()) {
                    DebugHelper.log("Checking for elements in WebView");
                    WebViewBridge.requestViewsPresent(views, new WebViewBridge.ElementListener() {
                        @Override
                        public void onAllElements(JSONArray elements){
                        }

                        @Override
                        public void onViewPosition(RectF boundingRect){
                        }
                        @Override
                        public void onViewsPresent(List<ElementSearchObject> screenElements) {
                            DebugHelper.log("Found elements in Webview:" + screenElements.size());
                            foundViews.addAll(screenElements);
                            listener.onViewsPresent(foundViews);
                        }
                    });
                } else {
                    listener.onViewsPresent(foundViews);
                }
            }
        }

        @Override
        public void getAllElements(Activity activity, PlotlineScreenshotPositionsCompleteListener listener) {
            // The array produced by PositionsTask is extended with the visible Compose elements of
            // the current page before it goes to the listener.
            PositionsTask.captureElementPositions(activity, jsonArray -> {
                try {
                    for (Pair<String, String> pageAndElementId : Plotline.getInstance().getComposeCoordinates().keySet()) {
                        Pair<RectF, Long> timedRect = Plotline.getInstance().getComposeCoordinates().get(pageAndElementId);
                        // Entries from other pages and null entries are skipped; no 500 ms age
                        // check applies here, unlike the lookups by id.
                        if (timedRect != null && pageAndElementId.first.equals(Plotline.getInstance().getCurrentPage())) {
                            if (ViewUtils.isVisibleWithMargins(activity, timedRect.first, null)) {
                                JSONObject eleJson = new JSONObject();
                                eleJson.put("clientElementId", pageAndElementId.second);
                                // Compose entries carry no fragment, so an empty fragment id is
                                // written.
                                eleJson.put("clientFragmentId", "");
                                JSONObject positionJson = new JSONObject();
                                // Coordinates are truncated to ints, e.g. a left of 10.7 becomes
                                // 10 and a width of 99.9 becomes 99.
                                positionJson.put("x", (int) timedRect.first.left);
                                positionJson.put("y", (int) timedRect.first.top);
                                positionJson.put("width", (int) timedRect.first.width());
                                positionJson.put("height", (int) timedRect.first.height());
                                eleJson.put("position", positionJson);
                                jsonArray.put(eleJson);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Reached even after a failure, so the listener always gets the array, holding
                // whatever was appended before the exception.
                listener.onPositionsReady(jsonArray);
            });
        }

        @Override
        public View getView(Activity activity, String fragmentId, String elementId) {
            // Only the native View lookup, without the WebView and Compose fallbacks of
            // getViewPosition.
            return FlowRenderer.findElementView(activity, fragmentId, elementId);
        }
    };

    /**
     * Default capture of the whole window, starting from the root of the activity's content view.
     */
    public PlotlineScreenshotCallback screenshotCallback = new PlotlineScreenshotCallback() {
        @SuppressWarnings("ConstantConditions")
        @Override
            public void onScreenshot(Activity activity, PlotlineScreenshotCompleteListener callback) {
                View contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
                View rootView = contentView.getRootView();
                // PixelCopy exists from API 26 and reports back on the main looper; older releases
                // render the drawing cache synchronously instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The bitmap matches the root view's size, so the root must already be laid
                    // out with non-zero width and height or createBitmap throws.
                    final Bitmap bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
                    int[] loc = new int[2];
                    rootView.getLocationInWindow(loc);
                    // The source rect is the root's bounds placed at its window location, e.g. a
                    // 1080x2400 root at (0, 0) copies Rect(0, 0, 1080, 2400).
                    PixelCopy.request(activity.getWindow(), new Rect(loc[0], loc[1], loc[0] + rootView.getWidth(), loc[1] + rootView.getHeight()), bitmap, copyResult -> {
                        if (copyResult == PixelCopy.SUCCESS) {
                            callback.onScreenshotReady(bitmap);
                        } else {
                            // Any copy result other than SUCCESS reaches the callback as null.
                            callback.onScreenshotReady(null);
                        }
                    }, new Handler(Looper.getMainLooper()));
                } else {
                    rootView.setDrawingCacheEnabled(true);
                    // The cache is copied into a new bitmap before caching is turned off, so the
                    // result does not depend on the cache after it is disabled.
                    Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
                    rootView.setDrawingCacheEnabled(false);
                    callback.onScreenshotReady(bitmap);
                }
            }

    };

    /**
     * Created on first call, with both callbacks set to the defaults above until replaced.
     */
    public static PlotlineInternal getInstance() {
        if(instance == null) {
            instance = new PlotlineInternal();
        }
        return instance;
    }

    /**
     * Affects every later lookup made through the shared instance.
     */
    public static void setPositionCallback(PlotlineViewPositionCallback callback) {
        PlotlineInternal.getInstance().setViewPositionCallback(callback);
    }

    public static void setScreenshotCallback(PlotlineScreenshotCallback callback) {
        PlotlineInternal.getInstance().replaceScreenshotCallback(callback);
    }

    public PlotlineViewPositionCallback getViewPositionCallback() {
        return viewPositionCallback;
    }

    public void setViewPositionCallback(PlotlineViewPositionCallback viewPositionCallback) {
        this.viewPositionCallback = viewPositionCallback;
    }

    public PlotlineScreenshotCallback getScreenshotCallback() {return screenshotCallback;}

    public void replaceScreenshotCallback(PlotlineScreenshotCallback screenshotCallback) {
        this.screenshotCallback = screenshotCallback;
    }
}
