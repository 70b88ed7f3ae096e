/*
 * Reads and bumps per-event counts; a new name needs insert first, because increment's UPDATE only
 * touches rows that exist.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface EventStatDao {
    /**
     * Names without a row are simply missing from the result.
     */
    @Query("SELECT * FROM EventStat WHERE name IN (:names)")
    List<EventStat> findByNames(List<String> names);

    @Query("UPDATE EventStat SET count = count + 1, lastUsed = :lastUsed WHERE name = :name")
    void increment(String name, long lastUsed);

    /** Does nothing when the event has a row already. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insert(EventStat eventStat);
}
