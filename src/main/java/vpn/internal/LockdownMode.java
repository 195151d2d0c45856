/*
 * Three lockdown states: on, off, and last seen on.
 */
package vpn.internal;

public enum LockdownMode {
    ON,
    OFF,
    LAST_SEEN_ON
}
