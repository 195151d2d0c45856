/*
 * Immutable record of one observed tunnel state: platform flags, traffic counters, connection
 * state strings, session identifiers, verification results and optional runtime proofs. Every
 * readiness query takes the caller's clock in epoch milliseconds, so the same snapshot can pass at
 * one instant and fail ten seconds later. runtimeProfile picks the path: on the runtime path
 * isTunnelReady checks live flags, freshness and the runtime proof, and the other three
 * verification methods just delegate to it; on the legacy path isTunnelReady combines those three
 * methods with the reconnect checks. copy rebuilds an instance with a few fields replaced under
 * bit masks.
 */
package app.halo.ui;

import androidx.activity.f_2;
import app.emoji.HaloUtils;
import app.halo.HaloRegionPreference;
import app.protection.EnforcementFlags;
import app.protection.HaloRuntimeProof;
import app.protection.ProtectionAcceptance;
import app.result.ErrorWrapper;
import text.BlankChecker;
import text.StringUtils;
import runtime.Checks;
import java.time.Instant;
import java.util.Map;

public final class HaloTunnelProofSnapshot {

    /**
     * Required on both readiness paths; when false, isTunnelReady returns false before it checks
     * anything else.
     */
    public final boolean permissionGranted;

    /**
     * Checked by runtime readiness and by isFullyVerified, and isSubscriptionEnded reports nothing
     * unless this is true.
     */
    public final boolean serviceActive;

    /**
     * tunEstablished, routesConfigured, dnsConfigured and packetEngineActive must all be true for
     * isFullyVerified on the legacy path; the runtime path does not read them.
     */
    public final boolean tunEstablished;

    public final boolean routesConfigured;

    public final boolean dnsConfigured;

    /**
     * Required by the legacy isTunnelSocketVerified; the runtime path ignores it.
     */
    public final boolean tunnelSocketProtected;

    public final boolean packetEngineActive;

    /**
     * The legacy isSessionVerified requires this together with empirical acceptance.
     */
    public final boolean sessionConfigVerified;

    /**
     * Read only by isKillSwitchSafe, and there only when killSwitchRequired is true.
     */
    public final boolean killSwitchVerified;

    /**
     * Passed to HaloRuntimeProof.isProofValid on the runtime path, and decides in isKillSwitchSafe
     * whether killSwitchVerified matters.
     */
    public final boolean killSwitchRequired;

    /**
     * packetCounters and byteCounters are stored, compared and printed, but no readiness check
     * reads them; the four directional counters below are the ones tested.
     */
    public final long packetCounters;

    public final long byteCounters;

    /**
     * isFullyVerified needs each of the four directional counters to be strictly positive, so a
     * tunnel that has only sent or only received traffic does not pass.
     */
    public final long rxPacketCounters;

    public final long txPacketCounters;

    public final long rxByteCounters;

    public final long txByteCounters;

    /**
     * Never null; compared as an exact string with "connected" for readiness and with
     * "subscription_ended" in isSubscriptionEnded.
     */
    public final String reconnectState;

    /**
     * Null means no failure; any non-null value, even an empty string, fails every readiness
     * check.
     */
    public final String failureReason;

    /**
     * Nullable; copy replaces it with its connectStage argument unless keepMask bit 262144 is set.
     */
    public final String connectStage;

    /**
     * Never null; the legacy socket check requires exactly "connected".
     */
    public final String quantumCloakState;

    /**
     * Legacy readiness requires it; copy resets it to false unless keepMask bit 1048576 is set.
     */
    public final boolean fullVpnProofResult;

    /** Timestamp (epoch ms) at which this proof was observed. */
    public final long proofTimestampMs;

    /** The region preference applied when the proof was observed. */
    public final HaloRegionPreference activeRegionPreference;

    /**
     * Required by runtime readiness, by isFullyVerified and by isEmpiricallyAccepted; copy sets it
     * to true unless keepMask bit 16777216 is set.
     */
    public final boolean liveRuntime;

    /**
     * Together with acceptanceExpiresAtMs, forms the first gate in isEmpiricallyAccepted.
     */
    public final boolean managementAccepted;

    /**
     * Wall-clock expiry in epoch milliseconds; acceptance needs it strictly later than nowMs, so
     * an equal value already counts as expired.
     */
    public final long acceptanceExpiresAtMs;

    /**
     * Null means not accepted; its own expiry is measured on the elapsed-time clock it supplies,
     * not on nowMs.
     */
    public final ProtectionAcceptance empiricalAcceptance;

    /**
     * assignmentId, sessionId and empiricalReceiptId must each be non-null and non-blank for
     * empirical acceptance.
     */
    public final String assignmentId;

