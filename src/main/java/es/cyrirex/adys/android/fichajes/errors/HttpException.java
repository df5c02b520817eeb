/*
 * Checked error that records an HTTP status code together with its message.
 */
package es.cyrirex.adys.android.fichajes.errors;

public final class HttpException
    extends Throwable {

    private Integer code;

    public HttpException(int code, String detailMessage) {
        super(detailMessage);
        this.code = code;
    }
}
