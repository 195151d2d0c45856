/*
 * Holds a single region choice, where a null regionId stands for automatic selection. equals and
 * hashCode depend only on regionId. getDisplayName maps the id to a label through
 * HaloRegionPolicy.regionOptions.
 */
package app.halo;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import q3.a_2;

public final class HaloRegionPreference {
    public final String regionId;

    public HaloRegionPreference(String regionId) {
        this.regionId = regionId;
    }

    /**
     * Searches regionOptions in order and takes the first entry whose preference id equals this
     * one. A null id matches the automatic entry. An id missing from the list, such as "fr-par",
     * yields "Other region", and so does a matching entry whose label is null.
     */
    public final String getDisplayName() {
        Object match = null;
        Iterator it = HaloRegionPolicy.regionOptions.iterator();

        // Find the predefined option whose preference has the same region id
        while (it.hasNext()) {
            Object element = it.next();
            boolean matches = true;

            if (!Intrinsics.areEqual(((HaloRegionPreference) ((a_2) element).c).regionId, regionId)) {
                matches = false;
            }

            if (matches) {
                match = element;
                break;
            }
        }

        a_2 option = (a_2) match;
        if (option == null) {
            return "Other region";
        }

        String name = (String) option.d;
        return name != null ? name : "Other region";
    }

    public final String getRegionId() {
        return this.regionId;
    }

    @Override
    public final boolean equals(Object other) {
        boolean same = true;

        if (this != other) {
            if (!(other instanceof HaloRegionPreference)) {
                return false;
            }

            if (!Intrinsics.areEqual(this.regionId, ((HaloRegionPreference) other).regionId)) {
                same = false;
            }
        }

        return same;
    }

    @Override
    public final int hashCode() {
        // A null id hashes to 0, which matches equals treating two null ids as equal.
        return this.regionId == null ? 0 : this.regionId.hashCode();
    }

    @Override
    public final String toString() {
        return androidx.activity.f_2.k("HaloRegionPreference(regionId=", this.regionId, ")");
    }
}
