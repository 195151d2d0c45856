// Stand-in: Tink's subtle.Ed25519Sign.KeyPair (raw public key and 32-byte secret seed) under the name the callers use.
package signing;

public final class Ed25519KeyPair {
    public final byte[] publicKey;
    public final byte[] secretKey;

    public Ed25519KeyPair(byte[] publicKey, byte[] secretKey) {
        this.publicKey = publicKey;
        this.secretKey = secretKey;
    }
}
