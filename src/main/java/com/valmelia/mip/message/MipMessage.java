/*
 * Base message holding a header map and raw body bytes, and classifying the body from the
 * Content-Type header. toString and getJsonContent use that classification to decide whether to
 * print, summarize or parse the body.
 */
package com.valmelia.mip.message;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for MipRequest and MipResponse classes
 */
public abstract class MipMessage
{

	public static final String TAG = MipMessage.class.getSimpleName();
	public final Map<String, Object> headers;
	public final byte[] content;

	public MipMessage(Map<String, Object> headers, byte[] content)
	{
		this.headers = headers;
		this.content = content;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("headers=").append(headers.toString()).append("; ");

		// NOTE we take care here to avoid dumping content from non-text
		// messages
		if (content != null)
		{
			if (hasBinaryContent())
				sb.append("contentLength=").append(content.length);
			else
				sb.append("content=").append(new String(content));
		}

		return sb.toString();
	}

	public final String getHeader(String name) throws ClassCastException
	{
		// The name is lowercased with the default locale, so the lookup finds a value only if the
		// map stores lowercase keys or compares keys case-insensitively; a non-String value throws
		// ClassCastException.
		return (String) headers.get(name.toLowerCase());
	}
	
	public final boolean getBooleanHeader(String name) throws ClassCastException
	{
		Object value = headers.get(name.toLowerCase());
		// A missing header reads as false, and a value that is not a Boolean throws
		// ClassCastException.
		return value != null ? (boolean) value : false;
	}

	public final boolean hasBinaryContent()
	{
		boolean isBinaryContent = false;
		String contentType = getHeader("Content-Type");

		if (contentType != null)
		{
			contentType = contentType.toLowerCase(Locale.US);
			// Matching is by substring, so a value such as application/zip; name=a still counts as
			// binary.
			if (contentType.contains("application/octet-stream".toLowerCase(Locale.US))
					|| contentType.contains("application/zip".toLowerCase(Locale.US)))

			{
				isBinaryContent = true;
			}
			else
			{
				contentType = getHeader("Content-Type");

				if (contentType != null)
				{
					contentType = contentType.toLowerCase(Locale.US);
					if (contentType.contains("image/gif"
							.toLowerCase(Locale.US)) || contentType
							.contains("image/jpeg"
									.toLowerCase(Locale.US)) || contentType
							.contains("image/png"
									.toLowerCase(Locale.US)))
					{
						isBinaryContent = true;
					}
				}
			}
		}
		return isBinaryContent;
	}
	
	public final boolean isJsonContent()
	{
		String contentType = getHeader("Content-Type");
		// This is an exact case-insensitive match, so application/json; charset=utf-8 is not
		// treated as JSON.
		return contentType != null ? contentType.equalsIgnoreCase("application/json") : false;
	}
	
	public final JSONObject getJsonContent()
	{
		if (isJsonContent() && content != null)
		{
			try
			{
				// Bytes decode with the platform charset, and invalid JSON falls through to null,
				// the same result as for non-JSON or empty content.
				return new JSONObject(new String(content));
			}
			catch (JSONException e)
			{
				
			}
		}
		
		return null;
	}
}
