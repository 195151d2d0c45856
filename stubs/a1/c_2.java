// Stand-in: SafeParcelReader.ParseException (Play services safe-parcel) under R8's name.
package a1;

import android.os.Parcel;

public final class c_2 extends RuntimeException {
    public c_2(String message, Parcel parcel) {
        super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
    }
}
