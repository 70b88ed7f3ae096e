/*
 * Receives a question's type and index, whether it was dismissed, and its answers.
 */
package so.plotline.insights.Listeners;

import java.util.List;

public interface AnswerListener {
    void onAnswer(String questionType, Integer questionIndex, boolean dismissed, List<String> answers);
}
