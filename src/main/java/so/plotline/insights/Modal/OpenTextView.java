/*
 * Builds the free-text question screen. The constructor inflates the layout and colors the
 * background, title, description and progress bar. It styles the EditText with a rounded bordered
 * background and uses the question's placeholder as the hint. Tapping finish sends a one-element
 * list holding whatever text is in the field at that moment, flagged false. The close button sends
 * an empty list flagged true; both go to the same AnswerListener with this question's type and
 * index.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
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

public class OpenTextView extends LinearLayout {
    public AnswerListener answerListener;
    public Integer questionIndex;
    public SurveyQuestion question;

    /**
     * The question is looked up once by questionIndex; an index outside questions throws here.
     */
    public OpenTextView(Context context, Integer questionIndex, final List<SurveyQuestion> questions, AnswerListener answerListener, Boolean hidePlotline) {
        super(context);
        this.answerListener = answerListener;
        this.questionIndex = questionIndex;
        question = questions.get(questionIndex);

        inflate(getContext(), R.layout.plotline_open_text_layout, this);
        final LinearLayout layout = findViewById(R.id.open_text_layout);
        int bgColor = UiHelper.getColor(getContext(), UiHelper.BACKGROUND, R.color.plotline_background);
        layout.setBackgroundColor(bgColor);
        ImageView closeBtn = findViewById(R.id.close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close reports no answers and true, so the listener can separate a dismissal from
                // a submit.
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
        // Hidden only for an exact empty string; whitespace-only text is still shown.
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

        // Example: 5 questions at index 4 give 5*100/6 = 83 after integer division, so even the
        // last question leaves part of the bar empty.
        progressBar.setProgress((questionIndex + 1) * 100 / (questions.size() + 1));

        TextView plotlineText = findViewById(R.id.plotline);
        plotlineText.setTextColor(descColor);
        if (hidePlotline) {
            plotlineText.setVisibility(GONE);
        }

        final EditText openText = findViewById(R.id.open_text);
        openText.setHint(question.textPlaceholder);
        int optionBorderColor = UiHelper.getColor(getContext(), UiHelper.OPTION_BORDER, R.color.plotline_option_border);
        int optionBackgroundColor = UiHelper.getColor(getContext(), UiHelper.OPTION_BACKGROUND, R.color.plotline_option_background);
        int optionTextColor = UiHelper.getColor(getContext(), UiHelper.OPTION_TEXT, R.color.plotline_option_text);
        // The rounded background takes the option border color at width 1 and the option
        // background color as its fill.
        Drawable inputBackground = UiHelper.getRoundedDrawable(getContext(), R.drawable.plotline_textbg, optionBorderColor, 1, optionBackgroundColor);
        openText.setBackground(inputBackground);
        // The hint uses the description color while typed text uses the option text color, keeping
        // the placeholder visually distinct.
        openText.setHintTextColor(descColor);
        openText.setTextColor(optionTextColor);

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
                // Text is read when the button is tapped, not tracked while typing. The list
                // always has one entry, so an empty field is submitted as a single empty string
                // rather than as an empty list.
                ArrayList<String> answers = new ArrayList<>();
                answers.add(openText.getText().toString());
                answerListener.onAnswer(question.questionType, questionIndex, false, answers);
            }
        });
    }
}
