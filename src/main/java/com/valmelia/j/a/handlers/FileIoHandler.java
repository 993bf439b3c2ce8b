/*
 * Carries out the file operation named in a JSON body with name, action and data fields: create,
 * isEmpty, write, put (compress, then upload) or delete. Each handled action answers with a 200
 * whose JSON body holds an error code, 150000 on success and 150001 on failure, plus a data object
 * for isEmpty and write. A body that is not JSON, or an action that matches none of these, yields
 * an error reply with 172004. All replies go out as notifications through hmiAppManager.
 */
package com.valmelia.j.a.handlers;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.valmelia.upload.UploadManager;
import com.valmelia.hap.A;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.messaging.ResponseCodes;
import com.valmelia.io.FileStore;
import com.valmelia.mip.message.MessageUtils;
import com.valmelia.mip.message.MipResponse;
import com.valmelia.net.JsonReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Handler} for processing file I/O requests.
 * 
 */
public class FileIoHandler extends Handler {

    /** Tag used for logging. */
    private static final String TAG = FileIoHandler.class.getSimpleName();

    /** File store object. */
    private FileStore fileStore = null;

    /**
     * The FileStore is built once from the given context and serves every request this handler
     * processes.
     */
    public FileIoHandler(Context context) {
        fileStore = new FileStore(context);
    }

    @Override
    public void handleMessage(Message msg) {

        final PendingRequest message = (PendingRequest) msg.obj;

        JSONObject json = null;

        try {
            json = new JSONObject(new String(message.request.content));
        } catch (JSONException ex) {
            MipResponse mipMessage =
                    MipResponse.error(message.request.requestNumber, 172004);
            A.getInstance().hmiAppManager.sendNotification(mipMessage.toJson());
            return;
        }

        // Missing fields default to empty strings, so the later checks and calls see "" rather
        // than null.
        String fileName = JsonReader.getString(json, "name", "");
        String action = JsonReader.getString(json, "action", "");
        String uri = JsonReader.getString(json, "data", "");

        JSONObject jsonResponse = null;

        try {
            // Every name must pass FileControlHandler.isRelativeName before any action runs; a
            // name that fails gets 150001 and no file is touched.
            if (!FileControlHandler.isRelativeName(fileName)) {
                jsonResponse = MessageUtils.addError(new JSONObject(), 150001);
            } else if (action.equalsIgnoreCase("create")) {
                boolean created = fileStore.createFile(fileName);
                jsonResponse =
                        MessageUtils.addError(new JSONObject(), (created ? 150000
                                : 150001));
            } else if (action.equalsIgnoreCase("isEmpty")) {
                JSONObject data = new JSONObject();
                data.put("isEmpty", fileStore.isFileEmpty(fileName));
                jsonResponse = new JSONObject();
                jsonResponse.put("data", data);
                jsonResponse = MessageUtils.addError(jsonResponse, 150000);
            } else if (action.equalsIgnoreCase("write")) {
                // For write, the text of the data field is written as the file's bytes, and the
                // reported size is read back afterwards whether or not the write succeeded.
                boolean ok = fileStore.writeFile(fileName, uri.getBytes());
                long size = fileStore.getFileSize(fileName);
                JSONObject data = new JSONObject();
                data.put("fileSize", size);
                jsonResponse = new JSONObject();
                jsonResponse.put("data", data);
                jsonResponse =
                        MessageUtils.addError(jsonResponse, (ok ? 150000
                                : 150001));
            } else if (action.equalsIgnoreCase("put")) {
                // put needs both a name and a destination in data; when either is empty, or
                // compression returns an empty id, no upload starts but the reply still carries
                // 150000.
                if (fileName != null && !fileName.isEmpty() && uri != null && !uri.isEmpty()) {
                    String resultId = fileStore.compressFile(fileName);
                    if (!resultId.isEmpty()) {
                        UploadManager.getInstance().upload(resultId, uri);
                    }
                }
                jsonResponse = MessageUtils.addError(new JSONObject(), 150000);
            } else if (action.equalsIgnoreCase("delete")) {
                // Deletion goes through A.deleteFile rather than through this handler's FileStore.
                boolean deleted = A.getInstance().deleteFile(fileName);
                jsonResponse = MessageUtils.addError(new JSONObject(), (deleted ? 150000 : 150001));
            }

            // jsonResponse is still null only when no action matched, and that case becomes a
            // 172004 error.
            MipResponse mipMessage =
                    jsonResponse != null ? new MipResponse(message.request.requestNumber, 200,
                            ResponseCodes.OK_REASON, MessageUtils.jsonContentTypeHeaders(), null,
                            jsonResponse.toString().getBytes()) : MipResponse.error(
                            message.request.requestNumber, 172004);
            A.getInstance().hmiAppManager.sendNotification(mipMessage.toJson());

        } catch (JSONException ex) {
            // A JSONException while building a reply body is answered with 150001.
            MipResponse mipMessage =
                    MipResponse.error(message.request.requestNumber, 150001);
            A.getInstance().hmiAppManager.sendNotification(mipMessage.toJson());
        }
    }

}
