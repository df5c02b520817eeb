/*
 * Performs a refresh_token grant synchronously against tokenUrl. It posts client_id, grant_type
 * and refresh_token as a form and parses a 2xx JSON body into AccessToken. The call blocks its
 * thread, so it must run off the Android main thread, as TokenAuthenticator does on OkHttp's
 * thread. Non-2xx answers and I/O failures both surface as AppException.
 */
package es.cyrirex.adys.android.fichajes.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import es.cyrirex.adys.android.fichajes.errors.AppException;
import es.cyrirex.adys.android.fichajes.errors.HttpException;
import es.cyrirex.adys.android.fichajes.modelo.AccessToken;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public final class TokenClient {
    public final String tokenUrl;

    public final String clientId;

    public final OkHttpClient client;

    /**
     * The class name is used as the request tag, which lets OkHttp cancel these calls by tag.
     */
    public final String tag = this.getClass().getName();

    final Gson gson = new GsonBuilder().create();

    public TokenClient(String tokenUrl, String clientId) {
        this.tokenUrl = tokenUrl;
        this.clientId = clientId;
        this.client = new OkHttpClient();
        // Connect and read timeouts are 10 seconds each, and the write timeout keeps its default.
        this.client.setConnectTimeout(10L, TimeUnit.SECONDS);
        this.client.setReadTimeout(10L, TimeUnit.SECONDS);
    }

    public final AccessToken refreshToken(String refreshToken) throws AppException, HttpException {
        FormEncodingBuilder bodyBuilder = new FormEncodingBuilder().add("client_id", this.clientId);
        bodyBuilder.add("grant_type", "refresh_token");
        bodyBuilder.add("refresh_token", refreshToken);
        Request request = new Request.Builder().tag(this.tag).url(this.tokenUrl).post(bodyBuilder.build()).build();

        try {
            Response response = this.client.newCall(request).execute();
            if(!response.isSuccessful()) {
                // The unread body is closed to release the connection before throwing.
                response.body().close();
                throw new AppException("Problema intentando refrescar token");
            } else if(response.isSuccessful()) {
                return this.gson.fromJson(response.body().string(), AccessToken.class);
            } else {
                throw new HttpException(response.code(), response.message());
            }
        } catch (IOException e) {
            // The IOException is kept as the cause of the AppException.
            throw new AppException("Error de E/S intentando refrescar token", e);
        }
    }

    /**
     * Asynchronous counterpart used by TokenRefreshCallback; onError carries no code or message.
     */
    public interface TokenCallback {
        void onSuccess(AccessToken token);

        void onError();
    }
}
