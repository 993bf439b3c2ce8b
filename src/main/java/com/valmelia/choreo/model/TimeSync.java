package com.valmelia.choreo.model;

/**
 * The server time, in epoch milliseconds.
 */
public final class TimeSync {
    /**
     * Filled by Gson from the "time" field; 0 when the response lacks it.
     */
    private long time;

    public long getTime() {
        return time;
    }
}
