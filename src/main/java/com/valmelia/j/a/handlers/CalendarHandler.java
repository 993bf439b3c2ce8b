/*
 * Posts each calendar request to a new thread so the dispatcher's looper is not held by the query.
 * All tasks share this handler's provider.
 */
package com.valmelia.j.a.handlers;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.valmelia.hap.CalendarEventProvider;
import com.valmelia.messaging.PendingRequest;

public class CalendarHandler extends Handler
{
	private static final String TAG = CalendarHandler.class.getSimpleName();

	CalendarEventProvider provider = null;

	public CalendarHandler(Context ctx)
	{
		provider = new CalendarEventProvider(ctx);
	}

	@Override public void handleMessage(Message msg)
	{
		// msg.obj must be a PendingRequest.
		PendingRequest pending = (PendingRequest) msg.obj;
		Runnable task = new CalendarEventsTask(this, pending);
		new Thread(task).start();
	}
}
