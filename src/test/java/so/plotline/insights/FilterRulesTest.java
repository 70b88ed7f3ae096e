/*
 * Checks the rules that decide campaign eligibility, in three parts. The first is
 * ConditionEvaluator's grouping of already-evaluated results. The second is
 * EligibilityTask.evaluateUserFilter, run against an in-memory Room database holding one event
 * stat and one attribute. The third is CompositeEventsFilter matching composite event definitions
 * against one event's property object. Small static builders create each kind of FilterCondition,
 * so every assertion reads as a short filter list.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.room.Room;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import so.plotline.insights.Database.EligibilityTask;
import so.plotline.insights.Database.EventStat;
import so.plotline.insights.Database.UserAttribute;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Helpers.ConditionEvaluator;
import so.plotline.insights.Models.FilterCondition;
import so.plotline.insights.Tasks.CompositeEventsFilter;

/** The rules that decide who sees a campaign: user filters, their operators, composite events. */
public class FilterRulesTest extends BackendTestBase {

    /**
     * Builds an "Evaluated" condition whose boolean travels as text in the value slot, so
     * ConditionEvaluator can be fed results that are already known.
     */
    private static FilterCondition result(boolean value) {
        return new FilterCondition("Evaluated", null, null, null, String.valueOf(value), null);
    }

    /**
     * Builds an operator condition, with only the last slot set; it sits between two conditions.
     */
    private static FilterCondition op(String operator) {
        return new FilterCondition("OPERATOR", null, null, null, null, operator);
    }

    /**
     * Builds an event condition: the key names the event and the aggregate (COUNT, FIRST_USED or
     * LAST_USED) picks which stored figure is compared.
     */
    private static FilterCondition event(String key, String aggregate, String relation, String value) {
        return new FilterCondition("EVENT", key, aggregate, relation, value, null);
    }

    /**
     * Builds an attribute condition, which has no aggregate; EXISTS passes a null value.
     */
    private static FilterCondition attribute(String key, String relation, String value) {
        return new FilterCondition("ATTRIBUTE", key, null, relation, value, null);
    }

    /**
     * Copies the varargs into an ArrayList, the type evaluateUserFilter takes; with no arguments
     * it passes an empty list, which the empty-filter assertion expects to hold.
     */
    private static boolean holds(FilterCondition... filter) {
        return new EligibilityTask(null, null).evaluateUserFilter(new ArrayList<>(Arrays.asList(filter)));
    }

    /**
     * Only AND-before-OR grouping gives these results: in the first case, strict left-to-right
     * would compute (true OR false) AND false = false, while the grouped reading gives true OR
     * false = true.
     */
    @Test
    public void andBindsBeforeOr() {
        // true OR (false AND false)
        assertTrue(ConditionEvaluator.evaluate(Arrays.asList(result(true), op("OR"), result(false), op("AND"), result(false))));
        // (false AND true) OR true
        assertTrue(ConditionEvaluator.evaluate(Arrays.asList(result(false), op("AND"), result(true), op("OR"), result(true))));
        // (true AND false) OR (false AND true)
        assertFalse(ConditionEvaluator.evaluate(Arrays.asList(result(true), op("AND"), result(false), op("OR"), result(false), op("AND"), result(true))));
    }

