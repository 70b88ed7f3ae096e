/*
 * Shows a survey as a bottom-sheet dialog, one question at a time. `create` builds the dialog, and
 * `populate` stores the study settings and then calls `showQuestion`. `showQuestion` builds one
 * answer listener and adds the first question's view. Each answer runs that question's skipLogic
 * rules to pick the next index, or to identify the user, track an event or redirect to a URI. The
 * answer is then sent through `InsightsApi` with a flag saying whether it ends the survey. Finally
 * the listener swaps in the next question, shows the thank-you screen, or dismisses; every
 * dismissal clears Plotline's study-shown flag.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.Models.SurveyQuestion;
import so.plotline.insights.Network.InsightsApi;
import so.plotline.insights.Helpers.UiHelper;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

public class ModalDialog extends BottomSheetDialog {

    public String studyId;
    public List<SurveyQuestion> questions;
    public QuestionViewFactory currentView;
    public AnswerListener answerListener;
    /**
     * Read once the survey runs past its last question: true replaces the question view with a
     * ThankYouLayout, false closes the dialog.
     */
    public Boolean showThankYouScreen;
    public String thankYouScreenText;
    /**
     * Passed unchanged to every question view and to the thank-you screen.
     */
    public Boolean hidePlotline;

    /**
     * The constructor must run before `populate`, because `showQuestion` finds its views in the
     * layout that the constructor sets as content.
     */
    public static ModalDialog create(Context context, String studyId, List<SurveyQuestion> questions, Boolean showThankYouScreen, String thankYouScreenText, Boolean hidePlotline) {
        ModalDialog modal = new ModalDialog(context);
        modal.populate(studyId, questions, showThankYouScreen, thankYouScreenText, hidePlotline);
        return modal;
    }

    /**
     * Inflates the dialog layout without a parent and makes it the content view. The dismiss
     * listener clears Plotline's study-shown flag on every close, whichever path triggers it.
     */
    public ModalDialog(@NonNull final Context context) {
        super(context, R.style.plotline_modal);
        View view = LayoutInflater.from(context).inflate(R.layout.plotline_dialog_layout, null);
        setContentView(view);

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Plotline.getInstance().setStudyShown(false);
            }
        });
    }

    /**
     * Replaces all survey state and rebuilds the views through `showQuestion`, so this must run
     * after the content view exists.
     */
    public void populate(String studyId, List<SurveyQuestion> questions, Boolean showThankYouScreen, String thankYouScreenText, Boolean hidePlotline) {
        this.studyId = studyId;
        this.questions = questions;
        this.showThankYouScreen = showThankYouScreen;
        this.thankYouScreenText = thankYouScreenText;
        this.hidePlotline = hidePlotline;

        showQuestion();
    }

    /**
     * Any exception from `dismiss` is printed and swallowed, so each exit path below can call this
     * without checking the dialog's state.
     */
    public void dismissSafely() {
        try {
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showQuestion() {
        final NestedScrollView scrollView = findViewById(R.id.plotline_scrollview);
        LinearLayout mainLinearLayout = findViewById(R.id.ll_dialog_layout);
        mainLinearLayout.setBackgroundColor(UiHelper.getColor(getContext(), UiHelper.BACKGROUND, R.color.plotline_background));

        // A no-argument factory keeps `currentView` non-null until the first real question view
        // replaces it below.
        currentView = new QuestionViewFactory();

        // One listener serves every question view and the thank-you screen; dismissed means close
        // without sending an answer.
        answerListener = (questionType, questionIndex, dismissed, answer) -> {

            if (dismissed) {
                dismissSafely();
                return;
            }

            // These hold the effect and target of the last rule that matched; null means plain
            // navigation to the next question.
            String actionEffect = null;
            String actionTarget = null;

            // See if to use custom behaviour

            JSONArray dynamicBehavior = questions.get(questionIndex).skipLogic;

            // By default the next question is the following one: answering index 2 moves to index
            // 3 unless a rule changes it.
            int showQuestion = questionIndex+1;

            try {
                // Rules are scanned in array order and each match overwrites the previous one, so
                // the last matching rule wins.
                for (int j = 0; j < dynamicBehavior.length(); j++) {
                    JSONObject behavior = dynamicBehavior.getJSONObject(j);

                    String action = behavior.getString("action");
                    String effect = behavior.getString("effect");
                    String platform = behavior.getString("platform");

                    // SUBMIT rules apply whatever the answer. SKIP, TRACK_EVENT, IDENTIFY_USER and
                    // REDIRECT are recorded only when a target is present; END needs no target.
                    if (action.equals("SUBMIT")) {
                        // REDIRECT counts only for the ANDROID platform. "platform" is still read
                        // for every rule, so a rule lacking it throws and ends the scan.
                        if (effect.equals("SKIP") || effect.equals("TRACK_EVENT") || effect.equals("IDENTIFY_USER") || (effect.equals("REDIRECT") && platform.equals("ANDROID"))) {
                            if (behavior.has("target")) {
                                actionEffect = effect;
                                actionTarget = behavior.getString("target");
                            }
                        }

                        if (effect.equals("END")) {
                            actionEffect = effect;
                        }

                        continue;
                    }

                    // Other rules match when the action equals one of the chosen answers. The
                    // break makes a rule apply at most once, even when several answers are
                    // selected.
                    for (String ans: answer) {
                        if (action.equals(ans)) {
                            if (effect.equals("SKIP") || effect.equals("TRACK_EVENT") || effect.equals("IDENTIFY_USER") || (effect.equals("REDIRECT") && platform.equals("ANDROID"))) {
                                if (behavior.has("target")) {
                                    actionEffect = effect;
                                    actionTarget = behavior.getString("target");
                                }
                            }
                            if (effect.equals("END")) {
                                actionEffect = effect;
                            }
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Execute general behaviour

            if (actionEffect != null) {
                switch (actionEffect) {
                    // Jumps to the question whose id equals the target. With questions [q1,q2,q3],
                    // answering q1 with target "q3" sets the index to 2. An unknown id keeps the
                    // default next index.
                    case "SKIP":
                        if (actionTarget != null)
                            for (SurveyQuestion q : questions) {
                                if (q.questionId.equals(actionTarget)) {
                                    showQuestion = questions.indexOf(q);
                                }
                            }
                        break;

                    // Setting the index to the list size marks this answer as the last, which
                    // leads to the thank-you screen or to dismissal.
                    case "END":
                        showQuestion = questions.size();
                        break;

                    // The target is a JSON object of user attributes. A parse or identify failure
                    // is only logged, and navigation continues to the next question.
                    case "IDENTIFY_USER":
                        if (actionTarget != null) {
                            try {
                                JSONObject attr = new JSONObject(actionTarget);
                                Plotline.identify(attr);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    // The target is JSON with a required "eventName" and optional "properties"; an
                    // empty object is sent when properties are absent.
                    case "TRACK_EVENT":
                        if (actionTarget != null) {
                            try {
                                JSONObject event = new JSONObject(actionTarget);
                                String eventName = event.getString("eventName");
                                JSONObject props = new JSONObject();
                                if (event.has("properties"))
                                    props = event.getJSONObject("properties");

                                Plotline.track(eventName, props);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    // Ending the index here makes the answer report as last before the browser
                    // opens.
                    case "REDIRECT":
                        if (actionTarget != null) {
                            showQuestion = questions.size();
                        }
                        break;
                }
            }

            if (!dismissed) {
                // The answer is last when the next index equals the size: with 3 questions,
                // answering index 2 and no rule gives 3 == 3.
                Boolean lastQuestion = showQuestion == questions.size();

                JSONArray answerJSONArray = new JSONArray();

                for (String a: answer) {
                    answerJSONArray.put(a);
                }

                // The answer is sent before any redirect or view change, so it is reported even
                // when the dialog closes next.
                InsightsApi.sendSurveyAnswer(studyId, questions.get(questionIndex).questionId, answerJSONArray, lastQuestion);
            }

            // The dialog closes, then the target is opened as a URI with ACTION_VIEW. If the
            // launch throws, control falls through, and since the index equals the size, the
            // thank-you screen or dismissal follows.
            if (actionEffect != null && actionEffect.equals("REDIRECT")) {
                if (actionTarget != null) {
                    try {
                        dismissSafely();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(actionTarget));
                        getContext().startActivity(i);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // `>=` covers both END/REDIRECT, which set the index to the size, and moving on past
            // the final question.
            if (showQuestion >= questions.size()) {
                if (!showThankYouScreen)
                    dismissSafely();
                else {
                    mainLinearLayout.removeView(this.currentView.getView());
                    // The thank-you screen gets the last index and this same listener. Its delayed
                    // callback reports dismissed, which closes the dialog through the early return
                    // above.
                    ThankYouLayout thankYouLayout = new ThankYouLayout(getContext(), questions.size()-1, thankYouScreenText, answerListener, hidePlotline);
                    // Fade transitions need API 21, so older devices swap views without animation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Transition fade = new Fade(Fade.IN);
                        TransitionManager.beginDelayedTransition(mainLinearLayout, fade);
                    }
                    mainLinearLayout.addView(thankYouLayout);
                }
            } else {
                mainLinearLayout.removeView(this.currentView.getView());
                this.currentView = new QuestionViewFactory(getContext(), showQuestion, questions, answerListener, hidePlotline);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Transition fade = new Fade(Fade.IN);
                    TransitionManager.beginDelayedTransition(mainLinearLayout, fade);
                }

                // If the factory produced no view for the next question, the survey cannot go on
                // and the dialog closes.
                if (this.currentView.getView() != null) {
                    mainLinearLayout.addView(this.currentView.getView());

                    try {
                        // Returns to the top so a long previous question does not leave the new
                        // one scrolled part-way down.
                        scrollView.scrollTo(0, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else
                    dismissSafely();
            }
        };

        // A null or empty question list closes the dialog before any question view is added.
        if (questions == null || questions.size() == 0) {
            dismissSafely();
            return;
        }
        currentView = new QuestionViewFactory(getContext(), 0, questions, answerListener, hidePlotline);
        if (currentView.getView() != null) {
            mainLinearLayout.addView(this.currentView.getView());

            try {
                // Expands the sheet fully so the first question is not shown half-collapsed; any
                // failure is only logged.
                getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
            dismissSafely();
    }
}
