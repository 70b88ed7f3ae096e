package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStub;

/**
 * Runs the example host under Robolectric against the backend stand-in, then prints what the SDK
 * showed on screen and what the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        BackendStub backend = new BackendStub();
        String endpoint = backend.start();
        // The same texts are found on every round; the linked set drops repeats and keeps them in
        // first-seen order.
        Set<String> shown = new LinkedHashSet<>();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                    .putExtra(ExampleActivity.EXTRA_ENDPOINT, endpoint);
            // setup() takes the activity through create, start and resume, so onResume's trackPage
            // has already run here.
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
            // What the window manager does on a device: tell the window it is visible, so its views
            // count as visible to the user (Robolectric leaves that to the test).
            activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);

            // The main looper is paused: let it run in steps while the SDK's background threads and
            // the stand-in work, until the flow and the study were shown (at most about 30 s).
            int settle = 20;
            // Once both events are in, 20 more rounds run, about 2 s of looper time, so what they
            // started can finish showing.
            for (int i = 0; i < 400 && settle > 0; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(30);
                look(activity.getWindow().getDecorView(), shown);
                if (ExampleActivity.sdkEvents.contains("Plotline Flow Shown")
                        && ExampleActivity.sdkEvents.contains("Plotline Study Shown")) {
                    settle--;
                }
            }
        } finally {
            backend.stop();
        }

        System.out.println("\n=== What the SDK showed on screen ===");
        for (String s : shown) System.out.println(s);
        System.out.println("\n=== What the backend stand-in received ===");
        for (BackendStub.Request r : backend.received()) System.out.println(r);
    }

    /** Notes the texts the SDK has on screen: its own windows, and its views over the activity. */
    private static void look(View activityWindow, Set<String> shown) {
        List<View> dialogRoots = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The shown dialogs also include ones dismissed since, which are skipped.
            if (!d.isShowing()) continue;
            dialogRoots.add(d.getWindow().getDecorView());
            note(d.getClass().getSimpleName(), d.getWindow().getDecorView(), shown);
        }
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            // A dialog's decor view is also a window view; skipping it keeps it from being noted
            // twice under another name.
            if (dialogRoots.contains(root)) continue;
            // Other windows are noted whole; in the activity's window only SDK views count, so
            // host texts like the cart total are left out.
            if (root != activityWindow) {
                note(root.getClass().getSimpleName(), root, shown);
            } else {
                for (View v : sdkViews(root, new ArrayList<>())) {
                    note(v.getClass().getSimpleName() + " over the activity", v, shown);
                }
            }
        }
    }

    /** The outermost views of the SDK's own package under v. */
    private static List<View> sdkViews(View v, List<View> found) {
        // The search stops at the first SDK view, so its nested SDK views are not noted again.
        if (v.getClass().getName().startsWith("so.plotline.insights.")) {
            found.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sdkViews(((ViewGroup) v).getChildAt(i), found);
            }
        }
        return found;
    }

    private static void note(String what, View root, Set<String> shown) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        // Windows with no visible text leave no entry.
        if (!texts.isEmpty()) shown.add(what + ": " + String.join(" | ", texts));
    }

    private static void collect(View v, List<String> texts) {
        // A view that is not shown hides its whole subtree, so the walk stops here.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
