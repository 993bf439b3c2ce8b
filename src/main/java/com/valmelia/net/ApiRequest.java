package com.valmelia.net;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An HTTP request to the backend. Requests built from a body carry the Auth-Token and Mip-Id headers,
 * whose values ApiClient fills in from the stored login when it sends them.
 */
public class ApiRequest implements Parcelable
{
	public final URL url;
	public final String method;
	public final List<Header> headers;
	public final byte[] body;

	public static final Parcelable.Creator CREATOR = new ParcelCreator();

	public ApiRequest(URL url, String body)
	{
		this(url, body, Header.CONTENT_TYPE_JSON);
	}

	public ApiRequest(URL url, String body, Header contentType)
	{
		// No body means GET, a body means POST; the header list starts empty, as contentType here
		// is null.
		this(url, body == null ? "GET" : "POST", null, body == null ? null : body.getBytes());
		headers.add(contentType);
		headers.add(new Header("Auth-Token", ""));
		headers.add(new Header("Mip-Id", ""));
	}

	/**
	 * A GET with exactly the given headers; no Content-Type or token headers are added.
	 */
	public ApiRequest(URL url, List<Header> headers)
	{
		this(url, "GET", null, null);
		this.headers.addAll(headers);
	}

	public ApiRequest(URL url, String method, String contentType, byte[] content)
	{
		this.url = url;
		this.method = method;
		this.headers = new ArrayList<Header>();
		// A null contentType adds no Content-Type header.
		if (contentType != null) {
			headers.add(new Header("Content-Type", contentType));
		}
		this.body = content;
	}

	ApiRequest(Parcel in)
	{
		// Reads back in the order writeToParcel writes.
		this.url = UrlBuilder.toUrl(in.readString());
		this.method = in.readString();
		this.headers = new ArrayList<Header>();
		in.readTypedList(headers, Header.CREATOR);
		// createByteArray gives null for a null array written by writeByteArray, so a bodiless
		// request stays bodiless.
		this.body = in.createByteArray();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Written in the order the Parcel constructor reads them back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(url.toString());
		dest.writeString(method);
		dest.writeTypedList(headers);
		dest.writeByteArray(body);
	}
}
