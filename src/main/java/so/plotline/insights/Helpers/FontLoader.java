package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.io.File;

import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Models.StepStyleSnapshot;

public class FontLoader {
    public interface FontCallback {
        void onFontLoaded(Typeface typeface);
    }

    /**
     * A font URL is fetched once into the files directory, named from the URL's last name and
     * extension, and read from there afterwards; without a URL the family is looked up among the
     * system fonts. The weight is applied on API 28 and up. The callback runs on the main thread,
     * with null when the font can't be had.
     */
    public static void loadFont(final Context ctx, final StepStyleSnapshot spec, final FontCallback callback) {
        // Every result is posted through this handler, so the callback runs on the main thread
        // whichever thread called.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        if (spec.fontUrl.isEmpty()) {
            final Typeface family = withWeight(Typeface.create(spec.fontFamily, Typeface.NORMAL), spec);
            // Posted rather than called, so the callback never runs inside loadFont itself.
            mainHandler.post(() -> callback.onFontLoaded(family));
            return;
        }

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Typeface typeface = null;
                try {
                    Pair<String, String> name = ViewUtils.parseFileNameAndExt(spec.fontUrl);
                    // Two URLs ending in the same name and extension share this file, and the
                    // first one fetched is kept.
                    File file = new File(ctx.getFilesDir(), name.first + "." + name.second);
                    // An existing file is reused as it is; only a missing one is fetched.
                    if (!file.exists()) {
                        StudyHelper.download(spec.fontUrl, file);
                    }
                    typeface = withWeight(Typeface.createFromFile(file), spec);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Typeface result = typeface;
                mainHandler.post(() -> callback.onFontLoaded(result));
            }
        });
    }

    private static Typeface withWeight(Typeface typeface, StepStyleSnapshot spec) {
        // Weights from 1 to 1000 are applied only on API 28 and up. Anything else, including 0,
        // returns the typeface unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && spec.fontWeight > 0 && spec.fontWeight <= 1000) {
            return Typeface.create(typeface, spec.fontWeight, false);
        }
        return typeface;
    }
}
