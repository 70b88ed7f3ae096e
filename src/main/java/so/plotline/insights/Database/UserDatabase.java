package so.plotline.insights.Database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * Local store of user attributes and tracked event stats, read by the eligibility checks.
 */
@Database(entities = {UserAttribute.class, EventStat.class}, version = 1, exportSchema = false)
public abstract class UserDatabase extends RoomDatabase {
    // Changing either entity's columns needs a higher version than 1 and a migration, or Room
    // rejects the database.
    public abstract UserAttributeDao attributeDao();

    public abstract EventStatDao eventStatDao();
}
