/*
 * Holds the ids that locate one flow element by flow, page, fragment and element, plus an active
 * flag and an optional margin filter, and converts them to and from JSON. When built from JSON, a
 * missing or mistyped required key stops reading at that key. The stack trace is printed, any
 * later fields stay null and isActiveFlow stays false.
 */
package so.plotline.insights.FlowViews;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElementSearchObject {
    public String flowId;
    public String clientPageId;
    public String clientFragmentId;
    public String clientElementId;
    public boolean isActiveFlow;
    public JSONArray marginFilter;

    /**
     * Objects built here always start inactive; setActiveFlow switches the flag later.
     */
    public ElementSearchObject(String flowId, String clientPageId, String clientFragmentId, String clientElementId, JSONArray marginFilter) {
        this.isActiveFlow = false;
        this.flowId = flowId;
        this.clientPageId = clientPageId;
        this.clientFragmentId = clientFragmentId;
        this.clientElementId = clientElementId;
        this.marginFilter = marginFilter;
    }

    public ElementSearchObject(JSONObject json) {
        this.isActiveFlow = false;
        try {
            this.flowId = json.getString("flowId");
            this.clientPageId = json.getString("clientPageId");
            this.clientFragmentId = json.getString("clientFragmentId");
            this.clientElementId = json.getString("clientElementId");
            this.isActiveFlow = json.getBoolean("isActiveFlow");
            // marginFilter is the only optional key, so it alone is checked with has(); without it
            // the field stays null.
            if (json.has("marginFilter")) {
                this.marginFilter = json.getJSONArray("marginFilter");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Joins the four ids with colons, e.g. flow f1, page p, fragment "" and element e give
     * "f1:p::e"; a null id appears as the text null.
     */
    public String getSearchId() {
        return flowId + ":" + clientPageId + ":" + clientFragmentId + ":" + clientElementId;
    }

    public void setActiveFlow(boolean isActive) {
        isActiveFlow = isActive;
    }

    public boolean getActiveFlow(){
       return isActiveFlow;
    }
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("flowId", flowId);
            json.put("clientPageId", clientPageId);
            json.put("clientFragmentId", clientFragmentId);
            json.put("clientElementId", clientElementId);
            json.put("isActiveFlow", isActiveFlow);
            // A null value makes JSONObject.put drop the key, so a missing margin filter stays
            // missing when the JSON is read back.
            json.put("marginFilter", marginFilter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return json;
    }
}
