/*
 * Reads and writes user attributes by key; update changes only existing rows, so a new key needs
 * insert.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface UserAttributeDao {
    @Query("SELECT * FROM UserAttribute WHERE `key` = :key LIMIT 1")
    UserAttribute findByKey(String key);

    @Query("SELECT * FROM UserAttribute WHERE `key` IN (:keys)")
    List<UserAttribute> findByKeys(List<String> keys);

    /**
     * A key that is already present makes this throw, since Room's default conflict strategy
     * aborts.
     */
    @Insert
    void insert(UserAttribute attribute);

    @Query("UPDATE UserAttribute SET value = :value WHERE `key` = :key")
    void update(String key, String value);
}
