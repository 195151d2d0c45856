/*
 * Names three reconnect outcomes: retry, hold, or end the session.
 */
package vpn.internal;

public enum ReconnectAction {
    RETRY,
    HOLD,
    END_SESSION
}
