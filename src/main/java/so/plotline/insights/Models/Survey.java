/*
 * Builds a study campaign from JSON on top of the Study constructor. It tags the campaign as
 * "STUDY" and takes its id from "studyId".
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.ElementHelper;

public class Survey extends Study {

    public Survey(JSONObject studyObj) {
        super(studyObj);
        // The keys are read in order, so the first missing key stops the rest from being assigned
        // here.
        try {
            this.campaignType = "STUDY";
            this.triggerEvents = ElementHelper.toStringList(studyObj.getJSONArray("triggerEvents"));
            this.userFilters = FilterCondition.parseAll(studyObj.getJSONArray("userFilters"));
            this.campaignId = studyObj.getString("studyId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