    public final String sessionId;

    /**
     * Accepted only if it matches SHA256_PATTERN, so uppercase hex or any length other than
     * sixty-four fails.
     */
    public final String sessionConfigSha256;

    /**
     * Must be non-blank and equal to selectedEgressNode for empirical acceptance to hold.
     */
    public final String agentNodeId;

    public final String selectedEgressNode;

    public final String empiricalReceiptId;

    /**
     * The five route, DNS and egress flags starting here must all be true for isFullyVerified.
     */
    public final boolean routeIpv4Verified;

    public final boolean routeIpv6Verified;

    public final boolean dnsLeakAbsenceVerified;

    public final boolean dnsThroughTunnelVerified;

    public final boolean publicEgressVerified;

    /**
     * isFullyVerified checks publicEgressIpv4 and publicEgressIpv6 together as a pair through
     * HaloUtils.isRoutableAddressPair.
     */
    public final String publicEgressIpv4;

    public final String publicEgressIpv6;

    /**
     * Legacy readiness requires this in addition to the three verification methods.
     */
    public final boolean reconnectVerified;

    /**
     * isFullyVerified treats this as the receive age at proofTimestampMs and adds the time elapsed
     * since then; Long.MAX_VALUE stands for no receive and fails that check.
     */
    public final long lastGatewayRxAgeMs;

    /**
     * Stored, compared and printed; no method here uses it to decide anything.
     */
    public final boolean serverUnavailable;

    /** Selects the runtime proof path in the readiness checks. */
    public final boolean runtimeProfile;

    // ── Runtime-specific evidence (only meaningful when runtimeProfile == true) ──

    public final HaloRuntimeProof runtimeProof;

    /**
     * Carried through the constructor, copy, equals, hashCode and toString; no readiness check
     * here reads it.
     */
    public final HaloRuntimeProof runtimeHandoverProof;

    /**
     * Only reconnectState and quantumCloakState are null-checked; every other reference may be
     * null, and the verification methods treat a null identifier or proof as a failed check.
     */
    public HaloTunnelProofSnapshot(
            boolean permissionGranted,
            boolean serviceActive,
            boolean tunEstablished,
            boolean routesConfigured,
            boolean dnsConfigured,
            boolean tunnelSocketProtected,
            boolean packetEngineActive,
            boolean sessionConfigVerified,
            boolean killSwitchVerified,
            boolean killSwitchRequired,
            long packetCounters,
            long byteCounters,
            long rxPacketCounters,
            long txPacketCounters,
            long rxByteCounters,
            long txByteCounters,
            String reconnectState,
            String failureReason,
            String connectStage,
            String quantumCloakState,
            boolean fullVpnProofResult,
            long proofTimestampMs,
            HaloRegionPreference activeRegionPreference,
            boolean liveRuntime,
            boolean managementAccepted,
            long acceptanceExpiresAtMs,
            ProtectionAcceptance empiricalAcceptance,
            String assignmentId,
            String sessionId,
            String sessionConfigSha256,
            String agentNodeId,
            String selectedEgressNode,
            String empiricalReceiptId,
            boolean routeIpv4Verified,
            boolean routeIpv6Verified,
            boolean dnsLeakAbsenceVerified,
            boolean dnsThroughTunnelVerified,
            boolean publicEgressVerified,
            String publicEgressIpv4,
            String publicEgressIpv6,
            boolean reconnectVerified,
            long lastGatewayRxAgeMs,
            boolean serverUnavailable,
            boolean runtimeProfile,
            HaloRuntimeProof runtimeProof,
            HaloRuntimeProof runtimeHandoverProof) {
        Checks.checkNotNullParameter(reconnectState, "reconnectState");
        Checks.checkNotNullParameter(quantumCloakState, "quantumCloakState");
        this.permissionGranted = permissionGranted;
        this.serviceActive = serviceActive;
        this.tunEstablished = tunEstablished;
        this.routesConfigured = routesConfigured;
        this.dnsConfigured = dnsConfigured;
        this.tunnelSocketProtected = tunnelSocketProtected;
        this.packetEngineActive = packetEngineActive;
        this.sessionConfigVerified = sessionConfigVerified;
        this.killSwitchVerified = killSwitchVerified;
        this.killSwitchRequired = killSwitchRequired;
        this.packetCounters = packetCounters;
        this.byteCounters = byteCounters;
        this.rxPacketCounters = rxPacketCounters;
        this.txPacketCounters = txPacketCounters;
        this.rxByteCounters = rxByteCounters;
        this.txByteCounters = txByteCounters;
        this.reconnectState = reconnectState;
        this.failureReason = failureReason;
        this.connectStage = connectStage;
        this.quantumCloakState = quantumCloakState;
        this.fullVpnProofResult = fullVpnProofResult;
        this.proofTimestampMs = proofTimestampMs;
        this.activeRegionPreference = activeRegionPreference;
        this.liveRuntime = liveRuntime;
        this.managementAccepted = managementAccepted;
        this.acceptanceExpiresAtMs = acceptanceExpiresAtMs;
        this.empiricalAcceptance = empiricalAcceptance;
        this.assignmentId = assignmentId;
        this.sessionId = sessionId;
        this.sessionConfigSha256 = sessionConfigSha256;
        this.agentNodeId = agentNodeId;
        this.selectedEgressNode = selectedEgressNode;
        this.empiricalReceiptId = empiricalReceiptId;
        this.routeIpv4Verified = routeIpv4Verified;
        this.routeIpv6Verified = routeIpv6Verified;
        this.dnsLeakAbsenceVerified = dnsLeakAbsenceVerified;
        this.dnsThroughTunnelVerified = dnsThroughTunnelVerified;
        this.publicEgressVerified = publicEgressVerified;
        this.publicEgressIpv4 = publicEgressIpv4;
        this.publicEgressIpv6 = publicEgressIpv6;
        this.reconnectVerified = reconnectVerified;
        this.lastGatewayRxAgeMs = lastGatewayRxAgeMs;
        this.serverUnavailable = serverUnavailable;
        this.runtimeProfile = runtimeProfile;
        this.runtimeProof = runtimeProof;
        this.runtimeHandoverProof = runtimeHandoverProof;
    }

