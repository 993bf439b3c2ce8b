/*
 * Runs a looper thread that owns every request handler and lets other threads look one up by
 * request path or, for response routing, by handler class name. run must start before lookups
 * succeed. It prepares the looper, fills the map, then blocks in Looper.loop, so each handler
 * processes its messages on this thread. Some handlers, such as the calendar and client gateway
 * ones, hand the work on to further threads.
 */
package com.valmelia.messaging;

import android.os.Handler;
import android.os.Looper;

import com.valmelia.hap.A;
import com.valmelia.j.a.handlers.CalendarHandler;
import com.valmelia.j.a.handlers.CancelRequestHandler;
import com.valmelia.j.a.handlers.ClearCacheHandler;
import com.valmelia.j.a.handlers.ClientGatewayHandler;
import com.valmelia.j.a.handlers.ConfigHandler;
import com.valmelia.j.a.handlers.FileControlHandler;
import com.valmelia.j.a.handlers.FileDownloadHandler;
import com.valmelia.j.a.handlers.FileIoHandler;
import com.valmelia.j.a.handlers.HeadUnitInfoHandler;
import com.valmelia.j.a.handlers.IdcDataHandler;
import com.valmelia.j.a.handlers.LocationDataHandler;
import com.valmelia.j.a.handlers.LocationHandler;
import com.valmelia.j.a.handlers.LogHuHandler;
import com.valmelia.j.a.handlers.LongPollHandler;
import com.valmelia.j.a.handlers.PrefsHandler;
import com.valmelia.j.a.handlers.ProfileHandler;
import com.valmelia.j.a.handlers.RequestHandler;
import com.valmelia.j.a.handlers.ResponseHandler;
import com.valmelia.j.a.handlers.ThorStateHandler;
import com.valmelia.j.a.handlers.UnavailableHandler;
import com.valmelia.j.a.responses.ResponseBuilderHandler;
import com.valmelia.j.a.responses.ResponseDispatchHandler;
import com.valmelia.j.a.responses.TimeoutHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Looper thread that dispatches internal task requests to handlers, keyed by request path or handler name.
 */

public class RequestDispatcher extends Thread
{
	private static final String TAG = RequestDispatcher.class.getSimpleName();

	public static final String responseBuilderHandlerName = ResponseBuilderHandler.class.getSimpleName();
	public static final String timeoutHandlerName = TimeoutHandler.class.getSimpleName();
	public static final String responseDispatchHandlerName = ResponseDispatchHandler.class.getSimpleName();

	/**
	 * The map is concurrent because run fills it on this thread while getHandler may be called
	 * from other threads.
	 */
	private Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();

	@Override public void run()
	{
		// Handlers created with no looper argument bind to the current thread's looper, so prepare
		// must come before any of them is built.
		Looper.prepare();

		handlers.put("/hap/api/1.0/thorState", new ThorStateHandler());
		handlers.put("/hap/api/1.0/storage", new PrefsHandler());
		handlers.put("/hap/api/1.0/clientGatewayInfo", new ClientGatewayHandler());
		handlers.put("/hap/api/1.0/location", new LocationHandler());

		handlers.put("/hap/api/1.0/profile", new LocationDataHandler());
		// Several paths share a handler type, but each path gets its own instance.
		handlers.put("/hap/api/1.0/thor/event", new UnavailableHandler());
		handlers.put("/hap/api/1.0/thor/image", new UnavailableHandler());
		handlers.put("/hap/api/1.0/thor/file", new UnavailableHandler());
		handlers.put("/hap/api/1.0/headunit/event", new LongPollHandler());
		handlers.put("/hap/api/1.0/headUnitInformation", new HeadUnitInfoHandler());
		handlers.put("/hap/api/1.0/headUnitUpdate", new FileDownloadHandler());
		handlers.put("/hap/api/1.0/headUnitUpdateComplete", new ClearCacheHandler());

		handlers.put("/hap/api/1.0/meha", new RequestHandler());
		handlers.put("/hap/api/1.0/meha/event", new ResponseHandler());
		handlers.put("/hap/api/1.0/triggerSync", new LogHuHandler());
		handlers.put("/hap/api/1.0/handsetProfile", new ConfigHandler());
		handlers.put("/hap/api/1.0/profileResponse", new ProfileHandler());

		handlers.put("/hap/api/1.0/fileIo", new FileIoHandler(A.getContext()));
		handlers.put("/hap/api/1.0/idcEvents", new IdcDataHandler(A.getContext()));
		handlers.put("/hap/api/1.0/fileControl", new FileControlHandler());
		handlers.put("/hap/api/1.0/calendar/events", new CalendarHandler(A.getContext()));
		handlers.put("/hap/api/1.0/removeBinder", new CancelRequestHandler());

		// Response routing
		handlers.put(responseBuilderHandlerName, new ResponseBuilderHandler());
		// Response handlers are keyed by class simple name, and callers use the public name
		// constants above to find them.
		handlers.put(timeoutHandlerName, new TimeoutHandler());
		handlers.put(responseDispatchHandlerName, new ResponseDispatchHandler());

		// Blocks until the looper quits, delivering messages to the handlers created above.
		Looper.loop();
	}

	/**
	 * Returns null for an unknown key, or for a key that run has not added yet. A null key throws,
	 * because ConcurrentHashMap rejects nulls.
	 */
	public final Handler getHandler(String rootPath) { return handlers.get(rootPath); }
}
