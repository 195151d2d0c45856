/*
 * Holds the plaintext and ciphertext byte arrays that SdpnSession.receiveCiphertext parses from
 * one native TLS receive call.
 */
package app.protection;

import java.util.Arrays;

public final class PinnedTlsOutput {
    public final byte[] plaintext;
    public final byte[] ciphertext;
    public PinnedTlsOutput(byte[] plaintext, byte[] ciphertext) {
        this.plaintext = plaintext;
        this.ciphertext = ciphertext;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PinnedTlsOutput value)) return false;
        if (!c4.i_2.a(plaintext, value.plaintext)) return false;
        if (!c4.i_2.a(ciphertext, value.ciphertext)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Both arrays are hashed by content, so equal bytes in different array objects give the
        // same hash, and a null array hashes to 0.
        int result = Arrays.hashCode(plaintext);
        result = 31 * result + Arrays.hashCode(ciphertext);
        return result;
    }

    @Override
    public String toString() {
        return "HaloPinnedTlsOutput(plaintext=" + Arrays.toString(plaintext) + ", ciphertext=" + Arrays.toString(ciphertext) + ")";
    }
}
