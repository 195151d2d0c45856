/*
 * Derives the owner hash kept beside an encrypted activation by hashing the session's
 * appAccountSubject, as given, with ContinuityCodec.sha256Text.
 */
package account;

import app.halo.session.Session;

import clock.ContinuityCodec;

/** Hashes that bind stored data to the account that owns it. */
public final class OwnerHashes {
    private OwnerHashes() {
    }

    /**
     * Hex SHA-256 of the session's owner subject (its app account token), as stored beside the
     * encrypted activation; the same value the device proofs send as app_account_subject_sha256.
     */
    public static String ownerSubjectSha256(Session session) {
        return ContinuityCodec.sha256Text(session.appAccountSubject);
    }
}
