package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.Set;

import so.plotline.insights.Plotline;

/**
 * Counts each tracked event name once more and sets its last use; a name seen first gets a row
 * with its first use now.
 */
public class EventNamesTask extends AsyncTask<Void, Void, Void> {

    public final Set<String> eventNames;

    public EventNamesTask(Set<String> eventNames) {
        this.eventNames = eventNames;
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            EventStatDao eventStatDao = Plotline.getInstance().getDb().eventStatDao();
            long now = System.currentTimeMillis();
            for (String name : eventNames) {
                EventStat eventStat = new EventStat();
                eventStat.name = name;
                eventStat.firstUsed = now;
                // IGNORE keeps an existing row, so firstUsed is set only for a new name; increment
                // then counts both, taking a new row from 0 to 1.
                eventStatDao.insert(eventStat);
                eventStatDao.increment(name, now);
            }
        } catch (Exception e) {
            // A failure skips the remaining names; those already counted stay counted.
            e.printStackTrace();
        }
        return null;
    }
}
