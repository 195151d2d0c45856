/*
 * Decides from a backend entitlement whether VPN access is active at a given instant. Statuses are
 * trimmed and lowercased before they are matched against the active set, and the expiry must lie
 * after now, while isStatusExpired applies the same status test with the expiry at or before now.
 * isAccessActive picks the rule by entitlement source, and isAccessActiveNow fixes now to the
 * current clock.
 */
package app.halo.account;

import auth.SubjectHasher;

import app.halo.BackendEntitlement;

import collections.CollectionUtils;
import collections.SetFactory;

import runtime.Checks;

import text.StringUtils;

import java.time.Instant;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class EntitlementUtils {

    public static final Set ACTIVE_STATUSES =
            SetFactory.setOf(new String[] {"active", "grace_period"});

    public static boolean isStatusActive(String status, Instant expiresAt, Instant now) {
        Checks.checkNotNullParameter(now, "now");

        // Normalizing lets a status such as " Grace_Period " match the active set.
        String normalized = status != null ? StringUtils.trim(status).toString() : null;

        if (normalized != null) {
            normalized = normalized.toLowerCase(Locale.ROOT);
            Checks.checkNotNullExpressionValue(normalized, "toLowerCase(...)");
        }

        // Example: an active status expiring one second after now gives true, and the same status
        // expiring exactly at now gives false, because isAfter is strict.
        return CollectionUtils.contains(ACTIVE_STATUSES, normalized)
                && expiresAt != null
                && expiresAt.isAfter(now);
    }

    public static boolean isAccessActive(BackendEntitlement entitlement, Instant now) {
        Checks.checkNotNullParameter(now, "now");

        String obj = entitlement != null ? entitlement.source : null;
        boolean isActive = false;

        // Play entitlements need only an active status; no feature or device binding is checked.
        if (Checks.areEqual(obj, "google_play")) {
            return isStatusActive(entitlement.status, entitlement.expiresAt, now);
        }

        // Sources listed in ENTITLEMENT_SOURCES must also carry the sdpn_vpn feature.
        if (CollectionUtils.contains(SubjectHasher.ENTITLEMENT_SOURCES, obj)) {
            if (entitlement != null
                    && entitlement.features.contains("sdpn_vpn")
                    && isStatusActive(entitlement.status, entitlement.expiresAt, now)) {
                isActive = true;
            }
        } else if (Checks.areEqual(obj, "uat_device_overlay")) {
            // Device-overlay entitlements need a device binding; any other source returns false.
            if (entitlement.uatDeviceBinding != null
                    && isStatusActive(entitlement.status, entitlement.expiresAt, now)) {
                isActive = true;
            }
        }

        return isActive;
    }

    public static boolean isAccessActiveNow(BackendEntitlement entitlement) {
        Instant it = Instant.now();
        Checks.checkNotNullExpressionValue(it, "now(...)");
        return isAccessActive(entitlement, it);
    }

    public static boolean isStatusExpired(String status, Instant expiresAt, Instant now) {
        String normalized = status != null ? StringUtils.trim(status).toString() : null;

        if (normalized != null) {
            normalized = normalized.toLowerCase(Locale.ROOT);
            Checks.checkNotNullExpressionValue(normalized, "toLowerCase(...)");
        }

        // Mirrors the expiry test of isStatusActive, so an active status whose expiry equals now
        // counts as expired; a missing expiry makes both methods false.
        return CollectionUtils.contains(ACTIVE_STATUSES, normalized)
                && expiresAt != null
                && !expiresAt.isAfter(now);
    }

    static {
        Pattern REGION_ID_PATTERN = Pattern.compile("[A-Za-z0-9._-]+");
        Checks.checkNotNullExpressionValue(REGION_ID_PATTERN, "compile(...)");
    }
}
