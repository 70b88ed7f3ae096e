package so.plotline.insights.FlowViews;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Identifies one element of one flow to look for on screen; getSearchId joins the four ids, so two
 * objects with equal ids share one search id whatever their active flag or margin filter.
 */
public class ElementSearchObject {
    public String flowId;
    public String clientPageId;
    public String clientFragmentId;
    public String clientElementId;
    public boolean isActiveFlow;
    public JSONArray marginFilter;

    public ElementSearchObject(String flowId, String clientPageId, String clientFragmentId, String clientElementId, JSONArray marginFilter) {
        this.isActiveFlow = false;
        this.flowId = flowId;
        this.clientPageId = clientPageId;
        this.clientFragmentId = clientFragmentId;
        this.clientElementId = clientElementId;
        this.marginFilter = marginFilter;
    }

    /**
     * Any missing required key stops parsing at that point: later fields stay null, isActiveFlow
     * stays false, and the exception is only printed. marginFilter is optional and stays null when
     * absent.
     */
    public ElementSearchObject(JSONObject eJ) {
        this.isActiveFlow = false;
        try {
            this.flowId = eJ.getString("flowId");
            this.clientPageId = eJ.getString("clientPageId");
            this.clientFragmentId = eJ.getString("clientFragmentId");
            this.clientElementId = eJ.getString("clientElementId");
            this.isActiveFlow = eJ.getBoolean("isActiveFlow");
            if (eJ.has("marginFilter")) {
                this.marginFilter = eJ.getJSONArray("marginFilter");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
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
        JSONObject eJ = new JSONObject();
        try {
            eJ.put("flowId", flowId);
            eJ.put("clientPageId", clientPageId);
            eJ.put("clientFragmentId", clientFragmentId);
            eJ.put("clientElementId", clientElementId);
            eJ.put("isActiveFlow", isActiveFlow);
            // A null marginFilter leaves the key out of the JSON, so reading it back leaves the
            // field null as well.
            eJ.put("marginFilter", marginFilter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return eJ;
    }
}