    /**
     * Stores "Checkout Clicked" with a count of 3, first used two days ago and last used a minute
     * ago, plus the attribute orders = "10".
     */
    @Test
    public void userFiltersReadEventStatsAndAttributes() {
        // allowMainThreadQueries lets the inserts below run directly on the test thread.
        UserDatabase db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), UserDatabase.class)
                .allowMainThreadQueries().build();
        // Sets this database on the Plotline singleton so that filter evaluation reads these rows.
        Plotline.getInstance().setDb(db);
        long now = System.currentTimeMillis();
        EventStat checkout = new EventStat();
        checkout.name = "Checkout Clicked";
        checkout.count = 3;
        // 2 × 86,400,000 ms puts first use two days back.
        checkout.firstUsed = now - 2 * 86400000L;
        checkout.lastUsed = now - 60000L;
        db.eventStatDao().insert(checkout);
        UserAttribute orders = new UserAttribute();
        orders.key = "orders";
        orders.value = "10";
        db.attributeDao().insert(orders);

        // COUNT compares the stored count; an event never tracked counts 0.
        assertTrue(holds(event("Checkout Clicked", "COUNT", "EQUALS", "3")));
        // The relation is strict: 3 > 3 is false.
        assertFalse(holds(event("Checkout Clicked", "COUNT", "GREATER_THAN", "3")));
        // "Coupon Applied" has no row, so its count is 0, and 0 < 1 holds.
        assertTrue(holds(event("Coupon Applied", "COUNT", "LESS_THAN", "1")));
        // Decimals compare as numbers; a value that is no number holds for no count.
        assertTrue(holds(event("Checkout Clicked", "COUNT", "GREATER_THAN", "2.5")));
        assertFalse(holds(event("Checkout Clicked", "COUNT", "LESS_THAN", "many")));
        // FIRST_USED / LAST_USED compare how long ago, in ms.
        assertTrue(holds(event("Checkout Clicked", "FIRST_USED", "GREATER_THAN", "86400000")));
        // Last use was 60,000 ms ago, under the 3,600,000 ms (one hour) bound.
        assertTrue(holds(event("Checkout Clicked", "LAST_USED", "LESS_THAN", "3600000")));
        // 60,000 ms is not more than a day.
        assertFalse(holds(event("Checkout Clicked", "LAST_USED", "GREATER_THAN", "86400000")));
        // An untracked event fails a LAST_USED bound, rather than counting as no time elapsed.
        assertFalse(holds(event("Coupon Applied", "LAST_USED", "LESS_THAN", "3600000")));
        // Attributes: numbers compare as numbers ("10" > "9"); a missing one is neither equal nor unequal.
        assertTrue(holds(attribute("orders", "GREATER_THAN", "9")));
        // 10 ≤ 9 is false, which only holds if the stored text is read as a number.
        assertFalse(holds(attribute("orders", "LESS_THAN_OR_EQUALS", "9")));
        assertTrue(holds(attribute("orders", "EQUALS", "10")));
        assertFalse(holds(attribute("plan", "NOT_EQUALS", "gold")));
        // EXISTS needs no value, only a stored row for the key.
        assertTrue(holds(attribute("orders", "EXISTS", null)));
        // Conditions are joined by their operators; conditions with no operator between them all must hold.
        assertTrue(holds(attribute("plan", "EQUALS", "gold"), op("OR"), event("Checkout Clicked", "COUNT", "EQUALS", "3")));
        // Missing plan (false) AND a count of 3 (true) gives false.
        assertFalse(holds(attribute("plan", "EQUALS", "gold"), op("AND"), event("Checkout Clicked", "COUNT", "EQUALS", "3")));
        // With no operator between them, the missing "plan" sinks the whole filter even though
        // orders equals 10.
        assertFalse(holds(attribute("orders", "EQUALS", "10"), attribute("plan", "EXISTS", null)));
        // An unknown relation fails the filter; an empty filter lets everyone in.
        assertFalse(holds(attribute("orders", "CONTAINS", "1"), op("OR"), attribute("orders", "EXISTS", null)));
        assertTrue(holds());
        db.close();
    }

    /**
     * Composite definitions are plain JSONObjects; their propertyFilters use the same condition
     * and operator layout as user filters.
     */
    @Test
    public void compositeEventsMatchOnEventProperties() throws Exception {
        // "Big Cart" needs cartValue > 100 AND currency EUR.
        JSONObject bigCart = new JSONObject().put("name", "Big Cart").put("type", "COMPOSITE_CODE_EVENT")
                .put("propertyFilters", new JSONArray()
                        .put(new JSONObject().put("type", "PROPERTY").put("key", "cartValue").put("relation", "GREATER_THAN").put("value", "100"))
                        .put(new JSONObject().put("type", "OPERATOR").put("operator", "AND"))
                        .put(new JSONObject().put("type", "PROPERTY").put("key", "currency").put("relation", "EQUALS").put("value", "EUR")));
        // An empty propertyFilters array matches every event property object, as the assertions
        // below show.
        JSONObject anyCart = new JSONObject().put("name", "Any Cart").put("type", "COMPOSITE_CODE_EVENT")
                .put("propertyFilters", new JSONArray());
        ArrayList<JSONObject> composites = new ArrayList<>(Arrays.asList(bigCart, anyCart));

        // Names come back in the order of the definitions list.
        assertEquals(Arrays.asList("Big Cart", "Any Cart"), CompositeEventsFilter.getMatchingEventNames(composites,
                new JSONObject().put("cartValue", 150).put("currency", "EUR")));
        // 99 < 100 as numbers, though "99" > "100" as text.
        assertEquals(Collections.singletonList("Any Cart"), CompositeEventsFilter.getMatchingEventNames(composites,
                new JSONObject().put("cartValue", 99).put("currency", "EUR")));
        // USD fails EQUALS "EUR", so only the unconditional definition matches.
        assertEquals(Collections.singletonList("Any Cart"), CompositeEventsFilter.getMatchingEventNames(composites,
                new JSONObject().put("cartValue", 150).put("currency", "USD")));
        // A missing property does not match, and does not stop the other composite events.
        assertEquals(Collections.singletonList("Any Cart"), CompositeEventsFilter.getMatchingEventNames(composites,
                new JSONObject().put("currency", "EUR")));
        // An absent property makes only its own condition false: the others still decide.
        JSONObject couponOrBig = new JSONObject().put("name", "Coupon Or Big").put("type", "COMPOSITE_CODE_EVENT")
                .put("propertyFilters", new JSONArray()
                        .put(new JSONObject().put("type", "PROPERTY").put("key", "coupon").put("relation", "EXISTS"))
                        .put(new JSONObject().put("type", "OPERATOR").put("operator", "OR"))
                        .put(new JSONObject().put("type", "PROPERTY").put("key", "total").put("relation", "GREATER_THAN").put("value", "500")));
        // coupon is absent, but total 900 > 500 carries the OR.
        assertEquals(Collections.singletonList("Coupon Or Big"), CompositeEventsFilter.getMatchingEventNames(
                new ArrayList<>(Collections.singletonList(couponOrBig)), new JSONObject().put("total", 900)));
        // Only COMPOSITE_CODE_EVENT definitions match.
        anyCart.put("type", "PAGE_EVENT");
        // anyCart is changed in place and the list holds the same object, so it is now skipped;
        // "Big Cart" fails on the empty property object.
        assertEquals(Collections.<String>emptyList(), CompositeEventsFilter.getMatchingEventNames(composites, new JSONObject()));
    }
}
