// Stand-in: com.google.android.gms.common.api.Status (safe-parcel fields 1 code, 2 message, 3 resolution; others skipped).
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import app.emoji.HaloUtils;
import app.halo.common.HaloSupportUtils;

import parcel.ParcelableBase;

public final class Status extends ParcelableBase {
    public final int statusCode;
    public final String statusMessage;
    public final PendingIntent pendingIntent;

    public Status(int statusCode, String statusMessage, PendingIntent pendingIntent) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.pendingIntent = pendingIntent;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean hasResolution() {
        return pendingIntent != null;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = HaloSupportUtils.beginObjectHeader(parcel, 20293);
        HaloSupportUtils.writeIntegerField(parcel, 1, statusCode);
        HaloSupportUtils.writeStringField(parcel, 2, statusMessage);
        HaloSupportUtils.writeParcelableField(parcel, 3, pendingIntent, flags);
        HaloSupportUtils.finishObjectHeader(parcel, start);
    }

    public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel parcel) {
            int end = HaloUtils.readObjectHeader(parcel);
            int statusCode = 0;
            String statusMessage = null;
            PendingIntent pendingIntent = null;
            while (parcel.dataPosition() < end) {
                int header = parcel.readInt();
                switch ((char) header) {
                    case 1:
                        statusCode = HaloUtils.readIntField(parcel, header);
                        break;
                    case 2:
                        statusMessage = HaloUtils.readStringField(parcel, header);
                        break;
                    case 3:
                        pendingIntent = (PendingIntent) HaloUtils.readParcelableField(parcel, header, PendingIntent.CREATOR);
                        break;
                    default:
                        HaloUtils.skipField(parcel, header);
                        break;
                }
            }
            HaloUtils.checkNoOverread(parcel, end);
            return new Status(statusCode, statusMessage, pendingIntent);
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };
}
