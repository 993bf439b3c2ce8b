/*
 * Single process-wide manager that turns each accepted socket into a stack: BtLayer at the bottom,
 * SlipLayer above it and TcpIpLayer on top. It hands a McsServerSocketFactory over that stack to
 * connectionListener. When the BtLayer closes, BtCloseHandler restarts listening, unless
 * closeConnection removed the handler first.
 */
package com.valmelia.mcs_android;

import android.bluetooth.BluetoothSocket;

import com.valmelia.mcs_android.layer.Layer;
import com.valmelia.mcs_android.slip.SlipLayer;
import com.valmelia.mcs_android.socket.McsServerSocketFactory;
import com.valmelia.mcs_android.tcpip.TcpIpLayer;

import java.util.UUID;

public class McsBluetoothManager extends BtConnectionManager {

    private static final String TAG = McsBluetoothManager.class.getSimpleName();

    public ConnectionListener connectionListener;

    /* Singleton */
    private static McsBluetoothManager instance;

    /**
     * Holds the bottom layer of the latest connection. Each new connection replaces it, and
     * closeConnection acts on it.
     */
    private BtLayer btLayer;

    /**
     * Only the first call's name and UUID are used. Later calls return the same instance and
     * ignore their arguments.
     */
    public static synchronized McsBluetoothManager getInstance(String btName, UUID btUuid){
        if (instance == null) {
            instance = new McsBluetoothManager(btName, btUuid);
        }

        return instance;
    }


    private McsBluetoothManager(String btName, UUID btUuid) {
        super(btName, btUuid);
    }

    @Override
    protected final void onSocketConnected(BluetoothSocket socket) {
        McsServerSocketFactory factory = createConnection(socket);

        // A null factory means the stack could not be built, so the listener is skipped.
        // SocketConnectedTask still sets CONNECTED afterwards.
        if (factory != null) {
            if (connectionListener != null)
                connectionListener.onConnected(factory);
        }
    }

    @Override
    protected final void onStateChanged(BtState state) {
        super.onStateChanged(state);
    }

    private McsServerSocketFactory createConnection(BluetoothSocket socket){
        McsServerSocketFactory mcsServerSocketFactory = null;
        try {
            // create the layers and attach
            // them
            btLayer = new BtLayer();

            // This must come before attach, because onAttach rejects a BtLayer that has no socket
            // or is given a lower layer.
            btLayer.setSocket(socket);

            btLayer.closeListener = new BtCloseHandler(this) ;
            btLayer.attach(null);

            // Attach slip layer.
            Layer slipLayer = new SlipLayer();
            slipLayer.attach(btLayer);

            // Attach the TCP/IP layer.
            TcpIpLayer tcpLayer = new TcpIpLayer();
            // Each attach starts that layer's up and down tasks over the layer beneath it.
            tcpLayer.attach(slipLayer);

            mcsServerSocketFactory = new McsServerSocketFactory(tcpLayer);
        } catch (Exception ex) {
           ex.printStackTrace();
        }
        return mcsServerSocketFactory;
    }

    public final void closeConnection(){
        if(btLayer != null && btLayer.hasSocket()){
            // Removing the handler first stops this close from restarting listening. onClose is
            // called directly, so only the socket and streams are shut.
            btLayer.closeListener = null;
            btLayer.onClose();
        }
    }

}
