/*
 * Builds the view for one numeric rating question. It inflates a shared rating layout, colours the
 * header, description, progress bar and footer from UiHelper colours, then adds one tappable cell
 * for each number from scaleRangeStart to scaleRangeEnd inclusive. A tap on a cell or on the close
 * button sets answered, so at most one of them ever reaches answerListener.onAnswer. A cell tap
 * first redraws that cell as selected and reports the number half a second later, while the close
 * button reports at once. When the question is coloured and the scale is exactly 0 to 10, cells
 * are filled with band colours instead of the option colours.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.Color;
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

import so.plotline.insights.Helpers.UiHelper;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.SurveyQuestion;
import so.plotline.insights.R;

public class NumericRatingView extends LinearLayout {

    /**
     * The entry of the passed list at the constructor's index; its scale range, labels, colour
     * flags and questionType drive every cell and answer.
     */
    public SurveyQuestion question;
    public AnswerListener answerListener;
    public Integer questionIndex;
    /**
     * Set by the first tap on a cell or the close button; later taps report nothing.
     */
    public boolean answered = false;

    /**
     * questionIdx must be a valid index into mQuestions, or get throws before anything is
     * inflated. question.description, lowLabel and highLabel must be non-null, since each is
     * compared with equals(""). Every view found with findViewById comes from
     * plotline_rating_layout, so inflate must run before those lookups.
     */
    public NumericRatingView(final Context context, final Integer questionIdx, List<SurveyQuestion> mQuestions, final AnswerListener answerListener, Boolean hidePlotline) {
        super(context);
        this.answerListener = answerListener;
        questionIndex = questionIdx;
        question = mQuestions.get(questionIdx);
        inflate(getContext(), R.layout.plotline_rating_layout, this);

        // Header
        LinearLayout ratingLayout = findViewById(R.id.rating_layout);
        // Kept in a local because the coloured 0 to 10 scale reuses it below when it draws its
        // cells.
        final int LAYOUT_BACKGROUND_COLOR = UiHelper.getColor(getContext(), UiHelper.BACKGROUND, R.color.plotline_background);
        ratingLayout.setBackgroundColor(LAYOUT_BACKGROUND_COLOR);
        
        ImageView closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener((View v) -> {
            if (answered) return;
            answered = true;
            // Passing true with an empty list marks a close; cell taps pass false and one choice.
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
        // Integer division over one more than the question count, so this view never fills the
        // bar: with 3 questions, index 0 gives 100*1/4 = 25 and the last index 2 gives 300/4 = 75.
        progressbar.setProgress(100 * (questionIdx + 1) / (mQuestions.size() + 1));

        // Footer
        TextView plotline = findViewById(R.id.plotline);
        plotline.setTextColor(DESCRIPTION_COLOR);
        if (hidePlotline) plotline.setVisibility(GONE);
        LinearLayout ll_ratings = findViewById(R.id.ll_ratings);
        LinearLayout ll_label = findViewById(R.id.ll_label);
        TextView txt_low = findViewById(R.id.low_label);
        TextView txt_high = findViewById(R.id.high_label);
        final int OPTION_TEXT_COLOR = UiHelper.getColor(getContext(), UiHelper.OPTION_TEXT, R.color.plotline_option_text);
        final int OPTION_BORDER_COLOR = UiHelper.getColor(getContext(), UiHelper.OPTION_BORDER, R.color.plotline_option_border);
        final int OPTION_BACKGROUND_COLOR = UiHelper.getColor(getContext(), UiHelper.OPTION_BACKGROUND, R.color.plotline_option_background);
        txt_low.setTextColor(OPTION_TEXT_COLOR);
        txt_high.setTextColor(OPTION_TEXT_COLOR);
        // The label row is shown only when both labels are non-empty; one empty label hides both.
        if (question.lowLabel.equals("") || question.highLabel.equals("")) {
            ll_label.setVisibility(GONE);
        }
        else {
            txt_low.setText(question.lowLabel);
            txt_high.setText(question.highLabel);
        }

        // Convert dp i.e., 60 dp to equivalent pixels
        int rating_item_height = (int) ((60 * context.getResources().getDisplayMetrics().density) + 0.5f);
        int rating_item_text_size = 5;

        // The band colouring applies only to an exact 0 to 10 scale; any other range with
        // isColored set still gets the plain option colours.
        final boolean isColoredNPS = (question.isColored && question.scaleRangeStart == 0 && question.scaleRangeEnd == 10);

        // Inclusive bounds: a 1 to 5 scale makes five cells, and a start above the end makes none.
        for (int i = question.scaleRangeStart; i <= question.scaleRangeEnd; i++) {

            TextView ratingItem = new TextView(context);
            // Weight 1 on every cell splits the row's leftover width evenly among them.
            ratingItem.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rating_item_height, 1.0f));
            ratingItem.setText(String.valueOf(i));
            ratingItem.setTextColor(OPTION_TEXT_COLOR);
            ratingItem.setGravity(Gravity.CENTER);
            ratingItem.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, rating_item_text_size,  getResources().getDisplayMetrics()));

            // The first number takes the left-end drawable and the last takes the right-end one;
            // if start equals end, the single cell gets the left-end drawable because that branch
            // is checked first.
            if(i == question.scaleRangeStart) {
                ratingItem.setBackground(UiHelper.getRoundedDrawable(getContext(), R.drawable.plotline_ratingitemleftbg, OPTION_BORDER_COLOR, 1, OPTION_BACKGROUND_COLOR));
            } else if(i == question.scaleRangeEnd) {
                ratingItem.setBackground(UiHelper.getRoundedDrawable(getContext(), R.drawable.plotline_ratingitemrightbg, OPTION_BORDER_COLOR, 1, OPTION_BACKGROUND_COLOR));
            } else {
                ratingItem.setBackground(UiHelper.getRoundedDrawable(getContext(), R.drawable.plotline_ratingitembg, OPTION_BORDER_COLOR, 1, OPTION_BACKGROUND_COLOR));
            }

            if (isColoredNPS) {
                ratingItem.setTextColor(Color.WHITE);
                ratingItem.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6, getResources().getDisplayMetrics()));
                int BACKGROUND_COLOR;
                // Bands: 0 to 6 detractor, 7 and 8 passive, 9 and 10 promoter. Color.parseColor
                // throws IllegalArgumentException on a string it cannot read, which aborts this
                // constructor.
                if (i <= 6) {
                    BACKGROUND_COLOR = Color.parseColor(question.detractorColor);
                } else if (i <= 8) {
                    BACKGROUND_COLOR = Color.parseColor(question.passiveColor);
                } else {
                    BACKGROUND_COLOR = Color.parseColor(question.promoterColor);
                }

                int ITEM_BACKGROUND = R.drawable.plotline_ratingitembg;
                if(i == question.scaleRangeStart) {
                    ITEM_BACKGROUND = R.drawable.plotline_ratingitemleftbg;
                } else if(i == question.scaleRangeEnd) {
                    ITEM_BACKGROUND = R.drawable.plotline_ratingitemrightbg;
                }
                // Where plain cells pass OPTION_BORDER_COLOR, coloured cells pass the layout
                // background colour, and the band colour takes the place of the option background.
                ratingItem.setBackground(UiHelper.getRoundedDrawable(getContext(), ITEM_BACKGROUND, LAYOUT_BACKGROUND_COLOR, 1, BACKGROUND_COLOR));
            }

            // Copied to a final local because the click lambda cannot capture the loop variable.
            final int rating = i;
            // Only the first tap schedules an answer, so one question reports one answer.
            ratingItem.setOnClickListener((View v) -> {
                if (answered) return;
                answered = true;
                // Show the selection for 500 ms before reporting the answer
                if(rating == question.scaleRangeStart) {
                    // change background on click
                    ratingItem.setBackground(UiHelper.getRoundedDrawable(getContext(), R.drawable.plotline_ratingitemleftbgselected, OPTION_TEXT_COLOR, 1, OPTION_BACKGROUND_COLOR));
                } else if(rating == question.scaleRangeEnd) {
                    // change background on click
                    ratingItem.setBackground(UiHelper.getRoundedDrawable(getContext(), R.drawable.plotline_ratingitemrightbgselected, OPTION_TEXT_COLOR, 1, OPTION_BACKGROUND_COLOR));
                } else {
                    // change background on click
                    ratingItem.setBackground(UiHelper.getRoundedDrawable(getContext(), R.drawable.plotline_ratingitembgselected, OPTION_TEXT_COLOR, 1, OPTION_BACKGROUND_COLOR));
                }

                if (isColoredNPS) {
                    int BACKGROUND_COLOR;
                    // Same banding as when the cell was built, recomputed from the captured rating
                    // inside the listener.
                    if (rating <= 6) {
                        BACKGROUND_COLOR = Color.parseColor(question.detractorColor);
                    } else if (rating <= 8) {
                        BACKGROUND_COLOR = Color.parseColor(question.passiveColor);
                    } else {
                        BACKGROUND_COLOR = Color.parseColor(question.promoterColor);
                    }

                    int ITEM_BACKGROUND = R.drawable.plotline_ratingitembg;
                    if(rating == question.scaleRangeStart) {
                        ITEM_BACKGROUND = R.drawable.plotline_ratingitemleftbg;
                    } else if(rating == question.scaleRangeEnd) {
                        ITEM_BACKGROUND = R.drawable.plotline_ratingitemrightbg;
                    }
                    // This replaces the selected drawable set just above, so in the coloured scale
                    // a chosen cell shows the band colour in both colour arguments, where
                    // unselected cells pass the layout background in the first.
                    ratingItem.setBackground(UiHelper.getRoundedDrawable(getContext(), ITEM_BACKGROUND, BACKGROUND_COLOR, 1, BACKGROUND_COLOR));
                }

                // new Handler() binds to the looper of the calling thread, which for a click
                // listener is the main thread, so onAnswer also runs there; answered is already
                // set, so taps during the wait are ignored.
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    ArrayList<String> choices = new ArrayList<>();
                    // The reported choice is the number shown on the cell, e.g. "7" for the eighth
                    // cell of a 0 to 10 scale.
                    choices.add(String.valueOf(rating));
                    answerListener.onAnswer(question.questionType, questionIdx, false, choices);
                }, 500);
            });
            ll_ratings.addView(ratingItem);
        }
    }

}
