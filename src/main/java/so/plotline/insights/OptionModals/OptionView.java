/*
 * Builds a full-width, padded text row. Its setSelected override rebuilds the background, so every
 * selection change restyles the border. The option id is kept for callers to read back.
 */
package so.plotline.insights.OptionModals;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.UiHelper;
import so.plotline.insights.R;

/**
 * An answer row that toggles its selected state when tapped; a selected row is bordered in the
 * option text colour.
 */
public class OptionView extends TextView {
    private final String optionId;

    public OptionView(Context context, String optionId, String optionText) {
        super(context);
        this.optionId = optionId;
        // 12 dp inner padding. Half of it, 6 dp, is the top and bottom margin, so stacked rows sit
        // 12 dp apart.
        int padding = (int) ViewUtils.dpToPx(12);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, padding / 2, 0, padding / 2);
        setLayoutParams(params);
        setPadding(padding, padding, padding, padding);
        setText(optionText);
        setTextColor(UiHelper.getColor(context, UiHelper.OPTION_TEXT, R.color.plotline_option_text));
        // Draws the starting background: a 1 dp border in the option border colour.
        setSelected(false);
        // A later setOnClickListener replaces this toggle, as SingleChoiceOptionView does.
        setOnClickListener(v -> setSelected(!isSelected()));
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        int borderColor = selected ? UiHelper.getColor(getContext(), UiHelper.OPTION_TEXT, R.color.plotline_option_text)
                : UiHelper.getColor(getContext(), UiHelper.OPTION_BORDER, R.color.plotline_option_border);
        // The border is 2 dp when selected and 1 dp otherwise; the fill is the option background
        // colour either way.
        setBackground(UiHelper.getRoundedDrawable(getContext(), R.drawable.plotline_textbg, borderColor, selected ? 2 : 1,
                UiHelper.getColor(getContext(), UiHelper.OPTION_BACKGROUND, R.color.plotline_option_background)));
    }

    public String getOptionId() {
        return optionId;
    }
}
