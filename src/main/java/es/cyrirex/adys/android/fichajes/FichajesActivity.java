/*
 * Main screen for the day's clock-ins: it shows a clock corrected by a server time offset, a
 * network status banner, the user's data and accumulated hours, and it sends new clock-ins.
 * Components talk through EventBus. checkNetworkStatus polls the API every two seconds and posts a
 * sticky CambioEstadoRedEvt. When no data is loaded yet, or the connection changes to allowed, it
 * also posts CargarDatosEvt; that becomes an HTTP request whose callback posts DatosCargadosEvt,
 * which fills the views and stores datos. fichar checks the stored network status and a lunch rule
 * before sendMarcaje, whose confirmation reloads the data. onStart and onStop pair the bus
 * registration and both timers.
 */
package es.cyrirex.adys.android.fichajes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.squareup.okhttp.Request;

import de.greenrobot.event.EventBus;
import es.cyrirex.adys.android.fichajes.eventos.CambioEstadoRedEvt;
import es.cyrirex.adys.android.fichajes.eventos.CargarDatosEvt;
import es.cyrirex.adys.android.fichajes.eventos.DatosCargadosEvt;
import es.cyrirex.adys.android.fichajes.eventos.UltimaVersionDisponibleEvt;
import es.cyrirex.adys.android.fichajes.modelo.ApiAlive;
import es.cyrirex.adys.android.fichajes.modelo.Fichaje;
import es.cyrirex.adys.android.fichajes.modelo.HorasAcumuladas;
import es.cyrirex.adys.android.fichajes.modelo.InformacionAgregada;
import es.cyrirex.adys.android.fichajes.modelo.TipoMarcaje;
import es.cyrirex.adys.android.fichajes.modelo.Usuario;
import es.cyrirex.adys.android.fichajes.remote.AggregatedInfoCallback;
import es.cyrirex.adys.android.fichajes.remote.ApiClient;
import es.cyrirex.adys.android.fichajes.remote.DateFormats;
import es.cyrirex.adys.fichajes.R;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class FichajesActivity extends AppCompatActivity {
	
	private static final String logTag = FichajesActivity.class.getName();

	/**
	 * Null until the first successful load. While null, each alive answer requests a load, and
	 * getTiposMarcaje and getFichajesHoy return empty collections.
	 */
	private InformacionAgregada datos;
	
	/**
	 * One shared alert at a time: code that builds a new one first dismisses the previous one.
	 * Button handlers dismiss whatever this field holds at click time, and onStop dismisses and
	 * clears it.
	 */
	AlertDialog dialog;
	
	/**
	 * Gate that lets only one data request run at a time. Both result callbacks reset it before
	 * posting their result.
	 */
	private AtomicBoolean loading = new AtomicBoolean(false);
	
	/**
	 * Created in onStart and set to null in onStop, so each start gets a fresh handler with no
	 * leftover ticks.
	 */
	private Handler clockHandler; 
	
	private Handler networkHandler;
		
	/**
	 * Milliseconds added to the device clock for display. It keeps the last known value when the
	 * status is null. For example, a delta of 3000 shows a device time of 10:00:00 as 10:00:03.
	 */
	private Long serverDelta = 0L; 
	
	private ProgressDialog progressDialog;
	
	private Toolbar toolbar = null;
	
	/**
	 * Starts at 0, so the first version event this instance receives always passes the once-a-day
	 * check.
	 */
	private Long lastVersionCheck = 0L;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fichajes);
		toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		getDelegate().setSupportActionBar(toolbar);
		
		getDelegate().getSupportActionBar().setTitle("Marcajes");	
		// Hides the up arrow and sets the application name as title, replacing the title set just
		// above.
		configureToolbar(false, getString(R.string.app_name));

	}

	
	@Override
	public void onStart() {
		super.onStart();
		// Registering the same subscriber twice makes EventBus throw, and onStart can run again
		// without a matching unregister having been skipped. Sticky registration hands over the
		// version answer that arrived before this screen started.
		if(!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().registerSticky(this);
		}
		
		// Runs one check right away, so the banner and the first load do not wait for the first
		// two-second tick.
		checkNetworkStatus();
		
		// Iniciar reloj
		if(clockHandler == null) {
	        clockHandler = new Handler();
		}
		
		// Clock tick: each second it reads the latest sticky network event, takes the server delta
		// from it when a status exists, and redraws the date and time.
		clockHandler.postDelayed(new Runnable() {
		  @Override
		  public void run() {
			  ApiAlive alive = null;
			  CambioEstadoRedEvt evt = EventBus.getDefault().getStickyEvent(CambioEstadoRedEvt.class);
			  
			  if(evt != null) {
				  alive = evt.getStatus();
			  }
			  
			  if(alive != null) {
				  serverDelta = alive.getDeltaFromServer();
			  }
			  
			Date now = new Date(System.currentTimeMillis() + serverDelta);
		    
		    TextView horaActual = (TextView)findViewById(R.id.horaActual);
		    // The view lookup can return null, for example while the layout lacks that id, so the
		    // text is only set when the view exists.
		    if(horaActual != null)
		    	horaActual.setText(DateFormats.dateFormat.format(now) + "\n" + DateFormats.timeFormat.format(now));
		    	
		    // Reschedules itself; the chain stops only when onStop removes the handler's
		    // callbacks.
		    clockHandler.postDelayed(this, 1000);
		  }
		}, 1000);
		
		
		
		// Lanzar timer para procesar chequeo de estado:
		if(networkHandler == null) {
			networkHandler = new Handler();
		}		
		// Polls the server status every two seconds for as long as the activity is started.
		networkHandler.postDelayed(new Runnable() {
  		  public void run() {
  		    checkNetworkStatus();
  		    networkHandler.postDelayed(this, 2000);
  		  }
  		}, 2000);
	}
	
	
	@Override 
	public void onStop() { 
		// Undoes the registration from onStart. The handlers can be cleared here because onStart
		// always creates them before posting.
		EventBus.getDefault().unregister(this);
		clockHandler.removeCallbacksAndMessages(null);
		clockHandler = null;
		networkHandler.removeCallbacksAndMessages(null);
		networkHandler = null;
		
		// Visible dialogs are dismissed when the activity stops, so no window stays attached to a
		// stopped screen.
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		super.onStop();
	}
	
	
	private void showProgress(String message) {
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		// Cancelable is true, so the user can close the spinner with back; closing it does not
		// cancel the request in progress.
		progressDialog = ProgressDialog.show(this, getString(R.string.app_name), message, false, true); 
	}
	
	
	/**
	 * Also works when no progress dialog is showing; it just clears the field.
	 */
	public final void hideProgress() {
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}
	
	
	  /*
	 	* ---------------------------------------------------------------
	  * Eventos
	  * ---------------------------------------------------------------
	  */ 
	 
	 
	// == Cambio en el estado de conexión a la red =================================
	public void onEvent(final CambioEstadoRedEvt evt) {
		ApiAlive alive = null;
		
		if(evt != null) {
			alive = evt.getStatus();
		}
		
		TextView tvEduroam = (TextView)findViewById(R.id.tvEduroam);
		// In the allowed branch this text stays but the banner is hidden; the other branches
		// overwrite it.
		tvEduroam.setText(getString(R.string.conectando_red_uni));
		if(alive != null) {
			if(alive.isAllowedIPAddress()) {
				tvEduroam.setVisibility(View.GONE);
				tvEduroam.setBackgroundColor(ContextCompat.getColor(this, R.color.fondoEduroamOn));
			} else {
				tvEduroam.setText(getString(R.string.desconectado_red_uni));
				tvEduroam.setBackgroundColor(ContextCompat.getColor(this, R.color.fondoEduroamOff));
				tvEduroam.setVisibility(View.VISIBLE);
			}
		}  else {
			tvEduroam.setText(getString(R.string.desconectado_red_uni));
			tvEduroam.setBackgroundColor(ContextCompat.getColor(this, R.color.fondoEduroamOff));
			tvEduroam.setVisibility(View.VISIBLE);
		}
	}
	 
	 
	 // == Carga de datos ===========================================================
 	synchronized public void onEvent(final CargarDatosEvt evt) {		
		if(loading.compareAndSet(false, true)) {
			showProgress(getString(R.string.cargandoDatos));
			
			ApiClient.ResultCallback callback = new ApiClient.ResultCallback() {
				public void onSuccess(Object object) {
					InformacionAgregada datos = (InformacionAgregada)object;
					// The flag is reset before the result is posted, so a retry started from the
					// result handler passes the gate.
					loading.set(false);
					hideProgress();
					EventBus.getDefault().post(new DatosCargadosEvt(datos));
				}
				
				public void onError(Integer code, String message) {
					loading.set(false);
					hideProgress();
					EventBus.getDefault().post(new DatosCargadosEvt(code, message));
				}
			};
			
			ApiClient client = FichajesApp.getApiClient();
			
			Request request = new Request.Builder()
				.url(client.baseUrl + "fichar")
				.header("Authorization", "Bearer " + FichajesApp.loadAccessToken().getAccessToken())
				.build();
			
			// enqueue runs the request asynchronously through OkHttp; the answer reaches the
			// callback above through AggregatedInfoCallback.
			client.authClient.newCall(request).enqueue(new AggregatedInfoCallback(client, callback));
		}
	}
	
	
 	public void onEvent(DatosCargadosEvt evt) {
 		if(evt.isCargaFallida()) {
 			if(!evt.getCodigoError().equals(-1)) {
 				// A 401 sends the user to login. Any other HTTP code gets a generic message. A
 				// code of -1 means there was no HTTP answer: the description is shown and a dialog
 				// offers a retry.
 				if(evt.getCodigoError().equals(401)) {
 					goToLogin("Usuario no válido o sesión expirada");			
 				} else {
 					showError(getString(R.string.error_cargandoDatos)); 
 				}
 			} else {
 				
 				showError(evt.getDescripcionError());
 				
 				// Replaces any alert already on screen, so a repeated failure leaves a single
 				// dialog.
 				if(dialog != null && dialog.isShowing()) {
 					dialog.dismiss();
 				}
 				dialog = new AlertDialog.Builder(this).create();
 				dialog.setTitle(getString(R.string.app_name));
 				dialog.setMessage(getString(R.string.error_conexion));
 				dialog.setIcon(R.drawable.ic_launcher);
 				dialog.setCancelable(false);
 				dialog.setButton(AlertDialog.BUTTON_NEUTRAL,"Ok", new DialogInterface.OnClickListener() { 
 					public void onClick(DialogInterface dialog, int which) { 
 						FichajesActivity.this.dialog.dismiss();
 					}
 				});
 				
 				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Reintentar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						FichajesActivity.this.dialog.dismiss();
						// Retry goes back through the normal load event, so it is still subject to
						// the loading gate.
						EventBus.getDefault().post(new CargarDatosEvt());						
					}
				});				
 				
 				// Showing a dialog for an activity that is finishing would fail to attach a
 				// window, so it is skipped.
 				if(!isFinishing())
 					dialog.show();
 				
 				
 			}				
 		} else { // Carga correcta. Datos cargados
  			// Success path: stores the data, tags crash reports with the user, clears the error
  			// line, rebuilds the main fragment and fills the name, last clock-in and accumulated
  			// hours.
  			datos = evt.getDatos();
  			
  			Log.e("Marcajes", evt.getDatos().toString());
  			
  			// Later crash reports carry this user's id and full name.
  			Crashlytics.setUserIdentifier(datos.getPersonal().getUsuario().getIdu().toString());
  			Crashlytics.setUserName(datos.getPersonal().getUsuario().getApellidosNombre());
  			
  			// Refrescar la interfaz de usuario
  			InformacionAgregada.Personal personalInfo = datos.getPersonal();
  			Usuario usuario = personalInfo.getUsuario();
  			Fichaje ultimoFichaje = personalInfo.getUltimoFichaje();
  			
  			((TextView)findViewById(R.id.tvMensajeError)).setVisibility(View.GONE);
		  ((TextView)findViewById(R.id.tvMensajeError)).setText("");
  			// The fragment is replaced on every successful load. That also shows the last clock-in
  			// label again and resets the toolbar.
  			showFichajesFragment();
  			
  			TextView tvUltimoFichaje = (TextView)findViewById(R.id.tvUltimoFichaje);
  			
  			// Nombre del usuario
  			((TextView)findViewById(R.id.nombreUsuario)).setText(usuario.getNombre() + " " + usuario.getApellido1() + " " + usuario.getApellido2());
  			
  			// With no clock-in today, a fixed message replaces the time and type.
  			if(ultimoFichaje != null) {
  				tvUltimoFichaje.setText(DateFormats.timeFormat.format(new Date(ultimoFichaje.getTimestamp())) + " " + ultimoFichaje.getTipo().getNombre());
  			} else {
  				tvUltimoFichaje.setText("No tiene marcajes para el día de hoy");
  			}
  			
  			HorasAcumuladas acum = datos.getPersonal().getHorasAcumuladas();
  			
  			((TextView)findViewById(R.id.valAcumMensual)).setText(acum.getMes());
  			// Any minus sign in the text counts as a deficit. For example, "-03:15" gets the
  			// deficit color and "12:40" the surplus color.
  			if(acum.getMes().contains("-")) {
  				((TextView)findViewById(R.id.valAcumMensual)).setTextColor(ContextCompat.getColor(this, R.color.deficitHoras));
  			} else {
  				((TextView)findViewById(R.id.valAcumMensual)).setTextColor(ContextCompat.getColor(this, R.color.superavitHoras));
  			}
  			
  			((TextView)findViewById(R.id.valAcumSemestral)).setText(acum.getSemestre());
  			if(acum.getSemestre().contains("-")) {
  				((TextView)findViewById(R.id.valAcumSemestral)).setTextColor(ContextCompat.getColor(this, R.color.deficitHoras));
  			} else {
  				((TextView)findViewById(R.id.valAcumSemestral)).setTextColor(ContextCompat.getColor(this, R.color.superavitHoras));
  			}

  		}
 	}
	

	/**
	 * Before the first load this returns a new empty set on each call; after it, the set comes
	 * straight from datos.
	 */
	public final Set<TipoMarcaje> getTiposMarcaje() {
		if(datos != null) {
			return datos.getGeneral().getTiposMarcaje();
		}
		return new HashSet<>();
	}
	
	
	public final SortedSet<Fichaje> getFichajesHoy() {
		if(datos != null)
			return datos.getPersonal().getFichajesHoy();
		return new TreeSet<>();
	}
	
	
	
	/**
	 * The tag given here is the one onBackPressed looks up to decide whether the main fragment is
	 * on screen.
	 */
	private void showFichajesFragment() {
		getSupportFragmentManager().beginTransaction().replace(R.id.contenedor, new PrincipalFragment(), PrincipalFragment.class.getName()).commit();
		setUltimoFichajeVisible(true);
		configureToolbar(false, getString(R.string.app_name));
	}
	
	
	/**
	 * Back leaves the activity only when the main fragment is visible; from any other fragment it
	 * returns to the main one. Both paths show the last clock-in label first.
	 */
	@Override
	public void onBackPressed() {
		setUltimoFichajeVisible(true);
		
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(PrincipalFragment.class.getName());
		if(fragment != null && fragment.isVisible()) {
			super.onBackPressed();
		} else {
			// Mostrar la pantalla de usuario
			showFichajesFragment();
		}
	}
	
	
	private void checkNetworkStatus() {
		FichajesApp.getApiClient().checkAlive(new ApiClient.ResultCallback() {
			
			@Override
			public void onSuccess(Object obj) {
				ApiAlive alive = (ApiAlive)obj;
				EventBus eventBus = EventBus.getDefault();
				
				// The previous sticky status is read before the new one is posted below; reading
				// it afterwards would compare the new status with itself and miss the transition.
				CambioEstadoRedEvt cambioEvent = eventBus.getStickyEvent(CambioEstadoRedEvt.class);
				
				// Si recibimos ApiAlive, pero los datos del usuario no están cargados o la próxima conexión 
				// está permitida y la última no lo estaba, esto implica un cambio en el estado de la conexión
				// y exigimos una carga de datos del usuario. 
				if(datos == null || cambioEvent == null || cambioEvent.getStatus() == null 
						|| (cambioEvent.getStatus().isAllowedIPAddress() == false && alive.isAllowedIPAddress() == true)) {
					// For example, a previous status with a refused address followed by an allowed
					// one triggers a load. Two allowed statuses in a row with data loaded do not.
					eventBus.post(new CargarDatosEvt());
				}
			
				eventBus.postSticky(new CambioEstadoRedEvt(alive));
			}
			
			@Override
			public void onError(Integer code, String message) {
				EventBus eventBus = EventBus.getDefault();
				// A null status makes the banner show disconnected, makes fichar refuse, and
				// forces a load on the next successful check.
				eventBus.postSticky(new CambioEstadoRedEvt(null));
			}
		});
	}
	
	
	/**
	 * A null type is ignored. Otherwise the lunch confirmation is checked first, then the stored
	 * network status, before the clock-in is sent.
	 */
	public final void fichar(final TipoMarcaje tipoMarcaje) {
		if(tipoMarcaje == null) {
			return;
		}
		
		// Comprobar que no haya alguna condición de impedimento
		ApiAlive status = null;
		CambioEstadoRedEvt evt = EventBus.getDefault().getStickyEvent(CambioEstadoRedEvt.class);
		if(evt != null)
			status = evt.getStatus();		

		Fichaje cmPrevio = null;
		
		byte nComidas = 0;
		
		// Iterates the sorted set in order, so cmPrevio ends as its last element, while nComidas
		// counts entries whose code equals R.string.cod_marcaje_comida.
		for(Fichaje fichaje : this.getFichajesHoy()) {
			cmPrevio = fichaje;
			if(fichaje.getTipo().getCodigo().equals(getString(R.string.cod_marcaje_comida))) {
				nComidas++;
			}
		}
		
		
		// Chequear si debemos ofrecer la vuelta de la comida 
		if(cmPrevio != null && cmPrevio.getTipo().getCodigo().equals(getString(R.string.cod_marcaje_comida)) && nComidas == 1 
				&& !tipoMarcaje.getCodigo().equals(getString(R.string.cod_marcaje_comida))) {
			
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle(getString(R.string.app_name));
			dialog.setMessage("¿Seguro que quiere fichar '" + tipoMarcaje.getNombre() + "?\n\nSu último fichaje es \"Comida\".");
			dialog.setIcon(R.drawable.ic_launcher);
			dialog.setCancelable(true);
			
			dialog.setButton(AlertDialog.BUTTON_POSITIVE,"SÍ", new DialogInterface.OnClickListener() { 
				// Confirming calls sendMarcaje directly, so this path does not go through the IP
				// and connection checks below.
				public void onClick(DialogInterface d, int which) { dialog.dismiss(); sendMarcaje(tipoMarcaje);}});
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {  dialog.dismiss(); }});
			if(!isFinishing())
				dialog.show();
			return;
		}
		
		
		// The status is null when no check has succeeded yet or the last one failed.
		if(status != null) { // Opción de fichaje disponible
			if(status.isAllowedIPAddress() == false) {
				showError("No puede fichar desde esta dirección IP");
				return;
			}
		} else {
			showError("No hay conexión a Internet");
			return;
		}
		sendMarcaje(tipoMarcaje);
	}
	
	private void sendMarcaje(TipoMarcaje tipoMarcaje) {
		showProgress(getString(R.string.enviandoMarcajeServidor));
		ApiClient client = FichajesApp.getApiClient();
		
		// On success, the alert shows the server's type name and time. Its Ok button posts a
		// reload so the new entry appears on screen.
		ApiClient.ResultCallback cb = new ApiClient.ResultCallback() {
			@Override
			public void onSuccess(Object object) {
				final Fichaje fichaje = (Fichaje)object;
				hideProgress();
				if(dialog != null) {
					dialog.dismiss();
				}
				dialog = new AlertDialog.Builder(FichajesActivity.this).create();
				dialog.setTitle(fichaje.getTipo().getNombre());
				dialog.setMessage("Marcaje correcto: " + DateFormats.timeFormat.format(new Date(fichaje.getTimestamp())));
				
				dialog.setIcon(R.drawable.ic_launcher);
				dialog.setCancelable(false);
				dialog.setButton(AlertDialog.BUTTON_POSITIVE,"Ok", new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
						FichajesActivity.this.dialog.dismiss();
						EventBus.getDefault().post(new CargarDatosEvt());
					}
				});
				if(!isFinishing())
					dialog.show();
			}
			
			@Override
			public void onError(Integer code, String message) {
				hideProgress();
				
				// Only codes 400 and 401 lead to the login screen. Any other code, including null,
				// shows the server's message in an alert.
				if(code != null && code >= 400 && code <= 401) {
					goToLogin("Usuario no válido o sesión expirada");
				} else {
					if(dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					dialog = new AlertDialog.Builder(FichajesActivity.this).create();
					dialog.setTitle("Error fichando");
					dialog.setMessage(message);
					dialog.setIcon(R.drawable.ic_launcher);
					dialog.setCancelable(false);
					dialog.setButton(AlertDialog.BUTTON_POSITIVE,"Ok", new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { 
							FichajesActivity.this.dialog.dismiss();
						}
					});
					if(!isFinishing())
						dialog.show();
				}
			}
		};
		client.fichar(tipoMarcaje.getCodigo(), cb);
	}
	
	
	/**
	 * Opens the login screen with the message as an extra; this activity is not finished, so it
	 * stays on the back stack.
	 */
	private void goToLogin(String mensajeEmergente) {
		Bundle b = new Bundle();
		b.putString("mensajeEmergente", mensajeEmergente);
		Intent loginIntent = new Intent(FichajesActivity.this, LoginActivity.class).putExtras(b);
		startActivity(loginIntent);
	}
	
	
	
	/**
	 * The error line stays visible until the next successful load hides and clears it.
	 */
	private void showError(String mensajeErrorConexion) {
		((TextView)findViewById(R.id.tvMensajeError)).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.tvMensajeError)).setText(mensajeErrorConexion);
	}


	public final void setUltimoFichajeVisible(boolean b) {
		((TextView)findViewById(R.id.tvUltimoFichaje)).setVisibility(b == true ? View.VISIBLE : View.GONE);
	}
	
	// ---- Menú --------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	     getMenuInflater().inflate(R.menu.menu, menu);
	     return super.onCreateOptionsMenu(menu);
	}
	
	
	 @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 // logout only closes this screen and keeps the session and token. cerrarSesion clears
		 // both, opens login and finishes.
		 switch(item.getItemId()) {
		 case android.R.id.home:
		 	// Aquí se tiene que mostrar el fragment de marcajes:
		 	showFichajesFragment();
		 	return true;
		 	
		 case R.id.logout:
			 finish();
			 return true;
			 
		 case R.id.cerrarSesion:
			 FichajesApp.clearSession();
			 FichajesApp.saveAccessToken(null);
			 startActivity(new Intent(this, LoginActivity.class));
			 finish();
			 return true;
		 }
		 
		 return super.onOptionsItemSelected(item);
	 }


	public final void configureToolbar(boolean mostrarBotonAtras, String titulo) {
		getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(mostrarBotonAtras);
		// A null title falls back to the application name.
		getDelegate().getSupportActionBar().setTitle(titulo == null ? getString(R.string.app_name) : titulo);
	}


	public void onEvent(final UltimaVersionDisponibleEvt evt) {
		// The interval is 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int. The timestamp
		// lives in the instance, so a recreated activity checks again right away.
		if(lastVersionCheck + 24 * 3600 * 1000 < System.currentTimeMillis()) { // Comprobar solo una vez al día
			lastVersionCheck = System.currentTimeMillis();
			PackageInfo packageInfo;
			try {
				packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
				EventBus eventBus = EventBus.getDefault();
				UltimaVersionDisponibleEvt ultEvt = eventBus.getStickyEvent(UltimaVersionDisponibleEvt.class);
				
				lastVersionCheck = System.currentTimeMillis();
				
				// Compares the sticky event's version string with the installed versionName. Any
				// difference, not only a newer one, offers the download page.
				if(ultEvt != null && !(ultEvt.getVersion().equals(packageInfo.versionName))) {
					// The dialog is built on the UI thread because this handler may run on the
					// thread that posted the event.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(FichajesActivity.this);
							  builder.setMessage("Hay una nueva versión de la aplicación. ¿Quiere ir a la página de descarga?") 
							         .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
							                    public void onClick(DialogInterface d, int id) {
							                    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.urlPaginaDescargas)));
							                    	startActivity(browserIntent);
							                    }
							                })
							            .setNegativeButton("Más tarde", new DialogInterface.OnClickListener() {
							                    public void onClick(DialogInterface d, int id) {
							                         d.cancel();
							                    }
							            })
							            .show();
						}
					});

				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(logTag, "Error intentando averiguar versión de la aplicación", e);
			}
		}
	}
}
