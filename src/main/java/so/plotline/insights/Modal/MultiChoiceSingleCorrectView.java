/*
 * Builds the screen for a question where one option is chosen. Like the multi-select view, it
 * parses question.options into a list, inflates and colors its layout and sets the progress bar.
 * It has no finish button: each SingleChoiceOptionView gets a callback that reports a one-element
 * list with that option's id through the AnswerListener, flagged false. The close button instead
 * reports an empty list flagged true.
 */
package so.plotline.insights.Modal;

import android.content.Context;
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
import so.plotline.insights.OptionModals.SingleChoiceOptionView;
import so.plotline.insights.R;

public class MultiChoiceSingleCorrectView extends LinearLayout {
    public AnswerListener answerListener;
    public Integer questionIndex;
    public SurveyQuestion question;
    /**
     * Parsed option objects; entries that are not JSON objects are dropped after their stack trace
     * is printed.
     */
    public List<JSONObject> options;

    public MultiChoiceSingleCorrectView(final Context context, Integer questionIndex, final List<SurveyQuestion> questions, AnswerListener answerListener, Boolean hidePlotline) {
        super(context);
        this.answerListener = answerListener;
        this.questionIndex = questionIndex;
        // Throws before inflation if questionIndex is outside questions.
        question = questions.get(questionIndex);
        options = new ArrayList<>();
        for (int i = 0; i < question.options.length(); i++) {
            try {
                options.add(question.options.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        inflate(getContext(), R.layout.plotline_multi_choice_single_correct_layout, this);
        final LinearLayout layout = findViewById(R.id.plotline_multi_choice_single_correct_layout);
        int bgColor = UiHelper.getColor(getContext(), UiHelper.BACKGROUND, R.color.plotline_background);
        layout.setBackgroundColor(bgColor);
        ImageView closeBtn = findViewById(R.id.close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissal sends true with no answers, unlike the false flag sent when an option
                // is picked.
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
        // An empty description hides the text view so it takes no space; any other value is shown.
        if (question.description.equals("")) {
            descriptionText.setVisibility(GONE);
        } else {
            descriptionText.setText(question.description);
        }

        TextView plotlineText = findViewById(R.id.plotline);
        plotlineText.setTextColor(descColor);
        if (hidePlotline) {
            plotlineText.setVisibility(GONE);
        }

        for(JSONObject option: options) {
            try {
                // selecting an option submits it as the answer right away
                SingleChoiceOptionView optionView = new SingleChoiceOptionView(context, option.getString("optionId"), option.getString("optionText"), optionId -> {
                    final List<String> answers = new ArrayList<String>();
                    answers.add(optionId);
                    answerListener.onAnswer(question.questionType, questionIndex, false, answers);
                });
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

        // Same progress rule as the other question views: index 1 of 4 questions gives 2*100/5 =
        // 40, and the last index, 3, gives 4*100/5 = 80.
        progressBar.setProgress((questionIndex + 1) * 100 / (questions.size() + 1));

    }
}
