/*
 * Turns the MehaResult for a forwarded request into an error reply. NO_SUCH_MEHA sends a 503 with
 * 173000, and the not-bound, call and bind failures send 173003; any other result, OK included,
 * sends nothing here.
 */
package com.valmelia.j.a.handlers;

import com.valmelia.messaging.PendingRequest;

import meha.bridge.client.MehaCallback;
import meha.bridge.client.MehaResult;

final class RequestCallback implements MehaCallback {
	final String appName;
	final PendingRequest message;
	final RequestHandler requestHandler;

	RequestCallback(RequestHandler requestHandler, final PendingRequest message,
			String appName) {
		this.requestHandler = requestHandler;
		this.message = message;
		this.appName = appName;
	}

	@Override
	public final void onResult(MehaResult result) {
		switch (result) {
			case NO_SUCH_MEHA:
				RequestHandler.sendErrorResponse(this.message, 173000, this.appName);
				break;
			case MEHA_NOT_BOUND:
			case CALL_ERROR:
			case BIND_ERROR:
				RequestHandler.sendErrorResponse(this.message, 173003, this.appName);
				break;
			default:
				break;
		}
	}
}
