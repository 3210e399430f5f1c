/*
 * Builds Retrofit service proxies on a caller-supplied OkHttpClient, with response bodies
 * converted by ToStringConverterFactory. Each getServerApi call builds a fresh Retrofit from the
 * current base URL, so setBaseUrl affects only proxies created afterwards.
 */
package app.alraRen.VPNBD;

import android.text.TextUtils;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class ApiHelper {
    private static final String TAG = ApiHelper.class.getSimpleName();
    public static final String MEDIA_TYPE_IMAGE = "image/*";

    private String baseUrl = "http://google.com/";
    private OkHttpClient okHttpClient;

    public ApiHelper(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    private Retrofit getRetrofit(String baseUrl) {
        baseUrl = TextUtils.isEmpty(baseUrl) ? this.baseUrl : baseUrl;
        // A new Retrofit instance is built on every call and nothing is cached, so each proxy
        // keeps the base URL it was built with.
        return new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(baseUrl)
                .addConverterFactory(new ToStringConverterFactory())
                .build();
    }

    private <T> T getApi(Class<T> service) {
        return getRetrofit(this.baseUrl).create(service);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public ServerApi getServerApi() {
        return getApi(ServerApi.class);
    }
}
