/*
 * Builds the survey screen for a question that accepts several selected options. The constructor
 * copies the question's JSON options into a list, inflates the layout, styles it with colors from
 * UiHelper, adds one OptionView per option and sets the progress bar. Nothing is reported until a
 * button is tapped. The close button sends an empty answer list flagged true. The finish button
 * collects the ids of every selected OptionView, in display order, and sends them flagged false
 * through the AnswerListener.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.UiHelper;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.SurveyQuestion;
import so.plotline.insights.OptionModals.OptionView;
import so.plotline.insights.R;

public class MultiChoiceMultiCorrectView extends LinearLayout {
    public AnswerListener answerListener;
    public Integer questionIndex;
    public SurveyQuestion question;
    /**
     * Option objects parsed from question.options; it holds only the entries that were readable
     * JSON objects.
     */
    public List<JSONObject> options;

    /**
     * questionIndex must be a valid position in questions; questions.get throws for any other
     * value before any view is built.
     */
    public MultiChoiceMultiCorrectView(final Context context, Integer questionIndex, final List<SurveyQuestion> questions, AnswerListener answerListener, Boolean hidePlotline) {
        super(context);
        this.answerListener = answerListener;
        this.questionIndex = questionIndex;
        question = questions.get(questionIndex);
        options = new ArrayList<>();
        // An entry that is not a JSON object only prints a stack trace and is left out, so options
        // can be shorter than question.options.
        for (int i = 0; i < question.options.length(); i++) {
            try {
                options.add(question.options.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        inflate(getContext(), R.layout.plotline_multi_choice_multi_correct_layout, this);
        final LinearLayout layout = findViewById(R.id.plotline_multi_choice_multi_correct_layout);
        int bgColor = UiHelper.getColor(getContext(), UiHelper.BACKGROUND, R.color.plotline_background);
        layout.setBackgroundColor(bgColor);
        ImageView closeBtn = findViewById(R.id.close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close path reports the same question type and index as a submit, but with
                // true and an empty list, so the listener can tell a dismissal from an answer.
                answerListener.onAnswer(question.questionType, questionIndex, true, new ArrayList<String>());
            }
        });
        int descColor = UiHelper.getColor(getContext(), UiHelper.DESCRIPTION, R.color.plotline_description);
        closeBtn.setImageDrawable(UiHelper.getTintedDrawable(getContext(), R.drawable.plotline_ic_close, descColor));

        final LinearLayout optionsLayout = findViewById(R.id.options_layout);
        final TextView questionText = findViewById(R.id.question_text);
        int titleColor = UiHelper.getColor(getContext(), UiHelper.TITLE, R.color.plotline_title);
        questionText.setTextColor(titleColor);
        questionText.setText(question.question);

        final TextView descriptionText = findViewById(R.id.description_text);
        descriptionText.setTextColor(descColor);
        // Only an exact empty string hides the description; any other value, even whitespace, is
        // shown.
        if (question.description.equals("") ) {
            descriptionText.setVisibility(GONE);
        } else {
            descriptionText.setText(question.description);
        }

        // Options lacking an optionId or optionText string are skipped the same way, so the list
        // on screen can be shorter than options.
        for(JSONObject option: options) {
            try {
                OptionView optionView = new OptionView(context, option.getString("optionId"), option.getString("optionText"));
                optionsLayout.addView(optionView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ProgressBar progressBar = findViewById(R.id.progressbar);
        int progressColor = UiHelper.getColor(getContext(), UiHelper.PROGRESS_VALUE, R.color.plotline_progress_value);
        int backgroundColor = UiHelper.getColor(getContext(), UiHelper.PROGRESS_BACKGROUND, R.color.plotline_progress_background);
        UiHelper.setProgressTint(progressBar, progressColor);
        UiHelper.setProgressBackgroundTint(progressBar, backgroundColor);

        // The denominator counts one step past the last question, so the bar never fills: with 3
        // questions, index 0 gives 1*100/4 = 25 and index 2 gives 3*100/4 = 75. Integer division
        // truncates, so index 0 of 2 questions gives 100/3 = 33.
        progressBar.setProgress((questionIndex + 1) * 100 / (questions.size() + 1));

        TextView plotlineText = findViewById(R.id.plotline);
        plotlineText.setTextColor(descColor);
        // hidePlotline is unboxed here, so the label is hidden only when it is true.
        if (hidePlotline) {
            plotlineText.setVisibility(GONE);
        }

        TextView finishButton = findViewById(R.id.finish_button);
        int buttonColor = UiHelper.getColor(getContext(), UiHelper.BUTTON_BACKGROUND, R.color.plotline_button_background);
        Drawable drawable = UiHelper.getTintedDrawable(getContext(), R.drawable.plotline_button_black, buttonColor);
        finishButton.setBackground(drawable);
        finishButton.setTextColor(UiHelper.getColor(getContext(), UiHelper.BUTTON_TEXT, R.color.plotline_button_text));
        finishButton.setText(question.buttonText);
        finishButton.setVisibility(VISIBLE);

        finishButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final List<String> answers = new ArrayList<String>();
                // Selection is read from the views at tap time rather than from stored state. Each
                // child is cast to OptionView, so the options layout is expected to hold nothing
                // else. Selecting none still submits, with an empty list and false.
                for (int i = 0; i < optionsLayout.getChildCount(); i++) {
                    OptionView optionView = (OptionView)optionsLayout.getChildAt(i);
                    if (optionView.isSelected()) {
                        answers.add(optionView.getOptionId());
                    }
                }
                answerListener.onAnswer(question.questionType, questionIndex, false, answers);
            }
        });
    }
}
