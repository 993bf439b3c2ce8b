package com.valmelia.j.a.responses.body;

import java.util.Map;

import org.a.a.b.b.k;
import org.json.JSONObject;

public abstract class BodyBuilder {
    protected Map<String, Object> headers = new k<String, Object>();
    protected byte[] body = null;

    public final byte[] getBody() {
        return body;
    }

    public final Map<String, Object> getHeaders() {
        return headers;
    }

    public abstract boolean prepare(JSONObject parameters);
}
