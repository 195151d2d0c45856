// Stand-in: androidx.credentials.exceptions.GetCredentialUnsupportedException under R8's name.
package d0;

public final class f_2 extends e {
    public f_2(CharSequence errorMessage) {
        super("androidx.credentials.TYPE_GET_CREDENTIAL_UNSUPPORTED_EXCEPTION", errorMessage);
    }
}
