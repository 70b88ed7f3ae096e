package so.plotline.insights.OptionModals;

import android.content.Context;

/**
 * An answer row that reports its option id to the listener when tapped.
 */
public class SingleChoiceOptionView extends OptionView {

    public interface OptionSelectedListener {
        void onOptionSelected(String optionId);
    }

    public SingleChoiceOptionView(Context context, String optionId, String optionText, OptionSelectedListener listener) {
        super(context, optionId, optionText);
        // Replaces the toggle: a tap always selects, even when the row is already selected, and
        // reports the id again.
        setOnClickListener(v -> {
            setSelected(true);
            listener.onOptionSelected(optionId);
        });
    }
}
