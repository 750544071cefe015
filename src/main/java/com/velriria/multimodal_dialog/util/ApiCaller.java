/*
 * Sends synchronous JSON HTTP requests through a shared OkHttp client and parses response bodies
 * into JSONObject. Callers take the lazily created singleton from getInstance and call callApi,
 * which builds the request in createRequestFromHeader and blocks until the response arrives. Debug
 * builds log full bodies, attach an event listener and set a 30-second read timeout.
 */
package com.velriria.multimodal_dialog.util;

import com.alibaba.ty.conv.BuildConfig;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

public class ApiCaller {
    private static final String TAG = "ApiCaller";

    private OkHttpClient client = new OkHttpClient().newBuilder().build();
    private OkHttpClient clientWithTimeout;
    private static ApiCaller instance;
    private boolean isLongLog = false;

    /**
     * Replaces the field initializer's client; only the debug branch adds logging and a read
     * timeout.
     */
    private ApiCaller() {
        if (BuildConfig.DEBUG) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            client = new OkHttpClient.Builder()
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addNetworkInterceptor(logging)
                .eventListener(new OKEventListener())
                    .build();
        } else {
            client = new OkHttpClient.Builder().build();
        }
    }

    private Request createRequestFromHeader(String appUrl, String method, String strRequestJson, Map<String, String> header) {
        Request.Builder requestBuilder = new Request.Builder().url(appUrl);

        // Only POST gets a body; other methods keep the builder's default GET and ignore
        // strRequestJson.
        if (Objects.equals(method, "POST")) {
            requestBuilder.post(RequestBody.create(MediaType.parse("application/json"), strRequestJson));
        }

        Set<String> headNames = header.keySet();
        requestBuilder.addHeader("Content-Type", "application-json");
        requestBuilder.addHeader("accept", "application/json");
        for (String name : headNames) {
            String value = header.get(name);
            // A null header map or value throws NullPointerException, which escapes callApi
            // because the request is built outside its try block.
            requestBuilder.addHeader(name, Objects.requireNonNull(value));
        }

        return requestBuilder.build();
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized ApiCaller getInstance() {
        if (instance == null) {
            instance = new ApiCaller();
        }
        return instance;
    }

    public JSONObject callApi(String appUrl, String method, String strRequestJson, Map<String, String> header) {
        Request request = createRequestFromHeader(appUrl, method, strRequestJson, header);

        try (Response response = client.newCall(request).execute()) {
            // Error statuses with a body are parsed and returned like successes.
            if (!response.isSuccessful()) {
                if (response.body() == null) {
                    String errorBody = "Request failed: " + response.code();
                    throw new Exception(errorBody);
                }

                String bodyString = response.body().string();

                return new JSONObject(bodyString);
            }

            if (response.body() == null) {
                return null;
            }

            String bodyString = response.body().string();
            return new JSONObject(bodyString);
        } catch (Exception e) {
            // Transport, status-without-body and JSON parse failures all end here as null.
            return null;
        }
    }

}
