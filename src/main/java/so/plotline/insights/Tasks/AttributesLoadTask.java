/*
 * Loads stored user attributes for a list of keys off the main thread and hands them to a listener
 * on the main thread. doInBackground queries the database DAO, and onPostExecute logs how many
 * came back and then calls the listener.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Database.UserAttribute;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

public class AttributesLoadTask extends AsyncTask<Void, Void, List<UserAttribute>> {
    public List<String> attributeNames;
    public AttributeFetchListener listener;

    public AttributesLoadTask(List<String> attributeNames, AttributeFetchListener attributeFetchCompletionListener) {
        this.attributeNames = attributeNames;
        this.listener = attributeFetchCompletionListener;
    }

    @Override
    public List<UserAttribute> doInBackground(Void... voids) {
        // Load the requested attributes from the database
        if (attributeNames == null || attributeNames.size() == 0) {
            return new ArrayList<>();
        }

        // Any exception from the lookup is printed and turned into an empty list, so the listener
        // is still called.
        try {
            return Plotline.getInstance().getDb().attributeDao().findByKeys(attributeNames);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    @Override
    public void onPostExecute(List<UserAttribute> attributesData) {
        super.onPostExecute(attributesData);

        DebugHelper.log("Attributes Data Fetched: " + attributesData.size());

        // A null listener is allowed; the fetch then only logs the count.
        if (listener != null) {
            listener.onAttributesFetched(attributesData);
        }
    }

    public interface AttributeFetchListener {
        public void onAttributesFetched(List<UserAttribute> attributes);
    }
}
