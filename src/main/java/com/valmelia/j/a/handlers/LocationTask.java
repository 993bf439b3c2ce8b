/*
 * Runnable that sends the location reply for one pending request on whatever thread runs it, by
 * calling LocationHandler.sendLocation.
 */
package com.valmelia.j.a.handlers;

import com.valmelia.messaging.PendingRequest;

final class LocationTask implements Runnable {
	LocationTask(LocationHandler handler, PendingRequest message) {
		this.handler = handler;
		this.message = message;
	}

	@Override
	public final void run() {
		LocationHandler.sendLocation(message);
	}

	final LocationHandler handler;
	final PendingRequest message;
}
