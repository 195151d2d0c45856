// Stand-in: androidx.credentials CreatePublicKeyCredentialDomException under an invented name.
package publickey;

import app.dom.DomErrorCode;
import app.domexceptions.CreateCredentialDomException;

public final class PublicKeyDomException extends CreateCredentialDomException {
    public PublicKeyDomException(DomErrorCode domError, String errorMessage) {
        super(domError, errorMessage);
    }
}
