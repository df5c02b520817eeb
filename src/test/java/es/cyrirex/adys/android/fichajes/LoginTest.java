/*
 * Exercises LoginActivity against the StubServer's password and refresh grants. It covers right
 * and wrong credentials, and the remember flag that decides whether a later start skips the form.
 * It also covers the mensajeEmergente extra that keeps the form up, and an access token that
 * expires and is renewed.
 */
package es.cyrirex.adys.android.fichajes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import es.cyrirex.adys.fichajes.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	@Test
	public void rightCredentialsSaveTheTokenAndOpenTheMainScreen() throws Exception {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		Intent next = login(activity, "ana", "secreto", true);

		assertEquals(FichajesActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		// The server's tokens are 130 random bits written in base 32, up to 26 characters. A
		// length over 10 shows that a real token was stored.
		assertTrue(FichajesApp.loadAccessToken().getAccessToken().length() > 10);
		assertTrue(FichajesApp.isRememberUser());
	}

	@Test
	public void wrongPasswordShowsTheErrorUntilAFieldTakesFocus() throws Exception {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		// The server answered 400 invalid_grant, so nothing was started and login returns null.
		assertNull(login(activity, "ana", "otra", true));

		TextView error = activity.findViewById(R.id.tvMsgErr);
		assertEquals(activity.getString(R.string.error_validando_usuario), error.getText().toString());
		assertNull(FichajesApp.loadAccessToken());
		// Taking focus hides the error at once, with no looper run needed.
		activity.findViewById(R.id.etPassword).requestFocus();
		assertEquals(View.GONE, error.getVisibility());
	}

	@Test
	public void rememberedSessionSkipsTheForm() throws Exception {
		login(Robolectric.setupActivity(LoginActivity.class), "ana", "secreto", true);

		// With the flag and a token both saved, a new LoginActivity finishes during setup and
		// starts FichajesActivity.
		LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
		assertTrue(again.isFinishing());
		assertEquals(FichajesActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void formShowsWithoutTheRememberFlagOrWithAMessage() throws Exception {
		login(Robolectric.setupActivity(LoginActivity.class), "ana", "secreto", false);
		// Without the flag, the form shows even though the token from that login is saved.
		LoginActivity notRemembered = Robolectric.setupActivity(LoginActivity.class);
		assertFalse(notRemembered.isFinishing());
		assertTrue(notRemembered.findViewById(R.id.etLogin).isShown());

		// The extra outweighs the flag: the form stays up and its text is toasted.
		FichajesApp.saveRememberUser(true);
		Intent withMessage = new Intent().putExtra("mensajeEmergente", "Sesión expirada");
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, withMessage).setup();
		assertFalse(controller.get().isFinishing());
		assertEquals("Sesión expirada", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void expiredAccessTokenIsRefreshedSavedAndTheCallRetried() throws Exception {
		// Tokens now last 1 s on the server. The 1.1 s sleep makes the saved access token stale
		// before the screen loads.
		settings.setProperty("duracionToken", "1");
		login(Robolectric.setupActivity(LoginActivity.class), "ana", "secreto", false);
		String expired = FichajesApp.loadAccessToken().getAccessToken();
		Thread.sleep(1100);

		FichajesActivity activity = Robolectric.setupActivity(FichajesActivity.class);
		TextView name = activity.findViewById(R.id.nombreUsuario);
		// The load gets 401, the app refreshes, stores the new pair and retries. The name appears
		// only after that retry.
		await(() -> name.getText().length() > 0);
		assertEquals("Ana García López", name.getText().toString());
		assertNotEquals(expired, FichajesApp.loadAccessToken().getAccessToken());
	}
}
