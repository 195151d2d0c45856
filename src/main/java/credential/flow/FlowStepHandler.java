/*
 * Packs three unrelated flow steps into one object, and each entry point casts the five untyped
 * slots in its own way. The two-argument invoke builds protection evidence from a validated
 * runtime and an envelope map, then posts it. The one-argument invoke resolves a deployment and
 * syncs the activation, with a device inspection when an account session is required, and it
 * demands a current entitlement. a(Exception) passes a failed credential call to another flow
 * object. Only a(Exception) reads kind, and the slots set in the constructor are the only state
 * the paths share.
 */
package credential.flow;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import app.halo.session.Activation;
import app.halo.session.ActivationStore;
import app.halo.session.EntitlementException;
import activation.InspectionRecorder;
import app.halo.session.Session;
import app.halo.session.SessionStore;

import app.halo.ApiClient;
import app.halo.BackendEntitlement;
import app.halo.HaloSdpnSync;
import app.halo.InputChecks;
import app.halo.VerifiedDeviceEntitlementAdmission;
import app.halo.VerifiedDeviceEntitlementInspection;
import app.halo.account.EntitlementUtils;
import app.halo.common.HaloSupportUtils;

import app.protection.ProtectionProof;
import app.protection.ValidatedSdpnRuntime;

import c0.h_2;

import clock.AllowedOrigins;
import clock.Deployment;

import com.lightningflow.halo.vpn.HaloVpnService;

import h0.e;

