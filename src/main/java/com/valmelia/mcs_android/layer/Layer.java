package com.valmelia.mcs_android.layer;

import com.valmelia.mcs_android.util.IpPacket;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.BlockingQueue;

public abstract interface Layer {
    /**
     * Attached the layer to the lower.
     * @param lower
     * @throws LayerException
     */
    public abstract void attach(Layer lower) throws LayerException;

    /**
     * Adds a {@link LayerListener} to this layer..
     * @param listener {@link LayerListener} to add.
     */
    public abstract void addListener(LayerListener listener);

    /**
     * Removes a {@link LayerListener}  from this layer.
     * @param listener {@link LayerListener} to remove.
     */
    public abstract void removeListener(LayerListener listener);

    public abstract PipedOutputStream getPipeOutput();

    public abstract PipedInputStream getPipeInput();

    public abstract BlockingQueue<IpPacket> getOutQueue();

    public abstract BlockingQueue<IpPacket> getInQueue();

    /**
     * Returns a LayerType value; AbstractLayer uses it minus one as an index into TransferTypeMap.
     */
    public abstract int getLayerType();

    /**
     * In AbstractLayer this has an effect only while the layer is open.
     */
    public abstract void close();

    /**
     * In AbstractLayer this runs once; later calls do nothing.
     */
    public abstract void destroy();

    /**
     * True from a successful attach until close.
     */
    public abstract boolean isOpen();
}
