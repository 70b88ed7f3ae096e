/*
 * Starts SDK setup on the shared AsyncTask thread pool and defines InitCallback, the hook other
 * code registers to run work until setup finishes.
 */
package so.plotline.insights;

import android.content.Context;
import android.os.AsyncTask;

import so.plotline.insights.Tasks.PlotlineInitTask;

public class Initializer {

    public static void initialize(Context context, String apiKey, String userId) {
        PlotlineInitTask task = new PlotlineInitTask(context, apiKey, userId);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface InitCallback {
        void run();
    }
}
