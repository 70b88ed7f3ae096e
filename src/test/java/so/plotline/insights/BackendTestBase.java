package so.plotline.insights;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStub;
import so.plotline.insights.Database.EventStat;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Helpers.WebViewBridge;

/**
 * Starts the SDK against the backend stand-in. One stand-in serves every test, since
 * RetrofitProvider keeps the first endpoint; the SDK's singletons start anew for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {
    /**
     * Static so it outlives each test instance. It is started once, on the first test.
     */
    protected static BackendStub backend;
    protected static String endpoint;
    private int firstRequest;

    @Before
    public void resetSdk() throws Exception {
        if (backend == null) {
            backend = new BackendStub();
            endpoint = backend.start();
        }
        // Cleared so each test's init builds fresh instances.
        Plotline.instance = null;
        FlowRenderer.instance = null;
        PlotlineInternal.instance = null;
        WebViewBridge.instance = null;
        // sent() reads only from this index on, which relies on received() only ever growing.
        firstRequest = backend.received().size();
    }

    /** A host activity, shown as a device shows it, with the SDK started on it. */
    protected FragmentActivity startHost() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        Plotline.init(activity, "test-key", "user-1", endpoint);
        runUntil(() -> Plotline.getInstance().initialized);
        return activity;
    }

    /** Runs the paused main looper while the SDK's threads and the stand-in work, for at most 15 s. */
    protected void runUntil(BooleanSupplier done) {
        // 15 s is 15_000_000_000 ns on the monotonic clock.
        long end = System.nanoTime() + 15_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            // Each round moves the paused looper on by 50 ms, so delayed posts run; the sleep
            // gives the SDK's real threads time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // The condition is checked once more, so one met right at the deadline still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The bodies that a route received since this test began. */
    protected List<String> sent(String route) {
        List<String> bodies = new ArrayList<>();
        List<BackendStub.Request> all = backend.received();
        for (BackendStub.Request r : all.subList(firstRequest, all.size())) {
            if (r.route.equals(route)) bodies.add(r.body);
        }
        return bodies;
    }

    /** The local database's row for an event, or null, read off the main thread as Room asks. */
    protected EventStat stat(String event) {
        try {
            // get() blocks until the query ends; any failure in it is rethrown unchecked.
            List<EventStat> stats = Executors.newSingleThreadExecutor().submit(() -> Plotline.getInstance()
                    .userDatabase.eventStatDao().findByNames(Collections.singletonList(event))).get();
            return stats.isEmpty() ? null : stats.get(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** How often the local database counted an event. */
    protected int countOf(String event) {
        EventStat stat = stat(event);
        // An event with no row counts as 0.
        return stat == null ? 0 : stat.count;
    }

    protected boolean wasSent(String route, String part) {
        for (String body : sent(route)) {
            // A plain substring match on the raw body.
            if (body.contains(part)) return true;
        }
        return false;
    }
}
