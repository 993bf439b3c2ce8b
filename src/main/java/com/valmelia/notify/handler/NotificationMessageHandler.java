/*
 * Forwards each response, serialized with toJson, as a notification through hmiAppManager and
 * always reports it handled.
 */
package com.valmelia.notify.handler;

import com.valmelia.hap.A;
import com.valmelia.mip.message.MipResponse;

public final class NotificationMessageHandler implements MessageHandler
{
	@Override
	public final boolean handle(MipResponse message)
	{
		// send to HMI
		A.getInstance().hmiAppManager.sendNotification(message.toJson());

		return true;
	}
}
