/*
 * Holds the visual style values of a layout node, parsed from JSON. Every key except fontURL is
 * required. A missing or wrongly typed required key makes isValid false and leaves the fields
 * after it at their initial values.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Styles {
    public Boolean isValid = false;
    public String bgColor = "";
    public Integer borderSize = 0;
    public String borderColor = "";
    public Integer borderRadius = 0;
    public Integer fontSize = 0;
    public String fontColor = "";
    public Float fontSpacing = 0f;
    public Integer fontWeight = 0;
    public Integer lineHeight = 0;
    public List<String> textDecoration = new ArrayList<>();
    public String fontFamily = "";
    public String fontUrl = "";

    public Styles() {
        // Empty Constructor
    }

    public Styles(JSONObject styles) {
        try {
            this.bgColor = styles.getString("bgColor");
            this.borderSize = styles.getInt("borderSize");
            this.borderColor = styles.getString("borderColor");
            this.borderRadius = styles.getInt("borderRadius");
            this.fontSize = styles.getInt("fontSize");
            this.fontColor = styles.getString("fontColor");
            // The JSON number is read as a double and narrowed to float.
            this.fontSpacing = (float)styles.getDouble("fontSpacing");
            this.fontWeight = styles.getInt("fontWeight");
            this.lineHeight = styles.getInt("lineHeight");
            JSONArray textDecorationsRaw = styles.getJSONArray("textDecoration");

            // Replaces the initial list rather than appending to it, and keeps the decorations in
            // array order.
            this.textDecoration = new ArrayList<>();
            for (int i=0; i< textDecorationsRaw.length(); i++) {
                this.textDecoration.add(textDecorationsRaw.getString(i));
            }
            this.fontFamily = styles.getString("fontFamily");
            this.isValid = true;
            // fontURL is optional and is read after isValid is set; when it is absent, fontUrl
            // stays the empty string.
            if (styles.has("fontURL"))
                this.fontUrl = styles.getString("fontURL");
        } catch (JSONException e) {
            this.isValid = false;
            e.printStackTrace();
        }
    }
}
