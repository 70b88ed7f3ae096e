/*
 * Builds on first use, and then caches, two Retrofit instances that share the Plotline endpoint as
 * base URL and the same converters and differ only in timeouts. The default client allows 30
 * seconds each to connect, write and read. The long-timeout client keeps the 30-second connect
 * limit but allows 120 seconds to write and read, and is used for uploads and page registration.
 * The endpoint is read once, when each instance is first built, so the cached instances keep the
 * endpoint they were built with.
 */
package so.plotline.insights.Network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import so.plotline.insights.Plotline;

public class RetrofitProvider {

    /**
     * Null until the first getDefaultRetrofit call. It is public, so code elsewhere can replace or
     * clear it.
     */
    public static Retrofit defaultRetrofit;

    public static Retrofit getDefaultRetrofit(){
        if (defaultRetrofit == null) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30L, TimeUnit.SECONDS)
                    .writeTimeout(30L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .build();

            // Retrofit tries converter factories in order, so the scalars converter handles String
            // and primitive bodies as plain text before Gson is consulted.
            defaultRetrofit = new Retrofit.Builder()
                    .client(okHttpClient)
                    .baseUrl(Plotline.getInstance().getEndpoint())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return defaultRetrofit;
    }

    /**
     * Built on its own first use; it does not depend on defaultRetrofit.
     */
    public static Retrofit longTimeoutRetrofit;

    public static Retrofit getLongTimeoutRetrofit(){
        if (longTimeoutRetrofit == null) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30L, TimeUnit.SECONDS)
                    .writeTimeout(120L, TimeUnit.SECONDS)
                    .readTimeout(120L, TimeUnit.SECONDS)
                    .build();

            longTimeoutRetrofit = new Retrofit.Builder()
                    .client(okHttpClient)
                    .baseUrl(Plotline.getInstance().getEndpoint())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return longTimeoutRetrofit;
    }

}
