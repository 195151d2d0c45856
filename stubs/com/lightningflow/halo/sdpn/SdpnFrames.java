// Stand-in: the wire format shared by the native engine's dataplane client and the gateway stand-in (not app code).
package com.lightningflow.halo.sdpn;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Dataplane frames carried inside the packet TLS stream: [type u8][length u32 BE][body]. The
 * client opens with HELLO (its admission proof), the gateway answers ACCEPT or REJECT, then both
 * sides exchange DATA (one IP packet each) until one sends CLOSE.
 */
public final class SdpnFrames {
    public static final int HELLO = 1;
    public static final int ACCEPT = 2;
    public static final int DATA = 3;
    public static final int CLOSE = 4;
    public static final int REJECT = 5;
    public static final int MAX_BODY = 65536;

    /** The LFSO batch and LFTL pair magics the app's parsers check. */
    public static final int LFSO_MAGIC = 0x4C46534F;
    public static final int LFTL_MAGIC = 0x4C46544C;

    private SdpnFrames() {
    }

    public static byte[] frame(int type, byte[] body) {
        ByteBuffer out = ByteBuffer.allocate(5 + body.length).order(ByteOrder.BIG_ENDIAN);
        out.put((byte) type).putInt(body.length).put(body);
        return out.array();
    }

    /**
     * Takes every complete frame off the front of pending (a growing buffer of stream bytes) and
     * hands it to sink as {type, body}; a partial frame stays for the next call.
     */
    public static void drain(ByteArrayOutputStream pending, FrameSink sink) throws Exception {
        byte[] data = pending.toByteArray();
        int offset = 0;
        while (data.length - offset >= 5) {
            int type = data[offset] & 0xff;
            int length = ByteBuffer.wrap(data, offset + 1, 4).order(ByteOrder.BIG_ENDIAN).getInt();
            if (length < 0 || length > MAX_BODY) {
                throw new IllegalStateException("sdpn_native_frame_length_invalid");
            }
            if (data.length - offset - 5 < length) {
                break;
            }
            byte[] body = new byte[length];
            System.arraycopy(data, offset + 5, body, 0, length);
            offset += 5 + length;
            sink.accept(type, body);
        }
        pending.reset();
        pending.write(data, offset, data.length - offset);
    }

    public interface FrameSink {
        void accept(int type, byte[] body) throws Exception;
    }

    /** The batch HaloUtils.parseFrameBatch reads: header, counts, then u32-length-prefixed frames. */
    public static byte[] lfso(List<byte[]> transportWrites, List<byte[]> tunnelPackets) {
        int size = 16;
        for (byte[] b : transportWrites) size += 4 + b.length;
        for (byte[] b : tunnelPackets) size += 4 + b.length;
        ByteBuffer out = ByteBuffer.allocate(size).order(ByteOrder.BIG_ENDIAN);
        out.putInt(LFSO_MAGIC).putShort((short) 1).putShort((short) 0);
        out.putInt(transportWrites.size()).putInt(tunnelPackets.size());
        for (byte[] b : transportWrites) out.putInt(b.length).put(b);
        for (byte[] b : tunnelPackets) out.putInt(b.length).put(b);
        return out.array();
    }

    /** The pair HaloUtils.parseTlsPair reads: header, both lengths, plaintext then ciphertext. */
    public static byte[] lftl(byte[] plaintext, byte[] ciphertext) {
        ByteBuffer out = ByteBuffer.allocate(16 + plaintext.length + ciphertext.length).order(ByteOrder.BIG_ENDIAN);
        out.putInt(LFTL_MAGIC).putShort((short) 1).putShort((short) 0);
        out.putInt(plaintext.length).putInt(ciphertext.length).put(plaintext).put(ciphertext);
        return out.array();
    }

    /**
     * The admission proof: HMAC-SHA256 keyed with the dataplane token over a label, the gateway's
     * challenge and the session id, so it binds the token holder to this one admission.
     */
    public static byte[] admissionProof(byte[] token, byte[] challenge, String sessionId) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(token, "HmacSHA256"));
            mac.update("lightningflow.sdpn.sstp_admission.v1\0".getBytes(java.nio.charset.StandardCharsets.UTF_8));
            mac.update(challenge);
            mac.update(sessionId.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return mac.doFinal();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException("sdpn_native_admission_proof_failed", e);
        }
    }
}
