/*
 * Holds display settings for a row of page indicators, each with a default. The JSON constructor
 * replaces only the settings whose keys are present.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class IndicatorStyle {
    public int activeSize = 16;
    public int inactiveSize = 8;
    public String activeColor = "#000000";
    public String inactiveColor = "#E2E2E2";
    public int indicatorSpacing = 12;
    public int selectedIndex = 0;
    public int indicatorTopMargin = 4;
    public int indicatorBottomMargin = 4;
    public Boolean autoScroll = false;
    public int autoScrollDelay = 2000;
    public Boolean showIndicators = true;

    /**
     * Keeps every default, for example active size 16 and inactive size 8, with auto-scroll off.
     */
    public IndicatorStyle() {

    }

    /**
     * Keys are read in order inside one try block. A value of the wrong type throws, and that key
     * plus every later one keep their defaults: a non-numeric "indicatorSpacing" leaves spacing at
     * 12, and both colours and all later settings stay default too.
     */
    public IndicatorStyle(JSONObject indicator) {
        try {
            if (indicator.has("activeSize"))
                activeSize = indicator.getInt("activeSize");

            if (indicator.has("inactiveSize"))
                inactiveSize = indicator.getInt("inactiveSize");

            if (indicator.has("indicatorSpacing"))
                indicatorSpacing = indicator.getInt("indicatorSpacing");

            if (indicator.has("activeColor"))
                activeColor = indicator.getString("activeColor");

            if (indicator.has("inactiveColor"))
                inactiveColor = indicator.getString("inactiveColor");

            if (indicator.has("selectedIndex"))
                selectedIndex = indicator.getInt("selectedIndex");

            if (indicator.has("indicatorTopMargin"))
                indicatorTopMargin = indicator.getInt("indicatorTopMargin");

            if (indicator.has("indicatorBottomMargin"))
                indicatorBottomMargin = indicator.getInt("indicatorBottomMargin");

            if (indicator.has("autoScroll"))
                autoScroll = indicator.getBoolean("autoScroll");

            if (indicator.has("autoScrollDelay"))
                autoScrollDelay = indicator.getInt("autoScrollDelay");

            if (indicator.has("showIndicators"))
                showIndicators = indicator.getBoolean("showIndicators");
        } catch (JSONException ignored) {

        }
    }
}
