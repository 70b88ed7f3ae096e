/*
 * Receives the captured screenshot bitmap once it is ready.
 */
package so.plotline.insights.FlowViews;

import android.graphics.Bitmap;

public interface PlotlineScreenshotCompleteListener {
    void onScreenshotReady(Bitmap bitmap);
}
