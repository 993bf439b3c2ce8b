/*
 * Turns any throwable into a SocketException whose message is its text and whose cause is that
 * throwable.
 */
package com.valmelia.mcs_android.socket;

import java.net.SocketException;

public final class McsSocketException extends SocketException {

	public McsSocketException() {
		super();
	}

	public McsSocketException(final Throwable t) {
		super(t.toString());
		this.initCause(t);
	}
}
