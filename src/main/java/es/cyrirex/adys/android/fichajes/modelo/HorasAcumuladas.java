/*
 * Holds the hours accumulated in the month and in the semester as display strings, both shown as
 * "?" until set.
 */
package es.cyrirex.adys.android.fichajes.modelo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@ToString
@Setter
public class HorasAcumuladas implements Serializable {

    @Getter private String mes = "?";
    @Getter private String semestre = "?";

}
