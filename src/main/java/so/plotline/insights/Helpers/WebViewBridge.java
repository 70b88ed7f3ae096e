/*
 * Lets native code query the DOM of one attached WebView and get answers back asynchronously.
 * attach stores the WebView in a lazily created singleton, enables it, and exposes
 * PlotlineJsInterface to page scripts as window.Plotline. Each request method stores its
 * ElementListener under a random numeric id and posts a JavaScript snippet to the WebView. The
 * snippet calls allElements, viewPosition or areViewsPresentJS with that id, and the callback runs
 * the listener and removes the entry. The page's hostname serves as the fragment id of its
 * elements.
 */
package so.plotline.insights.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Plotline;

public class WebViewBridge {
  /**
   * Set by setWebView. The request methods post to it, so attach must run before any request.
   */
  public WebView webView;
  public static WebViewBridge instance;
  public boolean enabled = false;
  /**
   * Holds "a:" plus the local class name of the WebView's activity, for comparison in
   * isActiveOnCurrentPage.
   */
  public String currentPage = "";
  // The JavaScript bridge's thread and the main thread both change it.
  public Map<String, ElementListener> listeners = Collections.synchronizedMap(new HashMap<>());

  public class PlotlineJsInterface {
    public Context context;

    public PlotlineJsInterface(Context context) {
      this.context = context;
    }

