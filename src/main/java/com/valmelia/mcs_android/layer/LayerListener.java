package com.valmelia.mcs_android.layer;

/**
 * Interface for components that need to get notified
 * when a lower layer is closed. Notification of this event
 * generally will mean some kind of cleanup is required by the
 * upper layer.
 *
 */
public abstract interface LayerListener {
    /**
     * Called when the lower layer has closed.
     */
    void onLowerClosed();
}
