/*
 * Checks what FichajesActivity shows after loading /api/fichar from the StubServer. This covers
 * the user's name, the last mark, the month and semester balances coloured by sign, and one button
 * per principal type. It also covers the network banner and clock driven by /api/status, the
 * fragments with their navigation, load errors, and both ways to leave. Marks are made through
 * clockIn before a screen opens, so that its first load already contains them.
 */
package es.cyrirex.adys.android.fichajes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import de.greenrobot.event.EventBus;
import es.cyrirex.adys.android.fichajes.eventos.CambioEstadoRedEvt;
import es.cyrirex.adys.android.fichajes.eventos.DatosCargadosEvt;
import es.cyrirex.adys.android.fichajes.modelo.AccessToken;
import es.cyrirex.adys.android.fichajes.modelo.ApiAlive;
import es.cyrirex.adys.fichajes.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class MainScreenTest extends AppTestBase {

	private static String text(FichajesActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int textColor(FichajesActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getCurrentTextColor();
	}

	@Test
	public void loadShowsUserLastMarkBalancesAndOneButtonPerPrincipalType() throws Exception {
		FichajesActivity activity = mainScreen().get();

		assertEquals("Ana García López", text(activity, R.id.nombreUsuario));
		// With no marks the server counts no day at all. Both balances come to 00:00, which takes
		// the surplus colour.
		assertEquals("No tiene marcajes para el día de hoy", text(activity, R.id.tvUltimoFichaje));
		assertEquals("00:00", text(activity, R.id.valAcumMensual));
		assertEquals(activity.getColor(R.color.superavitHoras), textColor(activity, R.id.valAcumSemestral));
		LinearLayout buttons = activity.findViewById(R.id.layoutBotonesPrincipales);
		// One button per principal type, in the orden column of tipos.csv.
		assertEquals(3, buttons.getChildCount());
		assertEquals("Entrada", ((Button) buttons.getChildAt(0)).getText().toString());
		assertEquals("Comida", ((Button) buttons.getChildAt(1)).getText().toString());
		assertEquals("Salida", ((Button) buttons.getChildAt(2)).getText().toString());
	}

	@Test
	public void aMarkTodayShowsAsLastWithADeficitColour() throws Exception {
		login(Robolectric.setupActivity(LoginActivity.class), "ana", "secreto", false);
		clockIn("ENTRADA");
		// A token is already saved, so the screen starts without another login.
		FichajesActivity activity = Robolectric.setupActivity(FichajesActivity.class);
		await(() -> text(activity, R.id.tvUltimoFichaje).endsWith(" Entrada"));

		// One mark today counts the day's quota but no pair of marks. With a quota of 07:30, that
		// is -(7*60+30) = -450 minutes, written "-07:30" in the deficit colour.
		assertEquals("-07:30", text(activity, R.id.valAcumMensual));
		assertEquals(activity.getColor(R.color.deficitHoras), textColor(activity, R.id.valAcumMensual));
		assertEquals(activity.getColor(R.color.deficitHoras), textColor(activity, R.id.valAcumSemestral));
	}

	@Test
	public void unauthorisedLoadSendsToLoginWithAMessage() throws Exception {
		Robolectric.setupActivity(LoginActivity.class);
		// The server never issued this pair. The load gets 401, and the refresh with "r" gets 400.
		FichajesApp.saveAccessToken(new Gson().fromJson("{\"access_token\":\"a\",\"refresh_token\":\"r\"}", AccessToken.class));
		FichajesActivity activity = Robolectric.setupActivity(FichajesActivity.class);

		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Usuario no válido o sesión expirada", next.getStringExtra("mensajeEmergente"));
	}

	@Test
	public void otherHttpErrorShowsTheLoadError() throws Exception {
		FichajesActivity activity = mainScreen().get();
		// The assertion right after shows the subscriber handles an event posted on the main
		// thread before post returns.
		EventBus.getDefault().post(new DatosCargadosEvt(500, "Internal Server Error"));

		assertEquals(activity.getString(R.string.error_cargandoDatos), text(activity, R.id.tvMensajeError));
		// A 500 shows only the error text, with no retry dialog, unlike a load that gets no
		// answer.
		assertNull(activity.dialog);
	}

	@Test
	public void noAnswerOffersARetryThatLoadsAgain() throws Exception {
		FichajesActivity activity = mainScreen().get();
		// With the server down, the reload gets no answer: the error text shows along with a
		// dialog carrying error_conexion.
		stopServer();
		EventBus.getDefault().post(new es.cyrirex.adys.android.fichajes.eventos.CargarDatosEvt());
		await(() -> activity.dialog != null && activity.dialog.isShowing());
		assertTrue(activity.findViewById(R.id.tvMensajeError).isShown());
		assertEquals(activity.getString(R.string.error_conexion), shadowOf(activity.dialog).getMessage().toString());

		// The new server knows no tokens, so a fresh login must come before the retry.
		startServer();
		login(Robolectric.setupActivity(LoginActivity.class), "ana", "secreto", false);
		// Here the negative button is the retry, and it loads the data again.
		activity.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		await(() -> !activity.findViewById(R.id.tvMensajeError).isShown());
		assertEquals("Ana García López", text(activity, R.id.nombreUsuario));
	}

	@Test
	public void bannerHiddenOnTheAllowedNetworkAndClockShiftedByTheServerOffset() throws Exception {
		FichajesActivity activity = mainScreen().get();
		// The default redPermitida covers the loopback client, so the banner stays hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.tvEduroam).getVisibility());

		ApiAlive alive = new ApiAlive();
		alive.setClientIpAddress("127.0.0.1");
		// A server clock one hour ahead of the device: the app keeps the offset and shifts the
		// time it shows, checked to within 3 s.
		alive.setServerTimestamp(alive.getNow() + 3600000);
		EventBus.getDefault().postSticky(new CambioEstadoRedEvt(alive));
		// Advances the looper's clock by 1 s so the clock's tick runs and redraws horaActual.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// horaActual shows the date and the time on two lines.
		Date shown = new SimpleDateFormat("dd-MM-yyyy\nHH:mm:ss").parse(text(activity, R.id.horaActual));
		assertEquals(System.currentTimeMillis() + 3600000, shown.getTime(), 3000);
	}

	@Test
	public void bannerShownOutsideTheAllowedNetworkOrWithNoAnswerAndReloadWhenAllowed() throws Exception {
		settings.setProperty("redPermitida", "10.0.0.0/8");
		FichajesActivity activity = mainScreen().get();
		TextView banner = activity.findViewById(R.id.tvEduroam);
		assertTrue(banner.isShown());
		assertEquals(activity.getString(R.string.desconectado_red_uni), banner.getText().toString());
		assertEquals(activity.getColor(R.color.fondoEduroamOff), ((ColorDrawable) banner.getBackground()).getColor());

		// The mark is made while the network is refused. Widening redPermitida takes effect on the
		// next status poll, which the 2 s of looper time lets run, and the reload it triggers
		// shows that mark.
		clockIn("ENTRADA");
		settings.setProperty("redPermitida", "127.0.0.0/8,::1/128");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		await(() -> text(activity, R.id.tvUltimoFichaje).endsWith(" Entrada"));
		assertFalse(banner.isShown());

		// With no server, the failed poll is treated like a refused network and the banner returns
		// with the same text.
		stopServer();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		await(banner::isShown);
		assertEquals(activity.getString(R.string.desconectado_red_uni), banner.getText().toString());
	}

	@Test
	public void todaysMarksListTimeAndTypeInOrder() throws Exception {
		login(Robolectric.setupActivity(LoginActivity.class), "ana", "secreto", false);
		clockIn("ENTRADA");
		clockIn("COMIDA");
		FichajesActivity activity = mainScreen().get();

		activity.findViewById(R.id.btnMarcajesHoy).performClick();
		await(() -> activity.findViewById(R.id.lvFichajesHoy) != null);
		ListView list = activity.findViewById(R.id.lvFichajesHoy);
		// Two rows in the order the marks were made; tvHora holds eight characters, HH:mm:ss.
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Entrada", ((TextView) first.findViewById(R.id.tvMarcaje)).getText().toString());
		assertEquals(8, ((TextView) first.findViewById(R.id.tvHora)).getText().length());
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("Comida", ((TextView) second.findViewById(R.id.tvMarcaje)).getText().toString());
	}

	@Test
	public void noMarksTodaySaysSo() throws Exception {
		FichajesActivity activity = mainScreen().get();
		activity.findViewById(R.id.btnMarcajesHoy).performClick();
		await(() -> activity.findViewById(R.id.contenedorFichajesHoy) != null);

		// With no marks, the container's first child is a message and the list is hidden.
		TextView message = (TextView) ((LinearLayout) activity.findViewById(R.id.contenedorFichajesHoy)).getChildAt(0);
		assertEquals("No hay marcajes hoy", message.getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.lvFichajesHoy).getVisibility());
	}

	@Test
	public void fixedButtonsOpenTheirFragmentAndHomeAndBackReturn() throws Exception {
		ActivityController<FichajesActivity> controller = mainScreen();
		FichajesActivity activity = controller.get();
		ActionBar bar = activity.getSupportActionBar();

		activity.findViewById(R.id.btnOtrosMarcajes).performClick();
		await(() -> activity.findViewById(R.id.lvMarcajes) != null);
		// Other marks shows its title and an up arrow, and keeps tvUltimoFichaje in view. Home
		// restores the app name and drops the arrow.
		assertEquals(activity.getString(R.string.otros_marcajes), bar.getTitle());
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertTrue(activity.findViewById(R.id.tvUltimoFichaje).isShown());
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		await(() -> activity.findViewById(R.id.btnMarcajesHoy) != null);
		assertEquals(activity.getString(R.string.app_name), bar.getTitle());
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == 0);

		activity.findViewById(R.id.btnMarcajesHoy).performClick();
		await(() -> activity.findViewById(R.id.lvFichajesHoy) != null);
		// Today's marks hides tvUltimoFichaje. Back returns to the main fragment, leaving one
		// fragment and the activity open.
		assertEquals(activity.getString(R.string.ver_marcajes_hoy), bar.getTitle());
		assertFalse(activity.findViewById(R.id.tvUltimoFichaje).isShown());
		activity.onBackPressed();
		await(() -> activity.findViewById(R.id.btnMarcajesHoy) != null);
		assertTrue(activity.findViewById(R.id.tvUltimoFichaje).isShown());
		assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
		assertFalse(activity.isFinishing());

		// With nothing left to return to, back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void logoutKeepsTheSessionAndCloseSessionClearsIt() throws Exception {
		Intent intent = login(Robolectric.setupActivity(LoginActivity.class), "ana", "secreto", true);
		FichajesActivity first = Robolectric.buildActivity(FichajesActivity.class, intent).setup().get();
		// logout with remember on closes the screen but keeps the session, so a new LoginActivity
		// skips the form.
		shadowOf(first).clickMenuItem(R.id.logout);
		assertTrue(first.isFinishing());
		assertTrue(Robolectric.setupActivity(LoginActivity.class).isFinishing());

		FichajesActivity second = Robolectric.setupActivity(FichajesActivity.class);
		// cerrarSesion clears the token and starts login, and the screen it opens shows the form.
		shadowOf(second).clickMenuItem(R.id.cerrarSesion);
		assertTrue(second.isFinishing());
		assertNull(FichajesApp.loadAccessToken());
		Intent next = shadowOf(second).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertFalse(login.isFinishing());
		assertTrue(login.findViewById(R.id.etLogin).isShown());
	}
}
