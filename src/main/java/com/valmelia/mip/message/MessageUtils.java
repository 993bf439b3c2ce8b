package com.valmelia.mip.message;

import java.util.Iterator;
import java.util.Map;

import com.valmelia.messaging.ResponseCodes;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message utility class
 * 
 */
public class MessageUtils
{
	private static final String TAG = MessageUtils.class.getSimpleName();

	/**
	 * Returns a map with content type set to JSON content for JSON messages
	 * @return Map<String, Object>
	 */
	public static Map<String, Object> jsonContentTypeHeaders()
	{
		Map<String, Object> headers = new CaseInsensitiveMap<String, Object>();
		headers.put("Content-Type", "application/json");
		return headers;
	}

	/**
	 * Returns a map with content type set to {@param type}
	 * @param type Content type
	 * @return Map<String, Object>
	 */
	public static Map<String, Object> contentTypeHeaders(String type)
	{
		Map<String, Object> headers = new CaseInsensitiveMap<String, Object>();
		headers.put("Content-Type", type);
		return headers;
	}

	/**
	 * Convert a JSON object containing HTTP response headers into a
	 * Map<String, Object>
	 * 
	 * @param headersJson
	 *            JSON object containing HTTP response headers
	 * @return Map<String, Object> containing same headers, or null if a
	 *         value can't be read
	 */
	public static Map<String, Object> jsonToMap(JSONObject headersJson)
	{
		// Returns null on the first unreadable value, dropping any headers already copied.
		Map<String, Object> headers = new CaseInsensitiveMap<String, Object>();
		Iterator<String> it = headersJson.keys();
		while (it.hasNext())
		{
			String key = it.next();
			try
			{
				headers.put(key, headersJson.get(key));
			}
			catch (JSONException e)
			{
				return null;
			}
		}
		return headers;
	}

	/**
	 * Convert a map of HTTP response headers into a JSONObject 
	 * @param headers Map containing the headers
	 * @return JSONObject instance containing HTTP response headers
	 */
	public static JSONObject mapToJson(Map<String, Object> headers)
	{
		JSONObject json = new JSONObject();
		// An entry that JSONObject rejects is skipped; the rest are still copied.
		for (Map.Entry<String, Object> entry : headers.entrySet())
		{
			try
			{
				json.put(entry.getKey(), entry.getValue());
			}
			catch (JSONException e)
			{
				// the entry is skipped
			}
		}

		return json;
	}

	/**
	 * Constructs an error body in JSON format
	 * 
	 * @param responseCode
	 *            Response code to use for error body construction
	 * @return byte[] Error body in JSON format
	 */
	public static byte[] errorBody(int responseCode)
	{
		JSONObject result = new JSONObject();
		JSONObject error = new JSONObject();
		try
		{
			error.put("code", responseCode);
			error.put("description", ResponseCodes.ERRORS.get(responseCode, "Unknown"));
			result.put("error", error);
		}
		catch (JSONException e)
		{
			return null;
		}

		return result.toString().getBytes();
	}

	/**
	 * Add error code and description to a JSON object representing an error
	 * 
	 * @param jsonResponse
	 *            JSON object to add the error to
	 * @param errorCode
	 *            Error code
	 * @return JSONObject jsonResponse with error code and description contained
	 *         into the "error" JSON object
	 */
	public static JSONObject addError(JSONObject jsonResponse, int errorCode)
	{
		JSONObject error = new JSONObject();
		try
		{
			error.put("code", errorCode);
			error.put("description", ResponseCodes.ERRORS.get(errorCode, "UNKNOWN ERROR CODE"));
			jsonResponse.put("error", error);
		}
		catch (JSONException e)
		{
			return null;
		}

		return jsonResponse;
	}
}
