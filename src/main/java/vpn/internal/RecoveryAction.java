/*
 * Three recovery outcomes: retry, or stop with the intent either kept or cleared.
 */
package vpn.internal;

public enum RecoveryAction {
    RETRY,
    STOP_KEEP_INTENT,
    STOP_CLEAR_INTENT
}
