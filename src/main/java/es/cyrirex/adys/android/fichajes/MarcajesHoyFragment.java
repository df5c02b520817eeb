package es.cyrirex.adys.android.fichajes;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import es.cyrirex.adys.android.fichajes.modelo.Fichaje;
import es.cyrirex.adys.android.fichajes.remote.DateFormats;
import es.cyrirex.adys.fichajes.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Fragment que muestra un resumen de los fichajes del dia
 * 
 */
public class MarcajesHoyFragment extends Fragment {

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
		View view = inflater.inflate(
				es.cyrirex.adys.fichajes.R.layout.fragment_marcajes_hoy,
				container, false);
		ListView lvFichajesHoy = (ListView)view.findViewById(R.id.lvFichajesHoy);
		// The set is copied into a list, so rows follow the set's iteration order.
		Set<Fichaje> marcajes = ((FichajesActivity) getActivity()).getFichajesHoy();
		// With an empty set the list is hidden, and a centred message is inserted at the top of
		// the container instead.
		if (marcajes.size() > 0) {
			lvFichajesHoy.setAdapter(new FichajeAdapter(getActivity(), new ArrayList<Fichaje>(marcajes)));			
		} else {
			lvFichajesHoy.setVisibility(View.GONE);
			ViewGroup vg = (ViewGroup)view.findViewById(R.id.contenedorFichajesHoy);
			TextView textView = new TextView(getActivity());
			textView.setText("No hay marcajes hoy");
			// Unlike sp, dip does not follow the user's font scale.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			textView.setGravity(Gravity.CENTER);
			textView.setPadding(3, 3, 3, 3);
			vg.addView(textView, 0);
		}
		return view;
	}

	static final class FichajeAdapter extends ArrayAdapter<Fichaje> {

		public FichajeAdapter(Context context, List<Fichaje> lista) {
			super(context, R.layout.marcaje_hoy_item, lista);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Check if an existing view is being reused, otherwise inflate the
			// view
			if (convertView == null) {
				// A recycled row is reused as is and inflated only when none is given.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.marcaje_hoy_item, parent, false);
			}

			// Get the data item for this position
			Fichaje fichaje = getItem(position);
			// If the item is null, a recycled row keeps the text from its previous item.
			if (fichaje != null) {
				// Lookup view for data population
				TextView tvHora = (TextView) convertView.findViewById(R.id.tvHora);
				TextView tvMarcaje = (TextView) convertView.findViewById(R.id.tvMarcaje);
				
				// The null checks let the item layout lack either view without failing.
				if (tvHora != null)
					tvHora.setText(DateFormats.timeFormat.format(new Date(fichaje.getTimestamp())));
				if (tvMarcaje != null)
					tvMarcaje.setText(fichaje.getTipo().getNombre());
			}

			return convertView;
		}
	}
}
