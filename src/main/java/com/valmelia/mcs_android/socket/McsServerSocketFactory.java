package com.valmelia.mcs_android.socket;

import com.valmelia.mcs_android.layer.LayerException;
import com.valmelia.mcs_android.tcpip.TcpIpLayer;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Use MCS TCP connection in place of TCP sockets.
 */
public final class McsServerSocketFactory {

	private final TcpIpLayer layer;

	public McsServerSocketFactory(TcpIpLayer layer) {
		this.layer = layer;
	}

	/**
	 * Creates a new, unbound MCS ServerSocket on the TCP/IP layer.
	 * 
	 * @return the new ServerSocket
	 */
	public final ServerSocket createServerSocket() throws LayerException {
		// Fails early with a layer error instead of building a socket that would fail later on its
		// first use.
		if (layer == null) {
			throw new LayerException("Unable to create McsServerSocket. Null TCPIPLayer.");
		}
		try {
			return new McsServerSocket(layer);
		} catch (IOException e) {
			// The IOException from the ServerSocket constructor is wrapped so callers handle a
			// single exception type.
			throw new LayerException(e);
		}
	}
}
