/*
 * Checks the app's cold start under Robolectric. The manifest creates FichajesApp with both HTTP
 * clients set, and the launcher intent opens LoginActivity with its form shown. The version
 * request sent at start leaves its answer as a sticky event.
 */
package es.cyrirex.adys.android.fichajes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import de.greenrobot.event.EventBus;
import es.cyrirex.adys.android.fichajes.eventos.UltimaVersionDisponibleEvt;
import es.cyrirex.adys.fichajes.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTestBase {

	@Test
	public void startsFromTheManifestWithItsClientsAndShowsTheLoginForm() throws Exception {
		// Because the base class loads the application lazily, this first call creates it, after
		// setUp has already started the server.
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof FichajesApp);
		assertNotNull(FichajesApp.getApiClient());
		assertNotNull(FichajesApp.getAuthClient());

		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
		// setup() runs create, start and resume, so the views are attached and isShown can be
		// true.
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
		assertTrue(activity.findViewById(R.id.etLogin).isShown());
		assertTrue(activity.findViewById(R.id.etPassword).isShown());

		// The latest-version request went out at start and its answer is kept for the main screen.
		await(() -> EventBus.getDefault().getStickyEvent(UltimaVersionDisponibleEvt.class) != null);
		// The server answers /version with the ultimaVersion setting as it is, so this test
		// expects the value loaded from stub.properties.
		assertEquals("1.0", EventBus.getDefault().getStickyEvent(UltimaVersionDisponibleEvt.class).getVersion());
	}
}
