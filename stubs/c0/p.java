// Stand-in: androidx.credentials.GetCredentialRequest under R8's name.
package c0;

import java.util.List;

public final class p {
    public final List credentialOptions;

    /**
     * Keeps only the options, where the library's request also carries an origin and other
     * preferences.
     */
    public p(List credentialOptions) {
        if (credentialOptions == null || credentialOptions.isEmpty()) {
            throw new IllegalArgumentException("credentialOptions should not be empty");
        }
        this.credentialOptions = credentialOptions;
    }
}
