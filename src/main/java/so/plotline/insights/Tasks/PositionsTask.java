/*
 * Captures where marked elements sit on screen and sends a screenshot of the page with those
 * positions. captureElementPositions walks the content view tree and builds one JSON record per
 * marked, non-empty, visible view. When a web view bridge is active, it adds web elements
 * converted to window pixels, then gives the array to the listener, either right away or from the
 * bridge callback. The task crops the screenshot to the root size, writes it as a PNG, and uploads
 * it. With the key from the upload it registers the page, using the page name, size and
 * orientation recorded at construction.
 */
package so.plotline.insights.Tasks;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.ElementHelper;
import so.plotline.insights.Helpers.WebViewBridge;
import so.plotline.insights.Network.InsightsApi;
import so.plotline.insights.Network.JsonResultCallback;
import so.plotline.insights.Plotline;

/**
 * Takes no input and produces a status message, which onPostExecute shows as a toast.
 */
public class PositionsTask extends AsyncTask<Void, Void, String> {

    /**
     * onPostExecute calls this after every run, including when the capture or the save fails.
     */
    public interface OnScreenshotDoneListener {
        void onDone();
    }

    public Bitmap screenshot;
    public String imagePath;
    public Activity activity;

    public JSONArray elements;
    public String pageName;

    /**
     * Stays PORTRAIT unless the configuration reports landscape, so undefined or square
     * orientations are also reported as PORTRAIT.
     */
    public String orientation = "PORTRAIT";

    /**
     * Root view size read at construction; used both as the crop bounds and as the size sent when
     * registering the page.
     */
    public int screenHeight;
    public int screenWidth;

    public OnScreenshotDoneListener listener;

