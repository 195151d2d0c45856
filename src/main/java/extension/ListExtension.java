/*
 * Wraps a list of parcelable items and compares two wrappers as sets, ignoring order and
 * duplicates, then writes the list to a parcel as field 1.
 */
package extension;

import android.os.Parcel;
import android.os.Parcelable;

import app.halo.common.HaloSupportUtils;

import parcel.ParcelableBase;

import validation.Validation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public final class ListExtension extends ParcelableBase {
    public static final Parcelable.Creator<ListExtension> CREATOR = new ParcelableCreator(24);
    public final List items;

    public ListExtension(ArrayList arrayList) {
        // A null list is rejected here, so items is non-null in equals and hashCode.
        Validation.checkNotNull(arrayList);
        this.items = arrayList;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof ListExtension)) {
            return false;
        }
        List list = this.items;
        List list2 = ((ListExtension) obj).items;
        // This is mutual containment, so [a, a, b] equals [b, a] because each list contains every
        // element of the other.
        return list.containsAll(list2) && list2.containsAll(list);
    }

    @Override
    public final int hashCode() {
        // Hashing a HashSet copy keeps the hash consistent with equals, since both lists above
        // give the set {a, b}.
        return Arrays.hashCode(new Object[]{new HashSet(this.items)});
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int i2 = HaloSupportUtils.beginObjectHeader(parcel, 20293);
        HaloSupportUtils.writeParcelableListField(parcel, 1, this.items);
        HaloSupportUtils.finishObjectHeader(parcel, i2);
    }
}
