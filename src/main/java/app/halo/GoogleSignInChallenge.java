/*
 * Holds a Google sign-in challenge as an immutable pair of challenge id and nonce, with value
 * equality over both fields.
 */
package app.halo;

import c4.i_2;

public final class GoogleSignInChallenge {
    public final String challengeId;
    public final String nonce;

    public GoogleSignInChallenge(String challengeId, String nonce) {
        this.challengeId = challengeId;
        this.nonce = nonce;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GoogleSignInChallenge)) {
            return false;
        }
        GoogleSignInChallenge googleSignInChallenge = (GoogleSignInChallenge) obj;
        return i_2.a(this.challengeId, googleSignInChallenge.challengeId) && i_2.a(this.nonce, googleSignInChallenge.nonce);
    }

    @Override
    public final int hashCode() {
        // Both fields must be non-null here because hashCode is called on each directly. The
        // result is challengeId's hash times 31 plus the nonce's hash; for example, hashes 2 and 5
        // give 67.
        return this.nonce.hashCode() + (this.challengeId.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "HaloGoogleSignInChallenge(challengeId=" + this.challengeId + ", nonce=" + this.nonce + ")";
    }
}
