/*
 * Receives one SDK event by name, with its properties as JSON.
 */
package so.plotline.insights.Listeners;

import org.json.JSONObject;

public interface PlotlineEventsListener {
    void onEvent(String eventName, JSONObject properties);
}
