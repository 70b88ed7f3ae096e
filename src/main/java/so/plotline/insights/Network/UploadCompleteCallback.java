/*
 * Final step of a screenshot upload, run when the file upload call ends. On any HTTP response,
 * whatever its status, it deletes the local image and passes the "data" object from the upload-URL
 * reply to the caller's callback. On a network failure it deletes the image and logs the error,
 * and the callback is not called.
 */
package so.plotline.insights.Network;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Tasks.FileDeleteTask;

public class UploadCompleteCallback implements Callback<ResponseBody> {
    public final JSONObject jsonObject;
    public final ImageUploadCallback imageUploadCallback;

    public UploadCompleteCallback(ImageUploadCallback imageUploadCallback, JSONObject jsonObject) {
        this.imageUploadCallback = imageUploadCallback;
        this.jsonObject = jsonObject;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // The file is deleted before the callback runs, so the callback must not expect the image
        // file to still exist.
        new FileDeleteTask(this.imageUploadCallback.imagePath).execute();
        this.imageUploadCallback.callback.onResult(jsonObject);
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        new FileDeleteTask(this.imageUploadCallback.imagePath).execute();
        InsightsApi.logError("Screenshot Image Upload", t.toString());
    }
}
