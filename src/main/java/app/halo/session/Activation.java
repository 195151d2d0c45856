/*
 * An immutable value for one device activation, rebuilt by ActivationStore.current from the stored
 * JSON and carried on to later flow steps, for example inside a ContinuityProof. The constructor
 * requires the three ids and the time to be non-null, while productId, entitlement and
 * accountBinding may each be null. Equality and hashing cover all seven fields.
 */
package app.halo.session;

import java.time.Instant;
import java.util.Objects;

/**
 * This device's activation: the backend's id for the device under a tenant, what it was activated
 * for and when. entitlement is the account entitlement it is bound to, if any; accountBinding is
 * set only on an activation fresh from an account-bound deployment (the stored form keeps the
 * fields SqliteEventStoreWork writes, which leave it out).
 */
public final class Activation {
    public final String activationId;
    public final String tenantId;
    public final String deviceId;
    public final String productId;
    public final Instant activatedAt;
    public final AccountEntitlement entitlement;
    public final AccountBinding accountBinding;

    /**
     * Throws NullPointerException naming the field when activationId, tenantId, deviceId or
     * activatedAt is null; no format check is made here, since ActivationStore.current applies
     * ID_PATTERN only after building.
     */
    public Activation(String activationId, String tenantId, String deviceId, String productId, Instant activatedAt,
            AccountEntitlement entitlement, AccountBinding accountBinding) {
        this.activationId = Objects.requireNonNull(activationId, "activationId");
        this.tenantId = Objects.requireNonNull(tenantId, "tenantId");
        this.deviceId = Objects.requireNonNull(deviceId, "deviceId");
        // Left unchecked: the stored JSON may hold null for product_id, and current() keeps that
        // as null.
        this.productId = productId;
        this.activatedAt = Objects.requireNonNull(activatedAt, "activatedAt");
        this.entitlement = entitlement;
        this.accountBinding = accountBinding;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Activation)) {
            return false;
        }
        Activation that = (Activation) other;
        // accountBinding takes part, so an activation read back by ActivationStore.current, which
        // always has a null binding, does not equal the same activation built with a binding.
        return activationId.equals(that.activationId) && tenantId.equals(that.tenantId) && deviceId.equals(that.deviceId)
                && Objects.equals(productId, that.productId) && activatedAt.equals(that.activatedAt)
                && Objects.equals(entitlement, that.entitlement) && Objects.equals(accountBinding, that.accountBinding);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, which keeps the two consistent.
        return Objects.hash(activationId, tenantId, deviceId, productId, activatedAt, entitlement, accountBinding);
    }

    @Override
    public String toString() {
        // Prints every field, with entitlement and accountBinding through their own toString.
        return "Activation(activationId=" + activationId + ", tenantId=" + tenantId + ", deviceId=" + deviceId
                + ", productId=" + productId + ", activatedAt=" + activatedAt + ", entitlement=" + entitlement
                + ", accountBinding=" + accountBinding + ")";
    }
}
