/*
 * Runs a callback on the main thread after waiting the given number of seconds; doInBackground
 * sleeps on a background thread and onPostExecute posts the callback to a handler on the main
 * looper.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

public class DelayedTask extends AsyncTask<Void, Void, Void> {
    public Runnable callback;
    public Integer delaySeconds;

    public DelayedTask(Runnable callback, Integer delayInSeconds){
        this.callback = callback;
        this.delaySeconds = delayInSeconds;
    }

    @Override
    public Void doInBackground(Void... voids) {
        // Sleep for the delay period in the background thread
        try {
            Thread.sleep(delaySeconds * 1000);
        } catch (InterruptedException e) {
            // If the sleep is interrupted, the wait ends early and the callback still runs.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if(callback != null){
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(callback);
        }
    }
}
