/*
 * Stand-in for Fast Android Networking (not served by any registry): form POST requests sent with
 * OkHttp off the main thread, answered on the main looper.
 */
package com.androidnetworking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class AndroidNetworking {

    /**
     * The Priority given to setPriority is dropped here and every call is enqueued alike on
     * OkHttp's dispatcher, while Fast Android Networking orders its queue by priority.
     */
    private static OkHttpClient client = new OkHttpClient();

    private AndroidNetworking() {
    }

    public static void initialize(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    // A form POST to the url.
    public static PostRequestBuilder post(String url) {
        return new PostRequestBuilder(url);
    }

    public static class PostRequestBuilder {
        private final String url;
        private final FormBody.Builder form = new FormBody.Builder();

        PostRequestBuilder(String url) {
            this.url = url;
        }

        // Adds a form field.
        public PostRequestBuilder addBodyParameter(String name, String value) {
            form.add(name, value == null ? "" : value);
            return this;
        }

        /**
         * Ignored here, unlike the library, which runs higher-priority requests first.
         */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, form.build());
        }
    }

    public static class ANRequest {
        private final String url;
        private final FormBody form;

        ANRequest(String url, FormBody form) {
            this.url = url;
            this.form = form;
        }

        public void getAsString(StringRequestListener listener) {
            Handler main = new Handler(Looper.getMainLooper());
            HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
            if (httpUrl == null) {
                main.post(() -> listener.onError(new ANError(0, "invalid url: " + url)));
                return;
            }
            Request request = new Request.Builder().url(httpUrl).post(form).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    main.post(() -> listener.onError(new ANError(0, String.valueOf(e))));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body() == null ? "" : response.body().string();
                    int code = response.code();
                    response.close();
                    if (code >= 200 && code < 300) {
                        main.post(() -> listener.onResponse(body));
                    } else {
                        main.post(() -> listener.onError(new ANError(code, body)));
                    }
                }
            });
        }
    }
}
