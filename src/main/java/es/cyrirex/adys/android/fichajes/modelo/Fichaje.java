/*
 * A single clock-in record, made of a timestamp and its marking type, that sorts by timestamp.
 */
package es.cyrirex.adys.android.fichajes.modelo;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class Fichaje implements Serializable, Comparable<Fichaje> {
	private Long timestamp;
	private TipoMarcaje tipo;
	@Override
	public int compareTo(Fichaje o) {
		// Records that differ but share a timestamp also compare as 0.
		if (this.equals(o))
			return 0;
		return this.timestamp.compareTo(o.timestamp);
	}
}
