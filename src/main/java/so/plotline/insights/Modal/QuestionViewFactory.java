/*
 * Picks and builds the question view that matches a question's type string. The constructor
 * switches on questionType and stores one of six LinearLayout subclasses in view, each given the
 * same arguments; getView returns it. view stays null for a null list, a null question or a type
 * no case matches, so callers must check getView for null.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.List;

import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.SurveyQuestion;

public class QuestionViewFactory {
    public LinearLayout view;

    public QuestionViewFactory(Context context, Integer questionIndex, final List<SurveyQuestion> questions, AnswerListener answerListener, Boolean hidePlotline) {
        // The guard returns before any view is built; questionIndex must still be in range, since
        // get throws otherwise.
        if (questions == null || questions.get(questionIndex) == null) {
            return;
        }

        String type = questions.get(questionIndex).questionType;
        switch(type) {
            case "SCALE_NPS":
                view = new NumericRatingView(context, questionIndex, questions, answerListener, hidePlotline);
                break;
            case "MCQ_MULTIPLE_CHOICE":
                view = new MultiChoiceMultiCorrectView(context, questionIndex, questions, answerListener, hidePlotline);
                break;
            case "MCQ_SINGLE_CHOICE":
                view = new MultiChoiceSingleCorrectView(context, questionIndex, questions, answerListener, hidePlotline);
                break;
            case "SMILEY_RATING":
                view = new SmileyRatingView(context, questionIndex, questions, answerListener, hidePlotline);
                break;
            case "TEXT":
                view = new OpenTextView(context, questionIndex, questions, answerListener, hidePlotline);
                break;
            case "PROMPT":
                view = new PromptView(context, questionIndex, questions, answerListener, hidePlotline);
                break;
            // Unknown types leave view null rather than failing.
            default:
                break;
        }
    }

    /**
     * The no-argument constructor leaves view null until it is assigned.
     */
    public QuestionViewFactory() {

    }

    public LinearLayout getView() {
        return view;
    }
}
