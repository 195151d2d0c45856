/*
 * Receives Binder calls under the FIDO2 app-callback interface descriptor and passes the result on
 * to a CompletionSource. Transaction 1 carries an optional Status and an optional PendingIntent,
 * each preceded by an int presence flag, and both go to AppUtils.setResultOrApiException together
 * with the CompletionSource given at construction. Other user codes are refused, and leftover
 * bytes in the parcel raise an exception.
 */
package fido.client;

import android.app.PendingIntent;
import android.os.BadParcelableException;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.activity.f_2;

import com.google.android.gms.common.api.Status;

import tasks.CompletionSource;

import app.vpn.AppUtils;

public final class Fido2AppCallbackStub extends Binder implements IInterface {

    public final CompletionSource callbacks;

    public Fido2AppCallbackStub(CompletionSource completionSource) {
        this.callbacks = completionSource;
        // attachInterface makes queryLocalInterface return this object for the same descriptor, so
        // callers in the same process get it directly.
        attachInterface(this, "com.google.android.gms.fido.fido2.internal.regular.IFido2AppCallbacks");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        PendingIntent pendingIntent;
        Status status;
        // Codes above the last user transaction are system calls handled by Binder itself
        if (code <= 16777215) {
            // enforceInterface throws SecurityException when the caller wrote a different
            // descriptor, so such calls never reach the parsing below.
            data.enforceInterface(getInterfaceDescriptor());
        } else if (super.onTransact(code, data, reply, flags)) {
            return true;
        }
        if (code != 1) {
            return false;
        }
        // Each presence flag is an int, and nonzero means the object follows: flags 1 then 0 give
        // a parsed Status and a null PendingIntent.
        if (data.readInt() != 0) {
            status = Status.CREATOR.createFromParcel(data);
        } else {
            status = null;
        }
        if (data.readInt() != 0) {
            pendingIntent = PendingIntent.CREATOR.createFromParcel(data);
        } else {
            pendingIntent = null;
        }
        int dataAvail = data.dataAvail();
        // Any unread byte means the caller wrote more than this code reads, so it is rejected with
        // a message giving the unread size instead of being ignored.
        if (dataAvail <= 0) {
            AppUtils.setResultOrApiException(status, pendingIntent, this.callbacks);
            return true;
        }
        throw new BadParcelableException(f_2.i(dataAvail, "Parcel data not fully consumed, unread size: "));
    }
}
