// Stand-in: androidx.credentials CreateCredential{Cancellation,Interrupted,NoCreateOptions,ProviderConfiguration,Unknown,Unsupported,Custom}Exception, merged by R8.
package d0;

public class b extends c_2 {
    /** Kind 0 user canceled, 2 interrupted, 3 no create options, 4 provider configuration, 6 unsupported, 5 (and any other) unknown. */
    public b(CharSequence errorMessage, int kind) {
        super(typeOf(kind), errorMessage);
    }

    /** A custom exception of the given type. */
    public b(String type, CharSequence errorMessage) {
        super(type, errorMessage);
    }

    private static String typeOf(int kind) {
        switch (kind) {
            case 0:
                return "android.credentials.CreateCredentialException.TYPE_USER_CANCELED";
            case 2:
                return "android.credentials.CreateCredentialException.TYPE_INTERRUPTED";
            case 3:
                return "android.credentials.CreateCredentialException.TYPE_NO_CREATE_OPTIONS";
            case 4:
                return "androidx.credentials.TYPE_CREATE_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION";
            case 6:
                return "androidx.credentials.TYPE_CREATE_CREDENTIAL_UNSUPPORTED_EXCEPTION";
            default:
                return "android.credentials.CreateCredentialException.TYPE_UNKNOWN";
        }
    }
}
