/*
 * Holds a fixed set of three entitlement state keys, for billing retry, suspension and pending,
 * built once when the class loads and shared as one static constant.
 */
package app.halo.account;

import collections.SetFactory;

import java.util.Set;

public abstract class EntitlementPendingKeys {

    public static final Set KEYS =
            SetFactory.setOf(
                    new String[] {
                        "halo_entitlement_billing_retry",
                        "halo_entitlement_suspended",
                        "halo_entitlement_pending"
                    });
}
