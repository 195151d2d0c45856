// Stand-in: androidx.credentials.exceptions.GetCredentialException under R8's name.
package d0;

import app.credentials.CredentialCancelError;

public abstract class e extends CredentialCancelError {
    public e(String type, CharSequence errorMessage) {
        super(type, errorMessage);
    }
}
