/*
 * One stored user attribute: a string value under a unique key.
 */
package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class UserAttribute {
    @PrimaryKey
    @NonNull
    public String key = "";

    public String value;
}
