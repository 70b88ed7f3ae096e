/*
 * Builds a carousel from prebuilt page views: a ViewPager2 backed by CarouselAdapter and, when
 * enabled, a row of tappable dot indicators whose count comes from the layout's page list. A
 * page-change callback restyles the newly current dot and the previous one. Together with
 * attachment to a window, it drives an optional auto-scroll that advances one page after a delay
 * and wraps to the first page. Pending posts are cleared on scroll and on detach, so a scroll
 * restarts the delay and a detached carousel stops advancing.
 */
package so.plotline.insights.FlowViews.Carousel;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.UiHelper;
import so.plotline.insights.Models.IndicatorStyle;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.R;

public class CarouselView extends RelativeLayout {

    public IndicatorStyle indicatorStyle;
    public ViewPager2 pager;
    public CarouselAdapter adapter;
    public Layout layoutModel;
    public Handler autoScrollHandler;
    public Runnable autoScrollRunnable;
    public LinearLayout indicatorContainer;
    public ImageView[] indicators;
    public int pageCount = 0;
    public Boolean scrollInProgress = false;
    /**
     * A fixed id for the pager lets the indicator row be placed below it with a RelativeLayout
     * rule.
     */
    public int pagerViewId = 1001;

    public CarouselView(Context context, Layout layout, ArrayList<View> views) {
        super(context);

        layoutModel = layout;
        indicatorStyle = layout.carouselSettings;
        // The indicator count and the auto-scroll wrap both use this count of layouts, not the
        // size of the views list.
        pageCount = layout.layouts.size();
        setGravity(Gravity.CENTER);
        // Create view pager and add to view
        pager = new ViewPager2(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pager.setLayoutParams(layoutParams);
        pager.setId(pagerViewId);

        adapter = new CarouselAdapter(views);
        pager.setAdapter(adapter);
        // Starts on the configured page; addIndicators draws the dot for the same index as active.
        pager.setCurrentItem(indicatorStyle.selectedIndex, true);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            // Last page whose indicator was highlighted
            public int lastPosition = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Skips repeated callbacks for the same page and ignores callbacks while an update
                // is pending; the flag is cleared once the update is done.
                if (position == lastPosition ||
                        scrollInProgress) {
                    return;
                }

                // Any manual or automatic page move cancels the pending auto-scroll, and
                // scheduleAutoScroll below restarts the full delay.
                if (autoScrollHandler != null) {
                    autoScrollHandler.removeCallbacksAndMessages(null);
                }
                scrollInProgress = true;
                // Update indicator states as soon as the page changes
                if (indicatorStyle.showIndicators) {
                    updateIndicators(position, lastPosition, context);
                }
                scrollInProgress = false;
                lastPosition = position;

                scheduleAutoScroll();
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                scheduleAutoScroll();
            }
        });
        addView(pager);

        // Add indicators
        if (indicatorStyle.showIndicators) {
            addIndicators(context);
        }
    }

    /**
     * Add the indicators and their click listeners
     */
    public final void addIndicators(Context context) {
        // Add indicators and their click listeners
        if (pageCount == 0 || context == null || indicatorStyle.selectedIndex >= pageCount) {
            // When this guard returns, indicators stays null, which updateIndicators checks for.
            return;
        }
        indicatorContainer = new LinearLayout(context);
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(CENTER_HORIZONTAL);

        // Place indicators below the pager when it is shorter than the root view
        if (layoutModel.height != -1 && ViewUtils.dpToPx(layoutModel.height) < ViewUtils.getRootHeight(context)) {
            // For instance, a 200 dp carousel inside a taller root puts the dots just under the
            // pager.
            layoutParams.addRule(BELOW, pagerViewId);
        } else {
            // Otherwise, when the height is -1 or not shorter than the root, the row is pinned to
            // the carousel's bottom and can lie over the pager's lower edge.
            layoutParams.addRule(ALIGN_PARENT_BOTTOM);
        }

        indicatorContainer.setLayoutParams(layoutParams);

        // The top and bottom margins are applied as the row's padding, so they add space inside
        // the row above and below the dots.
        int topPadding = (int) ViewUtils.dpToPx(indicatorStyle.indicatorTopMargin);
        int bottomPadding = (int) ViewUtils.dpToPx(indicatorStyle.indicatorBottomMargin);

        indicatorContainer.setPadding(0, topPadding, 0, bottomPadding);
        indicatorContainer.setGravity(Gravity.CENTER);
        indicators = new ImageView[pageCount];

        for (int i = 0; i < pageCount; i++) {
            indicators[i] = new ImageView(context);
            indicators[i].setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            if (i == indicatorStyle.selectedIndex) {
                styleIndicator(i, indicatorStyle.activeSize, context, indicatorStyle.activeColor);
            } else {
                styleIndicator(i, indicatorStyle.inactiveSize, context, indicatorStyle.inactiveColor);
            }

            // The index is copied to a final local so each listener keeps its own page; tapping a
            // dot scrolls to that page with animation.
            final int clickIndex = i;
            indicators[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    pager.setCurrentItem(clickIndex, true);
                }
            });
            indicatorContainer.addView(indicators[i]);
        }

        addView(indicatorContainer);
    }

    /**
     * Update indicators on page scroll: selected index and their styles
     */
    public final void updateIndicators(int position, int lastPosition, Context context) {
        // Indicators that were never created (see addIndicators guards) have nothing to style.
        if (context == null || indicators == null || position >= pageCount) {
            return;
        }
        // The new page is styled active and the previous one inactive. The callback never passes
        // equal indexes, so the inactive call cannot undo the active one.
        styleIndicator(position, indicatorStyle.activeSize, context, indicatorStyle.activeColor);
        styleIndicator(lastPosition, indicatorStyle.inactiveSize, context, indicatorStyle.inactiveColor);
    }

    public final void styleIndicator(int index, int size, Context context, String hex) {
        // Style an individual indicator
        // Change color
        if (UiHelper.isValidColor(hex)) {
            indicators[index].setImageDrawable(
                UiHelper.getTintedDrawable(context, R.drawable.plotline_carousel_indicator, Color.parseColor(hex)));
        } else {
            // Fallback to default
            indicators[index].setImageDrawable(context.getResources().getDrawable(R.drawable.plotline_carousel_indicator));
        }
        // Change size
        LinearLayout.LayoutParams layoutParams
            = (LinearLayout.LayoutParams) indicators[index].getLayoutParams();
        // Dots are square, with each side equal to size dp converted to pixels.
        layoutParams.height = (int) ViewUtils.dpToPx(size);
        layoutParams.width = (int) ViewUtils.dpToPx(size);
        // Change spacing
        int spacing = (int) ViewUtils.dpToPx(indicatorStyle.indicatorSpacing);
        // Only dots after the first get a left margin, so the spacing lies between dots. With 4
        // pages and 6 dp spacing there are three 6 dp gaps and no leading gap.
        if (index == 0) {
            layoutParams.setMargins(0, 0, 0, 0);
        } else {
            layoutParams.setMargins(spacing, 0, 0, 0);
        }

        // Setting the params again makes the view request a new layout with the changed size and
        // margins.
        indicators[index].setLayoutParams(layoutParams);
    }

    public final void scheduleAutoScroll() {
        if (!indicatorStyle.autoScroll || indicatorStyle.autoScrollDelay <= 0) {
            return;
        }
        // The handler is created lazily and bound to the looper of the calling thread; the
        // callbacks that schedule it run on the UI thread.
        if (autoScrollHandler == null) {
            autoScrollHandler = new Handler();
        }

        if (autoScrollRunnable == null) {
            autoScrollRunnable = new Runnable() {
                @Override
                public void run() {
                    // Advances modulo pageCount. With 3 pages, page 2 goes to (2 + 1) % 3 = 0,
                    // back to the first page.
                    int next = (pager.getCurrentItem() + 1) % pageCount;
                    pager.setCurrentItem(next, true);
                }
            };
        }

        // The same runnable is reused, and only one post of it is pending at a time, though
        // onPageSelected and onPageScrolled both schedule it.
        autoScrollHandler.removeCallbacks(autoScrollRunnable);
        autoScrollHandler.postDelayed(autoScrollRunnable, indicatorStyle.autoScrollDelay);
    }

    /**
     * Auto-scroll runs only while the carousel is in a window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes every pending post, including the auto-scroll runnable, so a detached carousel
        // stops moving the pager; reattaching schedules auto-scroll again.
        if (autoScrollHandler != null) {
            autoScrollHandler.removeCallbacksAndMessages(null);
        }
    }

}
