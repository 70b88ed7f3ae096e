/*
 * Static helpers for in-app views. They measure view rectangles on screen or in a window, convert
 * between dp and px, and adjust layout params and positions. They also test whether a rectangle is
 * visible within margin-shrunk root bounds, build cache file paths and ids from URLs, pick a video
 * size from the device's AVC decoders, and load or prefetch images with Glide. No state is kept:
 * display size comes from system metrics, and isVisibleWithMargins reads root bounds through
 * getRootWidth and getRootHeight, which fall back to screen size. Prefetch outcomes reach callers
 * through PrefetchCallback on the main thread.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.Range;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import org.json.JSONArray;
import org.json.JSONException;

import so.plotline.insights.ActivityUtils;

public final class ViewUtils {

    // Static rendering helper methods for the in-app views.

    public interface PrefetchCallback {
        /**
         * Called on the main looper after Glide reports the prefetched image as ready.
         */
        void onReady();
        /**
         * Called on the main looper after Glide reports that the prefetch load failed.
         */
        void onFailed();
    }

    /**
     * Adds the measured size to the on-screen position, so a view at (100, 200) measured 50x30
     * gives (100, 200, 150, 230); before measurement the size is 0 and the rect collapses to a
     * point.
     */
    public static RectF getScreenRect(View v) {
        int loc[] = new int[2];

        // get location of view on screen
        v.getLocationOnScreen(loc);

        return new RectF(
                loc[0],
                loc[1],
                loc[0] + v.getMeasuredWidth(),
                loc[1] + v.getMeasuredHeight()
        );

    }

    /**
     * Same as getScreenRect but relative to the view's window, which differs from screen
     * coordinates when the window itself is offset.
     */
    public static RectF getWindowRect(View v) {
        int loc[] = new int[2];

        // get location of view in its window
        v.getLocationInWindow(loc);

        return new RectF(
                loc[0],
                loc[1],
                loc[0] + v.getMeasuredWidth(),
                loc[1] + v.getMeasuredHeight()
        );

    }

    /**
     * Uses the system display density, not a context's, so at density 2.75 an input of 55px gives
     * 20dp.
     */
    public static float pxToDp(float px){
        //px to dp conversion
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Inverse of pxToDp: 16dp at density 2.0 gives 32px; callers that cast to int truncate the
     * fraction.
     */
    public static float dpToPx(float dp){
        //dp to px conversion
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * The width is truncated to int; with no params yet, new plain params keep the current height,
     * which is 0 before layout.
     */
    public static void setViewWidth(View v, float width) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams((int) width, v.getHeight());
        } else {
            lp.width = (int) width;
        }
        v.setLayoutParams(lp);
    }

    /**
     * Matches the exact gravity value only, so combined values such as TOP|START throw; CENTER and
     * BOTTOM both yield 1, END 0, START 2, TOP 3.
     */
    public static int gravityToIndex(int tooltipGravity){
        int index;
        switch(tooltipGravity){
            case Gravity.CENTER:
                index = 1;
                break;
            case Gravity.BOTTOM:
                index = 1;
                break;
            case Gravity.START:
                index = 2;
                break;
            case Gravity.TOP:
                index = 3;
                break;
            case Gravity.END:
                index = 0;
                break;
            default:
                throw new IllegalArgumentException("Gravity must have be CENTER, START, END, TOP or BOTTOM.");
        }
        return index;
    }

    /**
     * From HONEYCOMB setX positions via translation; older versions emulate it with a left margin
     * equal to x minus the current left.
     */
    public static void setViewX(View v, int x) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            v.setX(x);
        } else {
            ViewGroup.MarginLayoutParams parameters = getMarginParams(v);
            parameters.leftMargin = x - v.getLeft();
            v.setLayoutParams(parameters);
        }
    }

    /**
     * Same approach as setViewX, using the top margin on older versions.
     */
    public static void setViewY(View v, int y) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            v.setY(y);
        } else {
            ViewGroup.MarginLayoutParams parameters = getMarginParams(v);
            parameters.topMargin = y - v.getTop();
            v.setLayoutParams(parameters);
        }
    }

    /**
     * Returns the view's own params when they already carry margins, so edits apply directly;
     * otherwise it returns a new copy that only takes effect once passed to setLayoutParams.
     */
    public static ViewGroup.MarginLayoutParams getMarginParams(View v) {
        ViewGroup.MarginLayoutParams params;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp != null) {
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                params = (ViewGroup.MarginLayoutParams) lp;
            } else {
                params = new ViewGroup.MarginLayoutParams(lp);
            }
        } else {
            params = new ViewGroup.MarginLayoutParams(v.getWidth(), v.getHeight());
        }
        return params;
    }

    /**
     * Both branches remove the same listener; only the API method name differs before JELLY_BEAN.
     */
    @SuppressWarnings("deprecation")
    public static void removeGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }

    /**
     * Before M, the Resources lookup is used, which resolves the color without the context's
     * theme.
     */
    public static int getColorCompat(Context c, @ColorRes int colorResourceId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return c.getColor(colorResourceId);
        } else {
            return c.getResources().getColor(colorResourceId);
        }
    }

    /**
     * Raw display height from system metrics, independent of any window; used as the fallback in
     * getRootHeight.
     */
    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Resolves the Activity directly or through ActivityUtils.findActivity and measures the
     * content root view. Any exception, such as no activity or window, falls back to screen width.
     * Before layout the root view reports 0.
     */
    public static int getRootWidth(Context context) {
        int width = 0;
        try {
            width = (context instanceof Activity ? (Activity) context : ActivityUtils.findActivity(context))
                    .getWindow().getDecorView().findViewById(android.R.id.content).getRootView().getWidth();
        } catch (Exception e) {
            width = getScreenWidth();
        }
        return width;
    }

    /**
     * Height counterpart of getRootWidth, with screen height as the fallback.
     */
    public static int getRootHeight(Context context) {
        int height = 0;
        try {
            height = (context instanceof Activity ? (Activity) context : ActivityUtils.findActivity(context))
                    .getWindow().getDecorView().findViewById(android.R.id.content).getRootView().getHeight();
        } catch (Exception e) {
            height = getScreenHeight();
        }
        return height;
    }

    /**
     * Returns false only when the rect lies wholly outside the root area shrunk by the margins.
     * For example, with margin [10, 0, 0, 0] at density 2, the top margin is 20px, so a rect whose
     * bottom is 15 is rejected.
     */
    public static boolean isVisibleWithMargins(Activity act, RectF rect, JSONArray margin) {
        // Margin could be in the format [1, 2, 3, 4], or null or empty

        int[] margins = {0, 0, 0, 0};

        // First let us parse the margin, and convert them to pixels
        if (margin != null && margin.length() == 4) {
            // If a getInt fails, the entries already converted are kept and the remaining ones
            // stay 0.
            try {
                /**
                 * array[0] : topMargin
                 * array[1] : rightMargin
                 * array[2] : bottomMargin
                 * array[3] : leftMargin
                 */

                margins[0] = (int) ViewUtils.dpToPx(margin.getInt(0));
                margins[1] = (int) ViewUtils.dpToPx(margin.getInt(1));
                margins[2] = (int) ViewUtils.dpToPx(margin.getInt(2));
                margins[3] = (int) ViewUtils.dpToPx(margin.getInt(3));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Then check if we need to suppress this
        if (rect.right < margins[3]) {
            // full element is to the left
            return false;
        }

        // Strict comparisons mean a rect that exactly touches a margin edge still counts as
        // visible.
        if (rect.bottom < margins[0]) {
            // full element is above
            return false;
        }

        // Root size is looked up on each call, so results follow the current layout.
        if (rect.left > getRootWidth(act) - margins[1]) {
            // full element to the right
            return false;
        }

        if (rect.top > getRootHeight(act) - margins[2]) {
            // full element is below
            return false;
        }

        return true;
    }


    /**
     * The extension is the last dot-separated segment, so "media/clip.mp4" yields a path under the
     * files dir ending ".mp4". Every URL with the same extension maps to the same file name, and a
     * URL without a dot returns null.
     */
    public static String getVideoCachePath(Context c, String url) {
        if (url == null) return null;
        String[] urlSlices = url.split("\\.");
        if (urlSlices.length < 2) return null;
        // Splitting again gives the same array as urlSlices, so this is the last segment.
        String ext = url.split("\\.")[urlSlices.length - 1];

        return c.getFilesDir() + "/" + "DBC6AF5D1" + "." + ext;
    }

    /**
     * Same scheme as getVideoCachePath but with a different constant base name, so audio and video
     * paths never coincide.
     */
    public static String getAudioCachePath(Context c, String url) {
        if (url == null) return null;
        String[] urlSlices = url.split("\\.");
        if (urlSlices.length < 2) return null;
        String ext = url.split("\\.")[urlSlices.length - 1];

        return c.getFilesDir() + "/" + "FCD9AHG11" + "." + ext;
    }

    public static Pair<String, String> parseFileNameAndExt(String url) {
        String[] nameSlice = url.split("\\.");
        if (nameSlice.length < 2) return null;
        String id = nameSlice[nameSlice.length - 2];
        // Truncation happens before trimming and character removal, so the final id can be shorter
        // than 64 characters.
        if (id.length() > 64) id = id.substring(id.length() - 64); // keep only the last 64 characters
        id = id.trim().replaceAll("[/\\-:]", "");

        String ext = nameSlice[nameSlice.length - 1]; // always the last bit
        return Pair.create(id, ext);
    }


    /**
     * Starts from 1280x720 as a floor and raises width and height independently to the largest
     * upper bounds reported by any AVC decoder. The two maxima may therefore come from different
     * decoders.
     */
    public static Pair<Integer, Integer> getPreferredVideoSize() {
        int maxWidth = 1280;
        int maxHeight = 720;

        // Start from 720p and raise to the largest size any AVC decoder supports

        try {
            // Below LOLLIPOP, or if any codec query throws, the values reached so far are
            // returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
                MediaCodecInfo[] codecInfos = codecList.getCodecInfos();
                // Codec types
                for (MediaCodecInfo codecInfo : codecInfos) {
                    // Encoders are skipped because only playback capability matters here.
                    if (!codecInfo.isEncoder()) {
                        String[] types = codecInfo.getSupportedTypes();
                        for (String type : types) {
                            if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                                MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(type);
                                MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                                Range<Integer> widthRange = videoCapabilities.getSupportedWidths();
                                Range<Integer> heightRange = videoCapabilities.getSupportedHeights();
                                if (widthRange.getUpper() > maxWidth) {
                                    maxWidth = widthRange.getUpper();
                                }
                                if (heightRange.getUpper() > maxHeight) {
                                    maxHeight = heightRange.getUpper();
                                }
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new Pair<>(maxWidth, maxHeight);
    }


    /**
     * SIZE_ORIGINAL makes Glide decode at source resolution instead of the view size. Exceptions,
     * such as Glide.with on a destroyed activity, are printed and swallowed.
     */
    public static void loadImage(String url, Context c, ImageView imageView) {
        try {
            RequestOptions options = new RequestOptions().override(Target.SIZE_ORIGINAL)
                    .fitCenter();

            Glide.with(c).load(url).apply(options).into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void prefetchImage(String url, Context c, PrefetchCallback imagePrefetchCallback) {
        try {
            RequestOptions options = new RequestOptions().override(Target.SIZE_ORIGINAL)
                    .fitCenter();

            // Uses the same options as loadImage so the preloaded entry matches the key of a later
            // loadImage request; priority HIGH moves it ahead of other queued loads.
            Glide.with(c).load(url).apply(options).priority(Priority.HIGH).addListener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if (imagePrefetchCallback != null) {
                        // Posting to the main looper lets callers touch views from the callback;
                        // returning false leaves Glide's normal handling in place.
                        new Handler(Looper.getMainLooper()).post(() -> imagePrefetchCallback.onFailed());
                    }

                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    if (imagePrefetchCallback != null) {
                        new Handler(Looper.getMainLooper()).post(() -> imagePrefetchCallback.onReady());
                    }
                    return false;
                }
            }).preload();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create an ImageView from the ImageData and specified parameters
     *
     * @param c            Context
     * @param url          url of the bitmap image file
     * @param size         side length of the square image
     * @param gravity      layout gravity of the image
     * @param topMargin    top margin
     * @param rightMargin  right margin
     * @param bottomMargin bottom margin
     * @param leftMargin   left margin
     * @return ImageView, or null if the url is null or empty
     */
    public static ImageView createImageView(Context c, String url, int size, int gravity,
                                            int topMargin, int rightMargin, int bottomMargin, int leftMargin) {
        if (url == null || url.isEmpty()) {
            return null;
        } else {
            ImageView imageView = new ImageView(c);
            // Initialize the image-layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);

            // Set image position and margins
            params.gravity = gravity;
            // setMargins takes left, top, right, bottom, unlike this method's parameter order.
            params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

            // Set image height, width and position
            imageView.setLayoutParams(params);

            // Load the image into the view
            loadImage(url, c, imageView);
            // FIT_XY stretches the loaded drawable to fill the size-by-size square.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            return imageView;
        }
    }

    /**
     * The view must already have FrameLayout.LayoutParams, or the cast throws, and the view is
     * forced to a square.
     */
    public static void resizeWithMargins(final View v, int size, int topMargin, int rightMargin, int bottomMargin, int leftMargin) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
        params.width = size;
        params.height = size;
        // Margins are passed in left, top, right, bottom order to match setMargins.
        params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        // Reassigning the params requests a new layout so the new size and margins take effect.
        v.setLayoutParams(params);
    }
}
