/*
 * Maps each layer type, minus one, to a transfer mechanism: 1 means pipes, 2 means queues, and 0
 * means neither.
 */
package com.valmelia.mcs_android.layer;

final class TransferTypeMap {
    final static int[] transferTypes = new int[LayerType.values().length];

    static {
        transferTypes[LayerType.STREAM - 1] = 1;
        transferTypes[LayerType.QUEUE - 1] = 2;
    }
}
