/*
 * Runs each client gateway request on its own thread and gives the tasks one way to answer a
 * request with error 150001.
 */
package com.valmelia.j.a.handlers;

import android.os.Handler;
import android.os.Message;

import com.valmelia.hap.A;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.mip.message.MipResponse;

@SuppressWarnings("unused") public class ClientGatewayHandler extends Handler
{
	private static final String TAG = ClientGatewayHandler.class.getSimpleName();

	@Override public void handleMessage(Message msg)
	{
		PendingRequest pending = (PendingRequest) msg.obj;
		Runnable task = new ClientGatewayTask(this, pending);
		new Thread(task).start();
	}

	static void sendUnexpectedError(final PendingRequest pending)
	{
		// The error reuses the request number so the reply matches its request.
		MipResponse response = MipResponse.error(pending.request.requestNumber, 150001);
		A.getInstance().hmiAppManager.sendNotification(response.toJson());
	}
}
