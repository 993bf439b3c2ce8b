/*
 * Holds one stored pending upload; retryPending reads its package-visible fileName, url and
 * retryCount to queue the file again.
 */
package com.valmelia.upload;

public final class PendingUpload {
    final String fileName;
    final String url;
    public final int retryCount;
    private final String reason;

    public PendingUpload(String fileName, String url, String reason, int retryCount) {
        this.fileName = fileName;
        this.url = url;
        this.reason = reason;
        this.retryCount = retryCount;
    }
}
