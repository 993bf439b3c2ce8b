/*
 * Layer base that fans one lower layer out to many connections. openConnection fills a fixed table
 * of 1024 connections, each built by the subclass's createConnection, and reuses slots whose TCP
 * connection has lingered while closing. Up to 40 observers receive events through
 * notifyObservers. The layer exposes no pipes, and closing it closes and destroys every
 * connection.
 */
package com.valmelia.mcs_android.layer;

import android.os.SystemClock;

import com.valmelia.mcs_android.tcpip.ConnectionState;
import com.valmelia.mcs_android.tcpip.TcpConnection;
import com.valmelia.mcs_android.tcpip.TcpIpPacket;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public abstract class MultiplexLayer extends AbstractLayer implements RoutingLayer {
    /**
     * A null slot is free. When all slots are taken, addObserver drops the new observer without
     * error.
     */
    protected ConnectionObserver[] observers = new ConnectionObserver[40];
    public Connection[] connections = new Connection[1024];


    public MultiplexLayer(String nm) throws Exception {
        super(nm);
    }


    public abstract Connection createConnection(Address local, Address remote, TcpIpPacket packet)
            throws LayerException;


    /**
     * Scans from slot 0 up to the first empty slot. For example, with slots 0 and 1 in use the new
     * connection takes slot 2, unless slot 0 or 1 is stale or matches the endpoints.
     */
    public final synchronized Connection openConnection(Address local, Address remote,
                                                        TcpIpPacket packet)
            throws LayerException {
        int i = 0;
        for (i = 0; (i < 1024) &&
                (connections[i] != null); i++) {
            try {
                TcpConnection tcpc = (TcpConnection) connections[i];
                ConnectionState state = tcpc.state;
                long since = SystemClock.uptimeMillis() - tcpc.stateChangedAt;
                // A TCP connection that is past ESTABLISHED but not yet CLOSED for 5000 ms or more
                // is destroyed, and its slot takes the new connection. Entries that are not a
                // TcpConnection fail the cast and get only the endpoint check.
                if ((state.isAfter(ConnectionState.ESTABLISHED)) &&
                        (state.isBefore(ConnectionState.CLOSED)) && (since >= 5000L)) {
                    tcpc.destroy();
                    break;
                }
            } catch (Exception ignored) {
            }

            // The same local and remote pair may not be opened twice.
            if (connections[i].matchesEndpoints(local, remote)) {
                throw new LayerException("Connection already in use - from: " +
                        local + " to: " + remote);
            }
        }

        // Reached only when all 1024 slots are filled and none of them was stale.
        if (i >= 1024) {
            throw new LayerException("Too many connection points");
        }
        connections[i] = createConnection(local, remote, packet);

        return connections[i];
    }

    /**
     * This layer offers no pipe pair. Upper layers reach it through connections instead.
     */
    @Override
    public final PipedOutputStream getPipeOutput() {
        return null;
    }


    @Override
    public final PipedInputStream getPipeInput() {
        return null;
    }


    @Override
    public final void onClose() {
        // Each non-null slot is cleared before its connection is closed and destroyed.
        for (int i = 0; i < 1024; i++) {
            Connection conn = connections[i];
            if (conn != null) {
                connections[i] = null;
                ConnectionObserver[] tempObservers = new ConnectionObserver[40];
                synchronized (this) {
                    System.arraycopy(observers, 0, tempObservers, 0, tempObservers.length);
                }
                conn.close();
                conn.destroy();
            }
        }
    }


    /**
     * Checks all 40 slots, so an observer already present is not added twice, and takes the lowest
     * free slot. For example, with A, null, B in the first slots, adding C fills slot 1 and adding
     * B changes nothing.
     */
    public final synchronized void addObserver(ConnectionObserver obs) {
        int i = 0;
        int free = 40;
        for (i = 0; i < 40; i++) {
            if (observers[i] == obs) {
                return;
            }
            if ((observers[i] == null) && (i < free)) {
                free = i;
            }
        }
        if (free < 40) {
            observers[free] = obs;
        }
    }


    /**
     * Because addObserver refuses duplicates, at most one slot can match.
     */
    public final synchronized void removeObserver(ConnectionObserver obs) {
        for (int i = 0; i < 40; i++) {
            if (observers[i] == obs) {
                observers[i] = null;
            }
        }
    }


    /**
     * Copies the table under the lock and calls observers without it held. Changes an observer
     * makes to the table take effect from the next notification.
     */
    public final void notifyObservers(Address src, Address dest, TcpIpPacket data) {
        ConnectionObserver[] tempObservers = new ConnectionObserver[40];
        synchronized (this) {
            System.arraycopy(observers, 0, tempObservers, 0, tempObservers.length);
        }
        for (int i = 0; i < 40; i++) {
            if (tempObservers[i] != null) {
                tempObservers[i].onConnectionEvent(src, dest, data);
            }
        }
    }
}