    /**
     * Whether the tunnel is ready: on the runtime profile this relies on the runtime proof,
     * otherwise on every legacy verification check.
     */
    public final boolean isTunnelReady(long nowMs) {
        // The runtime branch runs its cheap flag checks before the proof validity call, and none
        // of the calls here leads back into the legacy helpers.
        if (runtimeProfile) {
            if (!liveRuntime || !permissionGranted) return false;
            if (!serviceActive) return false;
            if (!isProofFresh(nowMs)) return false;
            if (failureReason != null) return false;
            if (!Checks.areEqual(reconnectState, "connected")) {
                return false;
            }
            HaloRuntimeProof prof = runtimeProof;
            // A missing proof fails; otherwise HaloRuntimeProof.isProofValid decides, and it is
            // told whether a kill switch must be proven.
            return prof != null && HaloRuntimeProof.isProofValid(prof, nowMs, killSwitchRequired);
        }
        // The legacy branch is reached only when runtimeProfile is false, so each helper below
        // takes its own legacy path instead of calling back into this method, which keeps these
        // mutual calls from looping.
        if (!permissionGranted) return false;
        if (!isFullyVerified(nowMs)) return false;
        if (!isTunnelSocketVerified(nowMs)) return false;
        if (!isSessionVerified(nowMs)) return false;
        // Reconnect state must still indicate connected.
        if (!Checks.areEqual(reconnectState, "connected")) return false;
        return reconnectVerified && fullVpnProofResult;
    }

    /**
     * Readiness comes first; after that, a snapshot with killSwitchRequired false passes, and one
     * with it true passes only when killSwitchVerified is true, so a ready snapshot with required
     * true and verified false returns false. A null snapshot throws NullPointerException.
     */
    public static boolean isKillSwitchSafe(HaloTunnelProofSnapshot snapshot, long nowMs) {
        if (!snapshot.isTunnelReady(nowMs)) return false;
        Map enforcedTrue = EnforcementFlags.enforcedTrue;
        return !snapshot.killSwitchRequired || snapshot.killSwitchVerified;
    }

