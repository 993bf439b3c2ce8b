/*
 * Immutable HTTP header name and value that can pass through an Android Parcel, with shared
 * constants for common Content-Type and Content-Encoding values. HeaderCreator rebuilds instances
 * through the package-private Parcel constructor.
 */
package com.valmelia.net;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * HTTP header class
 * 
 */
public class Header implements Parcelable
{
	public final String name;
	public final String value;

	public static final Header CONTENT_TYPE_JSON = new Header("Content-Type", "application/json");
	public static final Header CONTENT_TYPE_OCTET_STREAM = new Header("Content-Type", "application/octet-stream");
	public static final Header CONTENT_TYPE_TEXT = new Header("Content-Type", "text/plain");
	public static final Header CONTENT_ENCODING_GZIP = new Header("Content-Encoding", "gzip");

	public static final Parcelable.Creator<Header> CREATOR = new HeaderCreator();

	public Header(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The name is written before the value, and the Parcel constructor must read them in that
		// same order.
		dest.writeString(name);
		dest.writeString(value);
	}

	Header(Parcel in)
	{
		this.name = in.readString();
		this.value = in.readString();
	}

	@Override
	public String toString()
	{
		// Formats as name:value with no space, e.g. Content-Type:application/json.
		return this.name + ":" + this.value;
	}
}
