/*
 * Holds issue and expiry times plus whether the window was consumed.
 */
package app.halo.account;

public final class TimeWindow {
    public long issuedAt;
    public long expiresAt;
    public boolean consumed;
}
