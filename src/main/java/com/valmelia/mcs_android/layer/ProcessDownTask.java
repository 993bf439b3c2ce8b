/*
 * Binds a layer's processDown to a LayerTask, which AbstractLayer starts on attach and stops in
 * stopTasks.
 */
package com.valmelia.mcs_android.layer;

import com.valmelia.mcs_android.util.LayerTask;

final class ProcessDownTask extends LayerTask {

    final AbstractLayer layer;

    ProcessDownTask(AbstractLayer layer) {
        super();
        this.layer = layer;
    }

    @Override
    public final void doWork() throws LayerException {
        layer.processDown();
    }
}
