/*
 * Describes one targeting filter as six string fields, built either directly or from a JSON
 * object. `parseAll` turns a JSON array into a list of them.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterCondition {
    public String type;
    public String key;
    public String aggregate;
    public String relation;
    public String value;
    public String operator;

    public FilterCondition(String type, String key, String aggregate, String relation, String value, String operator) {
        this.type = type;
        this.key = key;
        this.aggregate = aggregate;
        this.relation = relation;
        this.value = value;
        this.operator = operator;
    }

    /**
     * Every key is optional, and absent keys leave their field null. A JSONException while reading
     * stops the parse, so that field and those read after it stay null.
     */
    public FilterCondition(JSONObject condition) {
        try {
            if (condition.has("type"))
                this.type = condition.getString("type");
            if (condition.has("key"))
                this.key = condition.getString("key");
            if (condition.has("aggregate"))
                this.aggregate = condition.getString("aggregate");
            if (condition.has("relation"))
                this.relation = condition.getString("relation");
            if (condition.has("value"))
                this.value = condition.getString("value");
            if (condition.has("operator"))
                this.operator = condition.getString("operator");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Array elements that are not JSON objects are logged and skipped, so the list can be shorter
     * than the array. An empty array gives an empty list.
     */
    public static List<FilterCondition> parseAll(JSONArray filterArray) {
        List<FilterCondition> filters = new ArrayList<>();

        for (int i=0; i<filterArray.length(); i++) {
            try {
                filters.add(new FilterCondition(filterArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return filters;
    }
}
