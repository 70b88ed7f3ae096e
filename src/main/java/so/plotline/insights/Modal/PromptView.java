/*
 * Builds a screen that shows a message with a single button rather than asking for input. The
 * constructor inflates and colors the layout, shows the question and optional description, sets
 * the progress bar and hides the branding label when asked. The finish button reports a fixed
 * "SUBMIT" value as the answer, flagged false. The close button reports an empty list flagged
 * true, and both go through the AnswerListener with this question's type and index.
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

import so.plotline.insights.Helpers.UiHelper;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.SurveyQuestion;
import so.plotline.insights.R;

public class PromptView extends LinearLayout {
    public AnswerListener answerListener;
    public Integer questionIndex;
    public SurveyQuestion question;

    public PromptView(Context context, Integer questionIndex, final List<SurveyQuestion> questions, AnswerListener answerListener, Boolean hidePlotline) {
        super(context);
        this.answerListener = answerListener;
        this.questionIndex = questionIndex;
        // questions is read only here and for its size in the progress value; the view keeps just
        // this one question.
        question = questions.get(questionIndex);

        inflate(getContext(), R.layout.plotline_prompt_layout, this);
        final LinearLayout layout = findViewById(R.id.prompt_layout);
        int bgColor = UiHelper.getColor(getContext(), UiHelper.BACKGROUND, R.color.plotline_background);
        layout.setBackgroundColor(bgColor);
        ImageView closeBtn = findViewById(R.id.close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // true with an empty list marks a dismissal, the opposite of the submit below.
                answerListener.onAnswer(question.questionType, questionIndex, true, new ArrayList<String>());
            }
        });
        int descColor = UiHelper.getColor(getContext(), UiHelper.DESCRIPTION, R.color.plotline_description);
        closeBtn.setImageDrawable(UiHelper.getTintedDrawable(getContext(), R.drawable.plotline_ic_close, descColor));

        final TextView questionText = findViewById(R.id.question_text);
        int titleColor = UiHelper.getColor(getContext(), UiHelper.TITLE, R.color.plotline_title);
        questionText.setTextColor(titleColor);
        questionText.setText(question.question);

        final TextView descriptionText = findViewById(R.id.description_text);
        descriptionText.setTextColor(descColor);
        // Only an exact empty string hides the description line.
        if (question.description.equals("") ) {
            descriptionText.setVisibility(GONE);
        } else {
            descriptionText.setText(question.description);
        }

        ProgressBar progressBar = findViewById(R.id.progressbar);

        int progressColor = UiHelper.getColor(getContext(), UiHelper.PROGRESS_VALUE, R.color.plotline_progress_value);
        int backgroundColor = UiHelper.getColor(getContext(), UiHelper.PROGRESS_BACKGROUND, R.color.plotline_progress_background);
        UiHelper.setProgressTint(progressBar, progressColor);
        UiHelper.setProgressBackgroundTint(progressBar, backgroundColor);

        // For a single-question survey at index 0 this is 1*100/2 = 50.
        progressBar.setProgress((questionIndex + 1) * 100 / (questions.size() + 1));

        TextView plotlineText = findViewById(R.id.plotline);
        plotlineText.setTextColor(descColor);
        if (hidePlotline) {
            plotlineText.setVisibility(GONE);
        }

        TextView finishButton = findViewById(R.id.finish_button);
        int buttonColor = UiHelper.getColor(getContext(), UiHelper.BUTTON_BACKGROUND, R.color.plotline_button_background);
        Drawable drawable = UiHelper.getTintedDrawable(getContext(), R.drawable.plotline_button_black, buttonColor);
        finishButton.setBackground(drawable);
        finishButton.setTextColor(UiHelper.getColor(getContext(), UiHelper.BUTTON_TEXT, R.color.plotline_button_text));
        // The button label comes from the question's buttonText, so the same layout serves any
        // prompt.
        finishButton.setText(question.buttonText);
        finishButton.setVisibility(VISIBLE);

        finishButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final List<String> answer = new ArrayList<String>();
                // With no input to collect, the answer is the constant "SUBMIT" in a one-element
                // list, sent each time the button is tapped.
                answer.add("SUBMIT");
                answerListener.onAnswer(question.questionType, questionIndex, false, answer);
            }
        });
    }
}
