/*
 * Deletes the key entry stored under the uuid given in a JSON body and then saves the key store.
 * It answers 400 for a missing uuid, 200 when both steps succeed and 500 otherwise.
 */
package com.valmelia.server.handler;

import com.valmelia.http.HttpRequest;
import com.valmelia.http.HttpResponse;
import com.valmelia.http.HttpSession;
import com.valmelia.http.ResponseFactory;
import com.valmelia.http.Status;
import com.valmelia.connection.ClientKeyManager;
import com.valmelia.server.model.UuidHolder;
import com.google.gson.Gson;

public class CertificateDeleteHandler extends BaseHandler {
    @Override
    public final HttpResponse post(HttpRequest request, HttpSession session, Gson gson) {
        HttpResponse response;
        UuidHolder uuidHolder = gson.fromJson(extractJsonBody(session), UuidHolder.class);
        if (uuidHolder == null || uuidHolder.uuid == null) {
            response = ResponseFactory.newResponse(Status.BAD_REQUEST, "text/plain", "BAD REQUEST ERROR: Invalid content");
        } else {
            // The && short-circuits: save runs only after deleteEntry succeeds, so a failed delete
            // leaves the store unsaved and gives 500.
            boolean deleted = ClientKeyManager.getInstance().getKeyStoreManager().deleteEntry(uuidHolder.uuid)
                    && ClientKeyManager.getInstance().getKeyStoreManager().save();
            response = ResponseFactory.newResponse(deleted ? Status.OK : Status.INTERNAL_ERROR, "", "");
        }
        return response;
    }
}
