/*
 * Bundles a validated runtime, a packet session, a PacketPump and an optional legacy proof into
 * one value; equality and hashing cover all four fields, and toString prints it under the label
 * ValidatedSession.
 */
package vpn.internal;

import app.protection.PacketSession;
import app.protection.ValidatedSdpnRuntime;

import java.util.Objects;

public final class SessionRequest {
    public final ValidatedSdpnRuntime runtime;
    public final PacketSession session;
    public final PacketPump pump;
    /**
     * May be null: equals compares it null-tolerantly and hashCode counts null as 0.
     */
    public final LegacyProof legacy;

    public SessionRequest(ValidatedSdpnRuntime runtime, PacketSession session, PacketPump pump, LegacyProof legacy) {
        this.runtime = runtime;
        this.session = session;
        this.pump = pump;
        this.legacy = legacy;
    }

    public final PacketPump getPump() {
        return pump;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SessionRequest)) {
            return false;
        }
        SessionRequest other = (SessionRequest) o;
        if (!Objects.equals(runtime, other.runtime)) {
            return false;
        }
        if (!Objects.equals(session, other.session)) {
            return false;
        }
        if (!Objects.equals(pump, other.pump)) {
            return false;
        }
        if (!Objects.equals(legacy, other.legacy)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds fields in declaration order with factor 31; runtime, session and pump are
        // dereferenced, so only legacy may be null when hashing.
        int result = runtime.hashCode() * 31;
        result = (session.hashCode() + result) * 31;
        result = (pump.hashCode() + result) * 31;
        LegacyProof legacy = this.legacy;
        return result + (legacy == null ? 0 : legacy.hashCode());
    }

    @Override
    public final String toString() {
        return "ValidatedSession(runtime=" + runtime + ", session=" + session + ", pump=" + pump + ", legacy="
                + legacy + ")";
    }
}
