/*
 * Holds what the send path needs (client reference, send lock, closed flag and cancel check) and
 * passes it to AppUtils.awaitRelayDrained, which does the waiting; send itself only packages the
 * frame.
 */
package app.relay;

import app.callback.DispatchTask;
import app.cancel.CancelState;
import app.protection.WebSocketConnection;
import app.vpn.AppUtils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import runtime.Holder;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * R8 merged class of the relay's lambdas; kind 2 is the frame sender RelaySocket writes through.
 * A send waits (under lock, at most ten seconds) until the WebSocket client's outbound queue is
 * empty, then queues the frame as one binary WebSocket message. closed (the connection was torn
 * down) and cancelled (the service is stopping) end the wait with "sdpn_relay_cancelled".
 */
public final class RelayEngine {
    public final Ref.ObjectRef<WebSocketConnection> clientRef;
    public final Object lock;
    public final AtomicBoolean closed;
    public final Function0<Boolean> cancelled;
    public final int kind;

    public RelayEngine(Ref.ObjectRef<WebSocketConnection> clientRef, Object lock, AtomicBoolean closed, Function0<Boolean> cancelled, int kind) {
        this.clientRef = clientRef;
        this.lock = lock;
        this.closed = closed;
        this.cancelled = cancelled;
        this.kind = kind;
    }

    public final void send(byte[] frame) {
        // Only an instance built with kind 2 may send; any other kind throws, so a wrong
        // construction fails on its first call.
        if (this.kind != 2) {
            throw new IllegalStateException("RelayEngine kind " + this.kind + " does not send");
        }
        // The R8-named helpers take the client in their own Ref stand-in; the client is set once,
        // before the WebSocket opens, so a holder made here sees the same client.
        Holder client = new Holder(0);
        client.value = this.clientRef.element;
        // The cancel check is adapted to CancelState by method reference, so it is evaluated
        // afresh on each check instead of being read once.
        CancelState cancelState = this.cancelled::invoke;
        AppUtils.awaitRelayDrained(this.lock, client, this.closed, cancelState, new DispatchTask(client, 4, frame));
    }
}
