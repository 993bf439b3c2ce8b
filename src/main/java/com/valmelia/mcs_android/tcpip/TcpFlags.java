/*
 * Wraps a TCP flag bit set, taken from an int or a packet, with a bit test and a readable listing.
 */
package com.valmelia.mcs_android.tcpip;

/**
 * The TCP flags.
 */
public final class TcpFlags {

	final TcpConnection connection;

	private int flags = 0;

	public TcpFlags(final TcpConnection connection, final int flags) {
		this.connection = connection;
		this.flags = flags;
	}

	public TcpFlags(final TcpConnection connection, final TcpIpPacket packet) {
		this.connection = connection;
		// A null packet leaves flags at 0, which toString reports as no Flags.
		if (packet != null) {
			this.flags = packet.flags;
		}
	}

	public final boolean hasFlag(final int value) {
		// True only if every bit in value is set, so 18 (ACK plus SYN) needs both; a value of 0
		// always matches.
		return ((flags & value) == value);
	}

	@Override
	public final String toString() {
		if (flags == 0) {
			return "no Flags";
		}

		// Names are appended from the high bit to the low one, so 18 gives [ACK][SYN].
		StringBuilder builder = new StringBuilder();
		if (hasFlag(32)) {
			builder.append("[URG]");
		}
		if (hasFlag(16)) {
			builder.append("[ACK]");
		}
		if (hasFlag(8)) {
			builder.append("[PSH]");
		}
		if (hasFlag(4)) {
			builder.append("[RST]");
		}
		if (hasFlag(2)) {
			builder.append("[SYN]");
		}
		if (hasFlag(1)) {
			builder.append("[FIN]");
		}

		return builder.toString();
	}

}
