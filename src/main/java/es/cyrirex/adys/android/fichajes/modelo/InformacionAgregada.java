/*
 * Groups what is fetched together: general data (server time and the sorted marking types) and one
 * user's personal data (today's records and accumulated hours). Equality looks only at the
 * personal part, which in turn compares only its user.
 */
package es.cyrirex.adys.android.fichajes.modelo;

import java.io.Serializable;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@EqualsAndHashCode(of = "personal")
public class InformacionAgregada implements Serializable {

    protected General general = new General();

    protected Personal personal = new Personal();

    @Setter
    public static class General {
        @Getter protected HoraServidor horaServidor = new HoraServidor();
        @Getter protected Set<TipoMarcaje> tiposMarcaje = new TreeSet<TipoMarcaje>();
    }

    @Setter
    @EqualsAndHashCode(of = "usuario")
    public static class Personal {
        @Getter protected Usuario usuario;
        @Getter protected SortedSet<Fichaje> fichajesHoy = new TreeSet<Fichaje>();
        @Getter protected HorasAcumuladas horasAcumuladas;

        /**
         * The set is ordered by Fichaje.compareTo, so last() gives the latest timestamp; last()
         * throws on an empty set, so both empty and null yield null.
         */
        public Fichaje getUltimoFichaje() {
            try {
                if (fichajesHoy != null)
                    return fichajesHoy.last();
                return null;
            }
            catch (NoSuchElementException e) {
                return null;
            }
        }
    }

}
