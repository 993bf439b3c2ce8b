/*
 * Base for stacked layers. Each layer owns an upward-facing transfer, either a pipe pair or two
 * queues depending on its type. On attach it takes over the lower layer's transfer, registers as
 * that layer's listener and starts up and down tasks that call processUp and processDown. Closing
 * spreads through the stack: close runs onClose once, and destroy stops the tasks, closes the
 * upper layers through onLowerClosed, then closes the lower layer.
 */
package com.valmelia.mcs_android.layer;

import com.valmelia.mcs_android.util.IpPacket;
import com.valmelia.mcs_android.util.LayerTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Base implementation of a layer that moves data up and down on its own tasks.
 */
public abstract class AbstractLayer implements Layer, LayerListener {
    public static final String TAG = AbstractLayer.class.getSimpleName();
    /**
     * Shared by all layers and used only to number task names. It wraps to 0 at Integer.MAX_VALUE.
     */
    private static int layerCount = 0;
    private String name = null;
    private ConcurrentLinkedQueue<LayerListener> listeners = new ConcurrentLinkedQueue<>();
    /**
     * Set only after a successful attach and cleared by the first close. It blocks a second attach
     * while the layer is open.
     */
    public boolean open = false;
    private PipedInputStream upInput = null;
    private PipedOutputStream upOutput = null;
    private LayerTask upTask;
    private LayerTask downTask;
    public Layer lowerLayer = null;
    public PipedOutputStream downOutput = null;
    public PipedInputStream downInput = null;
    public BlockingQueue<IpPacket> inQueue = null;
    public BlockingQueue<IpPacket> outQueue = null;
    public InputStream lowerInput = null;
    public OutputStream lowerOutput = null;
    public BlockingQueue<IpPacket> lowerInQueue = null;
    public BlockingQueue<IpPacket> lowerOutQueue = null;
    /**
     * When false, close runs only onClose, leaving the tasks running and neighbouring layers
     * untouched.
     */
    public boolean destroyOnClose = true;
    protected boolean destroyed = false;

    private AbstractLayer() throws Exception {
    }

    public AbstractLayer(String nm) throws Exception {
        if (nm == null || nm == "") {
            throw new LayerException("A thread name must be supplied to the constructor.");
        }
        name = nm;
        upTask = new ProcessUpTask(this);
        downTask = new ProcessDownTask(this);
        try {
            // getLayerType runs here, during superclass construction, so an override must not
            // depend on the subclass's own fields. BtLayer's STREAM maps to 1, which selects
            // pipes. A type with no map entry reads 0 and gets neither pipes nor queues.
            switch (TransferTypeMap.transferTypes[getLayerType() - 1]) {
                case 1:
                    downOutput = new PipedOutputStream();
                    downInput = new PipedInputStream();
                    // Bytes this layer writes to downOutput come out of upInput for the upper
                    // layer. Bytes the upper layer writes to upOutput come out of downInput here.
                    upInput = new PipedInputStream(downOutput);
                    upOutput = new PipedOutputStream(downInput);
                    break;

                case 2:
                    // Upper layers read outQueue and write inQueue, as attach shows.
                    inQueue = new LinkedBlockingQueue<IpPacket>();
                    outQueue = new LinkedBlockingQueue<IpPacket>();
                    break;
            }
        } catch (Exception ex) {
            throw new LayerException("Could not initialize upward-facing data transfer mechanism.", ex);
        }
    }

    @Override
    public int getLayerType() {
        return LayerType.DEFAULT;
    }


    @Override
    public PipedOutputStream getPipeOutput() {
        return upOutput;
    }


    @Override
    public PipedInputStream getPipeInput() {
        return upInput;
    }


    @Override
    public final BlockingQueue<IpPacket> getOutQueue() {
        return outQueue;
    }


    @Override
    public final BlockingQueue<IpPacket> getInQueue() {
        return inQueue;
    }


    @Override
    public final synchronized void addListener(LayerListener listener) {
        listeners.add(listener);
    }


    @Override
    public final synchronized void removeListener(LayerListener listener) {
        listeners.remove(listener);
    }


