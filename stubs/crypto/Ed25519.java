// Stand-in: Tink's Ed25519 arithmetic (com.google.crypto.tink.internal.Ed25519) under the names the callers use.
package crypto;

import java.security.GeneralSecurityException;

public final class Ed25519 {
    private Ed25519() {
    }

    /** getHashedScalar: SHA-512 of the 32-byte seed, first half clamped. */
    public static byte[] expandSeed(byte[] seed) {
        try {
            return com.google.crypto.tink.internal.Ed25519.getHashedScalar(seed);
        } catch (GeneralSecurityException e) {
            // Tink declares GeneralSecurityException here; this stub rethrows it unchecked as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /** scalarMultWithBase: the scalar times the base point. */
    public static Point publicKeyFromSeed(byte[] scalar) {
        return new Point(com.google.crypto.tink.internal.Ed25519.scalarMultWithBaseToBytes(scalar));
    }

    public static final class Point {
        private final byte[] encoded;

        private Point(byte[] encoded) {
            this.encoded = encoded;
        }

        /** toBytes: the 32-byte encoding of the point (the public key). */
        public byte[] publicKeyBytes() {
            return encoded.clone();
        }
    }
}
