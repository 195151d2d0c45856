/*
 * Owns one native session handle and routes calls to HaloSdpnNative, with transportKind 0
 * selecting the TLS destroy call and any other value the client one. Each operation holds the
 * object's lock, checks the handle through requireOpenHandle, calls native code, then parses or
 * validates the result. close destroys the handle once and zeroes it, after which every other
 * operation throws IllegalStateException.
 */
package app.protection;

import app.emoji.HaloUtils;
import com.lightningflow.halo.sdpn.HaloSdpnNative;

public final class SdpnSession implements AutoCloseable {
    public final int transportKind;
    /**
     * Starts at 0, which counts as closed. The constructor never sets it, so a positive handle
     * must be assigned before any operation.
     */
    public long nativeHandle;
    public SdpnSession(int transportKind) {
        this.transportKind = transportKind;
    }

    public synchronized byte[] sendPlaintext(byte[] plaintext) {
        return HaloSdpnNative.INSTANCE.tlsSendPlaintext(requireOpenHandle(), plaintext);
    }

    public synchronized PinnedTlsOutput receiveCiphertext(byte[] ciphertext) {
        return HaloUtils.parseTlsPair(HaloSdpnNative.INSTANCE.tlsReceiveCiphertext(requireOpenHandle(), ciphertext));
    }

    public synchronized SdpnOutput receiveTransport(byte[] payload) {
        return HaloUtils.parseFrameBatch(HaloSdpnNative.INSTANCE.clientReceiveTransport(requireOpenHandle(), payload));
    }

    public synchronized SdpnOutput beginClose() {
        return HaloUtils.parseFrameBatch(HaloSdpnNative.INSTANCE.clientBeginClose(requireOpenHandle()));
    }

    public synchronized SdpnCounters counters() {
        long[] values = HaloSdpnNative.INSTANCE.clientCounters(requireOpenHandle());
        // Guards the index-based mapping into SdpnCounters: there must be exactly six entries and
        // none may be negative.
        if (values.length != 6) throw new IllegalStateException("sdpn_android_counter_shape_invalid");
        for (int i = 0; i < values.length; i++) {
            long value = values[i];
            if (value < 0L) throw new IllegalStateException("sdpn_android_counter_value_invalid");
        }
        return new SdpnCounters(values[0], values[1], values[2], values[3], values[4], values[5]);
    }

    @SuppressWarnings("SynchronizeOnNonFinalField")
    @Override
    public void close() {
        // Reading, destroying and zeroing happen under one lock. A concurrent synchronized
        // operation therefore cannot use the handle mid-destroy, and a second close finds 0 and
        // returns.
        switch (this.transportKind) {
            case 0 -> {
                synchronized (this) {
                    long handle = nativeHandle;
                    if (handle == 0) return;
                    HaloSdpnNative.INSTANCE.tlsDestroy(handle);
                    nativeHandle = 0L;
                }
            }
            default -> {
                synchronized (this) {
                    long handle = nativeHandle;
                    if (handle == 0) return;
                    HaloSdpnNative.INSTANCE.clientDestroy(handle);
                    nativeHandle = 0L;
                }
            }
        }
    }

    /**
     * Not synchronized itself, because each caller already holds the lock. Any handle at or below
     * 0 counts as closed; transportKind only picks the error code.
     */
    public long requireOpenHandle() {
        switch (this.transportKind) {
            case 0 -> {
                if (nativeHandle <= 0) throw new IllegalStateException("sdpn_android_tls_closed");
                return nativeHandle;
            }
            default -> {
                if (nativeHandle <= 0) throw new IllegalStateException("sdpn_android_client_closed");
                return nativeHandle;
            }
        }
    }
}
