/*
 * Enum of the two overlay pages the activity can open.
 */
package app.halo.ui;

/** Which overlay page the activity shows over its main screen (its overlayPage; null when none). */
public enum SettingsStore {
    SETTINGS,
    DIAGNOSTICS
}
