/*
 * Serves the certificate revocation list as JSON. It uses CrlManager's loadCrl when the CRL file
 * exists and fetchCrl when the file is absent or the client asks for no-cache; a null payload
 * gives 500.
 */
package com.valmelia.server.handler;

import com.valmelia.http.HttpRequest;
import com.valmelia.http.HttpResponse;
import com.valmelia.http.HttpSession;
import com.valmelia.http.ResponseFactory;
import com.valmelia.http.Status;
import com.valmelia.connection.CrlManager;

import java.io.File;

public class CrlHandler extends BaseHandler {
    @Override
    public final HttpResponse get(HttpRequest request, HttpSession session) {
        int index=0;
        String responsePayload = null;
        CrlManager crlManager = request.getComponent(index++, CrlManager.class);

        String cacheControl = session.getHeaders().get("cache-control");
        // The whole header must equal no-cache, in any case: No-Cache forces a fetch, but
        // no-cache, max-age=0 does not.
        boolean flush = cacheControl != null && cacheControl.equalsIgnoreCase("no-cache");
        File crlFile = new File(crlManager.context.getFilesDir() + "/certificateRevocationList");
        responsePayload = (crlFile.exists() && !flush) ? crlManager.loadCrl() : crlManager.fetchCrl();
        return responsePayload != null ? ResponseFactory.newResponse(Status.OK, "application/json", responsePayload) : ResponseFactory.newResponse(Status.INTERNAL_ERROR, null, null);
    }
}
