/*
 * Checked application error carrying a message and, optionally, the underlying cause such as an
 * I/O failure.
 */
package es.cyrirex.adys.android.fichajes.errors;

public final class AppException
    extends Throwable {
    public AppException(String detailMessage) {
        super(detailMessage);
    }

    public AppException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
