/*
 * Checks each campaign's user filters against locally stored event stats and user attributes in
 * the background. doInBackground runs evaluateUserFilter for every campaign on a worker thread,
 * and onPostExecute hands the passing list to the callback on the main thread. evaluateUserFilter
 * first validates the conditions and collects their keys, then loads the matching rows in two
 * queries. It turns each ATTRIBUTE or EVENT condition into an Evaluated condition whose value is
 * the string true or false, keeps OPERATOR conditions as they are, and lets ConditionEvaluator
 * combine the sequence.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Helpers.ConditionEvaluator;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FilterCondition;
import so.plotline.insights.Models.Study;
import so.plotline.insights.Plotline;

public class EligibilityTask extends AsyncTask<Void, Void, List<Study>> {

    public List<Study> campaigns;
    public EligibilityCallback eligibilityCallback;

    public EligibilityTask(List<Study> campaigns, EligibilityCallback eligibilityCallback) {
        this.campaigns = campaigns;
        this.eligibilityCallback = eligibilityCallback;
    }

    /**
     * An empty filter passes; a missing database, a condition with no type, or an ATTRIBUTE or
     * EVENT condition with no key fails the whole filter. Conditions of any other type are ignored
     * in both loops.
     */
    public Boolean evaluateUserFilter(List<FilterCondition> userFilter) {
        if (userFilter.size() == 0) return true;

        UserDatabase db = Plotline.getInstance().getDb();
        if (db == null) return false;

        List<String> eventKeys = new ArrayList<>();
        List<String> attributeKeys = new ArrayList<>();
        for (FilterCondition fo : userFilter) {
            if (fo.type == null) return false;
            switch (fo.type) {
                case "ATTRIBUTE":
                    if (fo.key == null) return false;
                    attributeKeys.add(fo.key);
                    break;
                case "EVENT":
                    if (fo.key == null) return false;
                    eventKeys.add(fo.key);
                    break;
            }
        }
        List<EventStat> eventStats = new ArrayList<>();
        List<UserAttribute> attributes = new ArrayList<>();
        // If a query throws, its list stays empty, so the affected conditions are judged as if the
        // user had no such event or attribute.
        try {
            eventStats = db.eventStatDao().findByNames(eventKeys);
            attributes = db.attributeDao().findByKeys(attributeKeys);
        } catch (Exception e) { e.printStackTrace(); }

        // Maps keyed by name let each condition find its row directly; if a query returned a name
        // twice, the later row wins.
        Map<String, EventStat> eventsMap = new HashMap<>();
        Map<String, UserAttribute> attributesMap = new HashMap<>();

        for (EventStat e : eventStats) eventsMap.put(e.name, e);
        for (UserAttribute ua : attributes) attributesMap.put(ua.key, ua);

        List<FilterCondition> evaluated = new ArrayList<>();
        // Each ATTRIBUTE or EVENT condition becomes a fresh condition of type Evaluated carrying
        // only a true or false value, so the evaluator never sees the original keys.
        for (FilterCondition fo : userFilter) {
            FilterCondition filterCondition = new FilterCondition(
                    "Evaluated", null, null, null, null, null
            );
            switch (fo.type) {
                case "ATTRIBUTE":
                    UserAttribute ua = attributesMap.get(fo.key);
                    // A missing attribute is false for every relation except EXISTS; EQUALS and
                    // NOT_EQUALS compare strings exactly, so 1 and 1.0 differ. An unknown relation
                    // fails the whole filter.
                    if (fo.relation == null) return false;
                    switch (fo.relation) {
                        case "EXISTS":
                            filterCondition.value = String.valueOf(ua != null);
                            break;
                        case "EQUALS":
                            filterCondition.value = String.valueOf(ua != null && ua.value != null && ua.value.equals(fo.value));
                            break;
                        case "NOT_EQUALS":
                            filterCondition.value = String.valueOf(ua != null && ua.value != null && !ua.value.equals(fo.value));
                            break;
                        case "GREATER_THAN":
                            // Ordering relations go through compareValues and are false when
                            // either side is null.
                            filterCondition.value = String.valueOf(ua != null && ua.value != null && fo.value != null && compareValues(ua.value, fo.value) > 0);
                            break;
                        case "LESS_THAN":
                            filterCondition.value = String.valueOf(ua != null && ua.value != null && fo.value != null && compareValues(ua.value, fo.value) < 0);
                            break;
                        case "GREATER_THAN_OR_EQUALS":
                            filterCondition.value = String.valueOf(ua != null && ua.value != null && fo.value != null && compareValues(ua.value, fo.value) >= 0);
                            break;
                        case "LESS_THAN_OR_EQUALS":
                            filterCondition.value = String.valueOf(ua != null && ua.value != null && fo.value != null && compareValues(ua.value, fo.value) <= 0);
                            break;
                        default:
                            return false;
                    }
                    evaluated.add(filterCondition);
                    break;
                case "EVENT":
                    EventStat e = eventsMap.get(fo.key);
                    if (fo.aggregate == null) return false;
                    // For a stored event, COUNT is its count, and FIRST_USED or LAST_USED become
                    // ages, now minus the stored time on the System.currentTimeMillis clock; a
                    // stored time 5000 below now gives 5000.
                    Long aggregateNum = null;
                    if (e != null) {
                        switch (fo.aggregate) {
                            case "COUNT":
                                aggregateNum = (long) e.count;
                                break;
                            case "FIRST_USED":
                                aggregateNum = System.currentTimeMillis() - e.firstUsed;
                                break;
                            case "LAST_USED":
                                aggregateNum = System.currentTimeMillis() - e.lastUsed;
                                break;
                            default:
                                return false;
                        }
                    } else {
                        // A never-seen event counts as 0, so COUNT LESS_THAN 1 passes, while its
                        // FIRST_USED and LAST_USED stay null and make every relation false.
                        switch (fo.aggregate) {
                            case "COUNT":
                                aggregateNum = 0L;
                                break;
                            case "FIRST_USED":
                            case "LAST_USED":
                                break;
                            default:
                                return false;
                        }
                    }
                    if (fo.relation == null) return false;
                    // Counts and ages compare as numbers, decimals too; a value that is not a number
                    // matches none.
                    if (fo.value != null && !fo.value.matches("-?\\d+(\\.\\d+)?")) aggregateNum = null;
                    // The long is compared with the parsed double, so COUNT 3 GREATER_THAN 2.5 is
                    // true. Any other relation, including EXISTS and NOT_EQUALS, fails the whole
                    // filter for events.
                    switch (fo.relation) {
                        case "EQUALS":
                            // The Long is unboxed, so the check compares values.
                            filterCondition.value = String.valueOf(aggregateNum != null && fo.value != null && aggregateNum == Double.parseDouble(fo.value));
                            break;
                        case "GREATER_THAN":
                            filterCondition.value = String.valueOf(aggregateNum != null && fo.value != null && aggregateNum > Double.parseDouble(fo.value));
                            break;
                        case "LESS_THAN":
                            filterCondition.value = String.valueOf(aggregateNum != null && fo.value != null && aggregateNum < Double.parseDouble(fo.value));
                            break;
                        case "GREATER_THAN_OR_EQUALS":
                            filterCondition.value = String.valueOf(aggregateNum != null && fo.value != null && aggregateNum >= Double.parseDouble(fo.value));
                            break;
                        case "LESS_THAN_OR_EQUALS":
                            filterCondition.value = String.valueOf(aggregateNum != null && fo.value != null && aggregateNum <= Double.parseDouble(fo.value));
                            break;
                        default:
                            return false;
                    }
                    evaluated.add(filterCondition);
                    break;
                case "OPERATOR":
                    // OPERATOR conditions pass through unchanged between the Evaluated ones, and
                    // one without an operator fails the filter.
                    if (fo.operator == null) return false;
                    evaluated.add(fo);
                    break;
            }
        }
        return ConditionEvaluator.evaluate(evaluated);
    }

    /**
     * Two integer strings compare as numbers, so 9 against 10 is negative. Anything else, such as
     * 1.5 or a value too long for a long (parseLong throws and is caught), falls back to
     * String.compareTo, where 9 against 10 is positive.
     */
    public static int compareValues(String v1, String v2) {
        if (v1.matches("-?\\d+") && v2.matches("-?\\d+")) { // numbers
            try {
                return Long.compare(Long.parseLong(v1), Long.parseLong(v2));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // string comparison
        return v1.compareTo(v2);
    }

    @Override
    public List<Study> doInBackground(Void... voids) {
        List<Study> eligibleCampaigns = new ArrayList<>();
        for (Study c : campaigns) {
            Boolean isEligible = evaluateUserFilter(c.userFilters);
            if (isEligible) {
                eligibleCampaigns.add(c);
            }
        }
        return eligibleCampaigns;
    }

    @Override
    public void onPostExecute(List<Study> eligibleCampaigns) {
        super.onPostExecute(eligibleCampaigns);
        DebugHelper.log("Eligibility check complete with " + eligibleCampaigns.size() + " campaigns");
        eligibilityCallback.onEligible(eligibleCampaigns);
    }
}
