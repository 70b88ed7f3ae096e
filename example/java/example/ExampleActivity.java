package example;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Plotline;

/**
 * A short host app: a shop's checkout screen that starts the SDK, tracks its page and an event and
 * identifies its user. The backend address comes in as the EXTRA_ENDPOINT intent extra.
 */
public class ExampleActivity extends FragmentActivity {
    public static final String EXTRA_ENDPOINT = "endpoint";

    /** The SDK events the host was told about through its events listener. */
    public static final List<String> sdkEvents = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView cartTotal = new TextView(this);
        cartTotal.setText("Your cart: 3 items, 250.00");
        cartTotal.setTag("PL_cart_total");

        Button checkout = new Button(this);
        checkout.setText("Checkout");
        checkout.setTag("PL_checkout_button");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 240, 48, 48);
        root.addView(cartTotal);
        root.addView(checkout);
        setContentView(root);

        // The endpoint is null when the intent carries no EXTRA_ENDPOINT extra.
        Plotline.init(this, "demo-project-key", "user-42", getIntent().getStringExtra(EXTRA_ENDPOINT));
        // Names go into a copy-on-write list, so ExampleRun can scan it while events keep
        // arriving.
        Plotline.setPlotlineEventsListener((name, properties) -> {
            sdkEvents.add(name);
            System.out.println("[host] SDK event " + name + " " + properties);
        });

        try {
            // JSONObject.put returns the same object, so both attributes end up in one object.
            Plotline.identify(new JSONObject().put("plan", "pro").put("name", "Ada"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Plotline.track("Checkout Clicked");
    }

    @Override
    protected void onResume() {
        // The SDK reports each resumed activity as a page; the host's own page name comes after it.
        super.onResume();
        Plotline.trackPage("Checkout", this);
    }
}
