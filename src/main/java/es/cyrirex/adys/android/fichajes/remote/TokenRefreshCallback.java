/*
 * Asynchronous OkHttp callback for a token refresh. A 2xx body is parsed with the TokenClient's
 * Gson into AccessToken and passed to onSuccess. A network failure or non-2xx status calls onError
 * without details. It does not switch threads, so both methods run on OkHttp's thread.
 */
package es.cyrirex.adys.android.fichajes.remote;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import es.cyrirex.adys.android.fichajes.modelo.AccessToken;

import java.io.IOException;

public final class TokenRefreshCallback implements Callback {

    final TokenClient tokenClient;

    final TokenClient.TokenCallback callback;

    public TokenRefreshCallback(TokenClient tokenClient, TokenClient.TokenCallback callback) {
        this.tokenClient = tokenClient;
        this.callback = callback;
    }

    @Override
    public final void onFailure(Request req, IOException ioe) {
        this.callback.onError();
    }

    @Override
    public final void onResponse(Response response) throws IOException {
        if(response.isSuccessful()) {
            if(response.isSuccessful()) {
                AccessToken accessToken = tokenClient.gson.fromJson(response.body().string(), AccessToken.class);
                callback.onSuccess(accessToken);
            } else {
                this.callback.onError();
            }
        } else {
            // The unread body is closed so the connection is released.
            response.body().close();
            this.callback.onError();
        }

    }
}
