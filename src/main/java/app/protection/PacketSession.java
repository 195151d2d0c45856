/*
 * Moves IP packets between a TUN device and a socket through two native sessions: tlsHandle
 * converts between plaintext and socket ciphertext, and clientHandle yields SdpnOutput batches of
 * transport writes and tunnel packets. handshake must run first; holding lock, it drives TLS to
 * state 2 and then the client to state 6. runPumps then starts a network thread and a TUN thread
 * and blocks until both end, rethrowing the first recorded failure. Failures travel as exception
 * messages starting with sdpn_, which recordPumpFailure and runPumps turn into codes, and close
 * acts only once.
 */
package app.protection;

import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;
import android.util.Log;

import androidx.emoji2.text.n_2;

import runtime.Checks;
import app.emoji.HaloUtils;
import kotlin.text.StringsKt;

import com.lightningflow.halo.sdpn.HaloSdpnNative;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

public final class PacketSession implements AutoCloseable {
    /**
     * Set only by the first close; it stops repeated shutdowns and turns a later pump failure into
     * an info log.
     */
    public final AtomicBoolean closing = new AtomicBoolean(false);
    public final SdpnSession clientHandle;
    public final Object lock = new Object();
    /** While an empirical phase runs, its observer sees every packet read from the TUN. */
    public volatile HaloEmpiricalObserver observer;
    public final Socket socket;
    public final AtomicBoolean stopped = new AtomicBoolean(false);
    public final SdpnSession tlsHandle;
    /**
     * Like closing, makes recordPumpFailure log a failure as an expected stop instead of an error.
     */
    public final AtomicBoolean shutdownRequested = new AtomicBoolean(false);
    public final CountDownLatch readyLatch = new CountDownLatch(1);
    public final AtomicReference failure = new AtomicReference(null);
    public volatile long lastActivityMillis = SystemClock.elapsedRealtime();

    public PacketSession(Socket socket, SdpnSession tlsHandle, SdpnSession clientHandle) {
        this.socket = socket;
        this.tlsHandle = tlsHandle;
        this.clientHandle = clientHandle;
    }

    /**
     * Holds lock for the whole exchange so readCounters and close's message sending wait, while
     * each native call also locks the SdpnSession it uses.
     */
    public static final void handshake(PacketSession session) throws IOException {
        synchronized (session.lock) {
            SdpnSession tlsSession = session.tlsHandle;
            byte[] hello;
            synchronized (tlsSession) {
                hello = HaloSdpnNative.INSTANCE.tlsStart(tlsSession.requireOpenHandle());
            }
            session.writeSocket(hello);
            // Drive the TLS handshake until the native layer reports state 2.
            while (true) {
                SdpnSession currentTls = session.tlsHandle;
                int tlsState;
                synchronized (currentTls) {
                    tlsState = HaloSdpnNative.INSTANCE.tlsState(currentTls.requireOpenHandle());
                }
                if (tlsState == 2) {
                    break;
                }
                // Each socket read goes through TLS and any reply is sent back; plaintext here is
                // rejected because the TLS handshake has not finished.
                PinnedTlsOutput transportResult = session.tlsHandle.receiveCiphertext(session.readSocketPacket());
                if (!(transportResult.plaintext.length == 0)) {
                    throw new IllegalArgumentException("sdpn_android_packet_tls_early_plaintext");
                }
                session.writeSocket(transportResult.ciphertext);
            }
            SdpnSession clientSession = session.clientHandle;
            SdpnOutput started;
            synchronized (clientSession) {
                started = HaloUtils.parseFrameBatch(HaloSdpnNative.INSTANCE.clientStart(clientSession.requireOpenHandle()));
            }
            // Tunnel packets are forbidden until state 6, so an early one raises
            // sdpn_android_engine_early_tunnel_packet.
            session.dispatchResult(started, false, null);
            // Run the client handshake until the native layer reports state 6.
            while (true) {
                SdpnSession clientHandle = session.clientHandle;
                int clientState;
                synchronized (clientHandle) {
                    clientState = HaloSdpnNative.INSTANCE.clientState(clientHandle.requireOpenHandle());
                }
                if (clientState == 6) {
                    return;
                }
                PinnedTlsOutput transportResult = session.tlsHandle.receiveCiphertext(session.readSocketPacket());
                // Ciphertext is sent even when no plaintext came out; writeSocket skips an empty
                // array.
                session.writeSocket(transportResult.ciphertext);
                byte[] plaintext = transportResult.plaintext;
                if (plaintext.length == 0) {
                    continue;
                }
                session.dispatchResult(session.clientHandle.receiveTransport(plaintext), false, null);
            }
        }
    }

