// Stand-in: androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException under an invented name.
package app.domexceptions;

import app.dom.DomErrorCode;

public class CreateCredentialDomException extends d0.c_2 {
    public final DomErrorCode domError;

    public CreateCredentialDomException(DomErrorCode domError, String errorMessage) {
        super("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/" + domError.type, errorMessage);
        this.domError = domError;
    }
}
