/*
 * Holds one reply's status code, content type and raw bytes; InitTask uses code -1 for JSON
 * errors. toString prints the body as text unless the type names an image or an octet stream.
 */
package com.valmelia.net;

import java.util.Locale;

public final class NetResponse {
    public final int code;
    public final String contentType;
    public final byte[] content;

    public NetResponse(int code, String contentType, byte[] content) {
        this.code = code;
        this.contentType = contentType;
        this.content = content;
    }

    @Override
    public final String toString() {
        boolean isBinary = false;
        if (this.contentType != null) {
            // Matching ignores case: "Image/PNG" lowercases to contain "image/", so only the
            // length is printed.
            String lc = this.contentType.toLowerCase(Locale.US);
            isBinary = lc.contains("image/") || lc.contains("application/octet-stream".toLowerCase(Locale.US));
        }
        return isBinary ?
                "NetResp: code=" + this.code + " contentType=" + this.contentType + " contentLength=" + this.content.length
                : "NetResp: code=" + this.code + " contentType=" + this.contentType + " content=" + new String(this.content);
    }
}
