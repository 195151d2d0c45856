/*
 * A stateless parcelable marker: every instance equals every other, all share one constant hash,
 * and each serializes as a single false flag in field 1.
 */
package extension;

import android.os.Parcel;
import android.os.Parcelable;

import app.halo.common.HaloSupportUtils;

import parcel.ParcelableBase;

import java.util.Arrays;

public final class DevicePublicKeyExtension extends ParcelableBase {
    public static final Parcelable.Creator<DevicePublicKeyExtension> CREATOR = new ParcelableCreator(25);

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof DevicePublicKeyExtension)) {
            return false;
        }
        // No field is compared, so any two instances are equal, which matches the constant hash
        // below.
        return true;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{Boolean.FALSE});
    }

    @Override
    public final String toString() {
        return "DevicePublicKeyExtension{devicePublicKey=false}";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int i2 = HaloSupportUtils.beginObjectHeader(parcel, 20293);
        HaloSupportUtils.writeShortHeader(parcel, 1, 4);
        // Always writes 0, the same false that toString reports.
        parcel.writeInt(0);
        HaloSupportUtils.finishObjectHeader(parcel, i2);
    }
}
