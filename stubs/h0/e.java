// Stand-in: androidx.credentials play-services helpers under R8's name (a = cancellationReviewer, b = isGetSignInIntentRequest).
package h0;

import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import credentials.CredentialRequestOption;

public final class e {
    private e() {
    }

    public static boolean a(CancellationSignal cancellationSignal) {
        return CredentialProviderPlayServicesImpl.Companion.cancellationReviewer(cancellationSignal);
    }

    /** True when the request holds a "Sign in with Google" option. */
    public static boolean b(c0.p request) {
        // Matches on the option's subtype bundle entry, where the library tests each option for a
        // GetSignInWithGoogleOption instance.
        for (Object option : request.credentialOptions) {
            if (option instanceof CredentialRequestOption) {
                Bundle data = ((CredentialRequestOption) option).requestData;
                if (data != null && "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL".equals(
                        data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
