/*
 * Converts org.json arrays into Java collections, and maps Android views to string element ids and
 * back. getElementId builds an id from a view, and findElement resolves such an id under a root
 * view using the same scheme. On React Native that is a string tag or the React Native native-id
 * tag; otherwise it is a "PL_" tag, a resource entry name, or a "CD_" content description on
 * bottom-navigation and tab items. trackEvent sends an event to Plotline.track and to any
 * registered event listener.
 */
package so.plotline.insights.Helpers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Plotline;

public class ElementHelper {
  /**
   * Id of the React Native native-id tag key. getRnNativeId looks it up once and every later call
   * reuses it; a failed lookup leaves 0.
   */
  public static Integer rnNativeTagKey;
  /**
   * A null array gives an empty list. Entries that throw JSONException are logged and skipped, so
   * the result can be shorter than the array.
   */
  public static List<String> toStringList(JSONArray array) {
    List<String> result = new ArrayList<>();
    if (array == null) return result;
    for (int i = 0; i < array.length(); i++) {
      try {
        result.add(array.getString(i));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  /**
   * Same conversion as toStringList, but into a HashSet, so duplicate strings collapse and order
   * is lost.
   */
  public static Set<String> toStringSet(JSONArray array) {
    Set<String> result = new HashSet<>();
    if (array == null) return result;
    for (int i = 0; i < array.length(); i++) {
      try {
        result.add(array.getString(i));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  /**
   * Entries that fail getJSONObject are logged and skipped; a null array gives an empty list.
   */
  public static ArrayList<JSONObject> toJsonObjectList(JSONArray array) {
    ArrayList<JSONObject> result = new ArrayList<>();
    if (array == null) return result;
    for (int i = 0; i < array.length(); i++) {
      try {
        result.add(array.getJSONObject(i));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return result;
  }
  /**
   * The checks run in a fixed order and the first hit wins, which findElement mirrors. A view with
   * id login_button and no string tag yields "login_button". A tab item with no id and description
   * Home yields "CD_Home".
   */
  public static String getElementId(View view) {
    if (view == null) return null;
    // On React Native any string tag is used as the id,
    // otherwise the native id tag is used
    if (Plotline.getInstance().getFramework() != null && Plotline.getInstance().getFramework().equals("REACT_NATIVE")) {
      if (view.getTag() != null && view.getTag() instanceof String) {
        return view.getTag().toString();
      } else {
        return getRnNativeId(view);
      }
    }
    // Prefer a "PL_" tag when present
    if (view.getTag() != null && view.getTag() instanceof String && view.getTag().toString().startsWith("PL_")) {
      return view.getTag().toString();
    }
    // getResourceEntryName throws for ids with no resource entry; the exception is logged and the
    // content-description step is tried.
    if (view.getId() != View.NO_ID) {
      try {
        return view.getResources().getResourceEntryName(view.getId());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    if (view instanceof BottomNavigationItemView || view instanceof TabLayout.TabView) {
      if (view.getContentDescription() != null) {
        return "CD_" + view.getContentDescription().toString();
      }
    }
    return null;
  }

  /**
   * Inverse of getElementId. On React Native, null comes back when neither the tag search nor the
   * native-id search matches. Elsewhere, the last step treats the id as a resource name in the
   * activity's package.
   */
  public static View findElement(Activity activity, View rootView, String clientElementId) {
    if (rootView == null || activity == null || clientElementId == null) {
      return null;
    }
    if (Plotline.getInstance().getFramework() != null && Plotline.getInstance().getFramework().equals("REACT_NATIVE")) {
      View result = rootView.findViewWithTag(clientElementId);
      if (result != null) {
        return result;
      }

      result = findByNativeId(rootView, clientElementId);
      if (result != null) {
        return result;
      }
    } else {
      // Try finding by tag if possible
      if (clientElementId.startsWith("PL_")) {
        View result = rootView.findViewWithTag(clientElementId);
        if (result != null) {
          return result;
        }
      }
      // Length above 3 keeps an empty description out. "CD_Home" searches for "Home", while "CD_"
      // alone falls through to the resource-name lookup.
      if (clientElementId.startsWith("CD_") && clientElementId.length() > 3) {
        String contentDesc = clientElementId.substring(3);
        ArrayList<View> output = new ArrayList<>();
        rootView.findViewsWithText(output, contentDesc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (output.size() > 0) {
          for (View view : output) {
            if (view instanceof BottomNavigationItemView || view instanceof TabLayout.TabView) {
              return view;
            }
          }
        }
      }

      return rootView.findViewById(activity.getResources().getIdentifier(clientElementId, "id", activity.getPackageName()));
    }
    return null;
  }

  /**
   * Reads only this view's own tag; findByNativeId walks the children.
   */
  public static String getRnNativeId(View rootView) {
    if (rnNativeTagKey == null) {
      try {
        rnNativeTagKey = rootView.getResources().getIdentifier("view_tag_native_id", "id", rootView.getContext().getPackageName());
        DebugHelper.log("Found RN Native ID: " + rnNativeTagKey);
      } catch (Exception e) {
        e.printStackTrace();
        rnNativeTagKey = 0;
      }
    }
    if (rnNativeTagKey != null) {
      Object nativeId = rootView.getTag(rnNativeTagKey);
      if (nativeId instanceof String)
      return nativeId.toString();
    }
    return null;
  }

  /**
   * Depth-first pre-order search: the root is tested before its children, and the first match in
   * child order is returned.
   */
  public static View findByNativeId(View rootView, String clientElementId) {
    String nativeId = getRnNativeId(rootView);
    if (nativeId != null && nativeId.equals(clientElementId)) {
      return rootView;
    }
    if (rootView instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) rootView;
      for (int i=0; i< viewGroup.getChildCount(); i++) {
        View result = findByNativeId(viewGroup.getChildAt(i), clientElementId);
        if (result != null) {
          return result;
        }
      }
    }
    return null;
  }

  /**
   * Tracks first, then adds a timestamp in whole seconds and the user id before calling the
   * listener. A caller's JSONObject is therefore changed in place, and a null data is replaced
   * only for the listener.
   */
  public static void trackEvent(String name, JSONObject data) {
    Plotline.track(name, data);

    if (Plotline.getInstance().getPlotlineEventListener() != null) {
      try {
        long timestamp = System.currentTimeMillis() / 1000;
        if (data == null) {
          data = new JSONObject();
        }
        data.put("timestamp", timestamp);
        data.put("userId", Plotline.getInstance().getDefaultAttributes().getUserId());
        Plotline.getInstance().getPlotlineEventListener().onEvent(name, data);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
}
