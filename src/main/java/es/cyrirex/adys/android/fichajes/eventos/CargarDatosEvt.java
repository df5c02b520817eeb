package es.cyrirex.adys.android.fichajes.eventos;

/**
 * Evento que indica el comienzo de la carga de datos.
 */
public class CargarDatosEvt {

    /**
     * Carries no data; the event type itself is the signal.
     */
    public CargarDatosEvt() {
    }
}
