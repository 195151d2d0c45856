/*
 * Connects VPN sessions and completes account sign-in, depending on which constructor filled the
 * shared fields. Built from HaloVpnService, onResult refreshes the deployment and session config
 * and checks that the stored activation is unchanged. It then either requests a restart or
 * connects, opens a packet session and installs it in the state holder. Built from
 * HaloAccountActivity, onValue starts the account flow, activates the device if no activation was
 * passed, checks the entitlement and posts the matching UI task or error. Fields are cast
 * differently per method, so each instance works only through the method that matches its
 * constructor.
 */
package app.halo.account;

import android.content.ContextWrapper;

import com.lightningflow.halo.HaloAccountActivity;
import com.lightningflow.halo.vpn.HaloVpnService;

import java.time.Instant;
import java.util.Set;

import app.halo.session.AccountFlow;
import app.halo.session.AccountSession;
import app.halo.session.Activation;
import app.halo.session.ActivationStore;
import account.EntitlementErrors;
import app.halo.session.AccountActivation;
import app.halo.session.Session;
import app.halo.session.SessionStore;
import app.emoji.HaloUtils;
import app.halo.ApiClient;
import app.halo.HaloRegionPreference;
import app.halo.HaloSdpnSync;
import app.halo.InputChecks;
import app.halo.RelayConnectTask;
import app.protection.EmpiricalCodec;
import app.protection.HaloSdpnControlRegistration;
import app.protection.PacketSession;
import app.protection.SdpnControl;
import app.protection.SdpnSessionParser;
import app.protection.ValidatedSdpnRuntime;
import app.common.ValuePair;
import app.common.VoidResult;
import credential.flow.FlowStepHandler;
import clock.Deployment;
import clock.DeploymentVerifier;
import runtime.Holder;
import runtime.Checks;
import net.HttpErrors;
import requests.RequestPatterns;
import text.BlankChecker;
import text.StringUtils;
import vpn.internal.ConnectionPreferencesStore;
import vpn.internal.TunnelPolicy;
import vpn.internal.SessionRequest;
import vpn.internal.LegacyProof;
import vpn.internal.SessionShape;
import vpn.internal.VpnStateHolder;

public final class VpnConnectWork implements functions.ProbeFunction, functions.Callback {
    /**
     * Every field except repo changes type with the constructor. For example, target is an
     * AccountSession in the activity form and a DeploymentVerifier in the service form.
     */
    public final ContextWrapper service;
    public final Object target;
    public final Object activation;
    public final ApiClient repo;
    public final Object holder;
    public final Object extras;

    /**
     * Activity form, read only by onValue. Here the field named activation receives a Session and
     * holder receives the Deployment.
     */
    public VpnConnectWork(HaloAccountActivity activity, AccountSession target, Session activation, ApiClient repo, Deployment holder, Set extras) {
        this.service = activity;
        this.target = target;
        this.activation = activation;
        this.repo = repo;
        this.holder = holder;
        this.extras = extras;
    }

    /**
     * Service form, read only by onResult. Here activation receives the Activation that the stored
     * one is compared against.
     */
    public VpnConnectWork(HaloVpnService service, ApiClient repo, DeploymentVerifier target, Activation activation, ActivationStore holder, FlowStepHandler extras) {
        this.service = service;
        this.repo = repo;
        this.target = target;
        this.activation = activation;
        this.holder = holder;
        this.extras = extras;
    }

