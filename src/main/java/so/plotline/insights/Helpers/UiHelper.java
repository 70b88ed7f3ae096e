/*
 * Keeps one process-wide map from colour key to colour string. setColors fills it, getColor reads
 * it before falling back to the caller's colour resource, and the drawable helpers return
 * recoloured, mutated copies of resources. The map is private and nothing here removes from it, so
 * a later setColors only adds or overwrites keys.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import so.plotline.insights.FlowViews.ViewUtils;

/**
 * Survey colours (keys of Plotline.setColor and the init answer's productColors) over the colour
 * resources, and the recoloured drawables the views use.
 */
public class UiHelper {
    /**
     * Keys into the colour map; every caller pairs one with its own resource fallback in getColor.
     */
    public static final String BACKGROUND = "background";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String PROGRESS_VALUE = "progressValue";
    public static final String PROGRESS_BACKGROUND = "progressBackground";
    public static final String OPTION_TEXT = "optionText";
    public static final String OPTION_BORDER = "optionBorder";
    public static final String OPTION_BACKGROUND = "optionBackground";
    public static final String BUTTON_BACKGROUND = "buttonBackground";
    public static final String BUTTON_TEXT = "buttonText";

    /**
     * Holds only strings that Color.parseColor accepted, so the parse in getColor cannot throw for
     * a stored value.
     */
    private static final Map<String, String> colors = new HashMap<>();

    /**
     * An invalid value is skipped and leaves any earlier colour for that key. For example,
     * {"title":"#FF0000","description":"abc"} stores only title. optString turns a non-string
     * value into text, which is kept only if it parses.
     */
    public static void setColors(JSONObject colorData) {
        Iterator<String> keys = colorData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String color = colorData.optString(key);
            if (isValidColor(color)) colors.put(key, color);
        }
    }

    /**
     * A stored colour always wins over colorRes; the resource is read only when the key was never
     * stored.
     */
    public static int getColor(Context context, String key, int colorRes) {
        String color = colors.get(key);
        if (color != null) return Color.parseColor(color);
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * Accepts whatever Color.parseColor accepts, such as #RRGGBB, #AARRGGBB or a colour name; any
     * exception it throws means invalid.
     */
    public static boolean isValidColor(String color) {
        if (color == null) return false;
        try {
            Color.parseColor(color);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static Drawable getTintedDrawable(Context context, int drawableRes, int color) {
        // mutate() gives this drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource.
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes).mutate();
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    /** Stroke width in dp. */
    public static Drawable getRoundedDrawable(Context context, int drawableRes, int strokeColor, int strokeWidth, int fillColor) {
        // The cast requires a shape resource that inflates to a GradientDrawable. mutate() keeps
        // the stroke and fill from changing other users of that resource.
        GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(context, drawableRes).mutate();
        drawable.setStroke((int) ViewUtils.dpToPx(strokeWidth), strokeColor);
        drawable.setColor(fillColor);
        return drawable;
    }

    /** Radius and border size in dp. */
    public static Drawable getBorderedDrawable(Context context, int drawableRes, int radius, int fillColor, int borderSize, int borderColor) {
        // Reuses getRoundedDrawable for stroke and fill, then adds the corner radius, converted
        // from dp like the stroke.
        GradientDrawable drawable = (GradientDrawable) getRoundedDrawable(context, drawableRes, borderColor, borderSize, fillColor);
        drawable.setCornerRadius(ViewUtils.dpToPx(radius));
        return drawable;
    }

    public static void setProgressTint(ProgressBar progressBar, int color) {
        progressBar.setProgressTintList(ColorStateList.valueOf(color));
    }

    public static void setProgressBackgroundTint(ProgressBar progressBar, int color) {
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(color));
    }
}
