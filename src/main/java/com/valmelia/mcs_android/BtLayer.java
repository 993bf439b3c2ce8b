package com.valmelia.mcs_android;

import android.bluetooth.BluetoothSocket;

import com.valmelia.mcs_android.layer.AbstractLayer;
import com.valmelia.mcs_android.layer.Layer;
import com.valmelia.mcs_android.layer.LayerException;
import com.valmelia.mcs_android.layer.LayerType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Bottom stream layer that moves bytes between a Bluetooth socket and the layer above through its
 * piped streams.
 */
public final class BtLayer extends AbstractLayer {

    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    /**
     * Each buffer holds one chunk of 4096 bytes, matching the read length used in processUp and
     * processDown.
     */
    private byte[] readBuffer = new byte[4096];
    private byte[] writeBuffer = new byte[4096];

    private BluetoothSocket socket;
    ClosedListener closeListener;

    public BtLayer() throws Exception {
        super("BtLayer");
    }

    /**
     * Refuses a second socket while one is held; on failure openStreams clears the socket so the
     * call can be retried.
     */
    public final synchronized void setSocket(BluetoothSocket socket) throws Exception {
        if (hasSocket()) {
            throw new LayerException("Cannot set Bluetooth socket while socket is open.");
        }
        this.socket = socket;
        openStreams();
    }

    public final synchronized boolean hasSocket() {
        return (socket != null);
    }

    @Override
    public final int getLayerType() {
        return LayerType.STREAM;
    }

    @Override
    public final void onAttach(Layer lower) throws LayerException {
        if (lower != null) {
            throw new LayerException("Lower layer not allowed for BtLayer.");
        } else if (!hasSocket()) {
            throw new LayerException("Bluetooth socket not available.");
        }
    }

    /**
     * Closes the streams before notifying, so a listener that restarts listening finds this layer
     * without a socket.
     */
    @Override
    public final void onClose() {
            closeStreams();
            if(closeListener != null){
                closeListener.onClosed();
            }
    }

    @Override
    public final void processUp() throws LayerException {
        int dataCount = 0;
        try {
            // Read some data from the lower layer.
            dataCount = inputStream.read(readBuffer, 0, 4096);
        } catch (InterruptedIOException intrpt) {
            // Ok, this just means nothing was received.
            // Allow the super class to continue processing.
            return;
        } catch (IOException ex) {
            // Some other more serious exception.
            closeOnIoError();
        }
        // A read of -1 at end of stream or 0 forwards nothing.
        if (dataCount > 0) {
            // If we received data, send it up into our connection.
            try {
                // Writes into downOutput, which is piped to the upward input, so the layer above
                // reads these bytes.
                downOutput.write(readBuffer, 0, dataCount);
                downOutput.flush();
            } catch (IOException ioe) {
                closeOnIoError();
            }
        }
    }

    @Override
    public final void processDown() throws LayerException {
        // Get some data from above that we can forward down to
        // our lower layer.
        int dataCount = 0;
        try {
            // Try to read some data from the upper layer.
            dataCount = downInput.read(writeBuffer, 0, 4096);
        } catch (InterruptedIOException intrpt) {
            // This indicates that there was no data available.
            return;
        } catch (IOException ex) {
            closeOnIoError();
        }
        if (dataCount > 0) {
            // We actually received some data so send it down.
            try {
                outputStream.write(writeBuffer, 0, dataCount);
            } catch (IOException ex) {
                closeOnIoError();
            }
        }
    }

    /**
     * Clears the socket on any failure, so hasSocket stays false unless both streams were
     * obtained.
     */
    private synchronized void openStreams() throws Exception {
        try {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (Exception ex) {
            socket = null;
            throw ex;
        }
        if (inputStream == null || outputStream == null) {
            socket = null;
            throw new LayerException("Invalid Bluetooth socket.");
        }
    }

    /**
     * The socket is nulled only when its close succeeds; a throwing close leaves hasSocket true.
     */
    private synchronized void closeStreams() {
        try {
            socket.close();
            socket = null;
        } catch (Exception e) {
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ioe) {
            }
            inputStream = null;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ioe) {
            }
            outputStream = null;
        }
    }


    /**
     * Closes this layer, which calls onClose and notifies the close listener.
     */
    private void closeOnIoError() {
        close();

    }
}
