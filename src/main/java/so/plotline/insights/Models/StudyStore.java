/*
 * Indexes studies by id and by trigger event from a JSON array. A study is kept only when its id
 * is non-empty and its trigger events and user filters are set. Repeated calls add to both maps.
 */
package so.plotline.insights.Models;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class StudyStore {
    public Map<String, Survey> studies = new HashMap<>();
    public Map<String, Set<String>> studyIdsByTrigger = new HashMap<>();

    public void parseStudies(JSONArray rawData) {
        for (int i=0; i < rawData.length(); i++) {
            try {
                Survey study = new Survey(rawData.getJSONObject(i));

                // A failing entry, or one that throws while being read, is skipped and the loop
                // continues. A later study with the same id replaces the earlier one, but the
                // earlier study's trigger entries remain.
                if (study.campaignId != null && study.triggerEvents != null && study.userFilters != null
                        && !study.campaignId.equals("")) {
                    studies.put(study.campaignId, study);
                    for (String event: study.triggerEvents) {
                        if (!studyIdsByTrigger.containsKey(event)) {
                            studyIdsByTrigger.put(event, new HashSet<String>());
                        }
                        studyIdsByTrigger.get(event).add(study.campaignId);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
