/*
 * Asynchronous OkHttp callback for the latest app version. It publishes the raw body text as a
 * sticky UltimaVersionDisponibleEvt on the default EventBus, so subscribers that register later
 * still receive the last value. Network and HTTP failures are only logged as warnings.
 */
package es.cyrirex.adys.android.fichajes.remote;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;
import es.cyrirex.adys.android.fichajes.eventos.UltimaVersionDisponibleEvt;

import java.io.IOException;

public final class VersionCallback
    implements Callback {
    final ApiClient apiClient;
    Handler handler;

    public VersionCallback(ApiClient apiClient) {
        this.apiClient = apiClient;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void onFailure(Request req, IOException ioe) {
        Log.w(ApiClient.TAG, "Error obteniendo ultima versión de la aplicacion", ioe);
    }

    @Override
    public final void onResponse(Response response) throws IOException {
        if(response.isSuccessful()) {
            String jsonVersion = response.body().string();
            if(jsonVersion != null) {
                // postSticky replaces any earlier sticky event of this type, so only the newest
                // version is kept.
                EventBus.getDefault().postSticky(new UltimaVersionDisponibleEvt(jsonVersion));
            }
        } else {
            // The body is closed without reading it to release the connection.
            response.body().close();
            Log.w(ApiClient.TAG, "Error leyendo ultima versión de la aplicacion (" + response.code() + ")");
        }

    }
}
