/*
 * Login screen for the app. On creation it shows any message passed in the launching intent; with
 * no message, it goes straight to FichajesActivity when a stored access token exists and
 * remember-user is set. Otherwise it shows the login form. A button click posts the credentials to
 * the token endpoint asynchronously, and the callback either saves the session and opens the main
 * activity or shows an error text. That error text is hidden again when either input field changes
 * focus.
 */
package es.cyrirex.adys.android.fichajes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager.LayoutParams;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;

import es.cyrirex.adys.android.fichajes.modelo.AccessToken;
import es.cyrirex.adys.android.fichajes.remote.TokenClient;
import es.cyrirex.adys.android.fichajes.remote.TokenRefreshCallback;
import es.cyrirex.adys.fichajes.R;

import io.fabric.sdk.android.Fabric;

/**
 * Activity para el login de los usuarios
 * 
 */
public class LoginActivity extends Activity implements OnFocusChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		this.getWindow().setFlags(
				LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);

		String mensaje = null;
		if ((getIntent().getExtras() != null)) {

			mensaje = getIntent().getExtras().getString("mensajeEmergente");

		}

		// When a message arrives, the automatic login check is skipped, so the form is shown under
		// the toast even if a session is stored.
		if (mensaje != null) {
			Toast toast = Toast.makeText(LoginActivity.this, mensaje,
					Toast.LENGTH_LONG);
			toast.show();

		} else {
			// si tenemos el usuario en sesion vamos al menu principal
			if (FichajesApp.loadAccessToken() != null && FichajesApp.isRememberUser()) {

				Intent intentant = new Intent(getApplicationContext(),
						FichajesActivity.class);
				// Cargo el nuevo activity
				startActivity(intentant);
				// Finalizo el activity actual
				finish();
				// Returning here keeps setContentView and the listener setup from running on an
				// activity that is already finishing.
				return;
			}
		}

		// The crash reporting user identity is blanked while no user is signed in on this screen.
		Crashlytics.setUserIdentifier("");
		Crashlytics.setUserName("");

		this.setContentView(R.layout.login_layout);

		findViewById(R.id.etLogin).setOnFocusChangeListener(this);
		findViewById(R.id.etPassword).setOnFocusChangeListener(this);
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		View msgErr = findViewById(R.id.tvMsgErr);
		msgErr.setVisibility(View.GONE);
	}

	/**
	 * This field is shared by the click handler and the token callbacks. A repeated tap dismisses
	 * the previous dialog before a new one is shown, and each callback sets the field to null
	 * after dismissing it, so it is dismissed only once.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Metodo llamado al hacer clic en el boton de entrar
	 * 
	 * @param view
	 */
	public void clicBtnEntrar(android.view.View view) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				TextView msgErr = (TextView) findViewById(R.id.tvMsgErr);
				msgErr.setVisibility(View.GONE);
			}
		});
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = ProgressDialog.show(this, "Entrada a la aplicación",
				"Validando al usuario...");

		EditText login = (EditText) findViewById(R.id.etLogin);
		EditText pass = (EditText) findViewById(R.id.etPassword);
		
		// Both values are trimmed, so leading or trailing spaces in the password are also dropped
		// before sending.
		final String loginStr = login.getText().toString().trim();
		final String passStr = pass.getText().toString().trim();
		// The checkbox state is captured when the button is tapped and saved only on success.
		final boolean rememberMe = ((CheckBox) findViewById(R.id.remember_me_checkbox)).isChecked();
		
		TokenClient authClient = FichajesApp.getAuthClient();
		TokenClient.TokenCallback callback = new TokenClient.TokenCallback() {
			
			@Override
			public void onSuccess(AccessToken token) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// onCreate's automatic login needs both a non-null token and a true flag. With the
				// box unchecked, the token is still stored but the next start shows the form.
				FichajesApp.saveAccessToken(token);
				FichajesApp.saveRememberUser(rememberMe);
				Intent intentant = new Intent(getApplicationContext(), FichajesActivity.class);
				// Cargo el nuevo activity
				startActivity(intentant);
				// Finalizo el activity actual
				finish();
			}
			
			@Override
			public void onError() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				final String message = getString(R.string.error_validando_usuario);
				// The error view is updated inside runOnUiThread so it runs on the UI thread
				// whichever thread calls onError.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TextView msgErr = (TextView) findViewById(R.id.tvMsgErr);
						msgErr.setVisibility(View.VISIBLE);
						msgErr.setText(message);
					}
				});
			}
		};
		// Peticion del token con las credenciales del usuario
		FormEncodingBuilder builder = new FormEncodingBuilder().add("client_id", authClient.clientId);
		// These are the fields of an OAuth 2 password grant.
		builder.add("grant_type", "password");
		builder.add("username", loginStr);
		builder.add("password", passStr);
		Request request = new Request.Builder().tag(authClient.tag).url(authClient.tokenUrl)
				.post(builder.build()).build();
		// The call runs asynchronously. TokenRefreshCallback gets the response and reports through
		// onSuccess or onError.
		authClient.client.newCall(request).enqueue(new TokenRefreshCallback(authClient, callback));
	}
}
