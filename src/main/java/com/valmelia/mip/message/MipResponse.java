/*
 * Reply message carrying a status code, reason phrase and sequence number, plus an optional
 * responseHandler object that only toString shows. The factories build JSON-typed 200 and 503
 * replies with an error-shaped body, or a 200 reply with caller-chosen type and bytes; toJson
 * serializes the reply.
 */
package com.valmelia.mip.message;

import android.util.Base64;

import com.valmelia.messaging.ResponseCodes;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MipResponse extends MipMessage
{
	public static final String TAG = MipResponse.class.getSimpleName();

	public final int code;
	public final String phrase;
	public final int sequenceNumber;
	public final JSONObject responseHandler;

	public MipResponse(int sequenceNumber, int code, String phrase, Map<String, Object> headers, JSONObject responseHandler,
			byte[] content)
	{
		super(headers, content);

		this.sequenceNumber = sequenceNumber;
		this.code = code;
		this.phrase = phrase;
		this.responseHandler = responseHandler;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("sequenceNumber=").append(sequenceNumber);
		sb.append(" code=").append(code);
		sb.append(" Phrase=").append(phrase);

		if (responseHandler != null)
			sb.append(" responseHandler=").append(responseHandler.toString());

		sb.append(" ").append(super.toString());

		return sb.toString();
	}

	public final String toJson()
	{
		JSONObject json = new JSONObject();
		try
		{

			// sequenceNumber is emitted under the key requestNumber, whereas MipRequest.toJson
			// emits its own under sequenceNumber.
			json.put("requestNumber", sequenceNumber);
			json.put("code", code);
			json.put("reason", phrase);

			// Binary bodies travel as unwrapped Base64, flagged with Content-Transfer-Encoding so the
			// receiver decodes them.
			JSONObject headers = new JSONObject(this.headers);

			// Unlike MipRequest.toJson, no Content-Length header is added here.
			if (hasBinaryContent())
			{
				json.put("content", Base64.encodeToString(content, Base64.NO_WRAP));
				headers.put("Content-Transfer-Encoding", "base64");
			}
			else if (isJsonContent())
			{
				// An unparsable JSON body throws, leaving requestNumber, code and reason but no
				// content or headers in the output.
				json.put("content", new JSONObject(new String(content)));
			}
			else
				json.put("content", new String(content));

			json.put("headers", headers);
		}
		catch (JSONException e)
		{
			// the fields written so far are kept
		}
		return json.toString();
	}
	
	public static MipResponse ok(int sequenceNumber)
	{
		// Status 200 with JSON content type, and a body of the form
		// {"error":{"code":150000,"description":...}} built by errorBody.
		return new MipResponse(
				sequenceNumber, 
				200, 
				ResponseCodes.OK_REASON, 
				MessageUtils.jsonContentTypeHeaders(),
				null,
				MessageUtils.errorBody(150000));
	}
	
	public static MipResponse error(int sequenceNumber, int errorCode)
	{
		// Every error reply uses status 503; errorCode only picks the code and description inside
		// the body, with the description Unknown when ERRORS has no entry for it.
		return new MipResponse(
				sequenceNumber, 
				503, 
				ResponseCodes.SERVICE_UNAVAILABLE_REASON, 
				MessageUtils.jsonContentTypeHeaders(),
				null,
				MessageUtils.errorBody(errorCode));
	}
	
	public static MipResponse withContent(int sequenceNumber, String type, byte[] content)
	{
		// type becomes the Content-Type header, which then decides how toJson encodes the bytes,
		// e.g. image/png goes out as Base64.
		return new MipResponse(
				sequenceNumber, 
				200, 
				ResponseCodes.OK_REASON, 
				MessageUtils.contentTypeHeaders(type),
				null,
				content);
	}
}