    /**
     * The listener is removed even when the JSON fails to parse; in that case onAllElements is
     * never called.
     */
    @JavascriptInterface
    public void allElements(String listenerId, String elementsJson) {
      // Check if there's a listener if yes, then handle.
      try {
        JSONArray array = new JSONArray(elementsJson);

        if (listeners.containsKey(listenerId)) {
          if (listeners.get(listenerId) != null) {
            listeners.get(listenerId).onAllElements(array);
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
      if (listeners.containsKey(listenerId)) {
        listeners.remove(listenerId);
      }
    }

    /**
     * An empty string from the script means the hostname differed or the element was missing or
     * hidden, and it becomes onViewPosition(null). Each value is converted on its own, and right
     * and bottom are origin plus converted size. If x converts to 20 and width to 100, the rect
     * spans 20 to 120.
     */
    @JavascriptInterface
    public void viewPosition(String listenerId, String positionJson) {
      if (listeners.containsKey(listenerId)) {
        if (listeners.get(listenerId) != null) {
          ElementListener listener = listeners.get(listenerId);
          if (!positionJson.equals("")) {
            try {
              JSONObject position = new JSONObject(positionJson);
              int left = (int) ViewUtils.dpToPx(position.getInt("x"));
              int top = (int) ViewUtils.dpToPx(position.getInt("y"));
              int right = left + (int) ViewUtils.dpToPx(position.getInt("width"));
              int bottom = top + (int) ViewUtils.dpToPx(position.getInt("height"));
              listener.onViewPosition(new RectF(left, top, right, bottom));
            } catch (JSONException e) {
              e.printStackTrace();
              listener.onViewPosition(null);
            }
          } else {
            listener.onViewPosition(null);
          }
        }
      }
      if (listeners.containsKey(listenerId)) {
        listeners.remove(listenerId);
      }
    }

    /**
     * Rebuilds an ElementSearchObject from each JSON object the script kept. A parse error skips
     * the listener but still removes it.
     */
    @JavascriptInterface
    public void areViewsPresentJS(String listenerId, String presentElementsJson) {
      List<ElementSearchObject> result = new ArrayList<>();
      try {
        JSONArray array = new JSONArray(presentElementsJson);
        for (int i=0; i<array.length(); i++) {
          result.add(new ElementSearchObject(array.getJSONObject(i)));
        }

        if (listeners.containsKey(listenerId)) {
          if (listeners.get(listenerId) != null) {
            listeners.get(listenerId).onViewsPresent(result);
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
      if (listeners.containsKey(listenerId)) {
        listeners.remove(listenerId);
      }
    }

    @JavascriptInterface
    public void logMessage(String message){
      Log.d("Plotline", message);
    }

    @JavascriptInterface
    public boolean isPlotlineVisible(){
      return Plotline.getInstance().getStudyShown();
    }

    @JavascriptInterface
    public void track(String event) {
      Plotline.track(event);
    }

    /**
     * Properties arrive as a JSON string; if it does not parse, the exception is logged and
     * nothing is tracked.
     */
    @JavascriptInterface
    public void track(String event, String properties) {
      try {
        Plotline.track(event, new JSONObject(properties));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    @JavascriptInterface
    public void identify(String properties) {
      try {
        Plotline.identify(new JSONObject(properties));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * True only when the bridge is enabled and the WebView's activity page equals Plotline's current
   * page.
   */
  public static boolean isActiveOnCurrentPage() {
    return (getInstance().isEnabled() && getInstance().currentPage.equals(Plotline.getInstance().getCurrentPage()));
  }

  public static WebViewBridge getInstance() {
    if (instance == null) {
      instance = new WebViewBridge();
    }
    return instance;
  }

  /**
   * Digits only, from 0 to 9999999, so the scripts can splice the id in as a bare number literal.
   */
  public static String newListenerId() {
    return String.valueOf(new Random().nextInt(10000000));
  }

  /**
   * With more than 10 requests pending, the call returns without storing the listener or running a
   * script, so that listener gets no callback. The script reports each element that has an id, a
   * layout parent and nonzero size, and lies inside the viewport with one pixel of slack.
   * Coordinates are rounded CSS pixels.
   */
  public static void requestAllElements(ElementListener listener) {
    final String listenerId = newListenerId();
    if (getInstance().listeners.size() > 10) {
      return;
    }
    getInstance().listeners.put(listenerId, listener);

    // post moves the script load onto the view's UI thread, where WebView calls must be made.
    getInstance().webView.post(new Runnable() {
      @Override
      public void run() {
        getInstance().webView.loadUrl("javascript:(function() { " +
          "var url = new URL(window.location.href);" +
          "var hostname = url.hostname;" +
          "var elements = document.getElementsByTagName('*');" +
          "function isHidden(el) {" +
          "var rect = el.getBoundingClientRect(); " +
          "return (el.offsetParent === null || rect.width == 0 || rect.height == 0 || !el.id || rect.top < 0 || rect.left < 0 || rect.bottom > (window.innerHeight || document.documentElement.clientHeight) + 1 || rect.right > (window.innerWidth || document.documentElement.clientWidth) + 1)" +
          "};" +
          "var elementsArray = [];" +
          "for (var i = 0; i < elements.length; i++) {" +
          "var element = elements[i];" +
          "var rect = element.getBoundingClientRect();" +

          "var elementObject = {" +
          "    'clientFragmentId':  hostname," +
          "    'clientElementId': element.id," +
          "    'position': {" +
          "        'x': Math.round(rect.left)," +
          "        'y': Math.round(rect.top)," +
          "        'width': Math.round(rect.width)," +
          "        'height': Math.round(rect.height)," +
          "     }" +
          "};" +
          "if (!isHidden(element)) elementsArray.push(elementObject);" +
          "}" +
          "window.Plotline.allElements(" + listenerId + ", JSON.stringify(elementsArray));" +
          "})()");
      }
    });
  }

  /**
   * The script answers with an empty string when the page hostname differs from fragmentName, or
   * the element is missing or hidden by the same rules as requestAllElements. Otherwise it sends
   * the element's rounded rect.
   */
  public static void requestViewPosition(String fragmentName, String elementId, ElementListener listener) {
    final String listenerId = newListenerId();
    if (getInstance().listeners.size() > 10) {
      return;
    }
    getInstance().listeners.put(listenerId, listener);

    getInstance().webView.post(new Runnable() {
      @Override
      public void run() {
        getInstance().webView.loadUrl("javascript:(function() { " +
          "var url = new URL(window.location.href);" +
          "var hostname = url.hostname;" +
          "function isHidden(el) {" +
          "var rect = el.getBoundingClientRect(); " +
          "return (el.offsetParent === null || rect.width == 0 || rect.height == 0 || !el.id || rect.top < 0 || rect.left < 0 || rect.bottom > (window.innerHeight || document.documentElement.clientHeight) + 1 || rect.right > (window.innerWidth || document.documentElement.clientWidth) + 1)" +
          "};" +
          // ids are passed as escaped string literals
          "if (hostname !== " + JSONObject.quote(fragmentName) + ") {" +
          "window.Plotline.viewPosition(" + listenerId + ", ''); " +
          "return;" +
          "}" +
          "var element = document.getElementById(" + JSONObject.quote(elementId) + ");" +
          "if (!element || isHidden(element)) {" +
          "window.Plotline.viewPosition(" + listenerId + ", ''); " +
          "return;" +
          "}" +
          "var rect = element.getBoundingClientRect();" +
          "var position = {" +
          "        'x': Math.round(rect.left)," +
          "        'y': Math.round(rect.top)," +
          "        'width': Math.round(rect.width)," +
          "        'height': Math.round(rect.height)," +
          "};" +
          "window.Plotline.viewPosition(" + listenerId + ", JSON.stringify(position));" +
          "})()");
      }
    });
  }

  /**
   * The search objects are written into the script as a JSON array literal. The page keeps those
   * whose fragment id equals its hostname and whose element exists and is visible, and sends them
   * to areViewsPresentJS.
   */
  public static void requestViewsPresent(List<ElementSearchObject> elementSearches, ElementListener listener) {
    final String listenerId = newListenerId();
    if (getInstance().listeners.size() > 10) {
      return;
    }
    getInstance().listeners.put(listenerId, listener);
    final JSONArray jsonArray = new JSONArray();
    for (ElementSearchObject search : elementSearches) {
      jsonArray.put(search.toJSON());
    }

    getInstance().webView.post(new Runnable() {
      @Override
      public void run() {
        getInstance().webView.loadUrl("javascript:(function() { " +

          "function isHidden(el) {" +
          "var rect = el.getBoundingClientRect(); " +
          "return (el.offsetParent === null || rect.width == 0 || rect.height == 0 || !el.id || rect.top < 0 || rect.left < 0 || rect.bottom > (window.innerHeight || document.documentElement.clientHeight) + 1 || rect.right > (window.innerWidth || document.documentElement.clientWidth) + 1)" +
          "};" +

          "var url = new URL(window.location.href);" +
          "var hostname = url.hostname;" +
          "var elementSearchObjects = " + jsonArray.toString() + ";" +
          "var elementSearchObjectsPresent = [];" +
          "for (let i = 0; i < elementSearchObjects.length; i++) {" +
          "   var searchObj = elementSearchObjects[i];" +
          "   if (searchObj.clientFragmentId !== hostname) continue;" +
          "   var element = document.getElementById(searchObj.clientElementId);" +
          "   if (!element || isHidden(element)) continue;" +
          "       elementSearchObjectsPresent.push(searchObj);" +
          "} " +
          "window.Plotline.areViewsPresentJS(" + listenerId + ", JSON.stringify(elementSearchObjectsPresent));" +
          "})()");
      }
    });
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * The WebView's context must unwrap to an Activity, because that activity's local class name
   * forms currentPage.
   */
  public void setWebView(WebView view) {
    webView = view;
    Activity activity = findActivity(webView);
    currentPage = "a:" + activity.getLocalClassName();
  }

  /**
   * Acts on the singleton rather than on this object. setWebView must store the view before the
   * interface is added to getInstance().webView.
   */
  public void attach(WebView view) {
    getInstance().setWebView(view);
    getInstance().setEnabled(true);
    getInstance().webView.addJavascriptInterface(new PlotlineJsInterface(view.getContext()), "Plotline");
  }

  /**
   * Unwraps ContextWrapper layers until an Activity turns up; returns null if the chain reaches a
   * non-wrapper context first.
   */
  public final Activity findActivity(View view) {
    Context context = view.getContext();
    while (context instanceof ContextWrapper) {
      if (context instanceof Activity) {
        return (Activity)context;
      }
      context = ((ContextWrapper)context).getBaseContext();
    }
    return null;
  }

  /**
   * Each request method triggers only its matching callback, on the thread that runs the
   * JavaScript interface. requestAllElements leads to onAllElements, requestViewPosition to
   * onViewPosition, and requestViewsPresent to onViewsPresent.
   */
  public interface ElementListener {
    void onAllElements(JSONArray objects);
    void onViewPosition(RectF position);
    void onViewsPresent(List<ElementSearchObject> presentElements);
  }
}