    @Override
    public final synchronized void attach(Layer lower) throws LayerException {
        if (open) {
            throw new LayerException("Layer already open");
        }

        // Clears references left by an earlier attach, so a lower type without a transfer leaves
        // none behind.
        lowerOutput = null;
        lowerInput = null;
        lowerInQueue = null;
        lowerOutQueue = null;

        lowerLayer = lower;

        if (lower != null) {
            // Registering here means the lower layer's destroy calls onLowerClosed, which closes
            // this layer too.
            lower.addListener(this);

            try {
                switch (TransferTypeMap.transferTypes[lower.getLayerType() - 1]) {
                    case 1:
                        // Writes to lowerOutput reach the lower layer's downInput, and lowerInput
                        // delivers what that layer writes to its downOutput.
                        lowerOutput = lower.getPipeOutput();
                        lowerInput = lower.getPipeInput();
                        if (lowerOutput == null || lowerInput == null) {
                            throw new LayerException("Invalid lower layer, no streams available.");
                        }
                        break;

                    case 2:
                        // The queues are deliberately crossed: this layer takes packets from the
                        // lower layer's outQueue and puts packets into its inQueue.
                        lowerInQueue = lower.getOutQueue();
                        lowerOutQueue = lower.getInQueue();
                        if (lowerInQueue == null || lowerOutQueue == null) {
                            throw new LayerException("Invalid lower layer, no queues available.");
                        }
                        break;
                }
            } catch (Exception ex) {
                throw new LayerException("Could not initialize downward-facing data transfer mechanism.", ex);
            }
        }

        // onAttach can reject the lower layer. If it throws, open stays false and no tasks start.
        onAttach(lower);
        open = true;
        layerCount++;


        if (layerCount == Integer.MAX_VALUE) {
            layerCount = 0;
        }

        // For example, if two attaches happened before, a layer named BtLayer gets tasks
        // BtLayer-Up-3 and BtLayer-Down-3.
        upTask.start(name + "-Up-" + layerCount);
        downTask.start(name + "-Down-" + layerCount);
    }


    @Override
    public final void close() {
        // Runs only once per open; a second close does nothing. The lock is not held while
        // destroying, so closing another layer never waits with this layer's lock held.
        boolean closing;
        synchronized (this) {
            closing = open;
            if (open) {
                onClose();
                open = false;
            }
        }
        if (closing && destroyOnClose) {
            destroy();
        }
    }


    /**
     * Tells upper layers first, then closes the lower layer, so closing spreads both up and down
     * the stack. Only the check is locked: the other layers are called without this layer's lock.
     */
    @Override
    public final void destroy() {
        boolean destroying;
        synchronized (this) {
            // Flips only once, so a second destroy that arrives through a neighbouring layer does
            // nothing.
            destroying = !destroyed;
            destroyed = true;
        }
        if (destroying) {
            stopTasks();

            // Each upper layer's onLowerClosed calls its close. Tracing a BtLayer error through a
            // stack of BtLayer, Slip and TCP layers: BtLayer's destroy closes Slip, Slip's destroy
            // closes TCP, and Slip then closes BtLayer, which does nothing because BtLayer is no
            // longer open.
            for (LayerListener listener : listeners) {
                listener.onLowerClosed();
            }
            lowerOutput = null;
            lowerInput = null;
            lowerInQueue = null;
            lowerOutQueue = null;

            if (lowerLayer != null) {
                // The layer unregisters before closing the lower layer, so the lower layer's
                // destroy does not call back into this layer.
                lowerLayer.removeListener(this);
                lowerLayer.close();
                lowerLayer = null;
            }

            onDestroy();
        }
    }


    @Override
    public final boolean isOpen() {
        return open;
    }


    @Override
    public final void onLowerClosed() {
        close();
    }


    /**
     * Hook that runs before open is set. Throwing LayerException here aborts the attach.
     */
    public void onAttach(Layer lower) throws LayerException {
    }


    /**
     * Hook that runs at most once per open, under this layer's lock.
     */
    public void onClose() {
    }

    /**
     * Hook that runs last in destroy, after neighbouring layers have been handled.
     */
    public void onDestroy() {
    }


    public abstract void processUp() throws LayerException;


    public abstract void processDown() throws LayerException;


    public void stopTasks() {
        // Sleeps 20 ms after asking both tasks to stop. An interrupt during the sleep is
        // swallowed.
        upTask.stop();
        downTask.stop();

        try {
            Thread.sleep(20L);
        } catch (InterruptedException ie) {
        }
    }
}
