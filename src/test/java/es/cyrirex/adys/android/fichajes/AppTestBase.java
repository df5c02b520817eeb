/*
 * Gives every Robolectric test a fresh StubServer and event bus, plus the helpers they share.
 * await polls the main looper until a condition holds, login drives the form, and clockIn records
 * a mark straight through the API client. mainScreen chains login and a FichajesActivity start to
 * reach a loaded screen.
 */
package es.cyrirex.adys.android.fichajes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import de.greenrobot.event.EventBus;
import es.cyrirex.adys.android.fichajes.modelo.Fichaje;
import es.cyrirex.adys.android.fichajes.remote.ApiClient;
import es.cyrirex.adys.fichajes.R;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import stub.StubServer;

/**
 * Each test gets a new stand-in server (stubs/server) with the settings of stub.properties, which
 * it may change, and a new event bus. The app is created lazily, on the test's first use of it, so
 * its start-up requests find the server up.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestBase {

	/**
	 * The running server reads this same object on every request. A test may therefore change
	 * redPermitida or duracionToken midway, while port is read only when a server starts.
	 */
	protected final Properties settings = new Properties();
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		try (Reader reader = Files.newBufferedReader(Paths.get("stubs/server/stub.properties"))) {
			settings.load(reader);
		}
		// Clears EventBus's default instance by reflection so sticky events, such as the version
		// answer, do not carry over between tests. The next getDefault call then builds a new bus.
		Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
		defaultBus.setAccessible(true);
		defaultBus.set(null, null);
		startServer();
	}

	/** A server started again has lost its tokens and marks. */
	protected void startServer() throws IOException {
		// Binds the port named in settings again. Callers stop the running server first, since
		// both would claim the same port.
		server = StubServer.start(settings, Paths.get("stubs/server"));
	}

	@After
	public void stopServer() {
		// The null check lets a test stop the server itself and still pass through @After without
		// a second stop.
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Runs the main looper until the condition holds, while OkHttp's threads get their answers. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		// Sets a 10 s deadline. idle() runs only the work already queued on the paused main
		// looper, and callbacks from network threads arrive there later, hence the loop with a 20
		// ms sleep between rounds.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Checked after the condition, so a round that starts past the deadline still gets one
			// last look before failing.
			assertTrue("condition not met in 10 s", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Fills in and sends the login form; returns the intent of the screen it opens, or null. */
	protected static Intent login(LoginActivity activity, String user, String password, boolean remember)
			throws InterruptedException {
		((EditText) activity.findViewById(R.id.etLogin)).setText(user);
		((EditText) activity.findViewById(R.id.etPassword)).setText(password);
		((CheckBox) activity.findViewById(R.id.remember_me_checkbox)).setChecked(remember);
		// Called directly with a null view instead of clicking the button.
		activity.clicBtnEntrar(null);
		// Waits for either outcome: success finishes the login screen, failure shows tvMsgErr.
		await(() -> activity.isFinishing() || activity.findViewById(R.id.tvMsgErr).isShown());
		// getNextStartedActivity removes the intent it returns. It gives null when a failed login
		// started nothing.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Records a mark for the signed-in user through the app's own API client, as of now. */
	protected static void clockIn(String codigo) throws InterruptedException {
		AtomicBoolean answered = new AtomicBoolean();
		// Callers log in first, since the server refuses a mark without a current bearer token.
		// The server stamps the mark with its own clock.
		FichajesApp.getApiClient().fichar(codigo, new ApiClient.ResultCallback<Fichaje>() {
			public void onSuccess(Fichaje fichaje) {
				answered.set(true);
			}

			public void onError(Integer code, String message) {
				throw new AssertionError(code + " " + message);
			}
		});
		await(answered::get);
	}

	/** Signs ana in and starts the main screen, its data loaded. */
	protected ActivityController<FichajesActivity> mainScreen() throws InterruptedException {
		// With remember off, the token is still saved for the main screen, but a later
		// LoginActivity will show the form.
		Intent intent = login(Robolectric.setupActivity(LoginActivity.class), "ana", "secreto", false);
		// Built from the intent login returns, so FichajesActivity gets whatever extras
		// LoginActivity put in it.
		ActivityController<FichajesActivity> controller = Robolectric.buildActivity(FichajesActivity.class, intent).setup();
		// Returns only once PrincipalFragment has been added under its class name as tag, so the
		// main buttons exist for the caller.
		await(() -> controller.get().getSupportFragmentManager().findFragmentByTag(PrincipalFragment.class.getName()) != null);
		return controller;
	}
}
