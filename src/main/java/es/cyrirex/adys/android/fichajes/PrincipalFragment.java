package es.cyrirex.adys.android.fichajes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import es.cyrirex.adys.android.fichajes.modelo.TipoMarcaje;
import es.cyrirex.adys.fichajes.R;

/**
 * Fragment principal, con los botones de los marcajes principales
 * 
 */
public class PrincipalFragment extends Fragment implements View.OnClickListener,
		View.OnLongClickListener {

	/**
	 * Sobreescritura del metodo onCreateView
	 * 
	 * @param inflater
	 *            inflador para el fragment
	 * @param container
	 *            contenedor donde se mostrara el fragmento
	 * @param savedInstanceState
	 *            informacion guardada para el caso de que haya cambio de
	 *            configuracion
	 * @return la vista que se visualizara
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		View viewDelFragment = inflater.inflate(
				es.cyrirex.adys.fichajes.R.layout.fragment_principal, container,
				false);

		// Listener para el boton de ver otros marcajes que no estan en
		// principal
		viewDelFragment.findViewById(R.id.btnOtrosMarcajes)
				.setOnClickListener(this);
		// Listener para el boton de ver marcajes del dia
		viewDelFragment.findViewById(R.id.btnMarcajesHoy).setOnClickListener(this);
		
		// Obtengo el layout donde estaran los botones de los marcajes
		// principales
		LinearLayout botonFichaje = (LinearLayout) viewDelFragment
				.findViewById(es.cyrirex.adys.fichajes.R.id.layoutBotonesPrincipales);

		// a los botones se les asigna anchura fija y el mismo peso en altura

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				0);
		
		// Height 0 with weight 1 makes all principal buttons share the layout height equally.
		lp.weight = 1;
		
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		// This overrides the MATCH_PARENT width with 220 dp converted to pixels, e.g. 440 px at
		// density 2.0. The margins set next are raw pixels, not dp.
		lp.width = (int) (220 * getActivity().getResources().getDisplayMetrics().density);

		// esto lo utilizo para dejarme un margen superior e inferior entre los
		// botones y que estos no se vean tan apelotonados
		lp.setMargins(3, 20, 3, 20);

		// Buttons are inserted at 0, 1, 2… in list order, ahead of any views the layout already
		// holds.
		int i = 0;
		for (TipoMarcaje tipoMarcaje : ((FichajesActivity) getActivity()).getTiposMarcaje()) {
			// Miro si es uno de los principales para agregarlo al layout
			if (tipoMarcaje.isPrincipal()) {
				Button b = new Button(getActivity());
				// Seteo la misma imagen a los todos los botones
				b.setBackgroundResource(es.cyrirex.adys.fichajes.R.drawable.boton_fichar);
				// Every button shares this single LayoutParams object, so changing lp later
				// affects all of them.
				b.setLayoutParams(lp);
				b.setTextColor(ContextCompat.getColor(getContext(), R.color.blanco));
				b.setText(tipoMarcaje.getNombre());
				b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				b.setPadding(12, 12, 12, 12);
				// The tag marks a marcaje button. The click handlers treat any view with a
				// non-null tag as one.
				b.setTag(tipoMarcaje);
				b.setOnClickListener(this);
				b.setOnLongClickListener(this);
				botonFichaje.addView(b, i++);				
			}
		}
		return viewDelFragment;
	}

	@Override
	public void onClick(View v) {
		// The two fixed buttons are checked first, before any tag check.
		if (v.getId() == es.cyrirex.adys.fichajes.R.id.btnOtrosMarcajes) {
			FichajesActivity actividad = (FichajesActivity) getActivity();
			actividad
				.getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.contenedor, new OtrosMarcajesFragment(), OtrosMarcajesFragment.class.getName())
				.commit();
			actividad.setUltimoFichajeVisible(true);	
			actividad.configureToolbar(true, actividad.getString(R.string.otros_marcajes));
			return;
		}
		
		if (v.getId() == es.cyrirex.adys.fichajes.R.id.btnMarcajesHoy) {
			FichajesActivity actividad = (FichajesActivity) getActivity();
			actividad
				.getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.contenedor, new MarcajesHoyFragment(), MarcajesHoyFragment.class.getName())
				.commit();
			actividad.setUltimoFichajeVisible(false);
			actividad.configureToolbar(true, actividad.getString(R.string.ver_marcajes_hoy));
			return;
		}

		// A short click only shows a toast. The marcaje is made only by a long click.
		if (v.getTag() != null) {
			Toast toast = Toast.makeText(getActivity(), this.getTag(), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (v.getTag() != null) {
			FichajesActivity actividad = (FichajesActivity) getActivity();
			actividad.fichar((TipoMarcaje) v.getTag());
			// Returning true consumes the long click, so the short-click toast is not also shown.
			return true;
		}
		return false;		
	}

}
