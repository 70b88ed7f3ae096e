/*
 * Acts as the SDK's single shared state object and its static entry points. Configuration and
 * runtime state live in public fields on one lazily created instance, and every static method
 * reaches them through getInstance. init registers one ActivityCallback with the Application and
 * tracks any activity already visible, then hands the key and user id to Initializer. track and
 * identify forward to ActivityUtils and IdentifyTask. trackPage sets currentPage, tracks the
 * prefixed page event and restarts the element search for that page. currentPage is shared with
 * ActivityCallback and keys the compose coordinate map.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.graphics.RectF;
import android.util.Pair;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import so.plotline.insights.Database.IdentifyTask;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Helpers.UiHelper;
import so.plotline.insights.Helpers.WebViewBridge;
import so.plotline.insights.Listeners.PlotlineEventsListener;
import so.plotline.insights.Listeners.PlotlineRedirectListener;
import so.plotline.insights.Modal.ModalDialog;
import so.plotline.insights.Models.DeviceInfo;
import so.plotline.insights.Models.FlowManager;
import so.plotline.insights.Models.SurveyQuestion;
import so.plotline.insights.Models.StudyStore;
import so.plotline.insights.Tasks.ElementSearchTask;
import so.plotline.insights.Tasks.EventsBatchUploader;

public class Plotline {
    /**
     * Created on first getInstance call and then reused by every static method.
     */
    public static Plotline instance;
    public String apiKey;

    /**
     * Default base address; the four-argument init replaces it when given a non-null endpoint.
     */
    public String endpoint = "https://api.analytics.example";
    public Boolean initialized = false;
    public Boolean studyShown = false;
    public Boolean registerAttributesEvents = true;

    public Boolean shouldEnableFlows = true;
    public Boolean shouldEnableDebug = false;
    /**
     * Search interval in milliseconds, 1000 unless set.
     */
    public long searchIntervalMillis=1000;
    public DeviceInfo defaultAttributes = new DeviceInfo();
    public String preferredLocale = "en";
    public Set<String> events = new HashSet<String>();
    public Set<String> attributes = new HashSet<String>();
    public HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap = new HashMap<>();
    /**
     * Starts as "NONE"; setsMetricEventsType ignores null.
     */
    public String metricEventsType = "NONE";
    public Set<String> metricEvents = new HashSet<String>();
    public StudyStore studyStore = new StudyStore();
    public FlowManager flowStore = new FlowManager();
    public UserDatabase userDatabase;
    public ActivityCallback activityCallback;
    public List<Initializer.InitCallback> initCallbacks = new ArrayList<>();
    public ElementSearchTask elementSearchTask;
    public EventsBatchUploader eventsBatchUploader;
    public UiHelper colorHelper = new UiHelper();

    public Boolean isTestUser = false;
    public String testUserToken = "";
    /**
     * Empty until a page is set; while it is empty, ActivityCallback reports no page for
     * frameworks other than "NATIVE".
     */
    public String currentPage = "";
    /**
     * Decides whether ActivityCallback names pages from activity class names ("NATIVE") or from
     * currentPage.
     */
    public String framework = "NATIVE";

    public FlowRenderer.PageListener currentPageListener = null;
    /**
     * Maps (current page, id) to the rectangle and the System.currentTimeMillis time it was
     * recorded.
     */
    public Map<Pair<String, String>, Pair<RectF, Long>> composeCoordinates = new HashMap<>();
    public PlotlineEventsListener plotlineEventsListener = null;
    public PlotlineRedirectListener plotlineRedirectListener= null;

    /**
     * The key uses the page current at call time. For example, an entry stored as ("a:Home",
     * "btn") is missed by removeComposeCoordinates("btn") once the page is "a:Cart", so the entry
     * stays in the map.
     */
    public static void addComposeCoordinates(String id, RectF coordinate) {
        Plotline.getInstance().getComposeCoordinates().put(new Pair<>(Plotline.getInstance().getCurrentPage(), id), new Pair<>(coordinate, System.currentTimeMillis()));
    }

    public static void removeComposeCoordinates(String id) {
        Plotline.getInstance().getComposeCoordinates().remove(new Pair<>(Plotline.getInstance().getCurrentPage(), id));
    }

    public Plotline() {

    }

    public static Plotline getInstance() {
        if (instance == null) {
            instance = new Plotline();
        }

        return instance;
    }

    // region: Public Methods

    /**
     * Initialization
     *
     * @param application - Context of application
     * @param sProjectKey - Project Key
     * @param sUserId     - User Id
     */
    public static void init(Context application, String sProjectKey, String sUserId) {
        // Register Activity Lifecycle callback for Application
        if (application != null && application.getApplicationContext() != null) {
            // Only the first call creates and registers the lifecycle callback, which keeps the
            // Application from receiving duplicate callbacks on repeated init.
            if(getInstance().activityCallback == null){
                getInstance().activityCallback = new ActivityCallback();
                Application mApplication = (Application) application.getApplicationContext();
                // An activity already resumed before registration gets no onActivityResumed, so it
                // is tracked here directly.
                Activity activity = ActivityUtils.getVisibleActivity(application);
                if(activity != null && getInstance().activityCallback!= null) {
                    try {
                        getInstance().activityCallback.trackActivity(activity);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                if(getInstance().activityCallback != null)mApplication.registerActivityLifecycleCallbacks(getInstance().activityCallback);
            }
        }


        // Initializer runs only when all three arguments are non-null; the callback registration
        // above still happens when the key or user id is null.
        if(application!= null && sProjectKey!=null && sUserId!=null)Initializer.initialize(application, sProjectKey, sUserId);
    }

    /**
     * Initialization
     *
     * @param application - Context of application
     * @param sProjectKey - Project Key
     * @param sUserId     - User Id
     * @param sEndpoint   - API Endpoint
     */
    public static void init(Context application, String sProjectKey, String sUserId, String sEndpoint) {
        // Set before init runs so that Initializer sees the custom endpoint.
        if(sEndpoint != null)getInstance().setEndpoint(sEndpoint);
        Plotline.init(application, sProjectKey, sUserId);
    }

    /**
     * To track event without params/attributes
     *
     * @param event Event Name
     */
    public static void track(String event) {
        // A null event name is dropped without any error.
        if (event != null)ActivityUtils.track(event);
    }

    public static void track(String event, Context context) {
        if(event != null)ActivityUtils.track(event,null, context);
    }

    /**
     * To track event with params/attributes
     *
     * @param event Event Name
     * @param data  Params/Attributes to track
     */
    public static void track(String event, JSONObject data) {
        if(event != null)ActivityUtils.track(event, data);
    }

    /**
     * To track event with params/attributes
     *
     * @param event Event Name
     * @param data  Params/Attributes to track
     */
    public static void track(String event, JSONObject data, Context context) {
        if(event != null)ActivityUtils.track(event, data, context);
    }

    /**
     * To set user attributes/properties
     *
     * @param data  Attributes/Properties to set
     */
    public static void identify(JSONObject data) {
        // SERIAL_EXECUTOR runs queued AsyncTasks one at a time in submission order, so successive
        // identify calls apply in call order.
        if(data != null)new IdentifyTask(data).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Shows sample questions in a bottom sheet over the visible activity and does nothing when
     * none is visible.
     */
    public static void showMockStudy(Context context) {
        List<SurveyQuestion> questions = SurveyQuestion.sampleQuestions();
        Activity activity = ActivityUtils.getVisibleActivity(context);
        if(activity==null)return;
        String headerMessage = "Thanks for your input";
        BottomSheetDialog bsd = ModalDialog.create(activity, "mockStudy", questions, true, headerMessage, false);
        bsd.show();
    }

    public static void setLocale(String locale) {
        if(locale != null)getInstance().setsLocale(locale);
    }

    public static void setColor(JSONObject colorData) {
         if(colorData != null) getInstance().colorHelper.setColors(colorData);
    }

    public static void trackPage(String pageName) {
        if(pageName!=null)trackPage(pageName, null);
    }

    /**
     * The "a:" prefix is added at most once: "Home" becomes "a:Home", and "a:Home" stays as is.
     * Setting the page first notifies the page listener before the event is tracked. The previous
     * search task is then stopped and a new one inspects the given activity, which is null from
     * the one-argument overload.
     */
    public static void trackPage(String pageName, Activity activity) {
        if(pageName !=null) {
            if (!pageName.startsWith("a:")) {
                pageName = "a:" + pageName;
            }
            getInstance().setCurrentPage(pageName);
            track(pageName);
            if (getInstance().elementSearchTask != null) {
                getInstance().elementSearchTask.setStopped(true);
            }
            getInstance().elementSearchTask = new ElementSearchTask(pageName);
            getInstance().elementSearchTask.inspectPage(activity);
        }
    }

    public static void setFramework(String framework) {
        if(framework != null)getInstance().setPlotlineFramework(framework);
    }

    /**
     * Unlike init, this registers the callback without tracking an already visible activity, so
     * the current activity is known only after the next resume.
     */
    public static void registerApplication(Application application) {
        // As in init, the lifecycle callback is created and registered only once.
        if(application!=null && getInstance().activityCallback == null){
            getInstance().activityCallback = new ActivityCallback();
            if(getInstance().activityCallback != null)application.registerActivityLifecycleCallbacks(getInstance().activityCallback);
        }
     }

     public static boolean isPlotlineVisible() {
         return getInstance().getStudyShown();
     }
    public static void debug(boolean sDebug) {
         getInstance().setShouldEnableDebug(sDebug);
    }

    public static void setWebView(WebView webView) {
        if(webView != null) WebViewBridge.getInstance().attach(webView);
    }

    public static void setPlotlineEventsListener(PlotlineEventsListener eventsListener) {
        getInstance().plotlineEventsListener = eventsListener;
    }

    public static void setPlotlineRedirectListener(PlotlineRedirectListener redirectListener){
         getInstance().plotlineRedirectListener = redirectListener;
    }

    /**
     * Marks the SDK as not initialized and shuts down the uploader; the key, user id, lifecycle
     * callback and other fields keep their values.
     */
    public static void logout(){
         getInstance().setInitialized(false);
         EventsBatchUploader.shutdownUploader();
     }

    /**
     * Forwarded only while an element search task exists.
     */
    public static void notifyScroll() {
         if(getInstance().elementSearchTask != null)getInstance().elementSearchTask.onScrolled();
    }

    //region: Getters & Setters
    public String getApiKey() {
        return this.apiKey;
    }

    public void setApiKey(String sApiKey) {
        this.apiKey = sApiKey;
    }

    public String getEndpoint() {
        return this.endpoint;
    }

    public void setEndpoint(String sEndpoint) {
        this.endpoint = sEndpoint;
    }

    public DeviceInfo getDefaultAttributes() {
        return this.defaultAttributes;
    }

    public String getsLocale() {
        return preferredLocale;
    }

    public void setsLocale(String sLocale) {
        this.preferredLocale = sLocale;
    }

    public Set<String> getEvents() {
        return this.events;
    }

    public void setEvents(Set<String> sEvents) {
        // A null set is ignored, so the field never becomes null through this setter.
        if(sEvents != null)this.events = sEvents;
    }

    public Set<String> getMetricEvents() {
        return this.metricEvents;
    }

    public void setsMetricEvents(Set<String> sMetricEvents) {
        if(sMetricEvents != null)this.metricEvents = sMetricEvents;
    }

    public String getMetricEventsType() {
        return this.metricEventsType;
    }

    public void setsMetricEventsType(String sMetricEventsType) {
        if(sMetricEventsType != null)this.metricEventsType = sMetricEventsType;
    }

    public void setShouldEnableDebug(boolean sDebug) {
        this.shouldEnableDebug = sDebug;
    }

    public boolean getShouldEnableDebug() {
        return this.shouldEnableDebug;
    }

    public long getSearchIntervalMillis() {
        return this.searchIntervalMillis;
    }

    public void setSearchIntervalMillis(long sSearchIntervalMillis) {
        this.searchIntervalMillis = sSearchIntervalMillis;
    }

    public Set<String> getAttributes() {
        return this.attributes;
    }

    public void setAttributes(Set<String> sAttributes) {
        if(sAttributes != null)this.attributes = sAttributes;
    }

    public HashMap<String, ArrayList<JSONObject>> getCompositeCodeEventsMap() {
        return this.compositeCodeEventsMap;
    }

    public void setCompositeCodeEventsMap(HashMap<String, ArrayList<JSONObject>> sCompositeCodeEventsMap) {
        if(sCompositeCodeEventsMap != null)this.compositeCodeEventsMap = sCompositeCodeEventsMap;
    }

    public StudyStore getStudyStore() {
        return this.studyStore;
    }

    public FlowManager getFlowStore() {
        return this.flowStore;
    }

    public ElementSearchTask getElementSearchTask() {
        return this.elementSearchTask;
    }

    public UserDatabase getDb() {
        return this.userDatabase;
    }

    public void setDb(UserDatabase sUserDatabase) {
        this.userDatabase = sUserDatabase;
    }

    public Boolean getInitialized() {
        return this.initialized;
    }

    public void setInitialized(Boolean sInitialized) {
        this.initialized = sInitialized;
    }

    /**
     * Returns the last resumed activity, which may already be paused, or null before any resume.
     */
    public Activity getResumedActivity() {
        if (activityCallback != null && activityCallback.getCurrentActivity() != null)
            return activityCallback.getCurrentActivity();
        return null;
    }

    /**
     * Returns null when no activity is tracked, but an empty set when the activity is not a
     * FragmentActivity, so callers must handle both.
     */
    public HashSet<Fragment> getCurrentFragments() {
        if (activityCallback != null && activityCallback.getCurrentActivity() != null)
            return activityCallback.getFragments();
        return null;
    }

    public Boolean getStudyShown() {
        return this.studyShown;
    }

    public void setStudyShown(Boolean sStudyShown) {
        this.studyShown = sStudyShown;
    }

    public Boolean shouldRegisterAttributesEvents() {
        return this.registerAttributesEvents;
    }

    public void setShouldRegisterAttributesEvents(Boolean sRegisterAttributesEvents) {
        this.registerAttributesEvents = sRegisterAttributesEvents;
    }

    public Boolean getShouldEnableFlows() {
        return this.shouldEnableFlows;
    }

    public void setShouldEnableFlows(Boolean sShouldEnableFlows) {
        this.shouldEnableFlows = sShouldEnableFlows;
    }

    /**
     * Keeps at most 15 callbacks; from the sixteenth on, new callbacks are dropped without notice.
     */
    public void registerInitCallback(Initializer.InitCallback initCallback) {
        try {
            if (this.initCallbacks.size() < 15)
                this.initCallbacks.add(initCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<Initializer.InitCallback> getInitCallbacks() {
        return this.initCallbacks;
    }

    /**
     * Swaps in a new list rather than clearing, so a list obtained earlier from getInitCallbacks
     * keeps its entries.
     */
    public void clearCallBacks() {
        this.initCallbacks = new ArrayList<>();
    }

    public Map<Pair<String, String>, Pair<RectF, Long>> getComposeCoordinates() {
        return this.composeCoordinates;
    }

    public void setIsTestUser(Boolean isTestUser) {
        this.isTestUser = isTestUser;
    }

    public void setTestUserToken(String token) {
        this.testUserToken = token;
    }

    public String getTestUserToken() {
        return this.testUserToken;
    }

    public Boolean getIsTestUser() {
        return isTestUser;
    }

    public String getIsTestUserHeader() {
        // isTestUser is a Boolean, so after setIsTestUser(null) the unboxing here throws
        // NullPointerException.
        if(isTestUser){
            return "yes";
        }
        else {
            return "no";
        }
    }

    public String getCurrentPage(){
        return currentPage;
    }

    /**
     * The listener is called synchronously with the new value on every call, even when the page
     * has not changed.
     */
    public void setCurrentPage(String currentPage) {
        this.currentPage = currentPage;
        if(currentPageListener != null){
            currentPageListener.onValue(currentPage);
        }
    }

    public void setCurrentPageListener(FlowRenderer.PageListener currentPageListener) {
        this.currentPageListener = currentPageListener;
    }

    public String getFramework() {
        return this.framework;
    }

    public void setPlotlineFramework(String framework) {
        this.framework = framework;
    }

    public void setEventsBatchUploader(EventsBatchUploader batchUploader) {
        this.eventsBatchUploader = batchUploader;
    }

    public EventsBatchUploader getEventsBatchUploader() {
        return this.eventsBatchUploader;
    }

    /**
     * Stores the key on this instance and the user id in the shared DeviceInfo defaults.
     */
    public void initialize(String apiKey, String userId) {
        setApiKey(apiKey);
        getDefaultAttributes().setUserId(userId);
    }

    public void setDefaultAttributes(String appVersion, String androidVersion, String deviceId) {
        getDefaultAttributes().setAppVersion(appVersion);
        getDefaultAttributes().setAndroidVersion(androidVersion);
        getDefaultAttributes().setDeviceId(deviceId);
    }

    public PlotlineEventsListener getPlotlineEventListener(){
        return getInstance().plotlineEventsListener;
    }

    public PlotlineRedirectListener getPlotlineRedirectListener() {
        return getInstance().plotlineRedirectListener;
    }
    //endregion
}