    /**
     * Waits at most 250 ms for readability and returns either way, so callers must handle a read
     * that finds nothing. EINTR returns at once; other poll errors become a 250 ms sleep so a loop
     * around this call still paces itself.
     */
    public static void waitReadable(FileInputStream stream) throws IOException, InterruptedException {
        StructPollfd fileDescriptor = new StructPollfd();
        fileDescriptor.fd = stream.getFD();
        fileDescriptor.events = (short) OsConstants.POLLIN;
        try {
            Os.poll(new StructPollfd[]{fileDescriptor}, 250);
        } catch (ErrnoException e) {
            if (e.errno != OsConstants.EINTR) {
                Thread.sleep(250L);
            }
        }
    }

    /**
     * Accepts lengths 20 to 1350 and takes the IP version from the first byte's high nibble; IPv6
     * also needs its 40-byte header. Example: 0x45 with length 60 is version 4 and passes; 0x60
     * with length 30 is version 6 and fails.
     */
    public static boolean isValidIpPacket(byte[] packet, int length) {
        if (20 <= length && length < 1351) {
            int version = (packet[0] >>> 4) & 15;
            if (4 == version || (6 == version && length >= 40)) {
                return true;
            }
        }
        return false;
    }

    public final SdpnCounters readCounters() {
        SdpnCounters counters;
        // Taken so counters are not read while handshake or close is using clientHandle.
        synchronized (this.lock) {
            counters = this.clientHandle.counters();
        }
        return counters;
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        // Only one caller gets past this; every later close returns at once.
        if (!this.closing.compareAndSet(false, true)) {
            return;
        }
        this.stopped.set(true);
        try {
            // Closed before lock is taken, so a thread blocked reading under lock, such as
            // handshake, can fail and release it.
            this.socket.close();
        } catch (Exception unused) {
        }
        synchronized (this.lock) {
            try {
                // Close messages are best effort; failures are swallowed so both native sessions
                // are still closed.
                dispatchResult(this.clientHandle.beginClose(), false, null);
                SdpnSession tlsSession = this.tlsHandle;
                byte[] closeRecord;
                synchronized (tlsSession) {
                    closeRecord = HaloSdpnNative.INSTANCE.tlsBeginClose(tlsSession.requireOpenHandle());
                }
                writeSocket(closeRecord);
            } catch (Exception unused2) {
            }
            this.clientHandle.close();
            this.tlsHandle.close();
        }
    }

    /**
     * Keeps the first pump error, derives a code for the log and closes the socket so the other
     * pump's socket use fails too. A message matching ^sdpn_[a-z0-9_]+$ is the code as is;
     * otherwise label tun and an IOException with message Broken pipe give
     * sdpn_android_packet_tun_failed_IOException.
     */
    public final void recordPumpFailure(Throwable error, AtomicReference failure, String label) {
        String code;
        // Stores error only if the slot is empty, retrying while the swap fails yet the slot still
        // reads null, so an earlier error is kept.
        do {
            code = null;
        } while (!failure.compareAndSet(null, error) && failure.get() == null);
        String message = error.getMessage();
        if (message != null) {
            Pattern pattern = Pattern.compile("^sdpn_[a-z0-9_]+$");
            Checks.requireValue(pattern, "compile(...)");
            if (pattern.matcher(message).matches()) {
                code = message;
            }
            if (code == null) {
                code = "sdpn_android_packet_" + label + "_failed_" + error.getClass().getSimpleName();
            }
        } else {
            code = "sdpn_android_packet_" + label + "_failed_" + error.getClass().getSimpleName();
        }
        if (this.closing.get() || this.shutdownRequested.get()) {
            Log.i("HaloPacketSession", "packet pump stopped after close direction=".concat(label));
        } else {
            Log.e("HaloPacketSession", "packet pump failed direction=" + label + " code=" + code);
        }
        this.stopped.set(true);
        try {
            this.socket.close();
        } catch (Exception unused) {
        }
    }

