/*
 * Runs one of four jobs chosen by kind, with its inputs held untyped in a, b and c and cast only
 * when the job runs: finishing a passkey exchange, a stale-checked sign-in failure notice, and the
 * two packet pumps of a PacketSession. The two pumps share the session's lock, stop flags,
 * readyLatch and lastActivityMillis. Each pump counts the latch down once, loops until the session
 * is stopped or closing, and hands any Throwable to recordPumpFailure under its own name.
 */
package androidx.emoji2.text;

import android.os.SystemClock;

import com.lightningflow.halo.HaloAccountActivity;
import com.lightningflow.halo.sdpn.HaloSdpnNative;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import app.emoji.HaloUtils;
import app.halo.account.ChallengeRequestHandler;
import app.protection.PacketSession;
import app.protection.PinnedTlsOutput;
import app.protection.SdpnOutput;
import app.protection.SdpnSession;

/**
 * Runnables R8 merged into one class; kind picks the body and a, b, c hold its values:
 * <ul>
 * <li>1: finish a passkey exchange (a ChallengeRequestHandler, b the credential's response JSON,
 * c the activity) off the UI thread, then complete the sign-in.</li>
 * <li>3: show a magic-link failure (a the activity, b the sign-in flow, c the message) if that flow
 * is still the active one.</li>
 * <li>4: the "network" pump (a the PacketSession, b the failure slot, c the TUN output): socket to
 * TLS to the client engine, tunnel packets out to the TUN.</li>
 * <li>5: the "tun" pump (a the PacketSession, b the TUN input, c the failure slot): IP packets from
 * the TUN into the client engine, transport writes out through TLS.</li>
 * </ul>
 */
public final class n_2 implements Runnable {
    /**
     * Selects the body in run; the constructor takes it last, after a, b and c.
     */
    public final int kind;
    public final Object a;
    public final Object b;
    public final Object c;

