/*
 * Extends `Study` with the settings of a flow campaign. It sets the campaign type to FLOW, takes
 * `campaignId` from "flowId", and reads the target element, an optional fragment id and an
 * optional margin filter.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.ElementHelper;

public class Flow extends Study {
    public String flowType;
    public String clientElementId;
    public String clientFragmentId = "";
    public JSONArray marginFilter;

    /**
     * The superclass parses `triggerEvents` and `userFilters` first; both are read again here. A
     * missing required key stops parsing at that point, leaving `clientFragmentId` as "" and
     * `marginFilter` as null.
     */
    public Flow(JSONObject flow) {
        super(flow);

        try {
            campaignType = "FLOW";
            triggerEvents = ElementHelper.toStringList(flow.getJSONArray("triggerEvents"));
            campaignId = flow.getString("flowId");
            flowType = flow.getString("flowType");
            clientElementId = flow.getString("clientElementId");
            if (flow.has("clientFragmentId"))
                clientFragmentId = flow.getString("clientFragmentId");

            userFilters = FilterCondition.parseAll(flow.getJSONArray("userFilters"));

            if (flow.has("marginFilter")) {
                marginFilter = flow.getJSONArray("marginFilter");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
