// Stand-in: androidx.credentials.CredentialProvider under R8's name.
package c0;

import android.content.Context;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

/**
 * Lacks the library interface's isAvailableOnDevice and onClearCredential methods.
 */
public interface j_2 {
    void onGetCredential(Context context, p request, CancellationSignal cancellationSignal, Executor executor, h_2 callback);

    void onCreateCredential(Context context, e request, CancellationSignal cancellationSignal, Executor executor, h_2 callback);
}
