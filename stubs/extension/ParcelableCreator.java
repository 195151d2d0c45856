// Stand-in: the merged SafeParcelable Parcelable.Creator (androidx.activity.result.a_2) under a second invented name.
package extension;

import androidx.activity.result.a_2;

public final class ParcelableCreator extends a_2 {
    public ParcelableCreator(int kind) {
        super(kind);
    }
}
