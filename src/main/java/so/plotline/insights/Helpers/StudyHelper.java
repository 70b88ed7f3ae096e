package so.plotline.insights.Helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Models.StepStyleSnapshot;

/**
 * Readies what a step shows before its view is built: images go into Glide's cache, videos and
 * audio into their ViewUtils cache paths, fonts through FontLoader.
 */
public class StudyHelper {
    public interface StudyHelperCallback {
        void onReady();
    }

    /**
     * onReady runs once on the main thread after every item has finished, fetched or failed. The
     * video and audio cache files have fixed names, so they are fetched every time. A step whose
     * audio was saved gets complete = false, which lets its StepAudioPlayer play it.
     */
    public static void prepare(final Activity activity, final Step step, final StudyHelperCallback callback) {
        // The fetches use the application context, since they can finish after the activity is
        // gone.
        final Context context = activity.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final List<String> imageUrls = FlowViewFactory.collectMediaUrls(step.layout);
        final List<Layout> videos = FlowViewFactory.collectVideoLayouts(step.layout);
        final List<StepStyleSnapshot> fonts = FlowViewFactory.collectFontSpecs(step.layout);
        // Counted down on the main thread only: each image, each font and the one media fetch.
        final int[] pending = {imageUrls.size() + fonts.size() + 1};
        final Runnable itemDone = new Runnable() {
            @Override
            public void run() {
                pending[0]--;
                if (pending[0] == 0) {
                    callback.onReady();
                }
            }
        };

        for (String url : imageUrls) {
            // A null or empty URL counts as done at once.
            if (url == null || url.isEmpty()) {
                itemDone.run();
                continue;
            }
            // Success and failure both count down, so a failed image never holds back onReady.
            ViewUtils.prefetchImage(url, context, new ViewUtils.PrefetchCallback() {
                @Override
                public void onReady() {
                    itemDone.run();
                }

                @Override
                public void onFailed() {
                    itemDone.run();
                }
            });
        }

        for (StepStyleSnapshot font : fonts) {
            // The typeface is dropped here; a null result counts as finished too.
            FontLoader.loadFont(context, font, (Typeface typeface) -> itemDone.run());
        }

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Videos are fetched one after another on this single thread. A failed video is
                // logged and the loop moves on to the next.
                for (Layout video : videos) {
                    try {
                        // The cache name is fixed: a failed fetch must not leave another step's video.
                        File file = new File(ViewUtils.getVideoCachePath(context, video.value));
                        file.delete();
                        download(video.value, file);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!step.audioUrl.isEmpty()) {
                    try {
                        download(step.audioUrl, new File(ViewUtils.getAudioCachePath(context, step.audioUrl)));
                        // Set before itemDone is posted, so it is already in place when onReady
                        // runs.
                        step.complete = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Posted rather than run, so the counter only changes on the main thread.
                mainHandler.post(itemDone);
            }
        });
    }

    /**
     * Saves the URL's content to file, written under a temporary name first, so a failed fetch
     * never leaves a partial file under the real name.
     */
    static void download(String url, File file) throws IOException {
        // The temporary file sits next to the target, so the rename stays within one directory.
        File partFile = new File(file.getPath() + ".part");
        // If the connection fails here, nothing has been written yet.
        InputStream in = new URL(url).openStream();
        try {
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // Only a complete copy is renamed. A failure before this point leaves the .part file
        // behind and the real name untouched.
        if (!partFile.renameTo(file)) {
            throw new IOException("Could not save " + url);
        }
    }
}
