/*
 * Builds a credential request option for a Google ID token, keyed by a nonce supplied by the
 * caller.
 */
package app.halo.compat;

import credentials.CredentialRequestOption;

import defaults.ProviderDefaults;

import app.halo.common.HaloSupportUtils;

public final class GoogleIdOption extends CredentialRequestOption {
    public final String nonce;
    public final String serverClientId;

    public GoogleIdOption(String nonce) {
        // Both bundle arguments are built from the same nonce by separate calls; the type string,
        // true, the allowed providers and 2000 are the same for every instance.
        super("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL", HaloSupportUtils.buildSignInBundle(nonce), HaloSupportUtils.buildSignInBundle(nonce), true, ProviderDefaults.ALLOWED_PROVIDERS, 2000);
        this.nonce = nonce;
        this.serverClientId = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
    }
}
