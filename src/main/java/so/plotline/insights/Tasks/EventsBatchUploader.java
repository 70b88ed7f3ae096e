/*
 * Buffers tracked events and uploads them in batches, either when the buffer reaches
 * maxEventsBatch or on a timer every maxWaitTime seconds. The static helpers go through the
 * uploader stored on the Plotline singleton and do nothing when none is set. addEvent and the
 * timer task both hold the shared ReentrantLock around the buffer. flushEvents copies and clears
 * the buffer before uploading and relies on its caller holding that lock.
 */
package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.TrackedEvent;
import so.plotline.insights.Network.InsightsApi;
import so.plotline.insights.Plotline;

public class EventsBatchUploader {
    public final int maxEventsBatch;
    public final int maxWaitTime;
    public final List<TrackedEvent> pendingEvents;
    public final ReentrantLock lock;
    /**
     * A single-thread scheduler, so periodic flushes never overlap one another.
     */
    public final ScheduledExecutorService scheduler;

    public static void enqueueEvent(TrackedEvent eventObject) {
        if(Plotline.getInstance().getEventsBatchUploader() != null){
            Plotline.getInstance().getEventsBatchUploader().addEvent(eventObject);
        }
    }

    public static void shutdownUploader(){
        if(Plotline.getInstance().getEventsBatchUploader() != null){
            try {
                Plotline.getInstance().getEventsBatchUploader().shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public EventsBatchUploader(int maxEventsBatch, int maxEventsWaitTime) {
        this.maxEventsBatch = maxEventsBatch;
        this.maxWaitTime = maxEventsWaitTime;

        pendingEvents = new ArrayList<>();
        lock = new ReentrantLock();
        scheduler = Executors.newScheduledThreadPool(1);

        DebugHelper.log("Events Batch Uploader initialized with maxEventsBatch: "+maxEventsBatch+" and maxEventsWaitTime: "+maxEventsWaitTime);
        // Flushing starts as soon as the uploader is built; the first timer flush comes
        // maxWaitTime seconds later.
        schedulePeriodicFlush();
    }

    public void addEvent(TrackedEvent event) {
        lock.lock();
        DebugHelper.log("Event added: "+event.eventName);
        try {
            pendingEvents.add(event);
            // With maxEventsBatch 10, the tenth buffered event triggers an upload on the caller's
            // thread while the lock is held.
            if (pendingEvents.size() >= maxEventsBatch) {
                flushEvents();
            }
        } finally {
            lock.unlock();
        }
    }

    public void shutdown() {
        // Only the timer stops; addEvent can still flush once the buffer fills.
        scheduler.shutdown();
    }

    public final void schedulePeriodicFlush() {
        // Exceptions are caught inside the task because an exception escaping a
        // scheduleAtFixedRate task cancels all its later runs.
        scheduler.scheduleAtFixedRate(() -> {
            lock.lock();
            try {
                if (!pendingEvents.isEmpty()) {
                    flushEvents();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }, maxWaitTime, maxWaitTime, TimeUnit.SECONDS);
    }

    public final void flushEvents() {
        // Events leave the buffer before uploading, whether or not the upload succeeds.
        List<TrackedEvent> eventsToUpload = new ArrayList<>(pendingEvents);
        pendingEvents.clear();

        DebugHelper.log("Uploading events: " + eventsToUpload.size());

        try {
            uploadEvents(eventsToUpload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void uploadEvents(List<TrackedEvent> eventsToUpload) {
        JSONArray eventsToUploadJson = new JSONArray();
        for (TrackedEvent eventObject : eventsToUpload) {
            JSONObject eventJson = new JSONObject();
            // If a put fails, the partly filled object is still added to the batch.
            try {
                eventJson.put("eventName", eventObject.eventName);
                eventJson.put("properties", eventObject.properties);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            eventsToUploadJson.put(eventJson);
        }
        InsightsApi.sendEventsBatch(eventsToUploadJson);
    }
}
