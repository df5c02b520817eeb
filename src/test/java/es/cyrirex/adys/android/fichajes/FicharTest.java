/*
 * Drives the clock-in flow of FichajesActivity against the StubServer. A long press on a main
 * button, or on the button under the other-marks list, sends a mark, while a short press only
 * shows a toast. The network status decides whether anything is sent, error answers lead either to
 * a dialog or to the login screen, and a newer server version offers the download page. The
 * helpers read the texts the assertions compare.
 */
package es.cyrirex.adys.android.fichajes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import es.cyrirex.adys.android.fichajes.eventos.CambioEstadoRedEvt;
import es.cyrirex.adys.android.fichajes.eventos.UltimaVersionDisponibleEvt;
import es.cyrirex.adys.android.fichajes.modelo.TipoMarcaje;
import es.cyrirex.adys.fichajes.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FicharTest extends AppTestBase {

	/**
	 * Children follow the principal types in their orden. With the data files used here, index 0
	 * is Entrada and index 2 is Salida.
	 */
	private static View mainButton(FichajesActivity activity, int index) {
		return ((LinearLayout) activity.findViewById(R.id.layoutBotonesPrincipales)).getChildAt(index);
	}

	/**
	 * AlertDialog exposes no getter for its message, so it is read through the shadow.
	 */
	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static String lastMark(FichajesActivity activity) {
		return ((TextView) activity.findViewById(R.id.tvUltimoFichaje)).getText().toString();
	}

	private static String error(FichajesActivity activity) {
		return ((TextView) activity.findViewById(R.id.tvMensajeError)).getText().toString();
	}

	@Test
	public void longPressOnAMainButtonClocksInAndOkReloads() throws Exception {
		FichajesActivity activity = mainScreen().get();
		// A short press only toasts the fragment's class name; sending takes a long press.
		mainButton(activity, 0).performClick();
		assertEquals(PrincipalFragment.class.getName(), ShadowToast.getTextOfLatestToast());

		mainButton(activity, 0).performLongClick();
		// The result dialog is kept in activity.dialog. It is awaited because the server's answer
		// comes back on a network thread.
		await(() -> activity.dialog != null && activity.dialog.isShowing());
		assertEquals("Entrada", shadowOf(activity.dialog).getTitle().toString());
		assertTrue(message(activity.dialog).matches("Marcaje correcto: \\d\\d:\\d\\d:\\d\\d"));
		// Cuts the time after the fixed prefix, for example "09:15:02", to recognise this same
		// mark after the reload.
		String time = message(activity.dialog).substring("Marcaje correcto: ".length());
		// OK reloads the data. tvUltimoFichaje then reads time and type, for example "09:15:02
		// Entrada", and the matching seconds show the reloaded mark is this one.
		activity.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> lastMark(activity).equals(time + " Entrada"));
		// One mark today and one fragment: the reload replaced the main fragment rather than
		// adding a second.
		assertEquals(1, activity.getFichajesHoy().size());
		assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
	}

	@Test
	public void noStatusOrAForbiddenNetworkSendsNothing() throws Exception {
		settings.setProperty("redPermitida", "10.0.0.0/8");
		FichajesActivity activity = mainScreen().get();
		mainButton(activity, 0).performLongClick();
		// No await is needed: the refusal is shown on the main thread at the press itself.
		assertEquals("No puede fichar desde esta dirección IP", error(activity));

		// Removing the sticky network event makes the app behave as if no status answer had ever
		// come.
		EventBus.getDefault().removeStickyEvent(CambioEstadoRedEvt.class);
		mainButton(activity, 2).performLongClick();
		assertEquals("No hay conexión a Internet", error(activity));
		// Neither refusal opened a result dialog.
		assertNull(activity.dialog);
	}

	@Test
	public void rejectedTokenOnSendGoesToLoginAndOtherErrorsShowADialog() throws Exception {
		FichajesActivity activity = mainScreen().get();
		// The server knows no type with this code and answers 404, which leads to the "Error
		// fichando" dialog rather than to login.
		activity.fichar(new TipoMarcaje("NADA", "Nada"));
		await(() -> activity.dialog != null && activity.dialog.isShowing());
		assertEquals("Error fichando", shadowOf(activity.dialog).getTitle().toString());

		// A restarted server has empty token maps. Both the saved access token and its refresh
		// token are unknown, so the call is refused and the app returns to login.
		stopServer();
		startServer();
		mainButton(activity, 0).performLongClick();
		// peek leaves the intent in place for the get on the next line.
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void returnFromTheMealAsksFirst() throws Exception {
		// Entrada then Comida are recorded before the screen opens, so its first load already sees
		// the state in which Salida asks for confirmation.
		login(Robolectric.setupActivity(LoginActivity.class), "ana", "secreto", false);
		clockIn("ENTRADA");
		clockIn("COMIDA");
		FichajesActivity activity = mainScreen().get();

		mainButton(activity, 2).performLongClick();
		// The confirmation is a separate AlertDialog; activity.dialog stays for the result of a
		// sent mark.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(message(confirm).startsWith("¿Seguro que quiere fichar 'Salida?"));
		// Cancel closes the question and sends nothing, so no result dialog appears.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(confirm.isShowing());
		assertNull(activity.dialog);

		mainButton(activity, 2).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the click's queued work before waiting for the server's answer to the mark.
		shadowOf(Looper.getMainLooper()).idle();
		await(() -> activity.dialog != null && activity.dialog.isShowing());
		assertEquals("Salida", shadowOf(activity.dialog).getTitle().toString());
	}

	@Test
	public void otherMarksArePickedFromTheListAndSentByALongPress() throws Exception {
		FichajesActivity activity = mainScreen().get();
		// The fixed button swaps in OtrosMarcajesFragment. The list is awaited because the
		// fragment transaction runs on the looper.
		activity.findViewById(R.id.btnOtrosMarcajes).performClick();
		await(() -> activity.findViewById(R.id.lvMarcajes) != null);
		ListView list = activity.findViewById(R.id.lvMarcajes);
		View button = activity.findViewById(R.id.bntRealizarMarcaje);
		// The row count comes from the types in tipos.csv beside the StubServer.
		assertEquals(6, list.getAdapter().getCount());

		// With no row picked, a press warns with a toast and a vibration instead of sending.
		button.performClick();
		assertEquals("Elija primero un tipo de marcaje", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		// Picks row 3 by position and id. With these data files, its type is the one titled Médico
		// below.
		list.performItemClick(null, 3, 3);
		button.performClick();
		// Once a row is picked, a short press toasts this fragment's class name, just as the main
		// buttons do.
		assertEquals(OtrosMarcajesFragment.class.getName(), ShadowToast.getTextOfLatestToast());
		button.performLongClick();
		await(() -> activity.dialog != null && activity.dialog.isShowing());
		assertEquals("Médico", shadowOf(activity.dialog).getTitle().toString());
	}

	@Test
	public void newerVersionOffersTheDownloadPageOrLater() throws Exception {
		// Set before the lazily created app sends its start-up /version request, which the server
		// answers with this setting.
		settings.setProperty("ultimaVersion", "2.0");
		// The answer to the request sent at start comes before the main screen opens.
		RuntimeEnvironment.getApplication();
		await(() -> EventBus.getDefault().getStickyEvent(UltimaVersionDisponibleEvt.class) != null);
		FichajesActivity activity = mainScreen().get();
		// The offer is found by its message among the shown dialogs, not through activity.dialog.
		await(() -> versionDialog() != null);
		versionDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(activity.getString(R.string.urlPaginaDescargas)), browser.getData());

		// Forgets the dialogs shown so far, so versionDialog finds only the one the new activity
		// shows. The sticky answer is still on the bus, so that activity offers the update at
		// once, without an await.
		ShadowDialog.reset();
		Robolectric.setupActivity(FichajesActivity.class);
		AlertDialog later = versionDialog();
		later.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(later.isShowing());
	}

	@Test
	public void sameVersionAsksNothing() throws Exception {
		mainScreen();
		// With the default setting the offer must not appear, even after the answer is in and the
		// looper is idle.
		await(() -> EventBus.getDefault().getStickyEvent(UltimaVersionDisponibleEvt.class) != null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(versionDialog());
	}

	/**
	 * ProgressDialog extends AlertDialog, so it is skipped before its message is read. Returns the
	 * first match, or null when there is none.
	 */
	private static AlertDialog versionDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (!(dialog instanceof ProgressDialog) && dialog instanceof AlertDialog
					&& message((AlertDialog) dialog).startsWith("Hay una nueva versión")) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}
}
