/*
 * Holds the current preference, the set of region ids that may be chosen, and a list of RegionInfo
 * entries that can carry their own names. isAvailable and resolveLabel take a candidate choice and
 * answer whether it can be picked and what label to show for it. resolveLabel falls back to the
 * built-in labels of HaloRegionPreference. equals and hashCode cover all three fields.
 */
package app.halo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

import kotlin.jvm.internal.Intrinsics;

public final class HaloRegionSettings {
    public final HaloRegionPreference preference;
    public final LinkedHashSet availableRegionIds;
    public final ArrayList regions;

    public HaloRegionSettings(HaloRegionPreference preference, LinkedHashSet availableRegionIds, ArrayList regions) {
        this.preference = preference;
        this.availableRegionIds = availableRegionIds;
        this.regions = regions;
    }

    /**
     * An automatic choice (null id) is always available. A manual id must be in
     * availableRegionIds. A null choice throws at the parameter check.
     */
    public final boolean isAvailable(HaloRegionPreference choice) {
        Intrinsics.checkNotNullParameter(choice, "choice");
        String regionId = choice.regionId;
        return regionId == null || availableRegionIds.contains(regionId);
    }

    /**
     * Takes the first RegionInfo whose regionId equals the choice's id and uses its displayName,
     * unless that name just repeats the id; otherwise it falls back to choice.getDisplayName().
     * Example: a RegionInfo of ("de-fra", "de-fra") is skipped, giving "Frankfurt". For an
     * automatic choice, String.equals(null) is false, so nothing matches and the result is
     * "Automatic".
     */
    public final String resolveLabel(HaloRegionPreference choice) {
        Object match = null;
        Intrinsics.checkNotNullParameter(choice, "choice");
        String regionId = choice.regionId;
        Iterator it = regions.iterator();

        while (it.hasNext()) {
            match = it.next();

            if (((RegionInfo) match).regionId.equals(regionId)) {
                break;
            }

            // Resetting match means a loop that finds nothing leaves null, not the last element it
            // looked at.
            match = null;
        }

        RegionInfo region = (RegionInfo) match;

        if (region != null) {
            String displayName = region.displayName;
            // A name that only repeats the id is not used as a label
            if (displayName.equals(regionId)) {
                displayName = null;
            }

            if (displayName != null) {
                return displayName;
            }
        }

        return choice.getDisplayName();
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof HaloRegionSettings)) {
                return false;
            }

            HaloRegionSettings haloRegionSettings = (HaloRegionSettings) other;

            if (!preference.equals(haloRegionSettings.preference) || !availableRegionIds.equals(haloRegionSettings.availableRegionIds) || !regions.equals(haloRegionSettings.regions)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // preference, availableRegionIds and regions are dereferenced directly, so equals and
        // hashCode need all three to be non-null. The hash is ((preference*31 + ids)*31 +
        // regions).
        return regions.hashCode() + ((availableRegionIds.hashCode() + (preference.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("HaloRegionSettings(preference=");
        builder.append(preference);
        builder.append(", availableRegionIds=");
        builder.append(availableRegionIds);
        builder.append(", regions=");
        builder.append(regions);
        builder.append(")");
        return builder.toString();
    }
}
