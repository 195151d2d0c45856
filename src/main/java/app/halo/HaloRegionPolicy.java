/*
 * Parses region preferences from JSON, checks a region id against a preference, and holds the
 * fixed region tables the rest of the package reads. parsePreference turns an object whose "mode"
 * is "automatic" or "manual" into a HaloRegionPreference, and checkRegionVerified later compares a
 * region id with such a preference. Both throw IllegalArgumentException with a message code
 * instead of returning a status. The static initializer fills regionOptions, which
 * HaloRegionPreference.getDisplayName searches. Class loading runs that initializer before any
 * static field is read, so the list is always present when a label is asked for.
 */
package app.halo;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import q3.a_2;

public abstract class HaloRegionPolicy {
    public static final Set retryableHttpErrors;
    public static final List regionOptions;
    public static final h4.e regionIdPattern;
    public static final Set labelAnchors;
    public static final h4.e regionNamePattern;

    /**
     * Any mode other than the two exact strings, including a missing mode key, ends in the same
     * exception. Example: {"mode":"manual","regionId":"gb-lon"} gives a preference for gb-lon, and
     * {"mode":"manual","regionId":5} throws.
     */
    public static final HaloRegionPreference parsePreference(JSONObject obj) {
        if (Intrinsics.areEqual(obj.opt("mode"), "automatic")) {
            // An automatic preference is rejected as soon as the regionId key is present, whatever
            // its value.
            if (obj.has("regionId")) {
                throw new IllegalArgumentException(
                        "halo_assignment_region_preference_invalid"
                );
            }

            return new HaloRegionPreference(null);
        }

        String regionId;

        if (!Intrinsics.areEqual(obj.opt("mode"), "manual")) {
            throw new IllegalArgumentException(
                    "halo_assignment_region_preference_invalid"
            );
        }

        Object value = obj.opt("regionId");
        if (value instanceof String) {
            regionId = (String) value;
        } else {
            regionId = null;
        }

        // The null test covers both an absent key and a non-String value, since either leaves
        // regionId null.
        if (regionId == null || !regionIdPattern.a(regionId)) {
            throw new IllegalArgumentException(
                    "halo_assignment_region_preference_invalid"
            );
        }

        return new HaloRegionPreference(regionId);
    }

    /**
     * A null regionId returns without any check. Otherwise the preference must exist and carry the
     * same id. Example: ("jp-tyo", null) throws because null does not equal "jp-tyo".
     */
    public static final void checkRegionVerified(String regionId, HaloRegionPreference preference) {
        if (regionId == null) {
            return;
        }

        String preferredRegionId;

        if (preference != null) {
            preferredRegionId = preference.regionId;
        } else {
            preferredRegionId = null;
        }

        if (!Intrinsics.areEqual(preferredRegionId, regionId)) {
            throw new IllegalArgumentException(
                    "halo_assignment_region_preference_unverified"
            );
        }
    }

    static {
        // Each entry pairs a preference (field c) with a label (field d), as getDisplayName reads
        // them. Entry 0 has a null id, so an automatic preference is labelled "Automatic".
        a_2[] options = new a_2[10];
        options[0] = new a_2(new HaloRegionPreference(null), "Automatic");
        options[1] = new a_2(new HaloRegionPreference("au-syd"), "Sydney");
        options[2] = new a_2(new HaloRegionPreference("gb-lon"), "London");
        options[3] = new a_2(new HaloRegionPreference("us-lax"), "Los Angeles");
        options[4] = new a_2(new HaloRegionPreference("sg-sin"), "Singapore");
        options[5] = new a_2(new HaloRegionPreference("jp-tyo"), "Tokyo");
        options[6] = new a_2(new HaloRegionPreference("de-fra"), "Frankfurt");
        options[7] = new a_2(new HaloRegionPreference("us-ewr"), "New York");
        options[8] = new a_2(new HaloRegionPreference("ca-yyz"), "Toronto");
        options[9] = new a_2(new HaloRegionPreference("br-gru"), "São Paulo");
        regionOptions = r3.f_2.S(options);
        // The pattern text asks for two lowercase letters, a hyphen, then three lowercase letters
        // or digits, as in "us-ewr".
        regionIdPattern = new h4.e("^[a-z]{2}-[a-z0-9]{3}$");
        labelAnchors = r3.u_2.e0(new String[]{"n", "s", "e", "w", "ne", "nw", "se", "sw"});
        // The pattern text allows 1 to 48 characters made of letters, digits, spaces and the
        // listed punctuation.
        regionNamePattern = new h4.e("^[\\p{L}\\p{N} .,'&()-]{1,48}$");
        retryableHttpErrors = r3.u_2.e0(new String[]{"sdpn_android_management_http_write_failed", "sdpn_android_management_http_status_failed", "sdpn_android_management_http_read_failed", "sdpn_android_management_http_read_timeout"});
    }
}
