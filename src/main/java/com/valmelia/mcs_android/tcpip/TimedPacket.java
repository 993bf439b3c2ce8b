/*
 * Records a packet together with its direction and the wall-clock time in milliseconds at
 * creation.
 */
package com.valmelia.mcs_android.tcpip;

import com.valmelia.mcs_android.layer.LayerException;

public final class TimedPacket {

	public final boolean outbound;

	public final TcpIpPacket packet;

	public final long timestamp;

	@SuppressWarnings("unused")
	private TimedPacket() {
		outbound = false;
		packet = null;
		timestamp = System.currentTimeMillis();
	}

	public TimedPacket(boolean outbound, final TcpIpPacket packet) throws LayerException {
		this.outbound = outbound;
		// The record keeps a new packet built from copyData, not the caller's packet object.
		this.packet = new TcpIpPacket(packet.copyData());
		timestamp = System.currentTimeMillis();
	}

}