    /**
     * Prints the values in constructor order, in the form HaloTunnelProofSnapshot(name=value,
     * ...).
     */
    @Override
    public final String toString() {
        return new StringBuilder("HaloTunnelProofSnapshot(permissionGranted=")
                .append(this.permissionGranted)
                .append(", serviceActive=")
                .append(this.serviceActive)
                .append(", tunEstablished=")
                .append(this.tunEstablished)
                .append(", routesConfigured=")
                .append(this.routesConfigured)
                .append(", dnsConfigured=")
                .append(this.dnsConfigured)
                .append(", tunnelSocketProtected=")
                .append(this.tunnelSocketProtected)
                .append(", packetEngineActive=")
                .append(this.packetEngineActive)
                .append(", sessionConfigVerified=")
                .append(this.sessionConfigVerified)
                .append(", killSwitchVerified=")
                .append(this.killSwitchVerified)
                .append(", killSwitchRequired=")
                .append(this.killSwitchRequired)
                .append(", packetCounters=")
                .append(this.packetCounters)
                .append(", byteCounters=")
                .append(this.byteCounters)
                .append(", rxPacketCounters=")
                .append(this.rxPacketCounters)
                .append(", txPacketCounters=")
                .append(this.txPacketCounters)
                .append(", rxByteCounters=")
                .append(this.rxByteCounters)
                .append(", txByteCounters=")
                .append(this.txByteCounters)
                .append(", reconnectState=")
                .append(this.reconnectState)
                .append(", failureReason=")
                .append(this.failureReason)
                .append(", connectStage=")
                .append(this.connectStage)
                .append(", quantumCloakState=")
                .append(this.quantumCloakState)
                .append(", fullVpnProofResult=")
                .append(this.fullVpnProofResult)
                .append(", proofTimestampMs=")
                .append(this.proofTimestampMs)
                .append(", routeLabel=")
                .append((Object) null)
                .append(", activeRegionPreference=")
                .append(this.activeRegionPreference)
                .append(", liveRuntime=")
                .append(this.liveRuntime)
                .append(", managementAccepted=")
                .append(this.managementAccepted)
                .append(", acceptanceExpiresAtMs=")
                .append(this.acceptanceExpiresAtMs)
                .append(", empiricalAcceptance=")
                .append(this.empiricalAcceptance)
                .append(", assignmentId=")
                .append(this.assignmentId)
                .append(", sessionId=")
                .append(this.sessionId)
                .append(", sessionConfigSha256=")
                .append(this.sessionConfigSha256)
                .append(", agentNodeId=")
                .append(this.agentNodeId)
                .append(", selectedEgressNode=")
                .append(this.selectedEgressNode)
                .append(", empiricalReceiptId=")
                .append(this.empiricalReceiptId)
                .append(", routeIpv4Verified=")
                .append(this.routeIpv4Verified)
                .append(", routeIpv6Verified=")
                .append(this.routeIpv6Verified)
                .append(", dnsLeakAbsenceVerified=")
                .append(this.dnsLeakAbsenceVerified)
                .append(", dnsThroughTunnelVerified=")
                .append(this.dnsThroughTunnelVerified)
                .append(", publicEgressVerified=")
                .append(this.publicEgressVerified)
                .append(", publicEgressIpv4=")
                .append(this.publicEgressIpv4)
                .append(", publicEgressIpv6=")
                .append(this.publicEgressIpv6)
                .append(", reconnectVerified=")
                .append(this.reconnectVerified)
                .append(", lastGatewayRxAgeMs=")
                .append(this.lastGatewayRxAgeMs)
                .append(", serverUnavailable=")
                .append(this.serverUnavailable)
                .append(", runtimeProfile=")
                .append(this.runtimeProfile)
                .append(", runtimeProof=")
                .append(this.runtimeProof)
                .append(", runtimeHandoverProof=")
                .append(this.runtimeHandoverProof)
                .append(")")
                .toString();
    }

