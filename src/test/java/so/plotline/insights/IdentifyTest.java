package so.plotline.insights;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Test;

import so.plotline.insights.Database.UserAttribute;

public class IdentifyTest extends BackendTestBase {

    /** The locally stored value of an attribute, read off the main thread as Room asks. */
    static String stored(String key) {
        try {
            // Room rejects queries on the main thread, so this one runs on another thread and the
            // caller waits for it.
            UserAttribute attribute = Executors.newSingleThreadExecutor().submit(() -> Plotline.getInstance()
                    .userDatabase.attributeDao().findByKey(key)).get();
            return attribute == null ? null : attribute.value;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void identifyStoresAttributesAndSendsOnlyNewKeys() throws Exception {
        startHost();
        Plotline.identify(new JSONObject().put("plan", "free").put("favouriteShelf", "books"));
        runUntil(() -> "free".equals(stored("plan")) && "books".equals(stored("favouriteShelf")));
        // "plan" and the default attributes are known to the backend; only the new key is sent.
        runUntil(() -> sent("update-attributes").size() == 1);
        assertEquals(new JSONObject(sent("update-attributes").get(0)).getJSONArray("attributes").toString(),
                "[\"favouriteShelf\"]");

        // A stored attribute is updated in place.
        Plotline.identify(new JSONObject().put("plan", "pro"));
        runUntil(() -> "pro".equals(stored("plan")));
        // identify changes only the keys it is given; the others, userId among them, stay as
        // stored.
        assertEquals("books", stored("favouriteShelf"));
        assertEquals("user-1", stored("userId"));
    }
}
