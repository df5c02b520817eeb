package es.cyrirex.adys.android.fichajes.eventos;

/**
 * Evento con la última versión disponible de la aplicación.
 */
public class UltimaVersionDisponibleEvt {

    public String getVersion() {
        return version;
    }

    private String version;

    /**
     * Holds the response body as received, as unparsed JSON text.
     */
    public UltimaVersionDisponibleEvt(String jsonVersion) {
        this.version = jsonVersion;
    }
}
