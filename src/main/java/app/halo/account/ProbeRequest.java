/*
 * Supplies a no-argument callback that returns Unit whatever its kind; invoke never reads kind, so
 * every instance behaves the same.
 */
package app.halo.account;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * R8-merged no-capture lambdas (kind selects one). Kind 2 is the onDiscovered hook VpnConnectWork
 * hands FlowStepHandler for an in-place session refresh: once the deployment has resolved there is
 * nothing more to do for a refresh, so it returns Unit.
 */
public final class ProbeRequest implements Function0<Unit> {
    public final int kind;

    public ProbeRequest(int kind) {
        this.kind = kind;
    }

    @Override
    public Unit invoke() {
        return Unit.INSTANCE;
    }
}
