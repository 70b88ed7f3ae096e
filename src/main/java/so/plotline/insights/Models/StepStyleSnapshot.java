/*
 * Copies the font settings out of a Styles object and checks whether they are usable: all four
 * must be non-null and either the family or the URL must be non-empty. A null Styles leaves every
 * field null, so isValid is false.
 */
package so.plotline.insights.Models;

import java.util.List;

public class StepStyleSnapshot {
    public String fontFamily;
    public List<String> textDecoration;
    public Integer fontWeight;
    public String fontUrl;

    public StepStyleSnapshot(Styles styles) {
        if (styles != null) {
            fontFamily = styles.fontFamily;
            textDecoration = styles.textDecoration;
            fontWeight = styles.fontWeight;
            fontUrl = styles.fontUrl;
        }
    }

    public boolean isValid() {
        return fontFamily != null && textDecoration != null && fontWeight != null && fontUrl != null &&
                (!fontFamily.equals("") || !fontUrl.equals(""));
    }
}
