/*
 * Wraps a single boolean as a parcelable value with value-based equality and hashing, and writes
 * it to a parcel as field 1 inside an object header.
 */
package extension;

import android.os.Parcel;
import android.os.Parcelable;

import app.halo.common.HaloSupportUtils;

import parcel.ParcelableBase;

import java.util.Arrays;

public final class BooleanExtension extends ParcelableBase {
    public static final Parcelable.Creator<BooleanExtension> CREATOR = new androidx.activity.result.a_2(20);
    public final boolean value;

    public BooleanExtension(boolean value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof BooleanExtension)) {
            return false;
        }
        BooleanExtension booleanExtension = (BooleanExtension) obj;
        return this.value == booleanExtension.value;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{Boolean.valueOf(this.value)});
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The returned position must be passed to finishObjectHeader after all fields are written,
        // so that the header can be closed.
        int i2 = HaloSupportUtils.beginObjectHeader(parcel, 20293);
        HaloSupportUtils.writeShortHeader(parcel, 1, 4);
        // The boolean is stored as an int: 1 for true and 0 for false.
        parcel.writeInt(this.value ? 1 : 0);
        HaloSupportUtils.finishObjectHeader(parcel, i2);
    }
}
