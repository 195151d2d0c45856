package app.halo.common;

/**
 * Type of HaloSupportUtils.cachedState, a process-wide cache slot that nothing in the app fills
 * yet; it has no members of its own.
 */
public final class SharedState {
}
