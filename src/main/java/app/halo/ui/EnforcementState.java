/*
 * Lists four enforcement states; declaration order sets the ordinals, from FAILED at 0 to IDLE at
 * 3.
 */
package app.halo.ui;

public enum EnforcementState {
    FAILED,
    PENDING,
    ENFORCED,
    IDLE
}
