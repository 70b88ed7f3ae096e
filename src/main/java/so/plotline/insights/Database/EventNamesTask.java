package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.Set;

import so.plotline.insights.Plotline;

/**
 * Counts each tracked event name once more and sets its last use, or stores it with count 1 and
 * both times now.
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
                if (eventStatDao.increment(name, now) == 0) {
                    EventStat eventStat = new EventStat();
                    eventStat.name = name;
                    eventStat.count = 1;
                    eventStat.firstUsed = now;
                    eventStat.lastUsed = now;
                    eventStatDao.insert(eventStat);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
