/*
 * Static wrappers around PlotlineService calls. Each method builds a JSON request body with
 * org.json, then enqueues an asynchronous Retrofit call that carries the same identity values read
 * from the Plotline singleton: API key, user id, platform, locale, app, SDK and OS versions, and
 * the test-user header. Most calls ignore the reply. initialize and fetchEligibleContent parse the
 * reply body as a JSONObject and pass it to a JsonResultCallback, and uploadScreenshot starts the
 * chain that ImageUploadCallback and UploadCompleteCallback finish. If building the body throws a
 * JSONException, it is printed and the request is still sent with the fields put before the error.
 */
package so.plotline.insights.Network;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Database.UserAttribute;
import so.plotline.insights.Helpers.ElementHelper;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.Survey;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.AttributesLoadTask;

public class InsightsApi {

    /**
     * Logs at error level under the tag "Plotline" as "Error in <api>: <error>".
     * UploadCompleteCallback also reports through this method.
     */
    public static void logError(String api, String error) {
        Log.e ("Plotline", "Error in "+api+": "+error);
    }

    /**
     * The callback runs only when a body is present and parses as a JSON object. A null body, an
     * unreadable body or invalid JSON is logged and the callback is never called, so callers must
     * not wait on it to learn of failure.
     */
    public static void initialize(final JsonResultCallback callback) {

        PlotlineService plotlineService = RetrofitProvider.getDefaultRetrofit().create(PlotlineService.class);

        Plotline p = Plotline.getInstance();

        plotlineService.init(
                p.getApiKey(), p.getDefaultAttributes().getUserId(), p.getDefaultAttributes().getPlatform(),
                p.getsLocale(), p.getDefaultAttributes().getAppVersion(), p.getDefaultAttributes().getSdkVersion(),
                p.getDefaultAttributes().getOsVersion(), p.getIsTestUserHeader()
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Retrofit leaves body() null for unsuccessful replies and puts the server's
                // payload in errorBody(). Only that text is logged, and the method returns without
                // a result.
                if (response.body() == null) {
                    if (response.errorBody() != null) {
                        try {
                            logError("Init API", response.errorBody().string());
                        } catch (IOException e) {
                            logError("Init API", e.toString());
                            e.printStackTrace();
                        }
                    }
                    return;
                }

                try {
                    // string() reads the whole body and closes it, so the body can be read only
                    // once.
                    String responseText = response.body().string();
                    JSONObject result = new JSONObject(responseText);
                    callback.onResult(result);
                } catch (IOException|JSONException e) {
                    logError("Init API", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The null check keeps the log call from throwing when no cause is supplied.
                if (t != null)
                    logError("Init API", t.toString());
            }
        });
    }

