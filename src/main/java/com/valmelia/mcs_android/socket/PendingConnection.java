/*
 * Holds one connection waiting in the server socket's backlog: the caller's address and its SYN
 * packet.
 */
package com.valmelia.mcs_android.socket;

import com.valmelia.mcs_android.tcpip.TcpIpAddress;
import com.valmelia.mcs_android.tcpip.TcpIpPacket;

public final class PendingConnection {

	final TcpIpAddress address;
	final TcpIpPacket synPacket;

	/**
	 * Both null marks the close sentinel; accept() treats any null field as a closed socket.
	 */
	public PendingConnection(TcpIpAddress address, TcpIpPacket synPacket) {
		this.address = address;
		this.synPacket = synPacket;
	}
}
