// Stand-in: androidx.credentials CredentialProviderCreatePublicKeyCredentialController (play-services FIDO2) under R8's name; the FIDO2 service behind it is standin.PasskeyAuthenticatorStandIn.
package k0;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.RemoteException;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import api.ApiSettings;

import app.callback.DispatchingCallback;
import app.callback.SwitchTask;
import app.options.ApiOptions;
import app.telemetry.DispatchingTask;

import create.CreateResultCallback;

import dispatch.Dispatcher;

import fido.client.Fido2AppCallbackStub;
import fido.client.Fido2Client;

import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONException;
import org.json.JSONObject;

import standin.PasskeyAuthenticatorStandIn;

import tasks.CompletionSource;
import tasks.FailureListener;
import tasks.ListenerWrapper;

public final class f_2 extends i0.c_2 {
    public final Context context;

    public f_2(Context context) {
        this.context = context;
    }

    /**
     * invokePlayServices: asks the FIDO2 client for the registration sheet's intent; on success
     * the sheet runs (the passkey is made, or the user cancels), on failure the callback gets the
     * error. Answers go to the callback on its executor unless the request was cancelled.
     */
    public final void e(c0.e request, c0.h_2 callback, Executor executor, CancellationSignal cancellationSignal) {
        if (CredentialProviderPlayServicesImpl.Companion.cancellationReviewer(cancellationSignal)) {
            return;
        }
        try {
            // The creation options need a challenge before they go to the FIDO2 service.
            app.vpn.AppUtils.getChallenge(new JSONObject(request.requestJson));
        } catch (JSONException | IllegalArgumentException e) {
            deliver(new d0.b("Failed to parse the passkey creation options: " + e.getMessage(), 5), callback, executor, cancellationSignal);
            return;
        }
        Fido2Client client = new Fido2Client(context, Fido2Client.FIDO2_API, new ApiSettings(), new ApiOptions());
        CompletionSource registerIntent = new CompletionSource();
        Dispatcher listeners = (Dispatcher) registerIntent.task.dispatcher;
        // The library's controller launches a hidden activity with the returned pending intent and
        // answers from its result receiver; here the success listener runs the sheet directly on
        // the executor.
        listeners.add(new ListenerWrapper(executor, new DispatchingTask(9,
                (CreateResultCallback) sheet -> runSheet(request, callback, executor, cancellationSignal))));
        listeners.add(new ListenerWrapper(executor, (FailureListener) failure -> deliver(
                new d0.b("FIDO2 registration failed: " + failure.getMessage(), 5), callback, executor, cancellationSignal)));
        try {
            PasskeyAuthenticatorStandIn.answerRegisterRequest(client.context, new Fido2AppCallbackStub(registerIntent));
        } catch (RemoteException e) {
            registerIntent.trySetException(e);
        }
    }

    /** The registration sheet: the passkey's registration response, or the user's cancel. */
    private static void runSheet(c0.e request, c0.h_2 callback, Executor executor, CancellationSignal cancellationSignal) {
        if (PasskeyAuthenticatorStandIn.takeUserCancel()) {
            deliver(new d0.b("activity is cancelled by the user.", 0), callback, executor, cancellationSignal);
            return;
        }
        Object answer;
        try {
            String json = PasskeyAuthenticatorStandIn.create(request.requestJson);
            Bundle data = new Bundle();
            data.putString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON", json);
            answer = new c0.f_2(data, json);
        } catch (Exception e) {
            answer = new d0.b(String.valueOf(e.getMessage()), 5);
        }
        deliver(answer, callback, executor, cancellationSignal);
    }

    private static void deliver(Object answer, c0.h_2 callback, Executor executor, CancellationSignal cancellationSignal) {
        Function0<Object> post = answer instanceof c0.c_2
                ? () -> new SwitchTask(executor, callback, answer, 1).invoke()
                : () -> {
                    executor.execute(() -> callback.a(answer));
                    return Unit.INSTANCE;
                };
        new DispatchingCallback(2).invoke(cancellationSignal, post);
    }
}
