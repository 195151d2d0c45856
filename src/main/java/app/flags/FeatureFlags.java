/*
 * Declares two shared flag keys as constants, each built from a string name and the long value 1.
 */
package app.flags;

import app.features.FlagKey;

public abstract class FeatureFlags {
    public static final FlagKey AUTHENTICATOR_FOR_CREDENTIAL_FLAG = new FlagKey("is_user_verifying_platform_authenticator_available_for_credential", 1L);
    public static final FlagKey AUTHENTICATOR_FLAG = new FlagKey("is_user_verifying_platform_authenticator_available", 1L);
}
