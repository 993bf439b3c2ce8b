/*
 * Queues file uploads onto one background thread. init must run before getInstance or upload.
 * upload starts a new task at retry count 1, while retryPending reloads every stored pending row
 * and queues each one with its saved count. Because the executor has a single thread, tasks run
 * one at a time in the order they were submitted.
 */
package com.valmelia.upload;

import android.content.Context;
import android.database.Cursor;

import com.valmelia.db.AppStore;
import com.valmelia.hap.A;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadManager {
    static final String TAG = UploadManager.class.getSimpleName();
    private static UploadManager instance;
    Context context;
    private ExecutorService executor;
    /**
     * UploadTask deletes a file once its count exceeds this, so counts 1 to 3 are attempted and
     * counts from 4 up are discarded unsent.
     */
    static int maxRetries = 3;

    public UploadManager() {
        executor = Executors.newSingleThreadExecutor();
    }

    public synchronized static UploadManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call init first");
        }
        return instance;
    }

    // public method for initialization
    public static synchronized void init(Context context) {
        instance = new UploadManager();
        instance.context = context;
    }

    public synchronized void retryPending() {
        AppStore store = A.getInstance().dbApps;
        String table = "pendinguploads";
        String[] columns = AppStore.PENDING_COLUMNS;
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null, having = null;
        String orderBy = null;
        Cursor cursor = store.database.query(table, columns, selection, selectionArgs, groupBy,
                having, orderBy);
        ArrayList<PendingUpload> pending = new ArrayList<PendingUpload>(cursor.getCount());
        while (cursor.moveToNext()) {
            pending.add(AppStore.pendingFromCursor(cursor));
        }
        // The cursor is fully drained into the list and closed before any task is queued, so no
        // task runs while the cursor is open.
        cursor.close();
        for (PendingUpload pendingUpload : pending) {
            instance.executor.execute(new UploadTask(this, pendingUpload.fileName, pendingUpload.url, pendingUpload.retryCount));
        }
    }

    public synchronized void upload(String fileName, String url) {
        if (instance == null) {
            throw new IllegalStateException("Call init first");
        }
        instance.executor.execute(new UploadTask(this, fileName, url, 1));
    }

}
