package account;

import java.util.Set;

import app.halo.account.EntitlementPendingKeys;

/** The entitlement error codes the app itself raises or names. */
public final class EntitlementErrors {
    public static final Set<String> CODES = codes();

    private EntitlementErrors() {
    }

    private static Set<String> codes() {
        java.util.LinkedHashSet<String> codes = new java.util.LinkedHashSet<>();
        codes.add("halo_entitlement_not_current");
        codes.add("halo_entitlement_malformed");
        codes.add("halo_entitlement_invalid");
        codes.add("halo_entitlement_binding_invalid");
        codes.add("halo_entitlement_inspection_mismatch");
        codes.add("halo_entitlement_activation_changed");
        codes.add("halo_entitlement_platform_unsupported");
        codes.add("halo_entitlement_device_limit_reached");
        for (Object key : EntitlementPendingKeys.KEYS) {
            codes.add((String) key);
        }
        return java.util.Collections.unmodifiableSet(codes);
    }
}
