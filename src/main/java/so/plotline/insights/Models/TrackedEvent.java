/*
 * Pairs an event name with a JSON object of properties, built either directly or from an event
 * JSON object.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class TrackedEvent {
    public String eventName;
    public JSONObject properties;

    public TrackedEvent(String name, JSONObject props) {
        // The later assignment replaces this empty object, so `properties` ends up as whatever was
        // passed in, null included.
        properties = new JSONObject();
        eventName = name;
        properties = props;
    }

    /**
     * When "properties" is absent it stays an empty object. When "eventName" is missing, the name
     * stays null.
     */
    public TrackedEvent(JSONObject event) {
        properties = new JSONObject();

        try {
            eventName = event.getString("eventName");
            if (event.has("properties"))
                properties = event.getJSONObject("properties");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
