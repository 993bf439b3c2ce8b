/*
 * Parcelable creator that rebuilds each Header through its package-private Parcel constructor and
 * allocates typed arrays.
 */
package com.valmelia.net;

import android.os.Parcel;
import android.os.Parcelable;

final class HeaderCreator implements Parcelable.Creator<Header>
{

	@Override
	public final Header createFromParcel(Parcel source)
	{
		return new Header(source);
	}

	@Override
	public final Header[] newArray(int size)
	{
		return new Header[size];
	}

}
