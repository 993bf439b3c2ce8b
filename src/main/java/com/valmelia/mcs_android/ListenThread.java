/*
 * Background thread that opens an RFCOMM server socket using the manager's name and UUID. It waits
 * for one client, then posts that socket to the manager's main-thread handler.
 */
package com.valmelia.mcs_android;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

class ListenThread extends Thread {
    BluetoothServerSocket serverSocket;

    final BtConnectionManager manager;

    public ListenThread(BtConnectionManager manager) {
        super(ListenThread.class.getSimpleName());
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            serverSocket = manager.adapter.listenUsingRfcommWithServiceRecord(manager.serviceName, manager.uuid);

            // Blocks until a client connects. If cancelListenThread closes serverSocket, the wait
            // ends with an IOException, which is printed, and the thread exits.
            BluetoothSocket socket = serverSocket.accept();

            // Hand the connected socket over to the main thread.
            manager.handler.post(new SocketConnectedTask(manager, socket));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
