// Stand-in: androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException under an invented name.
package app.domexceptions;

import app.dom.DomErrorCode;

public class GetCredentialDomException extends d0.e {
    public final DomErrorCode domError;

    public GetCredentialDomException(DomErrorCode domError, String errorMessage) {
        super("androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/" + domError.type, errorMessage);
        this.domError = domError;
    }
}
