// Stand-in: androidx.credentials.exceptions.CreateCredentialException under R8's name.
package d0;

import credentials.CredentialError;

public abstract class c_2 extends CredentialError {
    public c_2(String type, CharSequence errorMessage) {
        super(type, errorMessage);
    }
}
