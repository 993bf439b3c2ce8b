/*
 * Recreates ApiRequest objects from a Parcel and allocates ApiRequest arrays for Android's
 * Parcelable mechanism.
 */
package com.valmelia.net;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new ApiRequest[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new ApiRequest(parcel);
    }
}