    /**
     * Copies a snapshot. A set bit in the masks keeps the source's value; a clear bit takes the
     * argument or the default instead.
     */
    public static HaloTunnelProofSnapshot copy(
            HaloTunnelProofSnapshot source,
            String connectStage,
            HaloRuntimeProof runtimeProof,
            HaloRuntimeProof runtimeHandoverProof,
            int keepMask,
            int keepMask2) {
        // Every field is read from source, which must be non-null; only connectStage,
        // fullVpnProofResult, liveRuntime and the two runtime proofs can differ from it, each
        // under its own mask bit.
        boolean permissionGranted = source.permissionGranted;
        boolean serviceActive = source.serviceActive;
        boolean tunEstablished = source.tunEstablished;
        boolean routesConfigured = source.routesConfigured;
        boolean dnsConfigured = source.dnsConfigured;
        boolean tunnelSocketProtected = source.tunnelSocketProtected;
        boolean packetEngineActive = source.packetEngineActive;
        boolean sessionConfigVerified = source.sessionConfigVerified;
        boolean killSwitchVerified = source.killSwitchVerified;
        boolean killSwitchRequired = source.killSwitchRequired;
        long packetCounters = source.packetCounters;
        long byteCounters = source.byteCounters;
        long rxPacketCounters = source.rxPacketCounters;
        long txPacketCounters = source.txPacketCounters;
        long rxByteCounters = source.rxByteCounters;
        long txByteCounters = source.txByteCounters;
        String reconnectState = source.reconnectState;
        String failureReason = source.failureReason;
        // keepMask bit 262144 keeps source.connectStage; when that bit is clear the connectStage
        // argument is used, even if it is null.
        String keptConnectStage = (keepMask & 262144) != 0 ? source.connectStage : connectStage;
        String quantumCloakState = source.quantumCloakState;
        // When bit 1048576 is clear no argument is taken; the value is forced to false.
        boolean fullVpnProofResult = (1048576 & keepMask) != 0 ? source.fullVpnProofResult : false;
        long proofTimestampMs = source.proofTimestampMs;
        HaloRegionPreference activeRegionPreference = source.activeRegionPreference;
        // When bit 16777216 is clear the value is forced to true, the opposite default from
        // fullVpnProofResult; a keepMask of -16777217 sets every bit except this one, so only
        // liveRuntime changes.
        boolean liveRuntime = (16777216 & keepMask) != 0 ? source.liveRuntime : true;
        boolean managementAccepted = source.managementAccepted;
        long acceptanceExpiresAtMs = source.acceptanceExpiresAtMs;
        ProtectionAcceptance empiricalAcceptance = source.empiricalAcceptance;
        String assignmentId = source.assignmentId;
        String sessionId = source.sessionId;
        String sessionConfigSha256 = source.sessionConfigSha256;
        String agentNodeId = source.agentNodeId;
        String selectedEgressNode = source.selectedEgressNode;
        String empiricalReceiptId = source.empiricalReceiptId;
        boolean routeIpv4Verified = source.routeIpv4Verified;
        boolean routeIpv6Verified = source.routeIpv6Verified;
        boolean dnsLeakAbsenceVerified = source.dnsLeakAbsenceVerified;
        boolean dnsThroughTunnelVerified = source.dnsThroughTunnelVerified;
        boolean publicEgressVerified = source.publicEgressVerified;
        String publicEgressIpv4 = source.publicEgressIpv4;
        String publicEgressIpv6 = source.publicEgressIpv6;
        boolean reconnectVerified = source.reconnectVerified;
        long lastGatewayRxAgeMs = source.lastGatewayRxAgeMs;
        boolean serverUnavailable = source.serverUnavailable;
        boolean runtimeProfile = source.runtimeProfile;
        // keepMask2 bits 8192 and 16384 each choose between the source proof and the argument
        // proof; with keepMask2 0 both arguments are used, and with 32767 both source proofs are
        // kept.
        HaloRuntimeProof keptRuntimeProof =
                (keepMask2 & 8192) != 0 ? source.runtimeProof : runtimeProof;
        HaloRuntimeProof keptRuntimeHandoverProof =
                (keepMask2 & 16384) != 0 ? source.runtimeHandoverProof : runtimeHandoverProof;
        // Checks again the two strings the constructor requires, both of which came from source.
        Checks.checkNotNullParameter(reconnectState, "reconnectState");
        Checks.checkNotNullParameter(quantumCloakState, "quantumCloakState");
        return new HaloTunnelProofSnapshot(
                permissionGranted,
                serviceActive,
                tunEstablished,
                routesConfigured,
                dnsConfigured,
                tunnelSocketProtected,
                packetEngineActive,
                sessionConfigVerified,
                killSwitchVerified,
                killSwitchRequired,
                packetCounters,
                byteCounters,
                rxPacketCounters,
                txPacketCounters,
                rxByteCounters,
                txByteCounters,
                reconnectState,
                failureReason,
                keptConnectStage,
                quantumCloakState,
                fullVpnProofResult,
                proofTimestampMs,
                activeRegionPreference,
                liveRuntime,
                managementAccepted,
                acceptanceExpiresAtMs,
                empiricalAcceptance,
                assignmentId,
                sessionId,
                sessionConfigSha256,
                agentNodeId,
                selectedEgressNode,
                empiricalReceiptId,
                routeIpv4Verified,
                routeIpv6Verified,
                dnsLeakAbsenceVerified,
                dnsThroughTunnelVerified,
                publicEgressVerified,
                publicEgressIpv4,
                publicEgressIpv6,
                reconnectVerified,
                lastGatewayRxAgeMs,
                serverUnavailable,
                runtimeProfile,
                keptRuntimeProof,
                keptRuntimeHandoverProof);
    }

    /**
     * Used by isEmpiricallyAccepted on sessionConfigSha256; the pattern is anchored at both ends,
     * so it accepts sixty-four lowercase hex digits and nothing else.
     */
    public static final BlankChecker SHA256_PATTERN =
            new BlankChecker("^[0-9a-f]{64}$");

    /** Whether DNS was configured for the tunnel. */
    public final boolean isDnsConfigured() {
        return this.dnsConfigured;
    }

