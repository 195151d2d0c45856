// Stand-in: androidx.credentials CreatePublicKeyCredentialDomException under R8's name (d: its companion, read only to load the class).
package f0;

import app.dom.DomErrorCode;
import app.domexceptions.CreateCredentialDomException;

public final class a_2 extends CreateCredentialDomException {
    public static int d;

    public a_2(DomErrorCode domError, String errorMessage) {
        super(domError, errorMessage);
    }
}
