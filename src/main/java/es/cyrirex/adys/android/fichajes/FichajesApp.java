package es.cyrirex.adys.android.fichajes;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.Request;

import es.cyrirex.adys.android.fichajes.modelo.AccessToken;
import es.cyrirex.adys.android.fichajes.remote.ApiClient;
import es.cyrirex.adys.android.fichajes.remote.TokenClient;
import es.cyrirex.adys.android.fichajes.remote.VersionCallback;
import es.cyrirex.adys.fichajes.R;

import io.fabric.sdk.android.Fabric;

/**
 * Clase para el mantenimiento de variables globales
 * 
 */
public class FichajesApp extends Application {

	/**
	 * instancia de la propia clase
	 */
	private static FichajesApp instance = null;

	/**
	 * Nombre para las preferencias de persistencia de la aplicacion
	 */
	private static final String PREFS_NAME = "es.cyrirex.adys.android.fichajes.FichajesApp";
	private static final Gson gson = new GsonBuilder().create();
	
	/**
	 * Cliente api
	 */
	private ApiClient apiClient;
	private TokenClient authClient;
	
	public String text = "";
	
	/**
	 * Metodo estatico que devuelve la instancia de la propia clase
	 * 
	 * @return FichajesApp
	 */
	public static FichajesApp getInstance() {
		return instance;
	}

	/**
	 * Throws NullPointerException if called before onCreate has set the instance, and returns null
	 * if called before the clients are built.
	 */
	public static ApiClient getApiClient() {
		return instance.apiClient;
	}
	
	public static TokenClient getAuthClient() {
		return instance.authClient;
	}

	/**
	 * Sobreescritura del metodo onCreate
	 * 
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Always-on crash reporting
		Fabric.with(this, new Crashlytics());

		// This is the only place instance is assigned. Every static method of this class depends
		// on it.
		instance = this;
		
		// apiClient must exist before the version request below, which uses its pingClient and
		// receives it in the callback.
		apiClient = new ApiClient(
				getResources().getString(R.string.endPoint),
				getString(R.string.statusApiEndPoint));
		authClient = new TokenClient(getString(R.string.tokenEndPoint),
				getString(R.string.clientId));
		// Realizo la llamada de consulta de version de la propia app
		apiClient.pingClient.newCall(
				new Request.Builder().url(getString(R.string.urlConsultaVersion)).build()
				).enqueue(new VersionCallback(apiClient));
	}

	public static void saveAccessToken(AccessToken token) {
		SharedPreferences.Editor editor = instance.getApplicationContext().getSharedPreferences(PREFS_NAME, 0).edit();
		if (token != null) {
			editor.putString("accessToken", gson.toJson(token));
		} else {
			// A null token removes the stored value, so loadAccessToken then returns null.
			editor.remove("accessToken");
		}
		// commit() writes synchronously, so the next activity started right after this can already
		// read the saved value.
		editor.commit();
	}

	public static AccessToken loadAccessToken() {
		Context context = instance.getApplicationContext();
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		String accessToken = settings.getString("accessToken", null);
		// When nothing is stored, settings gives null and Gson turns a null string into a null
		// token.
		return gson.fromJson(accessToken, AccessToken.class);
	}

	public static void saveRememberUser(boolean value) {
		SharedPreferences.Editor editor = instance.getApplicationContext().getSharedPreferences(PREFS_NAME, 0).edit();
		editor.putBoolean("recordarDatosUsuario", value);
		editor.commit();
	}

	/**
	 * Forgets the remembered user, so the next start shows the login form.
	 */
	public static void clearSession() {
		SharedPreferences.Editor editor = instance.getApplicationContext().getSharedPreferences(PREFS_NAME, 0).edit();
		editor.remove("recordarDatosUsuario");
		editor.commit();
	}

	/**
	 * Defaults to false when the flag was never saved.
	 */
	public static Boolean isRememberUser() {
		return instance.getApplicationContext().getSharedPreferences(PREFS_NAME, 0).getBoolean("recordarDatosUsuario", false);
	}
}
