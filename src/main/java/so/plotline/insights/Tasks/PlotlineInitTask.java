/*
 * Sets up the Plotline singleton on a background thread and applies the server's configuration
 * when the init call answers. The constructor gathers the database and device details.
 * doInBackground stores them on the singleton and calls InsightsApi.initialize. The response
 * callback fills events, attributes, composite events, flows, studies and feature flags and then
 * marks the SDK initialized. Only after that does it track the app-open and server events,
 * prefetch images, and run and then clear the queued init callbacks.
 */
package so.plotline.insights.Tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.room.Room;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.ElementHelper;
import so.plotline.insights.Initializer;
import so.plotline.insights.Network.InsightsApi;
import so.plotline.insights.Plotline;

public class PlotlineInitTask extends AsyncTask<Void, Void, Void> {

    public UserDatabase database;
    public Context context;
    public String apiKey;
    public String userId;
    public String appVersion = "";
    public String androidVersion = "";
    public String androidId = "";

    @SuppressLint("HardwareIds")
    public PlotlineInitTask(Context context, String apiKey, String userId) {
        // The application context is kept, so the task holds no activity.
        this.context = context.getApplicationContext();
        // The Room database named event-db-4 is built on the calling thread; Room opens it only at
        // first use.
        this.database = Room.databaseBuilder(this.context,
                UserDatabase.class, "event-db-4").build();
        try {
            this.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // If the package lookup throws, androidVersion and androidId stay "" because they are
            // assigned after it.
            this.androidVersion = String.valueOf(Build.VERSION.SDK_INT);
            this.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        this.apiKey = apiKey;
        this.userId = userId;
    }

    @Override
    public Void doInBackground(Void... voids) {
        Plotline instance = Plotline.getInstance();
        // initialize and setDb run before the network call, so the database is set before any
        // response is handled.
        instance.initialize(apiKey, userId);
        instance.setDb(database);
        instance.setDefaultAttributes(appVersion, androidVersion, androidId);
        // Everything below runs in the response callback, whenever InsightsApi delivers it.
        InsightsApi.initialize(response -> {
            JSONArray events = new JSONArray();
            JSONArray attributes = new JSONArray();
            JSONArray studies = new JSONArray();
            JSONObject data = new JSONObject();
            JSONArray flows = new JSONArray();
            JSONArray serverEvents = new JSONArray();

            List<JSONObject> compositeCodeEvents = new ArrayList<>();
            HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap = new HashMap<>();

            try {
                // data and its events, attributes, studies and compositeCodeEvents arrays are
                // required. A missing one throws JSONException, which skips the rest of this
                // callback, so initialized stays unset and the init callbacks are not run from
                // here.
                data = response.getJSONObject("data");
                events = data.getJSONArray("events");
                attributes = data.getJSONArray("attributes");
                studies = data.getJSONArray("studies");
                // Convert raw list of composite code events to a code event name mapped list
                compositeCodeEvents = ElementHelper.toJsonObjectList(data.getJSONArray("compositeCodeEvents"));
                // For example, two definitions with codeEventName "purchase" end up in one list
                // under the key "purchase"; a definition without codeEventName throws and aborts
                // the callback.
                for(JSONObject compositeEvent: compositeCodeEvents) {
                    String codeEventName = compositeEvent.getString("codeEventName");
                    if (!compositeCodeEventsMap.containsKey(codeEventName)){
                        compositeCodeEventsMap.put(codeEventName, new ArrayList<>());
                    }
                    compositeCodeEventsMap.get(codeEventName).add(compositeEvent);
                }

                // Optional keys are applied only when present, so absent ones keep the singleton's
                // existing values.
                if (data.has("shouldRegisterAttributesEvents")) {
                    Plotline.getInstance().setShouldRegisterAttributesEvents(data.getBoolean("shouldRegisterAttributesEvents"));
                }

                if(data.has("shouldEnableFlows")){
                    Plotline.getInstance().setShouldEnableFlows(data.getBoolean("shouldEnableFlows"));
                }

                if(data.has("searchIntervalMillis")){
                    Plotline.getInstance().setSearchIntervalMillis(data.getLong("searchIntervalMillis"));
                }

                if(data.has("productColors")){
                    Plotline.setColor(data.getJSONObject("productColors"));
                }

                if (data.has("flows")) {
                    flows = data.getJSONArray("flows");
                    // Flows are parsed before initialized is set, so element search polling
                    // waiting on that flag sees the parsed flow store.
                    Plotline.getInstance().getFlowStore().parseFlows(flows);
                }

                if(data.has("metricEventsType")){
                    String metricEventsType = data.getString("metricEventsType");
                    Plotline.getInstance().setsMetricEventsType(metricEventsType);

                    // A batch uploader is created only for metricEventsType ALL, with defaults of
                    // 10 events per batch and a 30 second wait.
                    if(metricEventsType.equals("ALL")){
                        int maxEventsBatch = 10;
                        if (data.has("maxEventsBatch")) {
                            maxEventsBatch = data.getInt("maxEventsBatch");
                        }

                        int maxEventsWaitTime = 30;
                        if (data.has("maxEventsWaitTime")) {
                            maxEventsWaitTime = data.getInt("maxEventsWaitTime");
                        }

                        Plotline.getInstance().setEventsBatchUploader(new EventsBatchUploader(maxEventsBatch, maxEventsWaitTime));
                    }
                }

                if(data.has("metricEvents")){
                    JSONArray metricEvents = data.getJSONArray("metricEvents");

                    Plotline.getInstance().setsMetricEvents(ElementHelper.toStringSet(metricEvents));
                }

                // Populate the global variables
                Plotline.getInstance().setEvents(ElementHelper.toStringSet(events));
                Plotline.getInstance().setAttributes(ElementHelper.toStringSet(attributes));
                Plotline.getInstance().setCompositeCodeEventsMap(compositeCodeEventsMap);

                // Populate the study store
                Plotline.getInstance().getStudyStore().parseStudies(studies);

                // Set initialized to true
                Plotline.getInstance().setInitialized(true);


                // Track a default event App Open
                Plotline.identify(new JSONObject());
                // The app-open event and the server events are tracked only after initialization
                // is marked, so they go through the configured singleton.
                Plotline.track("Default: App Open");

                Log.d("Plotline","Plotline SDK successfully initialized");

                if(data.has("serverEvents")){
                    // A bad server event stops the remaining ones, but since it is caught here, it
                    // does not stop the image prefetch or the init callbacks.
                    try {
                        serverEvents = data.getJSONArray("serverEvents");
                        for (int i = 0; i < serverEvents.length(); i++) {
                            JSONObject serverEvent= serverEvents.getJSONObject(i);
                            // Push event to process
                            Plotline.track(serverEvent.getString("eventName"), serverEvent.getJSONObject("properties"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if(data.has("res")){
                    try {
                        JSONArray res = data.getJSONArray("res");
                        for(int i = 0; i< res.length(); i++){
                            // Each entry in res is passed to prefetchImage with the application
                            // context; a failure stops only the remaining entries.
                            ViewUtils.prefetchImage(res.getString(i), context, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                for(Initializer.InitCallback callback: Plotline.getInstance().getInitCallbacks()){
                    try {
                        // Each callback is guarded, so one failing callback does not keep the
                        // others from running.
                        callback.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The list is cleared after running, so callbacks queued before initialization run
                // once.
                Plotline.getInstance().clearCallBacks();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        return null;
    }
}
