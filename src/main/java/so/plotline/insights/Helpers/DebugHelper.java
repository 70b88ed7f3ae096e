package so.plotline.insights.Helpers;

import android.util.Log;

import so.plotline.insights.Plotline;

public class DebugHelper {

    /**
     * Logs only when the host turned debugging on with Plotline.debug(true).
     */
    public static void log(String message) {
        // The flag is read on every call, so turning debugging on or off takes effect at once.
        if (Plotline.getInstance().getShouldEnableDebug()) {
            Log.d("Plotline", message);
        }
    }
}
