/*
 * Defines constants only: the document version verifyDeployment requires, the preferences file and
 * keys under which the deployment URL and verification key are kept, and the values that ship with
 * the build.
 */
package clock;

/**
 * The deployment setting: where the app fetches its signed deployment and the Ed25519 key that
 * must have signed it. Both live in one preferences file; the values shipped here name the
 * operator's deployment host. A run on this machine writes the stand-in's URL and key there
 * before the app starts.
 */
public final class DeploymentDefaults {
    /** The deployment document version this app reads. */
    public static final int version = 1;

    /**
     * The SharedPreferences file name; KEY_URL and KEY_VERIFICATION_KEY name entries within it.
     */
    public static final String PREFERENCES = "halo_deployment_source";
    public static final String KEY_URL = "deployment_url";
    /** Unpadded base64url of the raw 32-byte Ed25519 public key. */
    public static final String KEY_VERIFICATION_KEY = "verification_key";

    public static final String DEPLOYMENT_URL = "https://uat.examplecorp.example/api/v1/halo/deployment";
    /** No key ships with this build: until one is set, every deployment is refused. */
    public static final String VERIFICATION_KEY = "";

    private DeploymentDefaults() {
    }
}
