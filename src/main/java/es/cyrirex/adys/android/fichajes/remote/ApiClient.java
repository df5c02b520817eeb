/*
 * Talks to the server through two OkHttp clients. authClient sends bearer-token calls and
 * refreshes the token through TokenAuthenticator when the server challenges. pingClient uses short
 * timeouts for a reachability check. Each request is enqueued asynchronously, and its callback
 * reads the response on OkHttp's thread. The callback then posts to the main looper, so
 * ResultCallback always runs on the UI thread. A failure with no response reports code -1.
 */
package es.cyrirex.adys.android.fichajes.remote;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import es.cyrirex.adys.android.fichajes.FichajesApp;
import es.cyrirex.adys.android.fichajes.errors.AppException;
import es.cyrirex.adys.android.fichajes.errors.HttpException;
import es.cyrirex.adys.android.fichajes.modelo.AccessToken;
import es.cyrirex.adys.android.fichajes.modelo.ApiAlive;
import es.cyrirex.adys.android.fichajes.modelo.Fichaje;

import java.io.IOException;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

public class ApiClient {
    static final String TAG = ApiClient.class.getSimpleName();

    public final String baseUrl;
    private final String aliveUrl;

    final Gson gson = new GsonBuilder().create();

    public final OkHttpClient authClient;
    public final OkHttpClient pingClient;

    public ApiClient(String baseUrl, String aliveUrl) {
        this.baseUrl = baseUrl;
        this.aliveUrl = aliveUrl;
        // Connect timeout is 25 seconds, while read and write keep OkHttp's defaults. The
        // authenticator is consulted when a response is 401.
        this.authClient = new OkHttpClient();
        this.authClient.setConnectTimeout(25, TimeUnit.SECONDS);
        this.authClient.setAuthenticator(new TokenAuthenticator());
        // The ping client fails fast on an unreachable server: 5 s to connect and 1 s each to read
        // or write.
        this.pingClient = new OkHttpClient();
        this.pingClient.setConnectTimeout(5, TimeUnit.SECONDS);
        this.pingClient.setReadTimeout(1, TimeUnit.SECONDS);
        this.pingClient.setWriteTimeout(1, TimeUnit.SECONDS);
    }

    /**
     * Registers a punch of the given type. A 2xx body is parsed as Fichaje for onSuccess;
     * otherwise onError gets the HTTP status and message.
     */
    public final void fichar(String codigoTipoMarcaje, final ResultCallback<Fichaje> callback) {
        // The URL is baseUrl + "fichar/" + codigoTipoMarcaje, so baseUrl must end with '/'. OkHttp
        // needs a body for POST, so an empty one with no media type is sent. The token is read from
        // storage on every call.
        Request request = new Request.Builder().url(baseUrl + "fichar" + "/" + codigoTipoMarcaje).header("Authorization", "Bearer " + FichajesApp.loadAccessToken().getAccessToken()).post(RequestBody.create(null, new byte[0])).build();
        this.authClient.newCall(request).enqueue(new Callback() {
            Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public final void onFailure(final Request request, final IOException ioe) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        callback.onError(-1, ioe.getMessage());
                    }
                });
            }

            @Override
            public final void onResponse(final Response response) throws IOException {
                // The body is consumed off the main thread before posting, because reading it
                // blocks.
                final String resp = response.body().string();
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if(response.isSuccessful()) {
                            callback.onSuccess(gson.fromJson(resp, Fichaje.class));
                        } else {
                            callback.onError(response.code(), response.message());
                        }

                    }
                });
            }
        });
    }

    /**
     * Sends a HEAD request stamped with the client's current time in milliseconds. A 2xx response
     * is turned into an ApiAlive built only from response headers.
     */
    public final void checkAlive(final ResultCallback<ApiAlive> callback) {
        final long requestTime = System.currentTimeMillis();
        Request request = new Request.Builder().url(aliveUrl).header("X-UC3M-ClientTimestamp", String.valueOf(requestTime)).head().build();
        this.pingClient.newCall(request).enqueue(new Callback() {
            Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public final void onFailure(final Request request, final IOException ioe) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        callback.onError(-1, ioe.getMessage());
                    }
                });
            }

            @Override
            public final void onResponse(final Response response) throws IOException {
                // Consuming the empty HEAD body releases the response; its content is ignored.
                response.body().string();
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if(response.isSuccessful()) {
                            ApiAlive aliveStatus = new ApiAlive();
                            aliveStatus.setClientIpAddress(response.header("X-UC3M-INTERNAL-NET"));
                            // Both timestamp headers are optional, and an absent one leaves its
                            // field unset. A present value must be a decimal long, otherwise the
                            // Long constructor throws NumberFormatException.
                            if(response.header("X-UC3M-ClientTimestamp") != null) {
                                aliveStatus.setClientTimestamp(new Long(response.header("X-UC3M-ClientTimestamp")));
                            }

                            if(response.header("X-UC3M-ServerTimestamp") != null) {
                                aliveStatus.setServerTimestamp(new Long(response.header("X-UC3M-ServerTimestamp")));
                            }

                            callback.onSuccess(aliveStatus);
                        } else {
                            callback.onError(response.code(), response.message());
                        }

                    }
                });
            }
        });
    }

    /**
     * Receives one outcome per request: onSuccess with the parsed result, or onError with the HTTP
     * status, or with -1 and the exception message when no response arrived.
     */
    public interface ResultCallback<T> {
        void onSuccess(T result);

        void onError(Integer code, String message);
    }

    /**
     * Handles a 401 by refreshing the token synchronously with the stored refresh token, saving
     * the new token, and retrying the original request with the new bearer header. Returning null
     * makes OkHttp give up and pass the 401 on. That happens when the refresh returns null or
     * throws.
     */
    static final class TokenAuthenticator
        implements Authenticator {

        @Override
        public final Request authenticate(Proxy proxy, Response rsp) {
            try {
                AccessToken token = FichajesApp.getAuthClient().refreshToken(FichajesApp.loadAccessToken().getRefreshToken());
                if(token != null) {
                    FichajesApp.saveAccessToken(token);
                    return rsp.request().newBuilder().header("Authorization", "Bearer " + token.getAccessToken()).build();
                } else {
                    return null;
                }
            } catch(HttpException e) {
                return null;
            } catch(AppException e) {
                return null;
            }
        }

        /**
         * Proxy authentication challenges are never answered, so a 407 response is returned as it
         * is.
         */
        @Override
        public final Request authenticateProxy(Proxy proxy, Response response) {
            return null;
        }
    }
}
