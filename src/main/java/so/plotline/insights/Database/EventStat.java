package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * How often an event was tracked, and when first and last (epoch milliseconds).
 */
@Entity
public class EventStat {
    /**
     * One row per event name; insert and increment find the row by this key.
     */
    @PrimaryKey
    @NonNull
    public String name = "";

    public int count;
    public long firstUsed;
    public long lastUsed;
}
