package com.valmelia.mcs_android.tcpip;

/**
 * The TCP connection states.
 */
public enum ConnectionState {

	/**
	 * Codes rank the states: opening 1 to 4, local close 10 to 13, remote close 20 to 21, CLOSED
	 * 30.
	 */
	LISTEN(1),			// represents waiting for a connection request from any remote TCP and port.
	SYN_SENT(2),		// represents waiting for a matching connection request after having sent a connection request.
	SYN_RECEIVED(3),	// represents waiting for a confirming connection request acknowledgment after having both
	// received and sent a connection request.
	ESTABLISHED(4),		// represents an open connection, data received can be delivered to the user. The normal
	// state for the data transfer phase of the connection.

	CLOSE_WAIT(20),		// represents waiting for a connection termination request from the local user.
	/**
	 * LAST_ACK ranks after every FIN_WAIT state because of its code, not its place in the list.
	 */
	LAST_ACK(21),		// represents waiting for an acknowledgment of the connection termination request previously
						// sent to the remote TCP (which includes an acknowledgment of its connection termination
						// request).

	FIN_WAIT_1(10),		// represents waiting for a connection termination request from the remote TCP, or an
						// acknowledgment of the connection termination request previously sent.
	FIN_WAIT_2(11),		// represents waiting for a connection termination request from the remote TCP.
	CLOSING(12),		// represents waiting for a connection termination request acknowledgment from the remote TCP.
	TIME_WAIT(13),		// represents waiting for enough time to pass to be sure the remote TCP received the
						// acknowledgment of its connection termination request.
	CLOSED(30);			// represents no connection state at all.

	int code = 0;

	private ConnectionState(final int code) {
		this.code = code;
	}

	/**
	 * Compares codes, not declaration order; CLOSE_WAIT is after FIN_WAIT_1 even though it is
	 * declared first.
	 */
	public final boolean isAfter(final ConnectionState rhs) {
		return (code > rhs.code);
	}

	public final boolean isBefore(final ConnectionState rhs) {
		return (code < rhs.code);
	}

}
