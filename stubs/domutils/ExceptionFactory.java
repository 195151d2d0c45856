// Stand-in: androidx.credentials DomExceptionUtils.generateException under an invented name.
package domutils;

import app.credentials.UnsupportedCredentialException;
import app.dom.DomErrorCode;
import app.vpn.AppUtils;

public final class ExceptionFactory {
    private ExceptionFactory() {
    }

    /** A DOM exception of the same family (create or get) as {@code sample}. */
    public static Object wrapException(DomErrorCode domError, String message, Object sample) throws UnsupportedCredentialException {
        return AppUtils.toDomException(domError, message, (Exception) sample);
    }
}
