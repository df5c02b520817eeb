/*
 * A kind of clock marking identified by its code, with a display name, a main flag and a sort
 * position; it sorts by position, then name, and prints as its name.
 */
package es.cyrirex.adys.android.fichajes.modelo;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@EqualsAndHashCode(of = "codigo")
public class TipoMarcaje implements Serializable, Comparable<TipoMarcaje> {

	private boolean principal = false;
	private Integer orden = 100;

    private String codigo;
    private String nombre;

	public TipoMarcaje(String codigo, String nombre, boolean principal, Integer orden) {
		this.codigo = codigo;
		this.nombre = nombre;
		this.principal = principal;
		this.orden = orden;
	}

	public TipoMarcaje(String codigo, String nombre) {
		// Defaults to not main and position 100.
		this(codigo,nombre,false, 100);
	}
	
	@Override
	public int compareTo(TipoMarcaje o) {
		if (this.equals(o))
			return 0;

        // Example: position 10 comes before position 100 whatever the names; equal positions fall
        // back to name order.
        if (this.orden.compareTo(o.orden)!=0)
            return this.orden.compareTo(o.orden);

		return this.nombre.compareTo(o.nombre);
	}
	
	@Override
    public String toString() {
	    return nombre;
    }
	
}
