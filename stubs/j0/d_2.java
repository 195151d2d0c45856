// Stand-in: androidx.credentials CredentialProviderBeginSignInController under R8's name; the passkeys behind it are standin.PasskeyAuthenticatorStandIn.
package j0;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import app.callback.DispatchingCallback;
import app.callback.SwitchTask;

import java.util.concurrent.Executor;

import kotlin.jvm.functions.Function0;

import standin.PasskeyAuthenticatorStandIn;

public final class d_2 extends i0.c_2 {
    public final Context context;

    public d_2(Context context) {
        this.context = context;
    }

    /**
     * invokePlayServices: a passkey option is answered by the device's passkey sheet (a signed
     * assertion, no passkey for the relying party, or the user's cancel); other options have no
     * sign-in service behind this build. The answer goes to the callback on its executor unless
     * the request was cancelled.
     */
    public final void f(c0.p request, CancellationSignal cancellationSignal, Executor executor, c0.h_2 callback) {
        if (CredentialProviderPlayServicesImpl.Companion.cancellationReviewer(cancellationSignal)) {
            return;
        }
        c0.r_2 passkey = null;
        for (Object option : request.credentialOptions) {
            if (option instanceof c0.r_2) {
                passkey = (c0.r_2) option;
            }
        }
        // The answer is built on the calling thread, whereas the library's controller launches a
        // hidden activity and answers through its result receiver.
        Object answer;
        if (passkey == null) {
            answer = new d0.d_2("Only passkeys have a sign-in service behind this build", 3);
        } else if (PasskeyAuthenticatorStandIn.takeUserCancel()) {
            answer = new d0.d_2("activity is cancelled by the user.", 0);
        } else {
            try {
                String json = PasskeyAuthenticatorStandIn.get(passkey.requestJson);
                if (json == null) {
                    answer = new d0.g_2("No passkey for this relying party on the device");
                } else {
                    Bundle data = new Bundle();
                    data.putString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON", json);
                    answer = new c0.q_2(new c0.t_2(data, json));
                }
            } catch (Exception e) {
                answer = new d0.d_2(String.valueOf(e.getMessage()), 4);
            }
        }
        Object result = answer;
        int type = answer instanceof c0.q_2 ? 1 : 2;
        new DispatchingCallback(2).invoke(cancellationSignal, (Function0<Object>) () -> new SwitchTask(executor, callback, result, type).invoke());
    }
}