    /**
     * Returns exactly the bytes of one read call, at most 65536, and zeroes the scratch buffer
     * afterwards; 0 or end of stream (-1) raises sdpn_android_packet_socket_closed.
     */
    public final byte[] readSocketPacket() throws IOException {
        byte[] buffer = new byte[65536];
        int read = this.socket.getInputStream().read(buffer);
        if (read <= 0) {
            throw new IllegalArgumentException("sdpn_android_packet_socket_closed");
        }
        byte[] packet = Arrays.copyOf(buffer, read);
        Checks.requireValue(packet, "copyOf(...)");
        Arrays.fill(buffer, 0, 65536, (byte) 0);
        return packet;
    }

    /**
     * Sets a 1000 ms read timeout, starts both pump threads sharing pumpFailure and joins both, so
     * it returns only after both end. A recorded failure becomes an IllegalStateException carrying
     * the failure's message if it starts with sdpn_, else sdpn_android_packet_pump_failed, with
     * the original as cause; checked exceptions such as InterruptedException from join escape
     * unchecked.
     */
    public final void runPumps(FileInputStream tunInput, FileOutputStream tunOutput) {
        try {
            Checks.requireParameter(tunInput, "tunInput");
            Checks.requireParameter(tunOutput, "tunOutput");
            this.socket.setSoTimeout(1000);
            AtomicReference pumpFailure = new AtomicReference();
            Thread networkThread = new Thread(new n_2(this, pumpFailure, tunOutput, 4), "Halo-SDPN-network");
            Thread tunThread = new Thread(new n_2(this, tunInput, pumpFailure, 5), "Halo-SDPN-tun");
            networkThread.start();
            tunThread.start();
            networkThread.join();
            tunThread.join();
            Throwable error = (Throwable) pumpFailure.get();
            if (error != null) {
                String message = error.getMessage();
                String code = "sdpn_android_packet_pump_failed";
                if (message != null) {
                    if (!StringsKt.startsWith(message, "sdpn_", false)) {
                        message = null;
                    }
                    if (message != null) {
                        code = message;
                    }
                }
                throw new IllegalStateException(code, error);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Transport writes are encrypted and sent before any tunnel packet is handled, then packets
     * are written to tunOutput and flushed once. Unless earlyTunnelAllowed is true, any tunnel
     * packet throws before TUN is touched; each packet must pass isValidIpPacket with a non-null
     * tunOutput, and a bad one stops the loop after earlier packets were written.
     */
    public final void dispatchResult(SdpnOutput output, boolean earlyTunnelAllowed, FileOutputStream tunOutput) {
        try {
            for (Object transportWrite : output.transportWrites) {
                byte[] tlsResult = this.tlsHandle.sendPlaintext((byte[]) transportWrite);
                if (tlsResult.length == 0) {
                    throw new IllegalArgumentException("sdpn_android_packet_tls_write_empty");
                }
                writeSocket(tlsResult);
            }
            if (!earlyTunnelAllowed && !output.tunnelPackets.isEmpty()) {
                throw new IllegalArgumentException("sdpn_android_engine_early_tunnel_packet");
            }
            for (Object item : output.tunnelPackets) {
                byte[] tunnelPacket = (byte[]) item;
                if (!isValidIpPacket(tunnelPacket, tunnelPacket.length) || tunOutput == null) {
                    throw new IllegalArgumentException("sdpn_android_engine_tunnel_packet_invalid");
                }
                tunOutput.write(tunnelPacket);
            }
            if (!output.tunnelPackets.isEmpty() && tunOutput != null) {
                tunOutput.flush();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void writeSocket(byte[] payload) {
        try {
            // Empty payloads are skipped; otherwise each write is flushed at once and an
            // IOException escapes unchecked.
            if (payload.length == 0) {
                return;
            }
            this.socket.getOutputStream().write(payload);
            this.socket.getOutputStream().flush();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
