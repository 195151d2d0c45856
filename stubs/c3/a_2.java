// Stand-in: Tink's Ed25519 arithmetic (com.google.crypto.tink.internal.Ed25519) under R8's names; an instance is an encoded point.
package c3;

import com.google.crypto.tink.internal.Ed25519;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

public final class a_2 {
    private final byte[] encoded;

    private a_2(byte[] encoded) {
        this.encoded = encoded;
    }

    /** getHashedScalar: SHA-512 of the 32-byte seed, first half clamped. */
    public static byte[] h(byte[] seed) throws NoSuchAlgorithmException {
        // Tink's getHashedScalar declares GeneralSecurityException. This rethrows only
        // NoSuchAlgorithmException as is and wraps any other such failure in
        // IllegalStateException.
        try {
            return Ed25519.getHashedScalar(seed);
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** scalarMultWithBase: the scalar times the base point. */
    public static a_2 o(byte[] scalar) {
        return new a_2(Ed25519.scalarMultWithBaseToBytes(scalar));
    }

    /** toBytes: the 32-byte encoding of the point (the public key). */
    public byte[] B() {
        return encoded.clone();
    }
}
