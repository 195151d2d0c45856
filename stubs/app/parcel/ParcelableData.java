// Stand-in: com.google.android.gms.common.internal.safeparcel.SafeParcelable under an invented name.
package app.parcel;

import android.os.Parcelable;

public interface ParcelableData extends Parcelable {
}
