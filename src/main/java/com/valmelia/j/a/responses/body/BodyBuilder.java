/*
 * Base for response body builders. A subclass's prepare fills body and headers and returns true on
 * success; getBody and getHeaders then return those same objects, not copies. Header names are
 * case-insensitive.
 */
package com.valmelia.j.a.responses.body;

import java.util.Map;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.json.JSONObject;

public abstract class BodyBuilder {
    protected Map<String, Object> headers = new CaseInsensitiveMap<String, Object>();
    protected byte[] body = null;

    public final byte[] getBody() {
        return body;
    }

    public final Map<String, Object> getHeaders() {
        return headers;
    }

    public abstract boolean prepare(JSONObject parameters);
}
