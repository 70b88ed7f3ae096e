/*
 * Handles the reply to the request for a screenshot upload URL, which is the middle step of a
 * screenshot upload. On a usable reply it reads the "data" object and streams the local image file
 * to the URL given there, using the long-timeout client. It then hands the rest of the work to
 * UploadCompleteCallback, passing itself and the parsed data. On each handled failure path it
 * deletes the local image through FileDeleteTask, so the file is removed whether or not the upload
 * starts.
 */
package so.plotline.insights.Network;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Tasks.FileDeleteTask;

public class ImageUploadCallback implements Callback<ResponseBody> {
    /**
     * Read again by UploadCompleteCallback, which deletes this file after the upload call ends.
     */
    public final String imagePath;
    /**
     * Receives the "data" object only after the file upload gets an HTTP response; it is never
     * called on any failure path here.
     */
    public final JsonResultCallback callback;

    public ImageUploadCallback(String imagePath, JsonResultCallback callback) {
        super();
        this.imagePath = imagePath;
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // A non-2xx response deletes the file, as onFailure does.
        if (response.body() == null) {
            new FileDeleteTask(this.imagePath).execute();
            return;
        }

        PlotlineService plotlineService;

        try {
            // Expects {"data": {"url": ...}}; a missing key or an unreadable body is printed, and
            // the file is deleted.
            JSONObject uploadData = new JSONObject(response.body().string()).getJSONObject("data");
            // The long-timeout client allows 120 seconds to write the file body, where the default
            // client allows 30.
            plotlineService = RetrofitProvider.getLongTimeoutRetrofit().create(PlotlineService.class);
            MediaType mediaType = MediaType.parse("image/*");
            RequestBody body = RequestBody.create(mediaType, new File(this.imagePath));
            // The data object travels on so the caller gets what the URL request returned, not the
            // upload reply.
            plotlineService.uploadFile(uploadData.getString("url"), body).enqueue(new UploadCompleteCallback(this, uploadData));
        } catch (JSONException e) {
            e.printStackTrace();
            new FileDeleteTask(this.imagePath).execute();
        } catch (IOException e) {
            e.printStackTrace();
            new FileDeleteTask(this.imagePath).execute();
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        new FileDeleteTask(this.imagePath).execute();
    }
}