    /**
     * True when management accepted the session before expiry, the empirical acceptance has not
     * run out and all session identifiers are present and consistent.
     */
    public final boolean isEmpiricallyAccepted(long nowMs) {
        // Stays false unless every gate below passes; the checks are nested, so each later check
        // runs only after the earlier ones have held.
        boolean accepted = false;
        // The wall-clock gate comes first: with nowMs 1000 and acceptanceExpiresAtMs 1000, the
        // strict comparison fails.
        if (this.liveRuntime && this.managementAccepted && this.acceptanceExpiresAtMs > nowMs) {
            Object outcome;
            try {
                ProtectionAcceptance acceptance = this.empiricalAcceptance;
                boolean unexpired;
                if (acceptance != null) {
                    Instant instant = Instant.ofEpochMilli(nowMs);
                    Checks.checkNotNullExpressionValue(instant, "ofEpochMilli(...)");
                    // Takes the current elapsed-time reading from the acceptance, then lets
                    // requestBounds.verifyClock check it against the wall-clock instant; anything
                    // thrown here, or by the cast, goes to the catch.
                    long elapsedMs = ((Number) acceptance.elapsedRealtime.invoke()).longValue();
                    acceptance.requestBounds.verifyClock(instant, elapsedMs);
                    // The acceptance stays valid while the remaining time is positive:
                    // expiresElapsedMs 5000 with elapsed 4999 leaves 1 and passes, while elapsed
                    // 5000 leaves 0 and fails.
                    unexpired = acceptance.expiresElapsedMs - elapsedMs > 0L;
                } else {
                    unexpired = false;
                }
                outcome = unexpired;
            } catch (Throwable th) {
                // Any throwable from the block above is wrapped instead of propagated, and the
                // next line turns it into false.
                outcome = new ErrorWrapper(th);
            }
            Boolean valid = (Boolean) (outcome instanceof ErrorWrapper ? Boolean.FALSE : outcome);
            // The identifier checks below run only after both clocks have agreed the acceptance is
            // still current.
            if (valid) {
                String assignment = this.assignmentId;
                if (assignment != null && !StringUtils.isBlank(assignment)) {
                    String session = this.sessionId;
                    if (session != null && !StringUtils.isBlank(session)) {
                        String configSha256 = this.sessionConfigSha256;
                        if (configSha256 != null && SHA256_PATTERN.matches(configSha256)) {
                            String agentNode = this.agentNodeId;
                            if (agentNode != null
                                    && !StringUtils.isBlank(agentNode)
                                    && Checks.areEqual(this.selectedEgressNode, agentNode)) {
                                String receipt = this.empiricalReceiptId;
                                if (receipt != null && !StringUtils.isBlank(receipt)) {
                                    accepted = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return accepted;
    }

    /** True when the protected tunnel socket and the connected quantum cloak are accepted. */
    public final boolean isTunnelSocketVerified(long nowMs) {
        // On the runtime profile the socket check equals full readiness, which on that branch does
        // not call back into this method.
        if (this.runtimeProfile) {
            return isTunnelReady(nowMs);
        }
        // Freshness is tested first, so a stale snapshot never reaches the acceptance clock
        // checks.
        return isProofFresh(nowMs)
                && this.tunnelSocketProtected
                && Checks.areEqual(this.quantumCloakState, "connected")
                && isEmpiricallyAccepted(nowMs)
                && this.failureReason == null;
    }

    /** True when the verified session configuration is accepted. */
    public final boolean isSessionVerified(long nowMs) {
        // Same delegation as the socket check; on the legacy path this differs only in needing
        // sessionConfigVerified where the socket check needs the protected socket and the cloak
        // state.
        if (this.runtimeProfile) {
            return isTunnelReady(nowMs);
        }
        return isProofFresh(nowMs)
                && this.sessionConfigVerified
                && isEmpiricallyAccepted(nowMs)
                && this.failureReason == null;
    }

    /**
     * Compares every constructor field; when a field is added, keep this in step with hashCode,
     * copy and toString.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HaloTunnelProofSnapshot)) return false;
        HaloTunnelProofSnapshot that = (HaloTunnelProofSnapshot) other;
        return this.permissionGranted == that.permissionGranted
                && this.serviceActive == that.serviceActive
                && this.tunEstablished == that.tunEstablished
                && this.routesConfigured == that.routesConfigured
                && this.dnsConfigured == that.dnsConfigured
                && this.tunnelSocketProtected == that.tunnelSocketProtected
                && this.packetEngineActive == that.packetEngineActive
                && this.sessionConfigVerified == that.sessionConfigVerified
                && this.killSwitchVerified == that.killSwitchVerified
                && this.killSwitchRequired == that.killSwitchRequired
                && this.packetCounters == that.packetCounters
                && this.byteCounters == that.byteCounters
                && this.rxPacketCounters == that.rxPacketCounters
                && this.txPacketCounters == that.txPacketCounters
                && this.rxByteCounters == that.rxByteCounters
                && this.txByteCounters == that.txByteCounters
                && Checks.areEqual(this.reconnectState, that.reconnectState)
                && Checks.areEqual(this.failureReason, that.failureReason)
                && Checks.areEqual(this.connectStage, that.connectStage)
                && Checks.areEqual(this.quantumCloakState, that.quantumCloakState)
                && this.fullVpnProofResult == that.fullVpnProofResult
                && this.proofTimestampMs == that.proofTimestampMs
                && Checks.areEqual(this.activeRegionPreference, that.activeRegionPreference)
                && this.liveRuntime == that.liveRuntime
                && this.managementAccepted == that.managementAccepted
                && this.acceptanceExpiresAtMs == that.acceptanceExpiresAtMs
                && Checks.areEqual(this.empiricalAcceptance, that.empiricalAcceptance)
                && Checks.areEqual(this.assignmentId, that.assignmentId)
                && Checks.areEqual(this.sessionId, that.sessionId)
                && Checks.areEqual(this.sessionConfigSha256, that.sessionConfigSha256)
                && Checks.areEqual(this.agentNodeId, that.agentNodeId)
                && Checks.areEqual(this.selectedEgressNode, that.selectedEgressNode)
                && Checks.areEqual(this.empiricalReceiptId, that.empiricalReceiptId)
                && this.routeIpv4Verified == that.routeIpv4Verified
                && this.routeIpv6Verified == that.routeIpv6Verified
                && this.dnsLeakAbsenceVerified == that.dnsLeakAbsenceVerified
                && this.dnsThroughTunnelVerified == that.dnsThroughTunnelVerified
                && this.publicEgressVerified == that.publicEgressVerified
                && Checks.areEqual(this.publicEgressIpv4, that.publicEgressIpv4)
                && Checks.areEqual(this.publicEgressIpv6, that.publicEgressIpv6)
                && this.reconnectVerified == that.reconnectVerified
                && this.lastGatewayRxAgeMs == that.lastGatewayRxAgeMs
                && this.serverUnavailable == that.serverUnavailable
                && this.runtimeProfile == that.runtimeProfile
                && Checks.areEqual(this.runtimeProof, that.runtimeProof)
                && Checks.areEqual(this.runtimeHandoverProof, that.runtimeHandoverProof);
    }

    /** True only when every live check has positive real evidence. */
    public final boolean isFullyVerified(long nowMs) {
        // The runtime profile delegates to isTunnelReady, which on that branch does not call back
        // here.
        if (this.runtimeProfile) {
            return isTunnelReady(nowMs);
        }
        // A missing live flag or a stale proof ends the check before any traffic test runs.
        if (!this.liveRuntime || !isProofFresh(nowMs) || !this.serviceActive || !this.tunEstablished || !this.routesConfigured || !this.dnsConfigured || !this.packetEngineActive) {
            return false;
        }
        // Long.MAX_VALUE means no gateway receive was recorded, and it leads straight to false.
        long rxAgeMs = this.lastGatewayRxAgeMs;
        if (rxAgeMs != Long.MAX_VALUE) {
            // Moves the receive age from proofTimestampMs forward to nowMs; the freshness check
            // above already limits the added time to between 0 and 10000 ms.
            long sinceProofMs = nowMs - this.proofTimestampMs;
            if (sinceProofMs < 0) {
                sinceProofMs = 0;
            }
            // Worked case: a receive age of 12000 with the proof taken 2500 ms ago gives 14500,
            // within the 15000 limit; with the proof 4000 ms old it gives 16000 and fails.
            if (rxAgeMs + sinceProofMs <= 15000 && this.rxPacketCounters > 0 && this.txPacketCounters > 0 && this.rxByteCounters > 0 && this.txByteCounters > 0 && this.routeIpv4Verified && this.routeIpv6Verified && this.dnsLeakAbsenceVerified && this.dnsThroughTunnelVerified && this.publicEgressVerified && HaloUtils.isRoutableAddressPair(this.publicEgressIpv4, this.publicEgressIpv6) && this.failureReason == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only an active service reporting exactly "subscription_ended" counts; when serviceActive is
     * false this returns false whatever the state says.
     */
    public final boolean isSubscriptionEnded() {
        return this.serviceActive && Checks.areEqual(this.reconnectState, "subscription_ended");
    }

    /** True when the live ready proof is fresh enough to act on at the given wall-clock instant. */
    public final boolean isProofFresh(long nowMs) {
        // A timestamp of 0 or less counts as no proof at all.
        long timestampMs = this.proofTimestampMs;
        long ageMs = nowMs - timestampMs;
        // The window is inclusive at both ends: with a timestamp of 1000, now 11000 is fresh,
        // 11001 is stale, and 999 fails because the proof lies in the future.
        return timestampMs > 0 && 0 <= ageMs && ageMs <= 10000;
    }

    /**
     * Folds every field that equals compares into one value, in field order, so equal snapshots
     * hash alike; a null reference contributes 0.
     */
    @Override
    public final int hashCode() {
        int hash = f_2.g(f_2.g(f_2.g(f_2.g(f_2.g(f_2.g(f_2.g(f_2.g(f_2.g(Boolean.hashCode(this.permissionGranted) * 31, 31, this.serviceActive), 31, this.tunEstablished), 31, this.routesConfigured), 31, this.dnsConfigured), 31, this.tunnelSocketProtected), 31, this.packetEngineActive), 31, this.sessionConfigVerified), 31, this.killSwitchVerified), 31, this.killSwitchRequired);
        hash = f_2.h(this.packetCounters, hash, 31);
        hash = f_2.h(this.byteCounters, hash, 31);
        hash = f_2.h(this.rxPacketCounters, hash, 31);
        hash = f_2.h(this.txPacketCounters, hash, 31);
        hash = f_2.h(this.rxByteCounters, hash, 31);
        hash = f_2.f(f_2.h(this.txByteCounters, hash, 31), 31, this.reconnectState);
        String failure = this.failureReason;
        hash = (hash + (failure == null ? 0 : failure.hashCode())) * 31;
        String stage = this.connectStage;
        hash = f_2.g(f_2.f((hash + (stage == null ? 0 : stage.hashCode())) * 31, 31, this.quantumCloakState), 31, this.fullVpnProofResult);
        hash = f_2.h(this.proofTimestampMs, hash, 961);
        HaloRegionPreference regionPreference = this.activeRegionPreference;
        hash = f_2.g(f_2.g((hash + (regionPreference == null ? 0 : regionPreference.hashCode())) * 31, 31, this.liveRuntime), 31, this.managementAccepted);
        hash = f_2.h(this.acceptanceExpiresAtMs, hash, 31);
        ProtectionAcceptance acceptance = this.empiricalAcceptance;
        hash = (hash + (acceptance == null ? 0 : acceptance.hashCode())) * 31;
        String assignment = this.assignmentId;
        hash = (hash + (assignment == null ? 0 : assignment.hashCode())) * 31;
        String session = this.sessionId;
        hash = (hash + (session == null ? 0 : session.hashCode())) * 31;
        String configSha256 = this.sessionConfigSha256;
        hash = (hash + (configSha256 == null ? 0 : configSha256.hashCode())) * 31;
        String agentNode = this.agentNodeId;
        hash = (hash + (agentNode == null ? 0 : agentNode.hashCode())) * 31;
        String egressNode = this.selectedEgressNode;
        hash = (hash + (egressNode == null ? 0 : egressNode.hashCode())) * 31;
        String receipt = this.empiricalReceiptId;
        hash = f_2.g(f_2.g(f_2.g(f_2.g(f_2.g((hash + (receipt == null ? 0 : receipt.hashCode())) * 31, 31, this.routeIpv4Verified), 31, this.routeIpv6Verified), 31, this.dnsLeakAbsenceVerified), 31, this.dnsThroughTunnelVerified), 31, this.publicEgressVerified);
        String egressIpv4 = this.publicEgressIpv4;
        hash = (hash + (egressIpv4 == null ? 0 : egressIpv4.hashCode())) * 31;
        String egressIpv6 = this.publicEgressIpv6;
        hash = f_2.g((hash + (egressIpv6 == null ? 0 : egressIpv6.hashCode())) * 31, 31, this.reconnectVerified);
        hash = f_2.g(f_2.g(f_2.h(this.lastGatewayRxAgeMs, hash, 31), 31, this.serverUnavailable), 31, this.runtimeProfile);
        HaloRuntimeProof proof = this.runtimeProof;
        hash = (hash + (proof == null ? 0 : proof.hashCode())) * 31;
        HaloRuntimeProof handoverProof = this.runtimeHandoverProof;
        // The last term is added without a trailing multiply by 31.
        return hash + (handoverProof != null ? handoverProof.hashCode() : 0);
    }
}
