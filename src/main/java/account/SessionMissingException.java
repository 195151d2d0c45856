/*
 * An unchecked exception whose message and public code field are both the error code string passed
 * to the constructor.
 */
package account;

/**
 * No usable account session: the message is the error code (halo_account_session_missing or
 * halo_account_session_expired), which the activity reads as "sign in again".
 */
public final class SessionMissingException extends IllegalStateException {
    public final String code;

    public SessionMissingException(String code) {
        super(code);
        this.code = code;
    }
}
