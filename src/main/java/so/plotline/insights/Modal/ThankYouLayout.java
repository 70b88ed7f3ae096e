/*
 * Builds the closing thank-you panel. It shows the given text and a check icon tinted with the
 * title colour, and hides the branding line when asked. After 1.5 seconds it reports back through
 * the survey's answer listener as a dismissal, which closes the dialog.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import so.plotline.insights.Helpers.UiHelper;
import so.plotline.insights.Listeners.AnswerListener;
import so.plotline.insights.R;

public class ThankYouLayout extends LinearLayout {

    public ThankYouLayout(Context context, Integer questionIndex, String thankYouText, AnswerListener answerListener, Boolean hidePlotline) {
        super(context);

        inflate(getContext(), R.layout.plotline_thank_you_layout, this);

        LinearLayout mainLinearLayout  = findViewById(R.id.thank_you_layout);
        mainLinearLayout.setBackgroundColor(UiHelper.getColor(getContext(), UiHelper.BACKGROUND, R.color.plotline_background));

        TextView thankYouScreenText = findViewById(R.id.thank_you_screen_text);
        int textColor = UiHelper.getColor(getContext(), UiHelper.TITLE, R.color.plotline_title);
        thankYouScreenText.setTextColor(textColor);
        thankYouScreenText.setText(thankYouText);

        ImageView checkImage = findViewById(R.id.thank_you_imgv);

        Drawable checkIcon = UiHelper.getTintedDrawable(getContext(), R.drawable.plotline_ic_check, textColor);

        checkImage.setImageDrawable(checkIcon);

        TextView textView = findViewById(R.id.plotline);
        textView.setTextColor(UiHelper.getColor(getContext(), UiHelper.DESCRIPTION, R.color.plotline_description));

        // `hidePlotline` is unboxed here, so the caller must pass a non-null value.
        if (hidePlotline)
            textView.setVisibility(GONE);

        // The no-argument Handler binds to the current thread's looper, so this constructor must
        // run on a thread with a looper, such as the main thread.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Passes type "thankyou", dismissed=true and a null answer; `ModalDialog`'s
                // listener returns on dismissed before it reads the answer.
                answerListener.onAnswer("thankyou", questionIndex, true, null);
            }
        }, 1500);
    }
}
