package so.plotline.insights.Network;

import org.json.JSONObject;

public interface JsonResultCallback {
    void onResult(JSONObject result);
}
