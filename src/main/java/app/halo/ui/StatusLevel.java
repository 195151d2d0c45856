package app.halo.ui;

/** Visual severity level. */
public enum StatusLevel {
    /**
     * Ordinals follow declaration order, so reordering constants changes every ordinal.
     */
    MUTED,
    NEUTRAL,
    RED,
    AMBER,
    GREEN;
}
