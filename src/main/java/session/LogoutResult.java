package session;

/** How an account deletion (AccountTask mode 1) ended. */
public enum LogoutResult {
    /** The server confirmed the deletion; the local session and activation were cleared. */
    DELETED,
    /** The server was not reached or did not confirm. */
    FAILED,
    /** The VPN did not disconnect within 20 s, so nothing was sent. */
    DISCONNECT_REQUIRED,
    /** The server refused the session (HTTP 401): sign in again first. */
    SIGN_IN_REQUIRED
}
