/*
 * Starts the device side of a passkey flow for HaloAccountActivity from the challenge's
 * requestJson. When registering, it builds a creation request and either gives it to a resolved
 * provider or reports an error straight to a CredentialResultCallback of kind 0. Otherwise it
 * wraps the same JSON as the only option of a retrieval request and passes it to the activity's
 * credentialManager with a callback of kind 1. Both paths use an executor taken from the activity
 * and a new CancellationSignal. The callback later hands the device response to
 * ChallengeRequestHandler.
 */
package app.halo.account;

import android.os.CancellationSignal;

import com.lightningflow.halo.HaloAccountActivity;

import app.halo.ApiClient;
import app.halo.PasskeyChallenge;
import clock.Deployment;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public final class CredentialRequestTask implements Runnable {
    public final HaloAccountActivity activity;
    public final boolean registering;
    public final ApiClient service;
    public final Deployment deployment;
    public final PasskeyChallenge request;

    public CredentialRequestTask(HaloAccountActivity activity, boolean registering, ApiClient service, Deployment deployment, PasskeyChallenge request) {
        this.activity = activity;
        this.registering = registering;
        this.service = service;
        this.deployment = deployment;
        this.request = request;
    }

    @Override
    public final void run() {
        HaloAccountActivity activity = this.activity;
        boolean isRegisteringFlow = this.registering;
        ApiClient service = this.service;
        Deployment deployment = this.deployment;
        PasskeyChallenge request = this.request;
        String optionsJson = request.requestJson;
        // Returns before any request is built if the activity is finishing or destroyed, so no
        // callback is ever invoked for this run.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        if (isRegisteringFlow) {
            x1.i_2 acquisition = activity.credentialManager;
            if (acquisition == null) {
                c4.i_2.g("credentialManager");
                throw null;
            }
            c0.e creationReq = new c0.e(optionsJson);
            CancellationSignal timeoutCancellationSignal1 = new CancellationSignal();
            Executor executor = e1.h0_2.t(activity);
            c4.i_2.d(executor, "getMainExecutor(...)");
            CredentialResultCallback validationCallback = new CredentialResultCallback(activity, service, deployment, request, 0);

            z1.g_2 pl1 = new z1.g_2((HaloAccountActivity) acquisition.d, 1);
            c0.j_2 provider = z1.g_2.b(pl1, creationReq);
            // With no provider, the failure still goes through the same callback's a(), so the
            // activity reaches handlePasskeyError instead of waiting for a result.
            if (provider == null) {
                validationCallback.a(new d0.b("createCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added", 4));
                return;
            }

            // Watch devices are rejected only after a provider has been found and before anything
            // is sent, again through the callback's a().
            boolean isWatch = activity.getPackageManager().hasSystemFeature("android.hardware.type.watch");
            if (isWatch) {
                String errorMsg = "createCredential is not supported on this device";
                d0.b exception = new d0.b(errorMsg, 6);
                validationCallback.a(exception);
                return;
            }

            provider.onCreateCredential(activity, creationReq, timeoutCancellationSignal1, executor, validationCallback);
            return;
        }

        x1.i_2 acq2 = activity.credentialManager;
        if (acq2 == null) {
            c4.i_2.g("credentialManager");
            throw null;
        }
        // The retrieval request holds exactly one option, built from the same requestJson that a
        // registration would use.
        ArrayList optionsList = new ArrayList<>();
        c0.r_2 option = new c0.r_2(optionsJson);
        optionsList.add(option);
        c0.p getCredReq = new c0.p(r3.e.h0(optionsList));
        // The signal is held only in this local variable, so no code shown here cancels the
        // request later.
        CancellationSignal timeoutCancellationSignal2 = new CancellationSignal();

        Executor executor2 = e1.h0_2.t(activity);
        c4.i_2.d(executor2, "getMainExecutor(...)");
        CredentialResultCallback validationCallback2 = new CredentialResultCallback(activity, service, deployment, request, 1);
        acq2.l(activity, getCredReq, timeoutCancellationSignal2, executor2, validationCallback2);
    }
}
