/*
 * Pins the server's TLS certificate. The first chain entry is hashed with SHA-256 and written as
 * lowercase hex, and the result must equal the primary pin or, failing that, the backup pin. The
 * host name is then checked if one was configured, followed by the certificate's dates against the
 * clock. Only when all of that passes is trusted set. Client chains are always refused and no
 * issuers are advertised, so within this manager acceptance rests on the pin, not on the chain's
 * issuers.
 */
package app.protection;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.util.Arrays;
import java.util.Date;

import javax.net.ssl.X509TrustManager;

import c4.i_2;
import h4.a_2;

public final class PinnedTrustManager implements X509TrustManager {
    /**
     * Set to true only at the end of a fully successful server check, and nothing in this class
     * sets it back to false. It is volatile so other threads see the write.
     */
    public volatile boolean trusted;
    public final String primaryPin;
    public final String backupPin;
    public final String expectedHostname;
    public final Clock clock;

    /**
     * primaryPin must be non-null, because every server check calls getBytes on it. backupPin and
     * expectedHostname may be null, which skips their checks.
     */
    public PinnedTrustManager(String primaryPin, String backupPin, String expectedHostname) {
        Clock systemClock = Clock.systemUTC();
        i_2.d(systemClock, "systemUTC(...)");
        this.primaryPin = primaryPin;
        this.backupPin = backupPin;
        this.expectedHostname = expectedHostname;
        this.clock = systemClock;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("sdpn_android_client_certificate_forbidden");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            // Only chain[0] is examined; the rest of the chain is never hashed or checked here.
            X509Certificate leaf = chain == null || chain.length == 0 ? null : chain[0];
            if (leaf == null) {
                throw new CertificateException("sdpn_android_control_certificate_missing");
            }
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] digest = messageDigest.digest(leaf.getEncoded());
            i_2.d(digest, "digest(...)");
            StringBuilder sb = new StringBuilder();
            sb.append("");
            int count = 0;
            for (byte b : digest) {
                count++;
                if (count > 1) {
                    sb.append("");
                }
                // Each byte becomes exactly two lowercase hex digits (10 gives 0a, -1 gives ff),
                // so a 32-byte digest yields 64 characters with no separators, and pins must be
                // written the same way.
                sb.append(String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1)));
            }
            sb.append("");
            String fingerprint = sb.toString();
            byte[] primaryBytes = this.primaryPin.getBytes(a_2.b);
            i_2.d(primaryBytes, "getBytes(...)");
            byte[] fingerprintBytes = fingerprint.getBytes(a_2.b);
            i_2.d(fingerprintBytes, "getBytes(...)");
            // isEqual returns false on any length or byte difference, so a pin in uppercase or
            // with colons never matches.
            if (!MessageDigest.isEqual(primaryBytes, fingerprintBytes)) {
                String backup = this.backupPin;
                boolean backupMatches = false;
                if (backup != null) {
                    byte[] backupFingerprintBytes = fingerprint.getBytes(a_2.b);
                    i_2.d(backupFingerprintBytes, "getBytes(...)");
                    byte[] backupBytes = backup.getBytes(a_2.b);
                    i_2.d(backupBytes, "getBytes(...)");
                    backupMatches = MessageDigest.isEqual(backupFingerprintBytes, backupBytes);
                }
                if (!backupMatches) {
                    throw new CertificateException("sdpn_android_control_tls_pin_mismatch");
                }
            }
            String hostname = this.expectedHostname;
            if (hostname != null && !SdpnHostnames.certificateMatches(leaf, hostname)) {
                throw new CertificateException("sdpn_android_control_tls_name_mismatch");
            }
            leaf.checkValidity(Date.from(clock.instant()));
            this.trusted = true;
        } catch (NoSuchAlgorithmException ex) {
            throw rethrowUnchecked(ex);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is erased at run time, so the original checked exception propagates unchanged.
        // The RuntimeException return type only lets the caller write throw.
        throw (T) thrown;
    }
}
