/*
 * Shared formatters for day-month-year dates with dashes and for 24-hour hours:minutes:seconds
 * times.
 */
package es.cyrirex.adys.android.fichajes.remote;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class DateFormats {
    public final static DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    public final static DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

}
