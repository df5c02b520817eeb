package es.cyrirex.adys.android.fichajes;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import es.cyrirex.adys.android.fichajes.modelo.TipoMarcaje;
import es.cyrirex.adys.fichajes.R;

import java.util.ArrayList;

/**
 * Lists every marcaje type. A type is chosen in the list, then a long press on the button records
 * it.
 */
public class OtrosMarcajesFragment extends Fragment implements View.OnClickListener,
		View.OnLongClickListener {

	private Button bntRealizarMarcaje = null;
	private ListView lvMarcajes = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Obtenemos la vista que corresponde a este fragment
		View view = inflater.inflate(R.layout.fragment_otros_marcajes,
				container, false);

		// Obtenemos la referencia al boton para realizar el marcaje
		bntRealizarMarcaje = (Button) view.findViewById(R.id.bntRealizarMarcaje);
		// Obtenemos la referencia al list view que contiene los tipos de los
		// marcajes
		lvMarcajes = (ListView) view.findViewById(R.id.lvMarcajes);

		// Añadimos el listener para el evento del click en el boton
		bntRealizarMarcaje.setOnClickListener(this);
		bntRealizarMarcaje.setOnLongClickListener(this);

		final ArrayAdapter<TipoMarcaje> adapter = new ArrayAdapter<TipoMarcaje>(
				getActivity(), android.R.layout.simple_list_item_1,
				new ArrayList<TipoMarcaje>(((FichajesActivity) getActivity()).getTiposMarcaje()));
		// Creamos la lista que contendra todos los tipos de marcajes
		lvMarcajes.setAdapter(adapter);

		// Agregamos el listener para cuando se produzca el click sobre
		// los tipos de los marcajes
		lvMarcajes.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list view's tag is the only selection state. Nothing here clears it, so the
				// choice stays until the view is recreated.
				lvMarcajes.setTag(adapter.getItem(position));
			}
		});

		return view;
	}

	@Override
	public void onClick(View v) {
		// A short click never records the marcaje. With a selection it only shows a toast.
		TipoMarcaje tipoMarcaje = (TipoMarcaje) lvMarcajes.getTag();
		if (tipoMarcaje != null) {
			Toast toast = Toast.makeText(getActivity(), getTag(), Toast.LENGTH_LONG);
			toast.show();
		} else {

			Vibrator vibrator = (Vibrator) getActivity().getSystemService(
					Context.VIBRATOR_SERVICE);
			// Vibrating needs the VIBRATE permission in the manifest.
			vibrator.vibrate(500);

			Toast toast = Toast.makeText(getActivity(),
					"Elija primero un tipo de marcaje", Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		TipoMarcaje tipoMarcaje = (TipoMarcaje) lvMarcajes.getTag();

		if (tipoMarcaje != null) {

			FichajesActivity actividad = (FichajesActivity) getActivity();
			actividad.fichar(tipoMarcaje);
		} else {
			Vibrator vibrator = (Vibrator) getActivity().getSystemService(
					Context.VIBRATOR_SERVICE);
			vibrator.vibrate(500);
			Toast toast = Toast.makeText(getActivity(),
					"Elija primero un tipo de marcaje", Toast.LENGTH_SHORT);
			toast.show();
		}

		// The long click is always consumed, even with nothing selected, so onClick does not run
		// as well.
		return true;

	}
}
