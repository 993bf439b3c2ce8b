package com.valmelia.connection;

import android.content.Context;

import com.valmelia.choreo.Choreo;
import com.squareup.okhttp.ResponseBody;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import retrofit.Response;

public class CrlManager {

    private static final String TAG = CrlManager.class.getSimpleName();

    /**
     * Name of the private file that holds the cached CRL.
     */
    private static final String CRL_FILE_NAME = "certificateRevocationList";

    public final Context context;

    public CrlManager(final Context context) {
        this.context = context;
    }

    /**
     * Request a Certificate Revocation List from the server.
     * @return A CRL string or null if retrieval failed.
     */
    public final String fetchCrl() {
        try {
            // Runs synchronously, so this must not be called on the main thread.
            final Response<ResponseBody> resp = Choreo.getApi().getCrl().execute();
            // A non-success response returns null without touching the cached copy.
            if (resp.isSuccess()) {
                final String crl = resp.body().string();
                // The result of saving is ignored; the fetched CRL is returned even if it could
                // not be stored.
                saveCrl(crl);
                return crl;
            }
        } catch (IOException ex) {
            // Fall-through to null.
        }
        return null;
    }

    /**
     * Stores a CRL string.
     * @param crl The CRL string.
     * @return True if the CRL string was successfully stored, false otherwise.
     */
    private boolean saveCrl(final String crl) {
        boolean result = false;
        // Deletes first so a failed write cannot leave the old CRL in place.
        context.deleteFile(CRL_FILE_NAME);
        try {
            FileOutputStream outputStream = context.openFileOutput(CRL_FILE_NAME, Context.MODE_PRIVATE);
            try {
                // Uses the platform default charset, as loadCrl does when decoding.
                outputStream.write(crl.getBytes());
            } finally {
                outputStream.close();
            }
            result = true;
        } catch (Exception ex) {
            // Fall-through to result.
        }
        return result;
    }

    /**
     * Local file access: looks for a previously loaded CRL string.
     * @return A CRL string or null if load failed.
     */
    public final String loadCrl() {
        String result = null;
        try {
            final FileInputStream inputStream = context.openFileInput(CRL_FILE_NAME);
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            StringBuffer buffer = new StringBuffer();
            byte[] chunk = new byte[1024];
            int count;
            try {
                // Reads from the raw stream, so the buffered wrapper only gets closed.
                while ((count = inputStream.read(chunk)) != -1) {
                    // Decoding each 1024-byte chunk separately can split a multi-byte character at
                    // a chunk boundary.
                    buffer.append(new String(chunk, 0, count));
                }
                result = buffer.toString();
            } finally {
                bis.close();
                inputStream.close();
            }
        } catch (Exception e) {
            // Fall-through to result.
        }
        return result;
    }
}
