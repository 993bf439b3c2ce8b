/*
 * Immutable holder that ties a request to the queue for its responses and to the message handler
 * of its session. All three are set once in the constructor.
 */
package com.valmelia.messaging;

import com.valmelia.notify.handler.MessageHandler;
import com.valmelia.mip.message.MipRequest;
import com.valmelia.mip.message.MipResponse;

import java.util.concurrent.LinkedBlockingQueue;

public final class PendingRequest
{
	public final LinkedBlockingQueue<MipResponse> queue;
	public final MipRequest request;
	public final MessageHandler session;

	public PendingRequest(MipRequest request, LinkedBlockingQueue<MipResponse> queue, MessageHandler session)
	{
		this.queue = queue;
		this.request = request;
		this.session = session;
	}
}
