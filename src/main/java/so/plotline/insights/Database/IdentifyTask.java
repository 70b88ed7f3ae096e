/*
 * Records user attributes once the SDK is initialized; before that it only registers a callback
 * that repeats the call through Plotline.identify. It adds the default device and app attributes
 * to the given object and reports attribute keys the SDK does not yet know. It then writes every
 * key into the local attribute table and queues an $identify event when all events are collected.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Initializer;
import so.plotline.insights.Models.TrackedEvent;
import so.plotline.insights.Network.InsightsApi;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.EventsBatchUploader;

// send attributes of the user
public class IdentifyTask extends AsyncTask<Void, Void, Void> {

    public final JSONObject attributes;

    public IdentifyTask(JSONObject attributes) {
        this.attributes = attributes;
    }

    @Override
    public Void doInBackground(Void... voids) {
        Initializer.InitCallback callback = new Initializer.InitCallback() {
            @Override
            public void run() {
                Plotline.identify(attributes);
            }
        };
        if (!Plotline.getInstance().getInitialized()) {
            Plotline.getInstance().registerInitCallback(callback);
        } else {
            Plotline plotline = Plotline.getInstance();
            try {
                // These puts change the JSONObject handed to the constructor, so the caller's
                // object gains the default keys, which are then stored and uploaded like the rest.
                attributes.put("deviceId", plotline.getDefaultAttributes().getDeviceId());
                attributes.put("userId", plotline.getDefaultAttributes().getUserId());
                attributes.put("os", plotline.getDefaultAttributes().getPlatform());
                attributes.put("appVersion", plotline.getDefaultAttributes().getAppVersion());
                attributes.put("androidVersion", plotline.getDefaultAttributes().getOsVersion());
                attributes.put("sdkVersion", plotline.getDefaultAttributes().getSdkVersion());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONArray attributeKeys = new JSONArray();
            Iterator<String> keyIterator = attributes.keys();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                if (!plotline.getAttributes().contains(key)) {
                    attributeKeys.put(key);
                }
            }
            // Only keys missing from the known attribute list are sent, and only their names, not
            // values.
            if (plotline.shouldRegisterAttributesEvents() && attributeKeys.length() > 0) {
                InsightsApi.sendUserAttributes(attributeKeys);
            }

            // Without a database the task ends here, so no $identify event is queued either.
            if (plotline.getDb() == null) return null;
            try {
                UserAttributeDao attributeDao = plotline.getDb().attributeDao();
                Iterator<String> keys = attributes.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each key is inserted when no row exists and updated otherwise. A
                    // JSONException skips only that key, while any other exception ends the loop
                    // for the remaining keys.
                    UserAttribute attr = attributeDao.findByKey(key);
                    if (attr == null) {
                        try {
                            UserAttribute newAttr = new UserAttribute();
                            newAttr.key = key;
                            newAttr.value = attributes.getString(key);
                            attributeDao.insert(newAttr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            attributeDao.update(key, attributes.getString(key));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (Plotline.getInstance().getMetricEventsType().equals("ALL")) {
                TrackedEvent event = new TrackedEvent("$identify", attributes);
                EventsBatchUploader.enqueueEvent(event);
            }
        }
        return null;
    }
}