    @Override
    public Object onResult(Object live, Object pending) {
        try {
            SessionRequest session = (SessionRequest) live;
            VpnStateHolder state = (VpnStateHolder) pending;

            HaloVpnService service = (HaloVpnService) this.service;
            ApiClient client = this.repo;
            DeploymentVerifier verifier = (DeploymentVerifier) this.target;
            Activation activation = (Activation) this.activation;
            ActivationStore store = (ActivationStore) this.holder;
            FlowStepHandler system = (FlowStepHandler) this.extras;

            BlankChecker reasonPattern = HaloVpnService.REASON_PATTERN;

            service.getClass();

            // The handler is called with ProbeRequest(2) and must return a Pair of Deployment and
            // HaloSdpnSync.
            kotlin.Pair pair = (kotlin.Pair) system.invoke(new ProbeRequest(2));
            Deployment deployment = (Deployment) pair.getFirst();
            HaloSdpnSync sync = (HaloSdpnSync) pair.getSecond();

            Activation current = store.current();
            // The activation this work was built for must still be the stored one. If it was
            // cleared or replaced, halo_entitlement_activation_changed is thrown before anything
            // connects.
            if (!Checks.areEqual(current != null ? current.activationId : null, activation.activationId)) {
                throw new IllegalArgumentException("halo_entitlement_activation_changed");
            }

            ValidatedSdpnRuntime runtime = SdpnSessionParser.parseSession(verifier, deployment, activation, sync);

            HaloRegionPreference regionPreference = runtime.regionPreference;
            // A region preference is applied only when it is present and its regionId is not null.
            if (regionPreference != null) {
                if (regionPreference.regionId == null) {
                    regionPreference = null;
                }
                if (regionPreference != null) {
                    client.applyRegionPreference(deployment, activation, regionPreference);
                }
            }

            ValidatedSdpnRuntime liveRuntime = session.runtime;
            // Session configs are compared by canonical digest, which leaves out the session id,
            // its times and config_version. The other fields, including the runtime-enforced
            // flag, are compared as they are.
            SessionShape liveSpec = new SessionShape(
                    liveRuntime.tenantId, liveRuntime.deviceId, liveRuntime.agentNodeId,
                    liveRuntime.killSwitchRequired, liveRuntime.allowedRoutes, liveRuntime.dnsServers,
                    EmpiricalCodec.canonicalDigest(liveRuntime.config),
                    liveRuntime.runtimeEnforced
            );

            SessionShape pendingSpec = new SessionShape(
                    runtime.tenantId, runtime.deviceId, runtime.agentNodeId,
                    runtime.killSwitchRequired, runtime.allowedRoutes, runtime.dnsServers,
                    EmpiricalCodec.canonicalDigest(runtime.config),
                    runtime.runtimeEnforced
            );

            String liveSession = session.runtime.sessionId;
            String newSession = runtime.sessionId;

            LegacyProof resolver = session.legacy;
            // expires_at is read only from a legacy proof's receipt; Instant.parse throws on a
            // malformed value, and that exception propagates.
            Instant expiresAt = null;
            if (resolver != null) {
                expiresAt = Instant.parse(resolver.receipt.getString("expires_at"));
            }
            Instant now = Instant.now();

            // Without an expiry, the live runtime's own flag decides whether it may be kept.
            boolean canReuse = liveSpec.equals(pendingSpec)
                    && !newSession.equals(liveSession)
                    && (expiresAt != null ? expiresAt.isAfter(now.plusSeconds(60L)) : liveRuntime.runtimeEnforced);

            // When reuse is not possible, only the restart flag is set, under policyLock, and null
            // is returned without connecting.
            if (!canReuse) {
                synchronized (service.policyLock) {
                    service.restartRequested.set(true);
                    return null;
                }
            }

            SdpnControl control = new SdpnControl(service);

            HaloVpnService service2 = service;
            ValidatedSdpnRuntime result = runtime;
            AccountActionContinuation callback = new AccountActionContinuation(
                    0, service, HaloVpnService.class, "relayCancelled", "relayCancelled()Z", 19
            );

            // Connects with a gateway channel built from the service, client, deployment, store
            // and new runtime.
            HaloSdpnControlRegistration registration = control.connect(
                    runtime,
                    HaloVpnService.createGatewayChannel(service, client, deployment, store, runtime),
                    callback
            );

            // The policy combines the registration's addresses and DNS servers with the
            // local_network_access_allowed preference, which defaults to true. If it differs from
            // service.tunSpec, a restart is requested instead of using this registration.
            TunnelPolicy newSpec = new TunnelPolicy(
                    registration.clientIpv4, registration.clientIpv6, registration.dnsServers,
                    ((ConnectionPreferencesStore) service.connectionPreferencesStore.getValue()).prefs.getBoolean("local_network_access_allowed", true)
            );

            if (!newSpec.equals(service.tunSpec)) {
                synchronized (service2.policyLock) {
                    service2.restartRequested.set(true);
                    return null;
                }
            }

            RelayConnectTask cb = null;
            // A relay task is created only when the registration uses a relay; otherwise null is
            // passed to openTlsTunnel.
            if (registration.usesRelay) {
                cb = new RelayConnectTask(service2, client, deployment, result, store, "sstp_packet");
            }

            PacketSession packetSession = HaloUtils.openTlsTunnel(service2, registration, cb);

            boolean accepted;
            // The active check and the swap happen as one step under the holder's lock. When the
            // holder is inactive the new session is not kept and the call fails with
            // sdpn_android_connection_stopped; otherwise the new session replaces the previous
            // one.
            synchronized (state) {
                if (!state.active) {
                    androidx.activity.f_2.o(packetSession);
                    accepted = false;
                } else {
                    PacketSession old = state.state;
                    if (old != null) {
                        androidx.activity.f_2.o(old);
                    }
                    state.state = packetSession;
                    accepted = true;
                }
            }

            if (!accepted) {
                throw new IllegalStateException("sdpn_android_connection_stopped");
            }

            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Object onValue(Object obj) {
        HaloAccountActivity activity = (HaloAccountActivity) this.service;
        AccountSession accountSession = (AccountSession) this.target;
        Session session = (Session) this.activation;
        ApiClient client = this.repo;
        Deployment deployment = (Deployment) this.holder;
        Set extras = (Set) this.extras;
        Activation activation = (Activation) obj;

        // Starts the flow and records the session on the activity before any activation request.
        activity.accountFlow.start(accountSession, session);
        activity.session = session;

        Holder snapshot = new Holder(1);
        // With no activation passed in, the device is activated through the client. A non-null
        // result goes to the flow in a SqliteEventStoreWork carrying the activity, activation and
        // session, the values its onValue encrypts and stores. Any exception shows a subscription
        // error and ends the call.
        if (activation == null) {
            try {
                activation = client.activate(session, deployment);
                if (activation != null) {
                    activity.accountFlow.update(accountSession, session, new SqliteEventStoreWork(activity, activation, session, 1));
                } else {
                    activation = null;
                }
            } catch (Exception ex) {
                Set set = EntitlementPendingKeys.KEYS;
                activity.showSubscriptionError(accountSession, session, ex);
                return VoidResult.INSTANCE;
            }
        }

        VoidResult unit = VoidResult.INSTANCE;
        // With still no activation, the flow is finished with no entitlement result and a save
        // callback on the session store, then an AccountUpdateTask is posted. A null sessionStore
        // fails instead.
        if (activation == null) {
            AccountFlow accountApi = activity.accountFlow;
            SessionStore sessionStore = activity.sessionStore;
            if (sessionStore != null) {
                accountApi.finish(accountSession, session, activation, null, new VpnCallbackAdapter(1, sessionStore, SessionStore.class, "save", "save(Lcom/lightningflow/halo/account/HaloAccountSession;)V", 1));
                activity.runOnUiThread(new AccountUpdateTask(activity, accountSession, session, snapshot, extras, client, deployment));
                return unit;
            }
            Checks.throwUninitialized("sessionStore");
            throw null;
        }

        // The UI task is posted before the entitlement check runs.
        activity.runOnUiThread(new UatProofRunnable(activity, accountSession, session, 2));

        AccountActivation result;
        try {
            result = accountSession.checkEntitlement(session, activation);
        } catch (Exception ex) {
            // Without an entitlement, only 429 and 5xx HTTP failures are handled here; a missing
            // status or any other status is rethrown. For example, 404 is rethrown, while 429 and
            // 503 go on to the handling below.
            if (activation.entitlement == null) {
                Set set = EntitlementErrors.CODES;
                BlankChecker pattern = RequestPatterns.PATTERN;
                Number number = HttpErrors.statusCodeOf(ex);
                if (number == null) {
                    throw ex;
                }
                int status = number.intValue();
                if (status != 429 && status < 500) {
                    throw ex;
                }
            }
            String message = HaloAccountActivity.errorCodeOf(ex);

            // With an entitlement, the flow is updated with an ActivityResultHandler when four
            // conditions hold. The error code's prefix before ':' is not a pending key, it has no
            // user-facing message, and the user is not subscribed. If no activation remains
            // stored, sign-in completes and no error is shown.
            if (activation.entitlement != null) {
                if (InputChecks.isErrorCode(message)) {
                    Set set = EntitlementPendingKeys.KEYS;
                    if (!set.contains(StringUtils.prefixBefore(message, ':')) && HaloUtils.userMessageForErrorCode(message) == null && !activity.isSubscribed()) {
                        activity.accountFlow.update(accountSession, session, new ActivityResultHandler(activity, 2));

                        ActivationStore activationStore = activity.activationStore;
                        if (activationStore == null) {
                            Checks.throwUninitialized("activationStore");
                            throw null;
                        }

                        if (!activationStore.hasStoredActivation()) {
                            activity.runOnUiThread(new UatProofRunnable(activity, accountSession, session, 3));
                            activity.completeSignIn(session);
                            return VoidResult.INSTANCE;
                        }
                    }
                }
            }

            // When there is no entitlement and the deployment lacks the uat_device_entitlement
            // feature, the session is still saved through the flow before the error is shown.
            if (activation.entitlement == null && !deployment.features.contains("uat_device_entitlement")) {
                AccountFlow accountApi2 = activity.accountFlow;
                SessionStore sessionStore2 = activity.sessionStore;
                if (sessionStore2 != null) {
                    accountApi2.update(accountSession, session, new VpnCallbackAdapter(1, sessionStore2, SessionStore.class, "save", "save(Lcom/lightningflow/halo/account/HaloAccountSession;)V", 3));
                } else {
                    Checks.throwUninitialized("sessionStore");
                    throw null;
                }
            }

            activity.showSubscriptionError(accountSession, session, ex);
            return unit;
        }

        // On success the flow is finished with the entitlement result and a session save, then
        // UatRunnable is posted with that result.
        AccountFlow accountApi3 = activity.accountFlow;
        SessionStore sessionStore3 = activity.sessionStore;
        if (sessionStore3 == null) {
            Checks.throwUninitialized("sessionStore");
            throw null;
        }
        accountApi3.finish(accountSession, session, activation, result, new VpnCallbackAdapter(1, sessionStore3, SessionStore.class, "save", "save(Lcom/lightningflow/halo/account/HaloAccountSession;)V", 2));
        activity.runOnUiThread(new UatRunnable(activity, accountSession, session, result, 1));
        return unit;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
