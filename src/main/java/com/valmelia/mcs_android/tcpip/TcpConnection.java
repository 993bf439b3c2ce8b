/*
 * Base for TCP connection layers. It holds the local and remote endpoints and the current
 * connection state, which starts at LISTEN; setState updates the state and records the uptime in
 * milliseconds of each change. A static helper turns a generic Address into a TcpIpAddress.
 */
package com.valmelia.mcs_android.tcpip;

import android.os.SystemClock;

import com.valmelia.mcs_android.layer.AbstractLayer;
import com.valmelia.mcs_android.layer.Address;
import com.valmelia.mcs_android.layer.Connection;
import com.valmelia.mcs_android.layer.LayerException;
import com.valmelia.mcs_android.socket.McsSocketAddress;

/**
 * Represents a TCP connection between a local and a remote specific host.
 */
public abstract class TcpConnection extends AbstractLayer implements Connection {

	@SuppressWarnings("unused")
	private static final String tag = TcpConnection.class.getSimpleName();

	protected TcpIpAddress localAddress;
	protected TcpIpAddress remoteAddress;

	public ConnectionState state = ConnectionState.LISTEN;
	public long stateChangedAt = 0;

	public TcpConnection(String name) throws Exception {
		super(name);
	}

	/**
	 * Sets the state to the given value.
	 */
	protected final synchronized void setState(final ConnectionState newState) {
		// A null or unchanged state is ignored, so stateChangedAt keeps the time of the last real
		// transition.
		if (newState != null && newState != state) {
			stateChangedAt = SystemClock.uptimeMillis();
			state = newState;
		}
	}

	/**
	 * A TcpIpAddress is returned as is and a McsSocketAddress is unwrapped through getAddress; any
	 * other type, null included, fails with LayerException.
	 */
	public static TcpIpAddress toTcpIpAddress(final Address address) throws LayerException {
		if (address instanceof TcpIpAddress) {
			return (TcpIpAddress)address;
		} else if (address instanceof McsSocketAddress) {
			return ((McsSocketAddress)address).getAddress();
		}
		throw new LayerException("Non-TCPIP connection addresses.");
	}

}
