/*
 * Binds a layer's processUp to a LayerTask, which AbstractLayer starts on attach and stops.
 */
package com.valmelia.mcs_android.layer;

import com.valmelia.mcs_android.util.LayerTask;

final class ProcessUpTask extends LayerTask {
    final AbstractLayer layer;

    ProcessUpTask(AbstractLayer layer) {
        this.layer = layer;
    }

    @Override
    public final void doWork() throws LayerException {
        layer.processUp();
    }
}
