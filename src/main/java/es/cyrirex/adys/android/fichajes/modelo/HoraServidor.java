/*
 * Carries a server timestamp as one read-only long.
 */
package es.cyrirex.adys.android.fichajes.modelo;

import java.io.Serializable;

import lombok.Getter;

@Getter
public class HoraServidor implements Serializable {
    private long timestamp;

}
