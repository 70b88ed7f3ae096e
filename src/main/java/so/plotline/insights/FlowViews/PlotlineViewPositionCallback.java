package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.view.View;

import java.util.List;

/**
 * Finds flow elements on screen; PlotlineInternal holds the native default, and a framework can
 * set its own through PlotlineInternal.setPositionCallback.
 */
public interface PlotlineViewPositionCallback {
    void getViewPosition(Activity activity, String fragmentId, String elementId, PlotlineViewPositionCompleteListener listener);

    void areViewsPresent(Activity activity, List<ElementSearchObject> views, PlotlineViewsPresenceListener listener);

    void getAllElements(Activity activity, PlotlineScreenshotPositionsCompleteListener listener);

    /**
     * Unlike the other three methods, this returns its answer directly instead of through a
     * listener.
     */
    View getView(Activity activity, String fragmentId, String elementId);
}
