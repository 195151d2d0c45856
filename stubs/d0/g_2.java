// Stand-in: androidx.credentials.exceptions.NoCredentialException under R8's name.
package d0;

public final class g_2 extends e {
    public g_2(CharSequence errorMessage) {
        super("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", errorMessage);
    }
}
