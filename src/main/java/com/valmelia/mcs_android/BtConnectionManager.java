/*
 * Runs an RFCOMM server that moves through NONE, LISTEN and CONNECTED. startListening starts a
 * ListenThread. The thread posts the accepted socket to the main thread, which hands it to the
 * subclass's onSocketConnected. Adapter broadcasts, relayed by AdapterStateListener, stop or
 * restart listening. stateListener hears only real state changes.
 */
package com.valmelia.mcs_android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public abstract class BtConnectionManager {

    static final String TAG = BtConnectionManager.class.getSimpleName();

    final BluetoothAdapter adapter;
    final UUID uuid;
    final String serviceName;
    public StateListener stateListener;
    private ListenThread listenThread;
    private BtState state = BtState.NONE;
    /**
     * This handler is bound to the main looper. ListenThread posts through it, so
     * onSocketConnected and the switch to CONNECTED run on the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());


    protected BtConnectionManager(String serviceName, UUID uuid) {
        this.serviceName = serviceName;
        this.uuid = uuid;

        adapter = BluetoothAdapter.getDefaultAdapter();
        // BluetoothStateReceiver keeps a single static listener. The manager that was most
        // recently constructed or started is the one that gets adapter changes.
        BluetoothStateReceiver.setListener(new AdapterStateListener(this));
    }

    /**
     * Starts this connection manager in listening mode.
     */
    public final synchronized void startListening() {
        if (state != BtState.LISTEN) {
            // Takes the adapter's state changes again, as stopListening drops them.
            BluetoothStateReceiver.setListener(new AdapterStateListener(this));
            // Closing an earlier server socket makes its pending accept fail, so a thread that is
            // still waiting ends before a new thread starts.
            cancelListenThread();
            // If the adapter is off or turning off, no thread starts. Listening begins once
            // AdapterStateListener sees STATE_ON.
            if ((adapter.getState() != BluetoothAdapter.STATE_OFF) && (adapter.getState() != BluetoothAdapter.STATE_TURNING_OFF)) {
                setState(BtState.LISTEN);
                listenThread = new ListenThread(this);
                listenThread.start();
            } else {
                setState(BtState.NONE);
            }
        }
    }

    protected abstract void onSocketConnected(BluetoothSocket socket);

    protected void onStateChanged(BtState state) {
        if (stateListener != null) {
            stateListener.onBtStateChanged(state);
        }
    }

    /**
     * Stops this connection manager.
     */
    public final synchronized void stopListening() {
        // Also drops the adapter listener, so turning the adapter on no longer restarts listening
        // until startListening is called again.
        if (state != BtState.NONE) {
            setState(BtState.NONE);
            BluetoothStateReceiver.clearListener();
            cancelListenThread();
        }
    }

    /**
     * This only closes the server socket, which aborts a blocking accept. The reference to the
     * thread is kept.
     */
    public void cancelListenThread() {
        if (listenThread != null) {
            try {
                if (listenThread.serverSocket != null) {
                    listenThread.serverSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Equal states are skipped. For example, setting NONE while already in NONE does not notify
     * stateListener again.
     */
    void setState(BtState state) {
        if (state != this.state) {
            this.state = state;
            onStateChanged(state);
        }
    }
}
