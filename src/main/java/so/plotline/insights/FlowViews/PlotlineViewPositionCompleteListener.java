/*
 * Receives the position found for a requested flow element.
 */
package so.plotline.insights.FlowViews;

import so.plotline.insights.Models.ViewPosition;

public interface PlotlineViewPositionCompleteListener {
    void onViewReady(ViewPosition viewPosition);
}
