package com.valmelia.application.manager;

/**
 * An event queued for the head unit, which collects it when it polls.
 */
public final class LongPollRequest {
    public final String source;
    public final byte[] content;
    public final String contentType;

    /**
     * The long-poll route sends content as the body with contentType as MIME type; a null content
     * becomes an empty body.
     */
    public LongPollRequest(String source, byte[] content, String contentType) {
        this.source = source;
        this.content = content;
        this.contentType = contentType;
    }
}