import j0.d_2;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import k0.f_2;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class FlowStepHandler implements z2.b, Function1, Function2 {
    /**
     * Selects the branch in a(Exception). With 0 the Context comes from a
     * CredentialRequestHandler; with any other value it comes from the second slot's d field.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    /**
     * Slot types depend on which entry point will be called. For example, first is a
     * HaloVpnService for the two-argument invoke but an ApiClient for the one-argument invoke. A
     * wrongly filled slot fails with ClassCastException only when that method runs.
     */
    public FlowStepHandler(Object first, Object second, Object third, Object fourth, Object fifth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public final Object invoke(Object liveValue, Object envelopeValue) {
        ValidatedSdpnRuntime validatedSdpnRuntime = (ValidatedSdpnRuntime) liveValue;
        Map map = (Map) envelopeValue;
        Intrinsics.checkNotNullParameter(validatedSdpnRuntime, "live");
        Intrinsics.checkNotNullParameter(map, "envelope");
        HaloVpnService haloVpnService = (HaloVpnService) this.first;
        // Calling getClass dereferences the service outside the try block, so a null first slot
        // fails here with NullPointerException before any evidence is built or posted.
        haloVpnService.getClass();
        try {
            Activation activation = (Activation) this.fourth;
            String id = activation.activationId;
            String deviceId = activation.deviceId;
            ApiClient apiClient = (ApiClient) this.second;
            ActivationStore activationStore = (ActivationStore) this.fifth;
            // The sequence number is requested under the protection_evidence key and embedded in
            // the evidence together with the current instant.
            long sequence = activationStore.nextSequence("protection_evidence");
            Instant now = Instant.now();
            Intrinsics.checkNotNullExpressionValue(now, "now(...)");
            LinkedHashMap evidence = ProtectionProof.buildEvidence(id, deviceId, validatedSdpnRuntime, map, sequence, now);
            Deployment deployment = (Deployment) this.third;
            // A receipt that fails verification is only logged, and the step still returns
            // normally.
            if (!ProtectionProof.verifyAcceptedReceipt(
                    apiClient.postJson(deployment.protectionPath, evidence, haloVpnService), evidence)) {
                Log.w("HaloVpnService", "Halo runtime evidence not acknowledged");
            }
        } catch (Exception e) {
            // Failures are classified by the code HaloVpnService derives from the exception. Fatal
            // codes are rethrown to the caller; any other code is logged and swallowed, so the
            // step returns Unit.
            String failureCode = HaloVpnService.failureCodeOf(e);
            if (!InputChecks.isFatal(failureCode)) {
                Log.w("HaloVpnService", "Halo runtime evidence not sent: ".concat(failureCode));
            } else {
                throw e;
            }
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object onDiscovered) {
        h4.e reasonPattern = HaloVpnService.REASON_PATTERN;
        Function0 action = (Function0) onDiscovered;
        Intrinsics.checkNotNullParameter(action, "onDiscovered");
        ApiClient apiClient = (ApiClient) this.first;
        HaloVpnService haloVpnService = (HaloVpnService) this.second;
        Activation activation = (Activation) this.third;
        Deployment deployment = apiClient.resolveDeployment(haloVpnService);
        // onDiscovered runs right after the deployment resolves and before any session, inspection
        // or sync work. It still fires when a later check throws, but not when resolveDeployment
        // itself throws.
        action.invoke();
        VerifiedDeviceEntitlementAdmission admission;
        if (AllowedOrigins.requiresAccountSession(deployment, activation)) {
            Session session = ((SessionStore) this.fifth).current();
            // Expiry is strict: a session whose expiresAt equals the current instant is rejected,
            // because isAfter returns false for equal instants.
            if (!session.expiresAt.isAfter(Instant.now())) {
                throw new IllegalArgumentException("halo_account_session_expired");
            }
            VerifiedDeviceEntitlementInspection inspection;
            try {
                inspection = apiClient.inspectDevice(session, activation, deployment, haloVpnService);
            } catch (RuntimeException e) {
                throw HaloSupportUtils.toEntitlementException(e);
            }
            HaloSdpnSync sync = ApiClient.syncWithInspection(apiClient, deployment, activation,
                    (ActivationStore) this.fourth, inspection, haloVpnService.sessionStatus(), haloVpnService, 64);
            admission = new VerifiedDeviceEntitlementAdmission(inspection, sync);
        } else {
            // With no account-session requirement no inspection is made. The admission then
            // carries a null inspection, and the recording step below is skipped.
            HaloSdpnSync sync = ApiClient.syncWithoutInspection(apiClient, deployment, activation,
                    (ActivationStore) this.fourth, haloVpnService.sessionStatus(), haloVpnService, null, false, 96);
            admission = new VerifiedDeviceEntitlementAdmission(null, sync);
        }

        Set set = EntitlementUtils.ACTIVE_STATUSES;
        // This instant is read after the sync, not at the session check. The same value is used
        // both to record the inspection and to check the entitlement, so both see one time.
        Instant now = Instant.now();
        Intrinsics.checkNotNullExpressionValue(now, "now(...)");
        HaloSdpnSync sync = admission.sync;
        VerifiedDeviceEntitlementInspection inspection = admission.inspection;
        if (inspection != null) {
            InspectionRecorder.record(sync, activation, inspection, now);
        }
        BackendEntitlement backendEntitlement = sync.entitlement;
        // An active result with a null entitlement ends in IllegalArgumentException. An inactive
        // one ends in EntitlementException with halo_entitlement_not_current.
        if (EntitlementUtils.isAccessActive(backendEntitlement, now)) {
            if (backendEntitlement != null) {
                return new Pair(deployment, sync);
            }
            throw new IllegalArgumentException("Required value was null.");
        }
        throw new EntitlementException("halo_entitlement_not_current");
    }

    @Override
    public final void a(Exception exception) {
        switch (this.kind) {
            case 0:
                Log.w("CreatePublicKey", "Pre-u credman PK create flow failed " + exception + "; retrying with gis flow");
                CredentialRequestHandler credentialRequestHandler = (CredentialRequestHandler) this.second;
                Context context = credentialRequestHandler.context;
                Intrinsics.checkNotNullParameter(context, "context");
                // Slots for kind 0 are: first c0.e, second CredentialRequestHandler, third h_2,
                // fourth Executor, fifth CancellationSignal. The handler only supplies the Context
                // for the new f_2.
                new f_2(context).e((c0.e) this.first, (h_2) this.third, (Executor) this.fourth, (CancellationSignal) this.fifth);
                break;
            default:
                // For any kind other than 0, the second slot is an n0.a_2, and its d field
                // supplies the Context.
                Context context2 = ((n0.a_2) this.second).d;
                CredentialProviderPlayServicesImpl.Companion.getClass();
                // e.b chooses between the two targets based on the first slot's c0.p. Both targets
                // receive the same slots, but in the order first, fifth, fourth, third, which
                // differs from the kind 0 call.
                if (e.b((c0.p) this.first)) {
                    Log.w("GetCredentialController",
                            "Pre-u credman get flow failed for get sign in intent; retrying with gis flow");
                    new l0.c_2(context2).g((c0.p) this.first, (CancellationSignal) this.fifth,
                            (Executor) this.fourth, (h_2) this.third);
                } else {
                    Log.w("GetCredentialController", "Pre-u credman get flow failed; retrying with gis flow");
                    new d_2(context2).f((c0.p) this.first, (CancellationSignal) this.fifth,
                            (Executor) this.fourth, (h_2) this.third);
                }
                break;
        }
    }
}
