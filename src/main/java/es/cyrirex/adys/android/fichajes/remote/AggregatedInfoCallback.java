/*
 * OkHttp callback that turns an aggregated-information response into one ResultCallback call on
 * the Android main thread. A network failure reports code -1 with the exception message. A non-2xx
 * answer reports the HTTP status and message. A successful body is parsed with the ApiClient's
 * Gson into InformacionAgregada.
 */
package es.cyrirex.adys.android.fichajes.remote;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import es.cyrirex.adys.android.fichajes.modelo.InformacionAgregada;

import java.io.IOException;

public final class AggregatedInfoCallback implements Callback {

    final ApiClient apiClient;

    final ApiClient.ResultCallback callback;

    Handler handler;

    public AggregatedInfoCallback(ApiClient apiClient, ApiClient.ResultCallback callback) {
        this.apiClient = apiClient;
        this.callback = callback;
        // The handler is bound to the main looper, so callback methods run on the UI thread
        // whichever thread OkHttp delivers on.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void onFailure(Request req, final IOException ioe) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                callback.onError(-1, ioe.getMessage());
            }
        });
    }

    @Override
    public final void onResponse(final Response response) throws IOException {
        // The body is read here, on the OkHttp thread, because reading it is blocking I/O and a
        // body can be consumed only once.
        final String resp = response.body().string();
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if(response.isSuccessful()) {
                    InformacionAgregada body = apiClient.gson.fromJson(resp, InformacionAgregada.class);
                    callback.onSuccess(body);
                } else {
                    callback.onError(response.code(), response.message());
                }

            }
        });
    }
}
