/*
 * Which constructor is called decides whether the event is a success or a failure, and nothing
 * changes afterwards because the class has no setters.
 */
package es.cyrirex.adys.android.fichajes.eventos;

import es.cyrirex.adys.android.fichajes.modelo.InformacionAgregada;

/**
 * Evento lanzado una vez cargados los datos agregados, o si su carga ha fallado
 */
public class DatosCargadosEvt {

    private InformacionAgregada datos;

    private boolean cargaFallida = false;

    private Integer codigoError;

    private String descripcionError;

    public InformacionAgregada getDatos() {
        return datos;
    }

    /**
     * The success constructor leaves cargaFallida false and both error fields null.
     */
    public DatosCargadosEvt(InformacionAgregada datos) {
        this.datos = datos;
    }

    /**
     * The failure constructor leaves datos null, so listeners should check isCargaFallida before
     * reading getDatos.
     */
    public DatosCargadosEvt(Integer codigoError, String descripcionError) {
        this.cargaFallida = true;
        this.codigoError = codigoError;
        this.descripcionError = descripcionError;
    }

    public boolean isCargaFallida() {
        return cargaFallida;
    }

    public Integer getCodigoError() {
        return codigoError;
    }

    public String getDescripcionError() {
        return descripcionError;
    }
}
