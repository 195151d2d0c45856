// Stand-in: androidx.credentials GetPublicKeyCredentialDomException under R8's name (e: its companion, read only to load the class).
package f0;

import app.dom.DomErrorCode;
import app.domexceptions.GetCredentialDomException;

public final class b extends GetCredentialDomException {
    public static int e;

    public b(DomErrorCode domError, String errorMessage) {
        super(domError, errorMessage);
    }
}
