/*
 * Makes one upload attempt for a file in the app's files directory. Over the retry limit it
 * deletes the file; offline it records the file as pending; online it PUTs the bytes and, on a 2xx
 * reply, deletes both the file and its pending row. Any other reply records the file as pending
 * again.
 */
package com.valmelia.upload;

import com.valmelia.hap.A;
import com.valmelia.net.ApiClient;
import com.valmelia.net.ApiRequest;
import com.valmelia.net.Header;
import com.valmelia.net.NetResponse;
import com.valmelia.io.FileStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;

final class UploadTask implements Runnable {
    String fileName;
    String url;
    int retryCount;
    final UploadManager manager;

    UploadTask(UploadManager uploadManager, String _fileName, String _url, int _retryCount) {
        manager = uploadManager;
        fileName = _fileName;
        url = _url;
        retryCount = _retryCount;
    }

    @Override
    public final void run() {
        // A missing file or a malformed URL ends the attempt without any pending record being
        // written.
        try {
            // With maxRetries at 3, a task carrying count 4 removes the file without sending it.
            if (retryCount > UploadManager.maxRetries) {
                manager.context.deleteFile(fileName);
            } else {
                File appFile = new File(manager.context.getFilesDir() + "/" + fileName);
                byte[] content = FileStore.readStreamBytes(new FileInputStream(appFile));
                // A null or empty read leaves no pending record and sends no request.
                if (content != null && content.length > 0) {
                    if (!A.isOnline()) {
                        A.getInstance().dbApps.recordPendingUpload(fileName, url, "networkunavailable");
                    } else {
                        try {
                            ApiRequest request = new ApiRequest(new URL(url), "PUT", "application/json", content);
                            // The file bytes go out unchanged under a gzip content-encoding
                            // header.
                            request.headers.add(Header.CONTENT_ENCODING_GZIP);
                            NetResponse response = ApiClient.execute(request, null);
                            // Integer division groups status codes: 204 / 100 = 2 counts as
                            // success, while 404 / 100 = 4 does not.
                            if (response.code / 100 == 2) { // got 2xx response
                                manager.context.deleteFile(fileName);
                                A.getInstance().dbApps.database.delete("pendinguploads", "filename= ?", new String[]{fileName});
                            } else {
                                A.getInstance().dbApps.recordPendingUpload(fileName, url, "Unknown error");
                            }
                        } catch (MalformedURLException e) {
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
        }
    }
}
