package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface EventStatDao {
    @Query("SELECT * FROM EventStat WHERE name IN (:names)")
    List<EventStat> findByNames(List<String> names);

    /**
     * Returns the number of rows changed, 0 when the event has no row yet.
     */
    @Query("UPDATE EventStat SET count = count + 1, lastUsed = :lastUsed WHERE name = :name")
    int increment(String name, long lastUsed);

    @Insert
    void insert(EventStat eventStat);
}