    public n_2(Object a, Object b, Object c, int kind) {
        this.kind = kind;
        this.a = a;
        this.b = b;
        this.c = c;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                completePasskey();
                return;
            case 3: {
                HaloAccountActivity activity = (HaloAccountActivity) this.a;
                String message = (String) this.c;
                // The same guard as the link completion itself: a check no longer requested, or a
                // newer flow, makes this failure stale.
                if (activity.isFinishing() || activity.isDestroyed() || !activity.completingSignInLink || activity.activeFlow != this.b) {
                    return;
                }
                activity.showNotice(message);
                return;
            }
            case 4:
                pumpNetwork((PacketSession) this.a, (AtomicReference) this.b, (FileOutputStream) this.c);
                return;
            // Every kind other than 1, 3 and 4, including 5, runs the tun pump, so a wrong kind
            // fails only at the casts.
            default:
                pumpTun((PacketSession) this.a, (FileInputStream) this.b, (AtomicReference) this.c);
        }
    }

    private void completePasskey() {
        ChallengeRequestHandler handler = (ChallengeRequestHandler) this.a;
        String responseJson = (String) this.b;
        HaloAccountActivity activity = (HaloAccountActivity) this.c;
        // completeSignIn runs on the thread that runs this runnable; only the busy-state reset is
        // posted to the UI thread.
        try {
            // The handler's kind says "registration" or "authentication"; either way the server
            // answers with the account session.
            activity.completeSignIn(sessionOf(handler.e(responseJson)));
            // Runner 1 ends the passkey busy state either way.
            activity.runOnUiThread(new app.halo.account.ActivityActionRunner(activity, 1));
        } catch (Exception ex) {
            // On failure the busy-state reset is posted first, then handleAuthError is called
            // directly on this thread with the exception.
            activity.runOnUiThread(new app.halo.account.ActivityActionRunner(activity, 1));
            activity.handleAuthError(ex);
        }
    }

    // The unchecked cast of Kotlin's generated code: the session type is whatever completeSignIn takes.
    @SuppressWarnings("unchecked")
    private static <T> T sessionOf(Object session) {
        // A wrong type is not caught here; it surfaces as a ClassCastException where the caller
        // uses the result.
        return (T) session;
    }

    private static void pumpNetwork(PacketSession session, AtomicReference failure, FileOutputStream tunOutput) {
        try {
            // Counted down before the first read, so anyone waiting on readyLatch sees this pump
            // as started even if the loop exits at once.
            session.readyLatch.countDown();
            // Both flags are checked again after every packet and every read timeout, so a stop is
            // seen within about one timeout.
            while (!session.stopped.get() && !session.closing.get()) {
                byte[] ciphertext;
                try {
                    ciphertext = session.readSocketPacket();
                } catch (SocketTimeoutException idle) {
                    // runPumps sets a 1000 ms read timeout so that this loop sees a stop in time.
                    continue;
                }
                // Set as soon as a packet arrives, before decryption, so a record that yields no
                // plaintext still counts as activity.
                session.lastActivityMillis = SystemClock.elapsedRealtime();
                // One record at a time under the session lock: TLS output must reach the socket in
                // the order the engine produced it, and the tun pump writes to the same socket.
                synchronized (session.lock) {
                    PinnedTlsOutput received = session.tlsHandle.receiveCiphertext(ciphertext);
                    // Whatever ciphertext the TLS layer produces in reply is written back before
                    // any plaintext is handed to the client engine.
                    session.writeSocket(received.ciphertext);
                    // A record that decrypts to no plaintext stops here and never reaches the
                    // engine.
                    if (received.plaintext.length != 0) {
                        // This pump passes the TUN output to dispatchResult; the tun pump passes
                        // null.
                        session.dispatchResult(session.clientHandle.receiveTransport(received.plaintext), true, tunOutput);
                    }
                }
            }
        } catch (Throwable error) {
            // Any Throwable, including an Error, ends this pump for good and is recorded under
            // "network"; nothing restarts the loop.
            session.recordPumpFailure(error, failure, "network");
        }
    }

    private static void pumpTun(PacketSession session, FileInputStream tunInput, AtomicReference failure) {
        // 65536 bytes covers the 65535-byte maximum IPv4 packet, so one read holds any packet the
        // TUN delivers.
        byte[] buffer = new byte[65536];
        try {
            session.readyLatch.countDown();
            while (!session.stopped.get() && !session.closing.get()) {
                // After waiting for the descriptor, the flags are checked again so that a stop
                // arriving during the wait ends the loop before another read.
                PacketSession.waitReadable(tunInput);
                if (session.stopped.get() || session.closing.get()) {
                    break;
                }
                // The VPN descriptor is non-blocking: 0 means nothing to read yet.
                int length = tunInput.read(buffer);
                // End of stream means the TUN descriptor is closed; the EOFException sends the
                // pump to the catch below, which records the failure.
                if (length < 0) {
                    throw new EOFException();
                }
                // Empty reads and data that isValidIpPacket rejects are dropped without touching
                // lastActivityMillis.
                if (length == 0 || !PacketSession.isValidIpPacket(buffer, length)) {
                    continue;
                }
                app.protection.HaloEmpiricalObserver observer = session.observer;
                if (observer != null) {
                    // The observer gets the reusable buffer and length directly; those bytes are
                    // zeroed right after the copy below.
                    observer.observe(buffer, length);
                }
                byte[] packet = Arrays.copyOf(buffer, length);
                // Zeroes the copied bytes in the reusable buffer so the packet does not stay there
                // until the next read overwrites it.
                Arrays.fill(buffer, 0, length, (byte) 0);
                session.lastActivityMillis = SystemClock.elapsedRealtime();
                // Locks are always taken in the same order, session.lock and then the client, for
                // every packet.
                synchronized (session.lock) {
                    SdpnSession client = session.clientHandle;
                    SdpnOutput output;
                    synchronized (client) {
                        output = HaloUtils.parseFrameBatch(HaloSdpnNative.INSTANCE.clientSendTunnel(client.requireOpenHandle(), packet));
                    }
                    // The engine answers a TUN packet with transport writes only.
                    session.dispatchResult(output, true, null);
                }
            }
        } catch (Throwable error) {
            // Any Throwable ends this pump and is recorded under "tun"; the network pump keeps its
            // own failure path.
            session.recordPumpFailure(error, failure, "tun");
        }
    }
}
