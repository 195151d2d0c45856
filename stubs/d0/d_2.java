// Stand-in: androidx.credentials GetCredential{Cancellation,Interrupted,ProviderConfiguration,Unknown,Custom}Exception, merged by R8.
package d0;

public class d_2 extends e {
    /** Kind 0 user canceled, 2 interrupted, 3 provider configuration, 4 (and any other) unknown. */
    public d_2(CharSequence errorMessage, int kind) {
        super(typeOf(kind), errorMessage);
    }

    /** A custom exception of the given type. */
    public d_2(String type, CharSequence errorMessage) {
        super(type, errorMessage);
    }

    private static String typeOf(int kind) {
        switch (kind) {
            case 0:
                return "android.credentials.GetCredentialException.TYPE_USER_CANCELED";
            case 2:
                return "android.credentials.GetCredentialException.TYPE_INTERRUPTED";
            case 3:
                return "androidx.credentials.TYPE_GET_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION";
            default:
                return "android.credentials.GetCredentialException.TYPE_UNKNOWN";
        }
    }
}
