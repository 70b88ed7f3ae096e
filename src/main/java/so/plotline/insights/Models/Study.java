/*
 * Base model for a campaign, holding its trigger events, user filters and optional user attributes
 * parsed from JSON. It also starts an eligibility check for a list of campaigns on a background
 * task, with results going to a callback.
 */
package so.plotline.insights.Models;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.EligibilityCallback;
import so.plotline.insights.Database.EligibilityTask;
import so.plotline.insights.Helpers.ElementHelper;

public class Study {
    public List<FilterCondition> userFilters;
    public List<String> triggerEvents;
    public String campaignId = "";
    public String campaignType = "";
    public List<String> userAttributes = new ArrayList<>();

    /**
     * `triggerEvents` and `userFilters` are required: a missing "triggerEvents" leaves both null.
     * `userAttributes` stays an empty list when absent.
     */
    public Study(JSONObject study) {
        try {
            triggerEvents = ElementHelper.toStringList(study.getJSONArray("triggerEvents"));
            userFilters = FilterCondition.parseAll(study.getJSONArray("userFilters"));
            if (study.has("userAttributes"))
                userAttributes = ElementHelper.toStringList(study.getJSONArray("userAttributes"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs `EligibilityTask` on AsyncTask's thread-pool executor, so several checks can run in
     * parallel rather than queueing on the serial executor.
     */
    public static void checkEligibility(List<Study> campaigns, EligibilityCallback eligibilityCallback) {
        new EligibilityTask(
                campaigns,
                eligibilityCallback
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
