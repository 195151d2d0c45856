// Stand-in: CredentialProviderPlayServicesImpl.cancellationReviewer under an invented name.
package app.playservices;

import android.os.CancellationSignal;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

public final class CancellationChecks {
    private CancellationChecks() {
    }

    public static boolean isCancelled(CancellationSignal cancellationSignal) {
        return CredentialProviderPlayServicesImpl.Companion.cancellationReviewer(cancellationSignal);
    }
}
