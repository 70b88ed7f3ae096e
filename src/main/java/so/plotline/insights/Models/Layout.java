/*
 * Builds a tree of layout nodes from JSON, each with offset, size, alignment, direction, margins,
 * padding, styles, an optional action and optional video and carousel settings. The JSON
 * constructor reads the required keys first, then builds the child layouts recursively, then the
 * styles. isValid becomes true only after all of these succeed, so a missing required key, an
 * invalid child or invalid styles makes the whole node invalid. Optional keys fall back to the
 * field initializers.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Layout {
    /**
     * Stays false until the JSON constructor reaches its last step; the no-argument constructor
     * leaves it false.
     */
    public Boolean isValid = false;
    public Integer offsetX = 0;
    public Integer offsetY = 0;
    /**
     * Four slots filled in array order by the JSON constructor, so a shorter array leaves the
     * trailing slots at 0; for example [8, 4] gives {8, 4, 0, 0}.
     */
    public int[] margin = new int[4];
    public int[] padding = new int[4];
    public Integer width = 0;
    public Integer height = 0;
    public String alignX = "";
    public String alignY = "";
    public String layoutDirection = "";
    public String value = "";
    public String layoutType = "";
    public Integer layoutWeight = 1;
    public Styles styles = new Styles();
    public List<Layout> layouts = new ArrayList<>();
    public Action onAction = new Action();
    public VideoSettings videoSettings = new VideoSettings();
    public IndicatorStyle carouselSettings = new IndicatorStyle();

    /**
     * Inner (non-static) class, so each Action belongs to an enclosing Layout. Its JSON
     * constructor reads the keys in order and stops at the first missing one; fields read before
     * that keep their values and the rest stay empty strings.
     */
    public class Action {
        public String action = "";
        public String effect = "";
        public String target = "";
        public String platform = "";

        public Action() {
            // Empty Constructor
        }

        public Action(JSONObject action) {
            try {
                this.action = action.getString("action");
                this.effect = action.getString("effect");
                this.target = action.getString("target");
                this.platform = action.getString("platform");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public Layout() {
        // Empty Constructor
    }

    public Layout(JSONObject layout) {
        try {
            this.offsetX = layout.getInt("offsetX");
            this.offsetY = layout.getInt("offsetY");
            JSONArray marginsArr = layout.getJSONArray("margin");
            this.margin = new int[4];
            for (int i = 0; i < marginsArr.length(); i ++) {
                this.margin[i] = marginsArr.getInt(i);
            }

            JSONArray paddingArr = layout.getJSONArray("padding");
            this.padding = new int[4];
            for (int i=0; i < paddingArr.length(); i++) {
                this.padding[i] = paddingArr.getInt(i);
            }

            this.width = layout.getInt("width");
            this.height = layout.getInt("height");
            this.alignX = layout.getString("alignX");
            this.alignY = layout.getString("alignY");
            this.layoutDirection = layout.getString("layoutDirection");
            this.value = layout.getString("value");
            this.layoutType = layout.getString("layoutType");
            this.layoutWeight = layout.getInt("layoutWeight");

            JSONArray layoutsRaw = layout.getJSONArray("layouts");
            boolean hasOnAction = layout.has("onAction");

            // onAction is optional; if it is present but not an object, the error is ignored and
            // the default empty Action stays.
            if (hasOnAction) {
                try {
                    JSONObject onActionJson = layout.getJSONObject("onAction");
                    this.onAction = new Action(onActionJson);
                } catch (JSONException je) { }
            }

            layouts.clear();
            // Each child is parsed recursively. The first invalid child marks this node invalid
            // and returns at once, and the children already added stay in the list.
            for (int i=0; i< layoutsRaw.length(); i++) {
                Layout childLayout = new Layout(layoutsRaw.getJSONObject(i));
                if (!childLayout.isValid) {
                    this.isValid = false;
                    return;
                }
                layouts.add(childLayout);
            }

            this.styles = new Styles(layout.getJSONObject("styles"));
            if (!this.styles.isValid) {
                this.isValid = false;
                return;
            }

            if (layout.has("videoSettings")) {
                this.videoSettings = new VideoSettings(layout.getJSONObject("videoSettings"));
            }

            if (layout.has("carouselSettings")) {
                this.carouselSettings = new IndicatorStyle(layout.getJSONObject("carouselSettings"));
            }

            this.isValid = true;
        } catch (JSONException e) {
            this.isValid = false;
            e.printStackTrace();
        }
    }
}