    /**
     * Builds {"eventName": ...} and adds "propertyKeys", "activityName" and "androidIds" only when
     * they are non-null, so missing values leave their keys out. For example, trackEvent("Signup",
     * null, "Main", null) sends {"eventName":"Signup","activityName":"Main"}. Both the reply and
     * any failure are ignored.
     */
    public static void trackEvent (String eventName, List<String> propertyKeys, String activityName, List<String> androidIds){
        PlotlineService plotlineService = RetrofitProvider.getDefaultRetrofit().create(PlotlineService.class);

        Plotline p = Plotline.getInstance();

        JSONObject jb = new JSONObject();

        try {
            jb.put("eventName", eventName);
            if (propertyKeys != null) {
                JSONArray arr = new JSONArray();
                for (String propertyKey: propertyKeys) {
                    arr.put(propertyKey);
                }
                jb.put("propertyKeys", arr);
            }
            if (activityName != null)
                jb.put("activityName", activityName);

            if (androidIds != null) {
                JSONArray arr = new JSONArray();
                for (String androidId: androidIds) {
                    arr.put(androidId);
                }
                jb.put("androidIds", arr);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        plotlineService.trackEvent(
                p.getApiKey(), p.getDefaultAttributes().getUserId(), p.getDefaultAttributes().getPlatform(),
                p.getsLocale(), p.getDefaultAttributes().getAppVersion(), p.getDefaultAttributes().getSdkVersion(),
                p.getDefaultAttributes().getOsVersion(), p.getIsTestUserHeader(),
                jb.toString()
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Wraps the given array as {"attributes": [...]}. Nothing reports back whether the update
     * reached the server.
     */
    public static void sendUserAttributes(JSONArray userAttributes) {

        PlotlineService plotlineService = RetrofitProvider.getDefaultRetrofit().create(PlotlineService.class);

        Plotline p = Plotline.getInstance();

        JSONObject jb = new JSONObject();

        try {
            jb.put("attributes", userAttributes);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        plotlineService.updateAttributes(
                p.getApiKey(), p.getDefaultAttributes().getUserId(), p.getDefaultAttributes().getPlatform(),
                p.getsLocale(), p.getDefaultAttributes().getAppVersion(), p.getDefaultAttributes().getSdkVersion(),
                p.getDefaultAttributes().getOsVersion(), p.getIsTestUserHeader(),
                jb.toString()
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Sends one answer to one question, as studyId, questionId, answer array and isCompleted. Both
     * the reply and any failure are ignored.
     */
    public static void sendSurveyAnswer(String studyId, String questionId, JSONArray answer, Boolean isCompleted) {

        PlotlineService plotlineService = RetrofitProvider.getDefaultRetrofit().create(PlotlineService.class);

        Plotline p = Plotline.getInstance();

        JSONObject jb = new JSONObject();

        try {
            jb.put("studyId", studyId);
            jb.put("questionId", questionId);
            jb.put("answer", answer);
            jb.put("isCompleted", isCompleted);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        plotlineService.sendStudyResponse(
                p.getApiKey(), p.getDefaultAttributes().getUserId(), p.getDefaultAttributes().getPlatform(),
                p.getsLocale(), p.getDefaultAttributes().getAppVersion(), p.getDefaultAttributes().getSdkVersion(),
                p.getDefaultAttributes().getOsVersion(), p.getIsTestUserHeader(),
                jb.toString()
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * First step of a screenshot upload. It asks for an upload URL with "operation":"putObject"
     * and is the only call in this class that also sends the test-user token. The callback gets
     * the returned "data" object only after the file upload gets an HTTP response.
     */
    public static void uploadScreenshot(String clientPageId, String imagePath, JsonResultCallback callback) {
        PlotlineService plotlineService = RetrofitProvider.getLongTimeoutRetrofit().create(PlotlineService.class);

        Plotline p = Plotline.getInstance();

        JSONObject jb = new JSONObject();

        try {
            jb.put("clientPageId", clientPageId);
            jb.put("operation", "putObject");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        plotlineService.getUploadUrl(
            p.getApiKey(), p.getDefaultAttributes().getUserId(), p.getDefaultAttributes().getPlatform(),
            p.getsLocale(), p.getDefaultAttributes().getAppVersion(), p.getDefaultAttributes().getSdkVersion(),
            p.getDefaultAttributes().getOsVersion(), p.getIsTestUserHeader(), p.getTestUserToken(),
                jb.toString()
        ).enqueue(new ImageUploadCallback(imagePath, callback));
    }

    /**
     * Uses the long-timeout client like the upload. Only a network failure is logged, at debug
     * level, and a non-2xx reply passes silently.
     */
    public static void registerPage(String imageKey, String clientPageId, int pageHeight, int pageWidth, JSONArray pageElements, String pageOrientation) {
        PlotlineService plotlineService = RetrofitProvider.getLongTimeoutRetrofit().create(PlotlineService.class);

        Plotline p = Plotline.getInstance();

        JSONObject jb = new JSONObject();

        try {
            jb.put("clientPageId", clientPageId);
            jb.put("pageImage", imageKey);
            jb.put("pageHeight", pageHeight);
            jb.put("pageWidth", pageWidth);
            jb.put("pageElements", pageElements);
            jb.put("pageOrientation", pageOrientation);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        plotlineService.registerPage(
                p.getApiKey(), p.getDefaultAttributes().getUserId(), p.getDefaultAttributes().getPlatform(),
                p.getsLocale(), p.getDefaultAttributes().getAppVersion(), p.getDefaultAttributes().getSdkVersion(),
                p.getDefaultAttributes().getOsVersion(), p.getIsTestUserHeader(),
                jb.toString()
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("Plotline", "Error in Page Register" + t.toString());
            }
        });
    }

    /**
     * Sends only after the needed attribute values are loaded. It gathers the user attribute names
     * required by the listed flows and studies from their stores, loads those values with
     * AttributesLoadTask, and builds and sends the request in its result handler. Both lists must
     * be non-null because they are iterated directly. An id not found in its store adds no
     * attribute names but is still sent in flowIds or studyIds.
     */
    public static void fetchEligibleContent(List<String> flowsList, List<String> studyList, String eventName, JSONObject properties, JsonResultCallback callback) {
        PlotlineService plotlineService = RetrofitProvider.getDefaultRetrofit().create(PlotlineService.class);

        Plotline p = Plotline.getInstance();

        // The set merges names shared by several flows or studies. For example, flow A needs
        // "plan" and "country" and flow B needs "plan", so two names are loaded.
        Set<String> attributeNames = new HashSet<>();
        for (String flowId : flowsList) {
            Flow flow = Plotline.getInstance().getFlowStore().flowsById.get(flowId);
            if (flow != null) {
                attributeNames.addAll(flow.userAttributes);
            }
        }

        for (String studyId : studyList) {
            Survey survey = Plotline.getInstance().getStudyStore().studies.get(studyId);
            if (survey != null) {
                attributeNames.addAll(survey.userAttributes);
            }
        }

        // The request is built inside this handler so that "userAttributes" holds the loaded
        // values. The flow and study lists are read again here to fill the id arrays.
        AttributesLoadTask task = new AttributesLoadTask(new ArrayList<>(attributeNames), attributesData -> {
            JSONObject jb = new JSONObject();

            JSONArray flowsJSON = new JSONArray();
            JSONArray studyJSON = new JSONArray();
            JSONObject attrJSON = new JSONObject();

            try {
                for (String flowId: flowsList) {
                    flowsJSON.put(flowId);
                }

                for (String studyId: studyList) {
                    studyJSON.put(studyId);
                }

                // If two loaded attributes share a key, the later one overwrites the earlier in
                // attrJSON.
                for (UserAttribute attr: attributesData) {
                    attrJSON.put(attr.key, attr.value);
                }

                jb.put("flowIds", flowsJSON);
                jb.put("studyIds", studyJSON);
                jb.put("triggerEvent", eventName);
                // "properties" is always present: a null argument is sent as an empty object.
                if (properties != null) {
                    jb.put("properties", properties);
                } else {
                    jb.put("properties", new JSONObject());
                }
                jb.put("userAttributes", attrJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            plotlineService.fetchEligible(
                    p.getApiKey(), p.getDefaultAttributes().getUserId(), p.getDefaultAttributes().getPlatform(),
                    p.getsLocale(), p.getDefaultAttributes().getAppVersion(), p.getDefaultAttributes().getSdkVersion(),
                    p.getDefaultAttributes().getOsVersion(), p.getIsTestUserHeader(),
                    jb.toString()
            ).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // A null body or an unreadable or invalid reply leaves the callback uncalled,
                    // so no eligible content is delivered for this trigger.
                    if (response.body() == null) {
                        return;
                    }

                    try {
                        String responseText = response.body().string();
                        JSONObject result = new JSONObject(responseText);
                        callback.onResult(result);
                    } catch (IOException|JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                }
            });
        });

        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reports the flow action to the server and also records a local analytics event through
     * ElementHelper. actionType must be non-null because equals is called on it.
     */
    public static void trackFlowEvent(String flowId, String stepId, String actionType,  String action, Boolean isCompleted) {
        PlotlineService plotlineService = RetrofitProvider.getDefaultRetrofit().create(PlotlineService.class);

        Plotline p = Plotline.getInstance();

        JSONObject jb = new JSONObject();

        try {
            jb.put("flowId", flowId);
            jb.put("stepId", stepId);
            jb.put("actionType", actionType);
            jb.put("action", action);
            jb.put("isCompleted", isCompleted);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        plotlineService.trackFlowAction(
                p.getApiKey(), p.getDefaultAttributes().getUserId(), p.getDefaultAttributes().getPlatform(),
                p.getsLocale(), p.getDefaultAttributes().getAppVersion(), p.getDefaultAttributes().getSdkVersion(),
                p.getDefaultAttributes().getOsVersion(), p.getIsTestUserHeader(),
                jb.toString()
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });

        // Also track it as an event
        try {
            JSONObject eventProperties = new JSONObject();
            String eventName = "Plotline Flow Shown";
            eventProperties.put("flowId", flowId);
            eventProperties.put("stepId", stepId);
            if (!actionType.equals("show")) {
                eventName = "Plotline Flow Action";
                eventProperties.put("actionType", actionType);
                eventProperties.put("actionId", action);
            }
            ElementHelper.trackEvent(eventName, eventProperties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the batch as {"eventsData": [...]}. Both the reply and any failure are ignored, and
     * this method sends the batch once and does not resend it.
     */
    public static void sendEventsBatch(JSONArray eventsArray) {
        PlotlineService plotlineService = RetrofitProvider.getDefaultRetrofit().create(PlotlineService.class);
        Plotline p = Plotline.getInstance();
        JSONObject jb = new JSONObject();

        try {
            jb.put("eventsData", eventsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        plotlineService.sendEvents(
                p.getApiKey(), p.getDefaultAttributes().getUserId(), p.getDefaultAttributes().getPlatform(),
                p.getsLocale(), p.getDefaultAttributes().getAppVersion(), p.getDefaultAttributes().getSdkVersion(),
                p.getDefaultAttributes().getOsVersion(), p.getIsTestUserHeader(),
                jb.toString()
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

}
