/*
 * Action that performs one of five dispatches chosen by type, casting first and second differently
 * in each case. Types 0, 2 and 3 queue a CallbackTask or PostAction with a fixed code on an
 * executor. Type 1 turns a UI action into either a VPN disconnect or a subscription check. Any
 * other type wraps a byte array in a single binary WebSocket frame and enqueues it on the
 * connection's frame queue. Every path returns Unit.INSTANCE.
 */
package app.callback;

import app.halo.ui.ProtectionUiModel;

import auth.AuthSession;

import com.lightningflow.halo.HaloAccountActivity;

import kotlin.Unit;

import credentials.CredentialResponse;
import credentials.ResultCallback;

import app.tasks.PostAction;

import framing.BinaryFrame;
import framing.Frame;

import functions.Action;

import provider.ProviderSession;

import relay.ProtocolDraft;
import app.protection.WebSocketConnection;

import runtime.Checks;
import runtime.Holder;

import tasks.CallbackTask;

import websocket.FrameQueue;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.Executor;

public final class DispatchTask implements Action {
    public final int type;
    public final Object first;
    public final Object second;

    public DispatchTask(Object first, int type, Object second) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (type) {
            case 0:
                {
                    Executor executor = (Executor) first;
                    ResultCallback callback = (ResultCallback) second;
                    // The callback runs later on the executor's thread, and invoke returns without
                    // waiting for it.
                    executor.execute(new CallbackTask(callback, 7));
                    break;
                }
            case 1:
                {
                    ProtectionUiModel model = (ProtectionUiModel) first;
                    HaloAccountActivity activity = (HaloAccountActivity) second;
                    // When the model allows disconnecting, the activity disconnects the VPN;
                    // otherwise the same action checks the subscription instead.
                    if (model.canDisconnect) {
                        activity.disconnectVpn();
                    } else {
                        activity.checkSubscription();
                    }
                    return Unit.INSTANCE;
                }
            case 2:
                {
                    ProviderSession session = (ProviderSession) first;
                    CredentialResponse response = (CredentialResponse) second;
                    // PostAction receives the session itself as its target with code 8; case 3
                    // does the same for an AuthSession with code 13.
                    session.executor().execute(new PostAction(session, 8, response));
                    break;
                }
            case 3:
                {
                    AuthSession session = (AuthSession) first;
                    CredentialResponse response = (CredentialResponse) second;
                    session.executor().execute(new PostAction(session, 13, response));
                    break;
                }
            default:
                {
                    // The holder is filled in later, so sending before the client is set fails in
                    // throwUninitialized; the throw null after it is reached only if that call
                    // returns.
                    Holder holder = (Holder) first;
                    byte[] data = (byte[]) second;
                    Object client = holder.value;
                    if (client == null) {
                        Checks.throwUninitialized("client");
                        throw null;
                    }
                    FrameQueue queue = ((WebSocketConnection) client).engine;
                    // getClass serves as a null check and throws NullPointerException when the
                    // connection has no engine.
                    queue.getClass();
                    ByteBuffer buffer = ByteBuffer.wrap(data);
                    if (buffer == null) {
                        throw new IllegalArgumentException("Cannot send 'null' data to a WebSocketImpl.");
                    }
                    ProtocolDraft draft = queue.draft;
                    // Masked only when role is 1 (the client); the single frame is always final.
                    boolean mask = queue.role == 1;
                    draft.getClass();
                    // The whole array becomes one frame's payload with no fragmentation, so a
                    // large array is sent as a single frame.
                    Frame frame = new BinaryFrame();
                    frame.payload = buffer;
                    frame.setTransferemasked(mask);
                    // A one-element list queues the frame through the same bulk path that is used
                    // for multi-frame sends.
                    queue.enqueueAll(Collections.singletonList(frame));
                    break;
                }
        }
        return Unit.INSTANCE;
    }
}
