/*
 * Event that carries one ApiAlive status, set at construction and read through getStatus.
 */
package es.cyrirex.adys.android.fichajes.eventos;

import es.cyrirex.adys.android.fichajes.modelo.ApiAlive;

public class CambioEstadoRedEvt {

    private ApiAlive status = null;

    public CambioEstadoRedEvt(ApiAlive status) {
        this.status = status;
    }

    public ApiAlive getStatus() {
        return this.status;
    }

}
