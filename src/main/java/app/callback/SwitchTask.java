/*
 * Action that, depending on type, either posts a callback delivery to an executor or answers a
 * WebSocket ping. Types 0 and 1 wrap the callback and the third object in a PostAction with codes
 * 3 and 4. Type 2 delivers an error through CallbackRunnable type 1, which replaces a null error
 * with a default one. Any other type builds a pong that carries the ping's payload and queues it.
 */
package app.callback;

import kotlin.Unit;

import credentials.CredentialResponse;
import credentials.ResultCallback;

import app.tasks.PostAction;

import app.credentials.CredentialCancelError;

import framing.Frame;
import framing.PingFrame;
import framing.PongFrame;

import functions.Action;

import org.java_websocket.enums.Opcode;

import app.protection.WebSocketConnection;

import websocket.FrameQueue;

import java.util.concurrent.Executor;

public final class SwitchTask implements Action {
    public final int type;
    public final Object first;
    public final Object second;
    public final Object third;

    public SwitchTask(Object first, Object second, Object third, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object invoke() {
        switch (this.type) {
            case 0:
                {
                    Executor executor = (Executor) first;
                    ResultCallback callback = (ResultCallback) second;
                    Object value = this.third;
                    // The third object is passed on untyped here, while type 1 casts it to
                    // CredentialResponse first, so a wrong type fails at that cast.
                    executor.execute(new PostAction(callback, 3, value));
                    break;
                }
            case 1:
                {
                    Executor executor = (Executor) first;
                    ResultCallback callback = (ResultCallback) second;
                    CredentialResponse response = (CredentialResponse) this.third;
                    executor.execute(new PostAction(callback, 4, response));
                    break;
                }
            case 2:
                {
                    Executor executor = (Executor) first;
                    ResultCallback callback = (ResultCallback) second;
                    CredentialCancelError error = (CredentialCancelError) this.third;
                    // A null error is accepted here because CallbackRunnable type 1 substitutes
                    // its default error.
                    executor.execute(new CallbackRunnable(callback, error, 1));
                    break;
                }
            default:
                {
                    WebSocketConnection connection = (WebSocketConnection) first;
                    FrameQueue queue = (FrameQueue) second;
                    // getClass throws NullPointerException if the connection is null, before
                    // anything is queued.
                    connection.getClass();
                    PingFrame ping = (PingFrame) this.third;
                    Frame pong = new PongFrame(Opcode.PONG, 0);
                    // The pong reuses the ping's payload buffer, so it echoes the same data back.
                    pong.payload = ping.payload;
                    queue.enqueue(pong);
                    break;
                }
        }
        return Unit.INSTANCE;
    }
}
