/*
 * Immutable holder of the three values needed to open a relay connection, all required non-null.
 */
package app.protection;

import runtime.Checks;

import java.time.Instant;

/**
 * A checked relay ticket: the WebSocket URL rebuilt from the validated host, the Authorization
 * header value ("HaloRelay " + token), and the earliest of the ticket's, the assignment's, the
 * config's and the transport assertion's expiries.
 */
public final class RelayTicket {
    public final String url;
    public final String authorization;
    public final Instant expiresAt;

    public RelayTicket(String url, String authorization, Instant expiresAt) {
        // No expiry check happens here; expiresAt is stored as given.
        Checks.requireParameter(url, "url");
        Checks.requireParameter(authorization, "authorization");
        Checks.requireParameter(expiresAt, "expiresAt");
        this.url = url;
        this.authorization = authorization;
        this.expiresAt = expiresAt;
    }

    /** The authorization is a bearer secret, so it is left out. */
    @Override
    public String toString() {
        return "HaloRelayTicket(url=" + this.url + ", expiresAt=" + this.expiresAt + ')';
    }
}
