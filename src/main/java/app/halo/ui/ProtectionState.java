package app.halo.ui;

/**
 * Lists the protection stages; ShieldView draws its sparks only for PROTECTED.
 */
public enum ProtectionState { SUBSCRIPTION_REQUIRED, SUBSCRIPTION_PENDING, ACTION_NEEDED, PROTECTED }
