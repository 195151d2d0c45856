/*
 * Holds a passkey challenge as an immutable pair of challenge id and request JSON, with value
 * equality over both fields.
 */
package app.halo;

import c4.i_2;

public final class PasskeyChallenge {
    public final String challengeId;
    public final String requestJson;

    public PasskeyChallenge(String challengeId, String requestJson) {
        this.challengeId = challengeId;
        this.requestJson = requestJson;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PasskeyChallenge)) {
            return false;
        }
        PasskeyChallenge passkeyChallenge = (PasskeyChallenge) obj;
        return i_2.a(this.challengeId, passkeyChallenge.challengeId) && i_2.a(this.requestJson, passkeyChallenge.requestJson);
    }

    @Override
    public final int hashCode() {
        // Both fields must be non-null here because hashCode is called on each directly. The
        // result is challengeId's hash times 31 plus requestJson's hash; for example, hashes 2 and
        // 5 give 67.
        return this.requestJson.hashCode() + (this.challengeId.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "HaloPasskeyChallenge(challengeId=" + this.challengeId + ", requestJson=" + this.requestJson + ")";
    }
}
