// Stand-in: the Parcelable.Creator class R8 merged for several SafeParcelable types; the kind picks the type.
package androidx.activity.result;

import android.os.Parcel;
import android.os.Parcelable;

import app.emoji.HaloUtils;

import extension.BooleanExtension;
import extension.DevicePublicKeyExtension;
import extension.ListExtension;

public class a_2 implements Parcelable.Creator {
    /** 20 = BooleanExtension, 24 = ListExtension, 25 = DevicePublicKeyExtension. */
    public final int a;

    public a_2(int kind) {
        this.a = kind;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        if (a == 24) {
            // Its items are written with their own creator, and that item type is not in this build.
            throw new UnsupportedOperationException("ListExtension items cannot be read: their type is not in this build");
        }
        if (a != 20 && a != 25) {
            throw new IllegalArgumentException("Unknown creator kind " + a);
        }
        int end = HaloUtils.readObjectHeader(parcel);
        boolean value = false;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // Field 1 is the only field; 25 has it fixed to false, so it is read and dropped.
            if ((char) header == 1) {
                value = HaloUtils.readBoolean(parcel, header);
            } else {
                HaloUtils.skipField(parcel, header);
            }
        }
        HaloUtils.checkNoOverread(parcel, end);
        return a == 20 ? new BooleanExtension(value) : new DevicePublicKeyExtension();
    }

    @Override
    public Object[] newArray(int size) {
        switch (a) {
            case 20:
                return new BooleanExtension[size];
            case 24:
                return new ListExtension[size];
            case 25:
                return new DevicePublicKeyExtension[size];
            default:
                throw new IllegalArgumentException("Unknown creator kind " + a);
        }
    }
}
