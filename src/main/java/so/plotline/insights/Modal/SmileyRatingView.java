/*
 * Builds the view for one smiley rating question on the same rating layout. The header,
 * description, progress bar and footer are coloured from UiHelper, the low and high label row is
 * always hidden, and one cell is added for each entry of question.options, showing that entry's
 * smiley string. A tap on a cell or the close button sets answered, so at most one of them reaches
 * answerListener.onAnswer. A cell tap redraws the cell as selected and reports its position half a
 * second later, while the close button reports at once.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import so.plotline.insights.Helpers.UiHelper;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.SurveyQuestion;
import so.plotline.insights.R;

public class SmileyRatingView extends LinearLayout {
    public SurveyQuestion question;
    public AnswerListener answerListener;
    public Integer questionIndex;
    /**
     * Set by the first tap on a cell or the close button; later taps report nothing.
     */
    public boolean answered = false;

    /**
     * questionIdx must index into mQuestions, question.description must be non-null, and
     * question.options must be a JSON array whose entries hold a smiley string; a bad entry only
     * blanks its own cell.
     */
    public SmileyRatingView(final Context context, final Integer questionIdx, List<SurveyQuestion> mQuestions, final AnswerListener answerListener, Boolean hidePlotline) {
        super(context);
        this.answerListener = answerListener;
        questionIndex = questionIdx;
        question = mQuestions.get(questionIdx);
        inflate(getContext(), R.layout.plotline_rating_layout, this);

        // Header
        LinearLayout ratingLayout = findViewById(R.id.rating_layout);
        ratingLayout.setBackgroundColor(UiHelper.getColor(getContext(), UiHelper.BACKGROUND, R.color.plotline_background));

        ImageView closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener((View v) -> {
            if (answered) return;
            answered = true;
            // Passing true with an empty list marks a close; cell taps pass false and a single
            // choice.
            answerListener.onAnswer(question.questionType, questionIdx, true, new ArrayList<>());
        });
        final int DESCRIPTION_COLOR = UiHelper.getColor(getContext(), UiHelper.DESCRIPTION, R.color.plotline_description);
        closeButton.setImageDrawable(UiHelper.getTintedDrawable(getContext(), R.drawable.plotline_ic_close, DESCRIPTION_COLOR));

        // Set question
        TextView questionText = findViewById(R.id.question_text);
        final int TITLE_COLOR = UiHelper.getColor(getContext(), UiHelper.TITLE, R.color.plotline_title);
        questionText.setTextColor(TITLE_COLOR);
        questionText.setText(question.question);

        // Set description
        TextView descriptionText = findViewById(R.id.description_text);
        descriptionText.setTextColor(DESCRIPTION_COLOR);
        if(question.description.equals("")) {
            descriptionText.setVisibility(GONE);
        } else {
            descriptionText.setText(question.description);
        }

        // Set progress bar
        ProgressBar progressbar = findViewById(R.id.progressbar);
        final int PROGRESS_VALUE_COLOR = UiHelper.getColor(getContext(), UiHelper.PROGRESS_VALUE, R.color.plotline_progress_value);
        final int PROGRESS_BACKGROUND_COLOR = UiHelper.getColor(getContext(), UiHelper.PROGRESS_BACKGROUND, R.color.plotline_progress_background);
        UiHelper.setProgressTint(progressbar, PROGRESS_VALUE_COLOR);
        UiHelper.setProgressBackgroundTint(progressbar, PROGRESS_BACKGROUND_COLOR);
        // With 4 questions, index 1 gives 100*2/5 = 40; the extra one in the divisor keeps the
        // last question short of 100.
        progressbar.setProgress(100 * (questionIdx + 1) / (mQuestions.size() + 1));

        // Footer
        TextView plotline = findViewById(R.id.plotline);
        plotline.setTextColor(DESCRIPTION_COLOR);
        if (hidePlotline) plotline.setVisibility(GONE);
        LinearLayout ll_ratings = findViewById(R.id.ll_ratings);

        LinearLayout ll_labels = findViewById(R.id.ll_label);
        // Smiley cells carry no low or high labels, so this row is hidden whatever the question
        // holds.
        ll_labels.setVisibility(GONE);

        ArrayList<String> emojis = new ArrayList<>();
        // An option without a usable smiley string is logged and gets an empty cell, so each
        // emoji stays on its own option's cell.
        for (int i = 0; i < question.options.length(); i++) {
            try {
                // getJSONObject or getString throws JSONException for an entry that is not an
                // object or has no smiley value.
                emojis.add(question.options.getJSONObject(i).getString("smiley"));
            } catch (JSONException e) {
                e.printStackTrace();
                emojis.add("");
            }
        }

        final int OPTION_TEXT_COLOR = UiHelper.getColor(getContext(), UiHelper.OPTION_TEXT, R.color.plotline_option_text);
        final int OPTION_BORDER_COLOR = UiHelper.getColor(getContext(), UiHelper.OPTION_BORDER, R.color.plotline_option_border);
        final int OPTION_BACKGROUND_COLOR = UiHelper.getColor(getContext(), UiHelper.OPTION_BACKGROUND, R.color.plotline_option_background);

        // Convert dp i.e., 60 dp to equivalent pixels
        int rating_item_height = (int) ((60 * context.getResources().getDisplayMetrics().density) + 0.5f);
        int rating_item_text_size = 10;

        // Walks the same options as the loop above, so emojis.get(i) always has an entry for i.
        for (int i = 0; i < question.options.length(); i++) {

            TextView ratingItem = new TextView(context);
            ratingItem.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rating_item_height, 1.0f));
            ratingItem.setText(emojis.get(i));
            ratingItem.setGravity(Gravity.CENTER);
            ratingItem.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, rating_item_text_size,  getResources().getDisplayMetrics()));
            ratingItem.setTextColor(OPTION_TEXT_COLOR);
            // With one option, that option is both first and last, and it gets the left-end
            // drawable since i == 0 is checked first.
            if(i == 0) {
                ratingItem.setBackground(UiHelper.getRoundedDrawable(getContext(), R.drawable.plotline_ratingitemleftbg, OPTION_BORDER_COLOR, 1, OPTION_BACKGROUND_COLOR));
            } else if(i == question.options.length() - 1) {
                ratingItem.setBackground(UiHelper.getRoundedDrawable(getContext(), R.drawable.plotline_ratingitemrightbg, OPTION_BORDER_COLOR, 1, OPTION_BACKGROUND_COLOR));
            } else {
                ratingItem.setBackground(UiHelper.getRoundedDrawable(getContext(), R.drawable.plotline_ratingitembg, OPTION_BORDER_COLOR, 1, OPTION_BACKGROUND_COLOR));
            }
            // Final copy of the index for the click lambda.
            final int rating = i;
            // Only the first tap posts a delayed answer, so one question reports one answer.
            ratingItem.setOnClickListener((View v) -> {
                if (answered) return;
                answered = true;
                if(rating == 0) {
                    // change background on click
                    ratingItem.setBackground(UiHelper.getRoundedDrawable(getContext(), R.drawable.plotline_ratingitemleftbgselected, OPTION_TEXT_COLOR, 1, OPTION_BACKGROUND_COLOR));
                } else if(rating == question.options.length() - 1) {
                    // change background on click
                    ratingItem.setBackground(UiHelper.getRoundedDrawable(getContext(), R.drawable.plotline_ratingitemrightbgselected, OPTION_TEXT_COLOR, 1, OPTION_BACKGROUND_COLOR));
                } else {
                    // change background on click
                    ratingItem.setBackground(UiHelper.getRoundedDrawable(getContext(), R.drawable.plotline_ratingitembgselected, OPTION_TEXT_COLOR, 1, OPTION_BACKGROUND_COLOR));
                }
                // new Handler() ties the post to the looper of the thread running the click
                // listener, the main thread, so onAnswer runs there after 500 ms; answered is
                // already set, so taps during the wait are ignored.
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    ArrayList<String> answers= new ArrayList<>();
                    // The answer is the option's position, not its smiley: tapping the third cell
                    // reports "2".
                    answers.add(String.valueOf(rating));
                    answerListener.onAnswer(question.questionType, questionIdx, false, answers);
                }, 500);
            });
            ll_ratings.addView(ratingItem);
        }
    }


}
