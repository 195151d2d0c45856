// Stand-in: com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable under an invented name.
package parcel;

import app.parcel.ParcelableData;

public abstract class ParcelableBase implements ParcelableData {
    @Override
    public final int describeContents() {
        return 0;
    }
}
