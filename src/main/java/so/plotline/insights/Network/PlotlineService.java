/*
 * A Retrofit interface in which each method returns a Call<ResponseBody>. The caller enqueues or
 * executes that call and reads the raw body itself. Relative paths resolve against the Retrofit
 * base URL. uploadFile instead takes a full URL through @Url. Every header value is a String,
 * including isTestUser, so callers convert flags and versions to text first. Retrofit leaves out a
 * header whose argument is null.
 */
package so.plotline.insights.Network;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

/**
 * The backend routes. Every route but uploadFile carries the identity headers InsightsApi passes;
 * request bodies are JSON strings.
 */
public interface PlotlineService {

    /**
     * A GET with no body: the eight identity headers carry the whole request.
     */
    @GET("init")
    Call<ResponseBody> init(@Header("apiKey") String apiKey, @Header("userId") String userId,
                            @Header("platform") String platform, @Header("locale") String locale,
                            @Header("appVersion") String appVersion, @Header("sdkVersion") String sdkVersion,
                            @Header("osVersion") String osVersion, @Header("isTestUser") String isTestUser);

    /**
     * The same eight headers as init, with the event sent as the string body.
     */
    @POST("track-event")
    Call<ResponseBody> trackEvent(@Header("apiKey") String apiKey, @Header("userId") String userId,
                                  @Header("platform") String platform, @Header("locale") String locale,
                                  @Header("appVersion") String appVersion, @Header("sdkVersion") String sdkVersion,
                                  @Header("osVersion") String osVersion, @Header("isTestUser") String isTestUser,
                                  @Body String body);

    /**
     * The same header set as trackEvent; only the path and the body differ.
     */
    @POST("update-attributes")
    Call<ResponseBody> updateAttributes(@Header("apiKey") String apiKey, @Header("userId") String userId,
                                        @Header("platform") String platform, @Header("locale") String locale,
                                        @Header("appVersion") String appVersion, @Header("sdkVersion") String sdkVersion,
                                        @Header("osVersion") String osVersion, @Header("isTestUser") String isTestUser,
                                        @Body String body);

    /**
     * The same header set; the response goes in the string body.
     */
    @POST("study-response")
    Call<ResponseBody> sendStudyResponse(@Header("apiKey") String apiKey, @Header("userId") String userId,
                                         @Header("platform") String platform, @Header("locale") String locale,
                                         @Header("appVersion") String appVersion, @Header("sdkVersion") String sdkVersion,
                                         @Header("osVersion") String osVersion, @Header("isTestUser") String isTestUser,
                                         @Body String body);

    /**
     * The only route with a ninth header, testUserToken. A caller can pass null to leave it out of
     * the request, as with any other header here.
     */
    @POST("upload-url")
    Call<ResponseBody> getUploadUrl(@Header("apiKey") String apiKey, @Header("userId") String userId,
                                    @Header("platform") String platform, @Header("locale") String locale,
                                    @Header("appVersion") String appVersion, @Header("sdkVersion") String sdkVersion,
                                    @Header("osVersion") String osVersion, @Header("isTestUser") String isTestUser,
                                    @Header("testUserToken") String testUserToken,
                                    @Body String body);

    @PUT
    Call<ResponseBody> uploadFile(@Url String url, @Body RequestBody body);

    /**
     * The same eight headers as the other POST routes, plus a string body.
     */
    @POST("register-page")
    Call<ResponseBody> registerPage(@Header("apiKey") String apiKey, @Header("userId") String userId,
                                    @Header("platform") String platform, @Header("locale") String locale,
                                    @Header("appVersion") String appVersion, @Header("sdkVersion") String sdkVersion,
                                    @Header("osVersion") String osVersion, @Header("isTestUser") String isTestUser,
                                    @Body String body);

    /**
     * The same eight headers as the other POST routes, plus a string body.
     */
    @POST("fetch-eligible")
    Call<ResponseBody> fetchEligible(@Header("apiKey") String apiKey, @Header("userId") String userId,
                                     @Header("platform") String platform, @Header("locale") String locale,
                                     @Header("appVersion") String appVersion, @Header("sdkVersion") String sdkVersion,
                                     @Header("osVersion") String osVersion, @Header("isTestUser") String isTestUser,
                                     @Body String body);

    /**
     * The same eight headers as the other POST routes, plus a string body.
     */
    @POST("track-flow-action")
    Call<ResponseBody> trackFlowAction(@Header("apiKey") String apiKey, @Header("userId") String userId,
                                      @Header("platform") String platform, @Header("locale") String locale,
                                      @Header("appVersion") String appVersion, @Header("sdkVersion") String sdkVersion,
                                      @Header("osVersion") String osVersion, @Header("isTestUser") String isTestUser,
                                      @Body String body);

    /**
     * The same eight headers as the other POST routes, plus a string body.
     */
    @POST("events")
    Call<ResponseBody> sendEvents(@Header("apiKey") String apiKey, @Header("userId") String userId,
                                  @Header("platform") String platform, @Header("locale") String locale,
                                  @Header("appVersion") String appVersion, @Header("sdkVersion") String sdkVersion,
                                  @Header("osVersion") String osVersion, @Header("isTestUser") String isTestUser,
                                  @Body String body);
}
