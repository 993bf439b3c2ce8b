package com.valmelia.http;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class ResponseFactory {
    private ResponseFactory() {
    }

    /**
     * A fixed-length response, encoded as NanoHTTPD encodes text (the mime type's charset, else
     * UTF-8); a null text gives an empty body.
     */
    public static HttpResponse newResponse(Status status, String mimeType, String text) {
        NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(status, mimeType, text);
        // newFixedLengthResponse backs a text body with a ByteArrayInputStream, so the cast holds
        // and available() is the encoded length.
        ByteArrayInputStream data = (ByteArrayInputStream) response.getData();
        // Example: "é" in UTF-8 gives 2 bytes, not the text's length 1.
        return new HttpResponse(status, response.getMimeType(), data, data.available());
    }

    /**
     * A fixed-length response of totalBytes bytes read from data.
     */
    public static HttpResponse newResponse(Status status, String mimeType, InputStream data, long totalBytes) {
        return new HttpResponse(status, mimeType, data, totalBytes);
    }
}
