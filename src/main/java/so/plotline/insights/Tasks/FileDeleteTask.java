/*
 * Deletes the file at a given path on a background thread, doing nothing when the path is null or
 * no file exists there.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<Void, Void, Void> {

    public final String filePath;
    public FileDeleteTask(String filePath){
        this.filePath = filePath;
    }

    @Override
    public Void doInBackground(Void... voids) {
        if (filePath == null) {
            return null;
        }

        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }

        return null;
    }
}
