/*
 * Drives survey sheets (ModalDialog) from start to finish: the checkout study from the campaign
 * data with one question of each type, hand-built PROMPT questions that exercise the onAction
 * rules and their effects, the rating rows, and the mock study. Answers are given by clicking
 * children of the rating and option containers or, for PROMPT questions, by calling the sheet's
 * answerListener through answer. showsQuestion polls until a given text is on screen, and response
 * finds the study-response body that contains a fragment, so each answer is checked as the backend
 * received it.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import so.plotline.insights.Modal.ModalDialog;
import so.plotline.insights.Models.SurveyQuestion;

public class SurveyTest extends BackendTestBase {

    @Test
    public void checkoutStudyTakesEveryAnswerThenThanksAndClosesItself() throws Exception {
        startHost();
        Plotline.track("Checkout Clicked");
        // The study's 6 s delay passes in real time on a background thread.
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof ModalDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();
        // getStudyShown is true while the sheet is open and must turn false once it has closed.
        assertTrue(Plotline.getInstance().getStudyShown());

        // Child 7 of the rating row is sent as the answer 7.
        tap(sheet, R.id.ll_ratings, 7);                    // SCALE_NPS
        showsQuestion(sheet, "How was checking out today?");
        // A single tap on a smiley moves the sheet to the next question; child 1 is sent as 1.
        tap(sheet, R.id.ll_ratings, 1);                    // SMILEY_RATING
        showsQuestion(sheet, "How did you pay?");
        // The option at index 1 is sent by its id, opt_wallet, not by its label.
        tap(sheet, R.id.options_layout, 1);                // MCQ_SINGLE_CHOICE: Wallet
        showsQuestion(sheet, "What did you buy?");
        // Multiple choice takes both taps and then the finish button, whereas single choice moved
        // on after one tap.
        tap(sheet, R.id.options_layout, 0);                // MCQ_MULTIPLE_CHOICE: Books and Toys
        tap(sheet, R.id.options_layout, 1);
        sheet.findViewById(R.id.finish_button).performClick();
        showsQuestion(sheet, "What could we do better?");
        ((EditText) sheet.findViewById(R.id.open_text)).setText("Faster delivery");
        sheet.findViewById(R.id.finish_button).performClick();     // TEXT
        showsQuestion(sheet, "Would you rate us in the store?");
        sheet.findViewById(R.id.finish_button).performClick();     // PROMPT, whose SUBMIT rule ends

        // The last answer leads to the thank-you text rather than closing the sheet at once.
        runUntil(() -> sheet.findViewById(R.id.thank_you_screen_text) != null);
        assertEquals("Thanks, that helps us a lot!",
                ((TextView) sheet.findViewById(R.id.thank_you_screen_text)).getText().toString());
        // The sheet then closes by itself, with no further tap.
        runUntil(() -> !sheet.isShowing());
        assertFalse(Plotline.getInstance().getStudyShown());

        // One study-response per question, six in all.
        runUntil(() -> sent("study-response").size() == 6);
        String[][] expected = {{"q_nps", "[\"7\"]"}, {"q_smiley", "[\"1\"]"}, {"q_payment", "[\"opt_wallet\"]"},
                {"q_items", "[\"opt_books\",\"opt_toys\"]"}, {"q_text", "[\"Faster delivery\"]"}, {"q_prompt", "[\"SUBMIT\"]"}};
        // Only the sixth answer, the prompt, is sent with isCompleted true; each earlier one is
        // sent with false.
        for (int i = 0; i < expected.length; i++) {
            JSONObject answer = response("\"questionId\":\"" + expected[i][0] + "\"");
            assertEquals("study_checkout_feedback", answer.getString("studyId"));
            assertEquals(expected[i][1], answer.getJSONArray("answer").toString());
            assertEquals(i == 5, answer.getBoolean("isCompleted"));
        }
    }

    @Test
    public void skipLogicPicksTheNextQuestion() throws Exception {
        FragmentActivity activity = startHost();
        // Four PROMPT questions whose onAction rules are written with single quotes, which
        // org.json accepts.
        List<SurveyQuestion> questions = Arrays.asList(
                question("q0", "[{'action': 'a', 'effect': 'SKIP', 'target': 'q2', 'platform': 'ANDROID'},"
                        + "{'action': 'b', 'effect': 'SKIP', 'target': 'nope', 'platform': 'ANDROID'},"
                        + "{'action': 'c', 'effect': 'REDIRECT', 'target': 'https://example.com', 'platform': 'IOS'},"
                        + "{'action': 'd', 'effect': 'SKIP', 'target': 'q3', 'platform': 'ANDROID'}]"),
                question("q1", "[{'action': 'SUBMIT', 'effect': 'END', 'platform': 'ANDROID'}]"),
                question("q2", "[]"),
                question("q3", "[]"));
        ModalDialog sheet = ModalDialog.create(activity, "study_rules", questions, false, "", false);
        sheet.show();
        showsQuestion(sheet, "q0");

        answer(sheet, 0, "a");          // SKIP to its target
        showsQuestion(sheet, "q2");
        // The index argument picks the question whose rules apply and from which the next question
        // is counted, so with index 0 an unmatched answer leads to q1, whatever is on screen.
        answer(sheet, 0, "c");          // REDIRECT for another platform: ignored, the next question
        showsQuestion(sheet, "q1");
        // Rules a and d both match, and d comes later in q0's rules, so q3 is shown even though a
        // is the later answer.
        answer(sheet, 0, "d", "a");     // two rules match: the later one wins
        showsQuestion(sheet, "q3");
        answer(sheet, 0, "b");          // SKIP to an unknown id: the next question
        showsQuestion(sheet, "q1");
        answer(sheet, 1, "anything");   // SUBMIT rule on any answer: END, no thank-you screen
        assertFalse(sheet.isShowing());

        // Five answers were sent, and only the one for q1, whose rule ended the survey, is marked
        // completed.
        runUntil(() -> sent("study-response").size() == 5);
        for (String body : sent("study-response")) {
            assertEquals(body.contains("\"q1\""), new JSONObject(body).getBoolean("isCompleted"));
        }
    }

    @Test
    public void skipLogicEffectsTrackIdentifyAndRedirect() throws Exception {
        FragmentActivity activity = startHost();
        List<SurveyQuestion> questions = Arrays.asList(
                question("q0", "[{'action': 'card', 'effect': 'TRACK_EVENT', 'target': '{\"eventName\": \"Paid By Card\"}', 'platform': 'ANDROID'},"
                        + "{'action': 'gift', 'effect': 'IDENTIFY_USER', 'target': '{\"buysGifts\": \"yes\"}', 'platform': 'ANDROID'},"
                        + "{'action': 'rate', 'effect': 'REDIRECT', 'target': 'https://example.com/rate', 'platform': 'ANDROID'}]"),
                question("q1", "[]"));
        ModalDialog sheet = ModalDialog.create(activity, "study_effects", questions, true, "Thanks", false);
        sheet.show();

        // TRACK_EVENT does not end the survey: the sheet moves on to q1, and Paid By Card is
        // counted as a tracked event.
        answer(sheet, 0, "card");
        showsQuestion(sheet, "q1");
        runUntil(() -> countOf("Paid By Card") == 1);
        answer(sheet, 0, "gift");
        // IDENTIFY_USER sends its attributes through update-attributes.
        runUntil(() -> wasSent("update-attributes", "buysGifts"));

        answer(sheet, 0, "rate");       // opens the link instead of the thank-you screen
        assertFalse(sheet.isShowing());
        // Robolectric's shadow records the started intent, so the redirect is checked without
        // opening a browser.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/rate", opened.getDataString());
        runUntil(() -> sent("study-response").size() == 3);
        // The answer that caused the redirect is the one marked completed.
        assertTrue(response("[\"rate\"]").getBoolean("isCompleted"));
    }

    @Test
    public void ratingsAnswerOnceAndKeepEachSmileyOnItsOption() throws Exception {
        FragmentActivity activity = startHost();
        List<SurveyQuestion> questions = Arrays.asList(
                new SurveyQuestion("q_nps", "SCALE_NPS", "q_nps", "", new JSONArray(), new JSONArray(), "", "", 0, 10, "", "", false, 0),
                new SurveyQuestion("q_smiley", "SMILEY_RATING", "q_smiley", "",
                        new JSONArray("[{'smiley': 'sad'}, {}, {'smiley': 'glad'}]"), new JSONArray(), "", "", 0, 2, "", "", false, 0));
        ModalDialog sheet = ModalDialog.create(activity, "study_ratings", questions, false, "", false);
        sheet.show();

        tap(sheet, R.id.ll_ratings, 7);         // two cells before the answer goes: the first counts
        tap(sheet, R.id.ll_ratings, 8);
        showsQuestion(sheet, "q_smiley");
        ViewGroup smileys = sheet.findViewById(R.id.ll_ratings);
        // The option without a smiley key shows an empty label.
        assertEquals("", ((TextView) smileys.getChildAt(1)).getText().toString());      // an option with no smiley
        assertEquals("glad", ((TextView) smileys.getChildAt(2)).getText().toString());
        tap(sheet, R.id.ll_ratings, 2);         // one cell twice
        tap(sheet, R.id.ll_ratings, 2);
        runUntil(() -> !sheet.isShowing());

        Plotline.track("After Ratings");        // a later request, so anything sent before it has arrived
        runUntil(() -> wasSent("track-event", "After Ratings"));
        // Exactly two responses: the second NPS tap and the repeated smiley tap add nothing.
        assertEquals(2, sent("study-response").size());
        assertEquals("[\"7\"]", response("q_nps").getJSONArray("answer").toString());
        // Smiley child 2 is sent as 2.
        assertEquals("[\"2\"]", response("q_smiley").getJSONArray("answer").toString());
    }

    @Test
    public void mockStudyOpensAndCloseSendsNothing() {
        FragmentActivity activity = startHost();
        Plotline.showMockStudy(activity);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet is checked right after the call with no wait, so the mock study is shown
        // synchronously.
        assertTrue(sheet instanceof ModalDialog && sheet.isShowing());
        showsQuestion(sheet, "What is the fastest way to get user inputs?");
        // The mock question offers four options.
        assertEquals(4, ((ViewGroup) sheet.findViewById(R.id.options_layout)).getChildCount());

        sheet.findViewById(R.id.close_button).performClick();
        runUntil(() -> !sheet.isShowing());
        Plotline.track("After Close");      // a later request, so anything sent before it has arrived
        runUntil(() -> wasSent("track-event", "After Close"));
        // Closing without answering sends no study-response at all.
        assertTrue(sent("study-response").isEmpty());
    }

    /**
     * Parses and returns the first study-response body that contains the fragment, or throws an
     * AssertionError naming the fragment when none does.
     */
    private JSONObject response(String part) throws Exception {
        for (String body : sent("study-response")) {
            if (body.contains(part)) return new JSONObject(body);
        }
        throw new AssertionError("no answer with " + part);
    }

    private static SurveyQuestion question(String id, String onAction) throws Exception {
        // The id is also used as the question text, which lets showsQuestion find each question by
        // its id.
        return new SurveyQuestion(id, "PROMPT", id, "", new JSONArray(), new JSONArray(onAction),
                "OK", "", 0, 0, "", "", false, 0);
    }

    private static void answer(ModalDialog sheet, int index, String... answers) {
        // Calls the listener directly as a PROMPT answer, with no view clicked, passing the
        // answers as a mutable list.
        sheet.answerListener.onAnswer("PROMPT", index, false, new ArrayList<>(Arrays.asList(answers)));
    }

    private void tap(Dialog sheet, int containerId, int child) {
        ((ViewGroup) sheet.findViewById(containerId)).getChildAt(child).performClick();
    }

    private void showsQuestion(Dialog sheet, String text) {
        // Polls because the next question is drawn after the answer is handled; the null check
        // covers moments when no question text view is present.
        runUntil(() -> sheet.findViewById(R.id.question_text) != null
                && text.equals(((TextView) sheet.findViewById(R.id.question_text)).getText().toString()));
    }
}
