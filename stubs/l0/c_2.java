// Stand-in: androidx.credentials CredentialProviderGetSignInIntentController under R8's name; Google's sign-in sheet behind it is backend.GoogleIdentityStandIn.
package l0;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import app.callback.DispatchingCallback;
import app.callback.SwitchTask;
import app.googleid.GoogleIdCredential;

import backend.GoogleIdentityStandIn;

import credentials.CredentialRequestOption;

import java.util.concurrent.Executor;

import kotlin.jvm.functions.Function0;

public final class c_2 extends i0.c_2 {
    private static final String SIWG = "com.google.android.libraries.identity.googleid.siwg.";

    public final Context context;

    public c_2(Context context) {
        this.context = context;
    }

    /**
     * invokePlayServices: the sheet signs the device's Google account in for the option's server
     * client id and nonce, and the answer (a Google ID token credential, or the user's cancel)
     * goes to the callback on its executor unless the request was cancelled.
     */
    public final void g(c0.p request, CancellationSignal cancellationSignal, Executor executor, c0.h_2 callback) {
        if (CredentialProviderPlayServicesImpl.Companion.cancellationReviewer(cancellationSignal)) {
            return;
        }
        Bundle option = ((CredentialRequestOption) request.credentialOptions.get(0)).requestData;
        Object answer;
        int type;
        // Unlike the library's controller, no hidden sign-in activity is launched here.
        if (GoogleIdentityStandIn.takeUserCancel()) {
            answer = new d0.d_2("activity is cancelled by the user.", 0);
            type = 2;
        } else {
            String email = GoogleIdentityStandIn.DEVICE_ACCOUNT;
            String token = GoogleIdentityStandIn.issue(option.getString(SIWG + "BUNDLE_KEY_NONCE"), email,
                    option.getString(SIWG + "BUNDLE_KEY_SERVER_CLIENT_ID"));
            // Names are fixed here, whereas the library builds the credential's names and picture
            // from the account's sign-in credential.
            answer = new c0.q_2(new GoogleIdCredential(email, token, "Halo Rider", "Rider", "Halo", null, null));
            type = 1;
        }
        new DispatchingCallback(2).invoke(cancellationSignal, (Function0<Object>) () -> new SwitchTask(executor, callback, answer, type).invoke());
    }
}
