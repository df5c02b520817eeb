/*
 * Holds a user's id and name parts. getApellidosNombre joins them surname first, for example
 * "García López, Ana".
 */
package es.cyrirex.adys.android.fichajes.modelo;

import java.io.Serializable;

import lombok.Getter;

@Getter
public class Usuario implements Serializable {

	private Long idu;
	private String nombre;
	private String apellido1;
	private String apellido2;

	public String getApellidosNombre() {
		return apellido1 + " " + apellido2 + ", " + nombre;
	}
}
