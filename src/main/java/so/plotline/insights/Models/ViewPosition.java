/*
 * Keeps a view's bounds in screen and in window coordinates, and gives the window bounds shifted
 * by dp margins.
 */
package so.plotline.insights.Models;

import android.graphics.RectF;

import so.plotline.insights.FlowViews.ViewUtils;

public class ViewPosition {
    public RectF screenRect;
    public RectF windowRect;

    public ViewPosition(RectF viewPositionScreen, RectF viewPositionWindow) {
        screenRect = viewPositionScreen;
        windowRect = viewPositionWindow;
    }

    /**
     * Margins are in dp and converted to pixels. The horizontal margin moves the rect left and the
     * vertical margin moves it down: if they convert to 20 px and 10 px, left 100 becomes 80 and
     * top 50 becomes 60.
     */
    public RectF getOffsetRect(Integer horizontalMargin, Integer verticalMargin) {
        return new RectF(
                windowRect.left - ViewUtils.dpToPx(horizontalMargin),
                windowRect.top + ViewUtils.dpToPx(verticalMargin),
                windowRect.right - ViewUtils.dpToPx(horizontalMargin),
                windowRect.bottom + ViewUtils.dpToPx(verticalMargin)
        );
    }
}