    /**
     * Page name, size and orientation are read here on the calling thread, not when doInBackground
     * runs.
     */
    public PositionsTask(Activity activity, OnScreenshotDoneListener listener, Bitmap screenshot, JSONArray elements) {
        this.activity = activity;
        this.listener = listener;
        this.elements = elements;

        // A fixed file name, so each run overwrites the previous image.
        this.imagePath = activity.getFilesDir() + "/" + "lumcsbtjdersaxql.png";
        this.screenHeight = ViewUtils.getRootHeight(activity);
        this.screenWidth = ViewUtils.getRootWidth(activity);
        this.pageName = Plotline.getInstance().getCurrentPage();
        Configuration configuration = activity.getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.orientation = "LANDSCAPE";
        }
        this.screenshot = screenshot;
    }

    public static void captureElementPositions(@NonNull Activity activity, final PlotlineScreenshotPositionsCompleteListener plotlineScreenshotPositionsCompleteListener) {
        // Find Frame Layout
        ViewGroup rootView = activity.findViewById(android.R.id.content);

        final JSONArray positions = new JSONArray();
        // Each direct child of the content frame is flattened separately, and every view in its
        // subtree is checked.
        for (int k = 0; k < rootView.getChildCount(); k++) {
            View view = rootView.getChildAt(k);

            ArrayList<View> allViews = collectViews(view);
            for (int i = 0; i < allViews.size(); i++) {
                View descendant = allViews.get(i);
                // Check if view is PlotlineElement
                final String id = ElementHelper.getElementId(descendant);
                // Views with no element id are not elements and are skipped.
                if (id == null) {
                    continue;
                }
                // Coordinates are relative to the window, matching the window rect used for web
                // elements below.
                int[] location = new int[2];
                descendant.getLocationInWindow(location);
                JSONObject position = new JSONObject();
                try {
                    // Skip Plotline FloatingButton
                    if (id.contains("plotlinefloatingbutton"))
                        continue;
                    String fragmentId = "";
                    // The fragment is only looked up for the NATIVE framework; otherwise
                    // clientFragmentId stays an empty string.
                    if (Plotline.getInstance().getFramework().equals("NATIVE")) {
                        // Find Fragment Name
                        try {
                            for (Fragment fragment : Plotline.getInstance().getCurrentFragments()) {
                                Fragment childFragment = null;
                                // A NavHostFragment is unwrapped to its primary navigation
                                // fragment, whose view holds the destination's elements.
                                if (fragment instanceof NavHostFragment) {
                                    childFragment = ((NavHostFragment) fragment).getChildFragmentManager().getPrimaryNavigationFragment();
                                } else {
                                    childFragment = fragment;
                                }

                                // If several fragments match, the last one in the list sets
                                // fragmentId.
                                if (childFragment != null && childFragment.isVisible() && childFragment.getView() != null && ElementHelper.findElement(activity, childFragment.getView(), id) != null
                                        &&
                                        ElementHelper.findElement(activity, childFragment.getView(), id) == descendant
                                ) {
                                    fragmentId = childFragment.getClass().getSimpleName();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    position.put("clientElementId", id);
                    position.put("clientFragmentId", fragmentId);
                    JSONObject rect = new JSONObject();
                    rect.put("x", location[0]);
                    rect.put("y", location[1]);
                    rect.put("width", descendant.getWidth());
                    rect.put("height", descendant.getHeight());

                    position.put("position", rect);
                    // Zero-width or zero-height views are dropped even though their record was
                    // already built.
                    if (descendant.getHeight() == 0 || descendant.getWidth() == 0) {
                        continue;
                    }
                    AccessibilityNodeInfo accessibilityNodeInfo = AccessibilityNodeInfo.obtain();
                    descendant.onInitializeAccessibilityNodeInfo(accessibilityNodeInfo);
                    // Only views reported as visible to the user are added to the result.
                    if (accessibilityNodeInfo.isVisibleToUser()) {
                        accessibilityNodeInfo.recycle();
                        positions.put(position);
                    }
                } catch (Exception e) {
                    // Elements that fail here are left out of the result
                }
            }
        }

        // While the bridge is active, the listener fires only from onAllElements; a null web array
        // leaves just the native positions.
        if (WebViewBridge.isActiveOnCurrentPage()) {
            WebViewBridge.requestAllElements(new WebViewBridge.ElementListener() {
                @Override
                public void onViewsPresent(List<ElementSearchObject> searchObjects) {

                }

                @Override
                public void onViewPosition(RectF viewRect) {

                }

                @Override
                public void onAllElements(JSONArray webElements) {
                    if (webElements != null) {
                        for (int i = 0; i < webElements.length(); i++) {
                            try {
                                // Web positions come in dp relative to the web view. For example,
                                // if dpToPx turns x=10 into 20 and the web view's left edge is at
                                // 100, x becomes 120.
                                RectF webviewRect = ViewUtils.getWindowRect(WebViewBridge.getInstance().webView);
                                JSONObject position = webElements.getJSONObject(i).getJSONObject("position");
                                position.put("x", (int) (ViewUtils.dpToPx(position.getInt("x")) + webviewRect.left));
                                position.put("y", (int) (ViewUtils.dpToPx(position.getInt("y")) + webviewRect.top));
                                position.put("width", (int) ViewUtils.dpToPx(position.getInt("width")));
                                position.put("height", (int) ViewUtils.dpToPx(position.getInt("height")));
                                webElements.getJSONObject(i).put("position", position);
                                positions.put(webElements.getJSONObject(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    plotlineScreenshotPositionsCompleteListener.onPositionsReady(positions);
                }
            });
        } else {
            plotlineScreenshotPositionsCompleteListener.onPositionsReady(positions);
        }


    }

    /**
     * Flattens a view tree depth-first. A group is added once, before its children's subtrees.
     */
    public static ArrayList<View> collectViews(View root) {
        // If the root is not a ViewGroup, just return it (no need for recursion/accumulation)
        if (!(root instanceof ViewGroup)) {
            ArrayList<View> viewList = new ArrayList<View>();
            viewList.add(root);
            return viewList;
        }

        ArrayList<View> accumulatedViews = new ArrayList<>();

        ViewGroup group = (ViewGroup) root;
        accumulatedViews.add(root);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            accumulatedViews.addAll(collectViews(child));
        }
        return accumulatedViews;
    }

    @Override
    public String doInBackground(Void... voids) {
        if (screenshot == null) {
            return "Screenshot Capture Failed";
        }

        // Crops from the top-left corner only when the screenshot is at least the root size in
        // both dimensions; a smaller bitmap is saved unchanged.
        if (screenshot.getHeight() >= screenHeight && screenshot.getWidth() >= screenWidth) {
            screenshot = Bitmap.createBitmap(screenshot, 0, 0, screenWidth, screenHeight);
        }
        File imageFile = new File(imagePath);

        // The stream is closed whether or not the save succeeds.
        try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
            // PNG is lossless, so the quality value 85 has no effect.
            screenshot.compress(Bitmap.CompressFormat.PNG, 85, outputStream);
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return "Screenshot Save Failed";
        }

        // The upload result must contain "key"; without it the JSONException is printed and the
        // page is not registered.
        InsightsApi.uploadScreenshot(pageName, imagePath, new JsonResultCallback() {
            @Override
            public void onResult(JSONObject jsonObject) {
                try {
                    InsightsApi.registerPage(jsonObject.getString("key"), pageName, screenHeight, screenWidth, elements, orientation);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The success message does not depend on whether the upload or the registration succeeds.
        return "Screenshot Capture Successful";
    }


    @Override
    public void onPostExecute(String message) {
        super.onPostExecute(message);
        // The listener runs before the toast, so a toast failure cannot stop it.
        listener.onDone();
        try {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
