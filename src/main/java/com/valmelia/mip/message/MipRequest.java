/*
 * Outgoing request message that adds method, path, query parameters and a sequence number to the
 * base message. post wraps a type and data in a JSON envelope, and toJson serializes the request,
 * encoding the body by the content classification inherited from the base class.
 */
package com.valmelia.mip.message;

import android.util.Base64;

import com.valmelia.hap.A;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Class for handling MIP requests.
 * 
 */
public class MipRequest extends MipMessage
{
	private static final String TAG = MipRequest.class.getSimpleName();


	public final int sequenceNumber;
	public final int requestNumber;
	public final String method;
	public final String path;
	public final Map<String, String> queryParams;

	public MipRequest(int requestNumber, String method, String path,
			Map<String, String> queryParams, Map<String, Object> headers,
			byte[] content)
	{
		super(headers, content);

		// Each constructor call takes a fresh value through getAndIncrement, whatever
		// requestNumber the caller passes.
		this.sequenceNumber = A.getInstance().seqNumManager.counter.getAndIncrement();
		this.queryParams = queryParams;
		this.requestNumber = requestNumber;
		this.method = method;
		this.path = path;

		
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("path=").append(path).append(" method=").append(method).append(" sequenceNumber=").append(sequenceNumber).append(" requestNumber=").append(requestNumber)
				.append(" ").append(super.toString());
		return sb.toString();
	}

	/**
	 * Creates a POST MipRequest whose JSON content holds the given type and data
	 * 
	 * @param path
	 *            Request path
	 * @param type
	 *            Type of the message
	 * @param data
	 *            Content of the message
	 * @return POST request with JSON content
	 * @throws JSONException
	 */
	public static MipRequest post(String path, String type, JSONObject data) throws JSONException
	{
		JSONObject body = new JSONObject();
		body.put("type", type);
		body.put("data", data);
		
		// requestNumber is 0 and queryParams null; the body is the envelope as default-charset
		// bytes, e.g. {"type":"t","data":{...}}.
		return new MipRequest(0, "POST", path, null, MessageUtils.jsonContentTypeHeaders(), body.toString().getBytes());
	}

	public final String toJson()
	{
		JSONObject json = new JSONObject();
		try
		{
			JSONObject headers = new JSONObject();

			json.put("sequenceNumber", sequenceNumber);
			json.put("path", path);
			json.put("method", method);

			if (this.headers != null)
			{
				for (Map.Entry<String, Object> e : this.headers.entrySet())
					headers.put(e.getKey(), e.getValue());

			}

			if (content != null)
			{
				if (hasBinaryContent())
				{
					json.put("content", Base64.encodeToString(content, Base64.NO_WRAP));
					// The flag goes into the copied header object, not into this.headers.
					headers.put("Content-Transfer-Encoding", "base64");
				}
				else if (isJsonContent())
				{
					// JSON bodies are nested as objects; invalid JSON throws, so content and
					// headers are left out while sequenceNumber, path and method remain.
					json.put("content", new JSONObject(new String(content)));
				}
				else
					json.put("content", new String(content));
				
				// Content-Length is the character length of the content as read back as a string,
				// e.g. 8 for the Base64 form of 6 bytes, not the raw byte count.
				headers.put("Content-Length", json.getString("content").length());
			}
			
			// Headers are attached last so the entries added above are included.
			json.put("headers", headers);
		}
		catch (JSONException e)
		{
			// the fields written so far are kept
		}
		return json.toString();
	}
}
