package com.valmelia.connection;

import android.content.Context;

import com.valmelia.config.HupConnectionConfig;
import com.valmelia.mcs_android.BtState;
import com.valmelia.mcs_android.McsBluetoothManager;
import com.valmelia.mcs_android.StateListener;
import com.valmelia.mcs_android.layer.LayerException;
import com.valmelia.mcs_android.socket.McsServerSocketFactory;

import java.io.IOException;
import java.util.UUID;

/**
 * Common base for Bluetooth connections: subclasses decide how to connect, disconnect and report
 * availability.
 */
public abstract class BluetoothConnectionBase {

    private final static String TAG = BluetoothConnectionBase.class.getSimpleName();

    private final static UUID SERVICE_UUID = UUID.fromString("c63ad5c0-77d9-11e3-84cf-0002a5d5c51b");

    protected final McsBluetoothManager bluetoothManager;

    protected McsServerSocketFactory serverSocketFactory;

    protected ResponseCallback callback;

    /** Receives the Bluetooth state changes. */
    protected StateListener stateListener;

    protected String host;

    final Context context;

    /**
     * Constructor.
     * @param context  The application's Context object.
     */
    public BluetoothConnectionBase(final Context context) {
        // Gets the shared manager for this service name and UUID.
        bluetoothManager = McsBluetoothManager.getInstance("FCAC-Connect", SERVICE_UUID);

        this.context = context;
        this.host = "192.168.0.3";
    }

    /**
     * Starts listening for connections unless the connection is already available.
     */
    public final void start() {
        if (!isAvailable()) {
            bluetoothManager.connectionListener = new ConnectedListener(this);
            bluetoothManager.stateListener = new StateChangeListener(this);
            bluetoothManager.startListening();
        }
    }

    /**
     * Forwards the state to the external listener first, then disconnects on any state other than
     * CONNECTED.
     */
    protected void onBtStateChanged(final BtState state) {
        if (stateListener != null) {
            stateListener.onBtStateChanged(state);
        }
        if (!BtState.CONNECTED.equals(state)) {
            disconnect();
        }
    }

    protected abstract void disconnect();

    /**
     * Determine if the connection is available.
     * @return True if connected, false otherwise.
     */
    public abstract boolean isAvailable();

    /**
     * Connect over the current socket connection.
     */
    protected abstract void connect() throws LayerException, IOException;

    public final BluetoothConnectionBase setStateListener(final StateListener listener) {
        stateListener = listener;
        return this;
    }

    /**
     * Returns this so calls can be chained.
     */
    public BluetoothConnectionBase setCallback(final ResponseCallback respCallback) {
        callback = respCallback;
        return this;
    }

    /**
     * The config's routes are added to those of the servers that take routes from the callback.
     */
    public final BluetoothConnectionBase withConfig(final HupConnectionConfig config) {
        return setCallback(config);
    }

    /**
     * Stops the servers, then clears the listeners after closing so later events do not reach this
     * object.
     */
    public final void stop() {
        disconnect();
        bluetoothManager.closeConnection();
        bluetoothManager.stateListener = null;
        bluetoothManager.connectionListener = null;
        bluetoothManager.cancelListenThread();
    }
}
