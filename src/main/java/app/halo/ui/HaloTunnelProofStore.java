/*
 * Keeps the latest tunnel proof in one process-wide atomic slot that publish replaces, get reads
 * and clear empties, so readers see either null or a whole snapshot.
 */
package app.halo.ui;

import java.util.concurrent.atomic.AtomicReference;

public abstract class HaloTunnelProofStore {
    public static final AtomicReference<HaloTunnelProofSnapshot> snapshot =
            new AtomicReference<>(null);

    public static HaloTunnelProofSnapshot get() {
        return snapshot.get();
    }

    /**
     * -16777217 keeps every field except liveRuntime, and 32767 keeps both source proofs.
     */
    public static void publish(HaloTunnelProofSnapshot proof) {
        // Stores a copy whose liveRuntime flag is forced to true.
        HaloTunnelProofSnapshot copy =
                HaloTunnelProofSnapshot.copy(proof, null, null, null, -16777217, 32767);
        snapshot.set(copy);
    }

    public static void clear() {
        snapshot.set(null);
    }
}
