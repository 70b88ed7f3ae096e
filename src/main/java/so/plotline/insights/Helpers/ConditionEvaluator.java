package so.plotline.insights.Helpers;

import java.util.List;

import so.plotline.insights.Models.FilterCondition;

public class ConditionEvaluator {

    /**
     * Evaluates "Evaluated" tokens (value "true" or "false") joined by OPERATOR tokens AND and OR,
     * AND binding before OR: "true OR false AND false" is true. Results not separated by OR are
     * ANDed together.
     */
    public static Boolean evaluate(List<FilterCondition> tokens) {
        // result is the OR of the finished AND groups; andGroup is the group being read. An empty
        // list, or an empty group left by a trailing OR, counts as true.
        boolean result = false;
        boolean andGroup = true;
        for (FilterCondition token : tokens) {
            // An operator other than OR changes nothing, since adjacent results are ANDed anyway.
            if ("OPERATOR".equals(token.type)) {
                if ("OR".equals(token.operator)) {
                    result = result || andGroup;
                    andGroup = true;
                }
            } else {
                andGroup = andGroup && "true".equals(token.value);
            }
        }
        return result || andGroup;
    }
}
