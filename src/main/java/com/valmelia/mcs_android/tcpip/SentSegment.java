package com.valmelia.mcs_android.tcpip;

/**
 * Represents a TCP data packet that was already sent. This class is used to
 * monitor and control the acknowledgment of the remote TCP/IP.
 */
public final class SentSegment {

	/** The sequence number of the first octet in the segment. */
	public final int startSeq;

	/** The sequence number following the last octet in the segment. */
	public final int endSeq;

	/**
	 * System.nanoTime value; compare only against nanoTime, never wall-clock time.
	 */
	public long ackDeadline;

	public int resendCount;

	public final TcpIpPacket packet;

	/**
	 *
	 * @param packet
	 */
	public SentSegment(final TcpIpPacket packet) {
		this.packet = packet;

		startSeq = packet.seqNumber;
		// Example: seq 1000 with 200 payload bytes gives endSeq 1200, the sequence number an ACK
		// must reach to cover this segment.
		endSeq = startSeq + packet.getPayloadLength();

		// the acknowledgment is expected within this time.
		ackDeadline = System.nanoTime() + (1 * 1000 * 1000 * 1000); // 1s;
		resendCount = 0;
	}

	@Override
	public final String toString() {
		final StringBuffer buf = new StringBuffer();

		buf.append("Start: ").append(startSeq).append("; ");
		buf.append("End: ").append(endSeq).append("; ");
		buf.append("AcknowledgmentTime: ").append(ackDeadline).append("; ");
		buf.append("ResentCount: ").append(resendCount).append("; ");

		if (packet != null) {
			buf.append("Packet Data: ").append(packet.toString());
		}

		return buf.toString();
	}

}
