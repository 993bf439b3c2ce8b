/*
 * Callback that MultiplexLayer's notifyObservers gives source, destination and packet.
 */
package com.valmelia.mcs_android.layer;

import com.valmelia.mcs_android.tcpip.TcpIpPacket;

public abstract interface ConnectionObserver {
    public abstract void onConnectionEvent(Address src, Address dest, TcpIpPacket data);
}
