/*
 * Decides which composite code events match a tracked event's properties. getMatchingEventNames
 * runs evaluateCompositeEvent on each definition and collects the names of those that pass. Each
 * definition's property filters become a token list in which every property check is replaced by
 * an "Evaluated" token holding "true" or "false" and operator tokens are kept, and
 * ConditionEvaluator combines that list into one result.
 */
package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.EligibilityTask;
import so.plotline.insights.Helpers.ConditionEvaluator;
import so.plotline.insights.Models.FilterCondition;

public class CompositeEventsFilter {

    public static ArrayList<String> getMatchingEventNames(ArrayList<JSONObject> compositeEventsList, JSONObject eventProps){
        ArrayList<String> matchingEvents = new ArrayList<>();

        // A definition with missing or malformed fields throws JSONException, which is printed and
        // drops only that one definition from the result.
        for(JSONObject event: compositeEventsList){
            try {
                if(evaluateCompositeEvent(event, eventProps)){
                    matchingEvents.add(event.getString("name"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return matchingEvents;
    }

    public static Boolean evaluateCompositeEvent(JSONObject compositeEventObject, JSONObject eventProps) throws JSONException {
        // Validate if event type is COMPOSITE_CODE_EVENT
        if(!compositeEventObject.getString("type").equals("COMPOSITE_CODE_EVENT")){
            return false;
        }

        // Parse the property filter conditions
        List<FilterCondition> conditions = FilterCondition.parseAll(compositeEventObject.getJSONArray("propertyFilters"));
        // With no filters, the composite event matches on its type alone.
        if (conditions.size() == 0) {
            return true;
        }

        // Evaluate the conditions to true or false
        //  Each property condition becomes an "Evaluated" token holding its result; operators are kept as they are
        List<FilterCondition> evaluatedExpressionTokens = new ArrayList<>();

        for (FilterCondition condition: conditions) {
            FilterCondition newCondition = new FilterCondition("Evaluated", null, null, null, null, null);

            switch (condition.type) {
                case "PROPERTY":
                    // A property check without a relation fails the whole composite event, not
                    // just this token.
                    if (condition.relation == null) {
                        // Invalid relations type
                        return false;
                    }
                    // optString with a null fallback gives null only when the key is absent;
                    // present values are compared as strings, so a property 50 and a filter value
                    // "50" are equal under EQUALS.
                    String eventPropVal = eventProps.optString(condition.key, null);
                    switch (condition.relation) {
                        case "EXISTS":
                            newCondition.value = String.valueOf(eventPropVal != null);
                            break;
                        case "EQUALS":
                            newCondition.value = String.valueOf(eventPropVal != null && eventPropVal.equals(condition.value));
                            break;
                        case "NOT_EQUALS":
                            // A missing property makes NOT_EQUALS false rather than true, the same
                            // as EQUALS.
                            newCondition.value = String.valueOf(eventPropVal != null && !eventPropVal.equals(condition.value));
                            break;
                        case "LESS_THAN":
                            // Ordering checks need both sides present and use only the sign of
                            // compareValues; for example GREATER_THAN with property "5" and value
                            // "3" becomes "true" only if compareValues returns a positive number.
                            newCondition.value = String.valueOf(eventPropVal != null && condition.value != null &&
                                    EligibilityTask.compareValues(eventPropVal, condition.value) < 0);
                            break;
                        case "LESS_THAN_OR_EQUALS":
                            newCondition.value = String.valueOf(eventPropVal != null && condition.value != null &&
                                    EligibilityTask.compareValues(eventPropVal, condition.value) <= 0);
                            break;
                        case "GREATER_THAN":
                            newCondition.value = String.valueOf(eventPropVal != null && condition.value != null &&
                                    EligibilityTask.compareValues(eventPropVal, condition.value) > 0);
                            break;
                        case "GREATER_THAN_OR_EQUALS":
                            newCondition.value = String.valueOf(eventPropVal != null && condition.value != null &&
                                    EligibilityTask.compareValues(eventPropVal, condition.value) >= 0);
                            break;
                        default:
                            // An unrecognised relation does not block the match; it counts as
                            // true.
                            newCondition.value = String.valueOf(true);
                            break;
                    }
                    break;
                case "OPERATOR":
                    if (condition.operator == null) {
                        // Invalid operator type
                        return false;
                    }

                    // Operator tokens go through unchanged, replacing the placeholder built above,
                    // so the evaluator sees property results and operators in their original
                    // order.
                    newCondition = condition;
                    break;
                default:
                    // Unknown condition types are skipped
                    continue;
            }

            evaluatedExpressionTokens.add(newCondition);
        }

        return ConditionEvaluator.evaluate(evaluatedExpressionTokens);
    }
}
