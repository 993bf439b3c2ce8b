package com.valmelia.hap;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.valmelia.application.manager.LongPollRequest;
import com.valmelia.application.manager.SequenceCounter;
import com.valmelia.db.AppStore;
import com.valmelia.i.install.ProfileSyncManager;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.messaging.PendingRequestMap;
import com.valmelia.messaging.RequestDispatcher;
import com.valmelia.mip.message.MipResponse;
import com.valmelia.net.AppStartupParser;
import com.valmelia.net.BitmapLruCache;
import com.valmelia.upload.UploadManager;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;

/**
 * The application: holds the app-wide state (database, HMI web view, head unit connection state) and
 * routes MIP transactions to the {@link RequestDispatcher}'s handlers or to the HMI.
 */
public class A extends Application {

	/** Time an activity switch may take before the app counts as gone to the background. */
	private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
	/** Time the HMI has to answer a request that has no handler of its own. */
	private static final long HMI_RESPONSE_TIMEOUT_MS = 30000;

	/**
	 * Set in onCreate; before that getInstance returns null and the static helpers throw
	 * NullPointerException.
	 */
	private static A instance;

	public static ImageLoader imageLoader;
	/**
	 * Set true by the transition timer's thread 2 s after a pause, and false when
	 * stopActivityTransitionTimer runs.
	 */
	public static boolean wasInBackground;

	private Timer activityTransitionTimer;
	private TimerTask activityTransitionTimerTask;

	private final Gson gson = new Gson();

	public AppStore dbApps;
	public WebView webView;
	public HmiAppManager hmiAppManager;

	/** MEHA app name -> package, filled from the app start-up info. */
	public final Map<String, String> knownMEHAs = new ConcurrentHashMap<String, String>();

	public final SequenceCounter seqNumManager = new SequenceCounter();
	/** Response queues by request sequence number. */
	public final Map<Integer, LinkedBlockingQueue<MipResponse>> respQ =
			new ConcurrentHashMap<Integer, LinkedBlockingQueue<MipResponse>>();
	/** What the head unit collects when it polls. */
	public final LinkedBlockingQueue<LongPollRequest> qLongPolling = new LinkedBlockingQueue<LongPollRequest>();
	public final PendingRequestMap pendingTransactionMap = new PendingRequestMap();

	private RequestDispatcher requestDispatcher;

	/**
	 * Written on whichever thread reports the link and read from others; volatile makes each write
	 * visible.
	 */
	private volatile boolean btHuConnected;
	private volatile boolean logHuConnected;
	/**
	 * Listeners may add or remove listeners while being notified; the loop goes over a snapshot.
	 */
	private final CopyOnWriteArrayList<HuConStateListener> huConStateListeners =
			new CopyOnWriteArrayList<HuConStateListener>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that code called from here on can reach getInstance and getContext.
		instance = this;
		dbApps = new AppStore(this);
		ProfileSyncManager.initialize(this);
		UploadManager.init(this);
		registerReceiver(new NetworkStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// One eighth of the maximum heap in bytes, e.g. a 64 MB heap gives 8 MB.
		imageLoader = new ImageLoader(Volley.newRequestQueue(this), new BitmapLruCache((int) (Runtime.getRuntime().maxMemory() / 8)));
		// An empty string means no start-up info has been stored yet.
		String startupInfo = P.getS(P.KEY_APP_STARTUP, P.PREF_FILE_APP_STARTUP);
		if (startupInfo.length() > 0) {
			try {
				AppStartupParser.loadAppStartupInfo(startupInfo);
			} catch (JSONException e) {
				// a broken stored copy is replaced by the next start-up
			}
		}
		// A WebView must be created on the main thread, which is where onCreate runs.
		webView = new WebView(this);
		hmiAppManager = new HmiAppManager();
		requestDispatcher = new RequestDispatcher();
		requestDispatcher.start();
		// the dispatcher fills its handlers in run(): wait for the last one before any request comes
		while (requestDispatcher.getHandler(RequestDispatcher.responseDispatchHandlerName) == null) {
			Thread.yield();
		}
	}

	public static A getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance.getApplicationContext();
	}

	public static File getAppDir() {
		return instance.getFilesDir();
	}

	public Gson getGson() {
		return gson;
	}

	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void toast(final String msg) {
		// Posted to the main looper, so any thread may call toast.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static boolean isAppInstalled(String pkg) {
		// A null package counts as not installed.
		if (pkg == null) {
			return false;
		}
		try {
			getContext().getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The newest last known location of the GPS and network providers, or null. */
	public static Location getLocation() {
		LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		// getProviders(true) lists only enabled providers.
		for (String provider : lm.getProviders(true)) {
			try {
				Location loc = lm.getLastKnownLocation(provider);
				// The newest fix wins regardless of accuracy, e.g. a 1 s old network fix beats a 1
				// min old GPS fix.
				if (loc != null && (best == null || loc.getTime() > best.getTime())) {
					best = loc;
				}
			} catch (SecurityException e) {
				// no location permission: no location
			}
		}
		return best;
	}

	/** Called when an activity pauses: unless another one resumes in time, the app went to the background. */
	public void startActivityTransitionTimer() {
		// A new Timer each time, because a cancelled Timer accepts no more tasks. Pair each start
		// with a stop, since starting again overwrites both fields.
		activityTransitionTimer = new Timer();
		activityTransitionTimerTask = new TimerTask() {
			public void run() {
				A.wasInBackground = true;
			}
		};
		activityTransitionTimer.schedule(activityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
	}

	public void stopActivityTransitionTimer() {
		if (activityTransitionTimerTask != null) {
			activityTransitionTimerTask.cancel();
		}
		if (activityTransitionTimer != null) {
			activityTransitionTimer.cancel();
		}
		A.wasInBackground = false;
	}

	public boolean isBtHuConnected() {
		return btHuConnected;
	}

	public boolean isLogHuConnected() {
		return logHuConnected;
	}

	/** The Bluetooth link to the head unit came up or went down; without it there is no logical connection. */
	public void setPhysicalHuConState(boolean connected) {
		// Also counts as a change when the link is reported down again while the logical
		// connection was still up.
		boolean changed = btHuConnected != connected || (!connected && logHuConnected);
		btHuConnected = connected;
		if (!connected) {
			// The logical connection never outlives the link.
			logHuConnected = false;
		}
		if (changed) {
			notifyHuConStateListeners();
		}
	}

	/** The head unit identified itself over the link. */
	public void setLogicalHuConState() {
		// Only the change from false to true notifies; repeated calls are silent.
		if (!logHuConnected) {
			logHuConnected = true;
			notifyHuConStateListeners();
		}
	}

	public void addHuConStateListener(HuConStateListener listener) {
		// A listener added twice is kept once and notified once.
		huConStateListeners.addIfAbsent(listener);
	}

	public void removeHuConStateListener(HuConStateListener listener) {
		huConStateListeners.remove(listener);
	}

	private void notifyHuConStateListeners() {
		for (HuConStateListener listener : huConStateListeners) {
			// Listeners run on the thread that changed the state.
			listener.conStateChanged();
		}
	}

	/**
	 * A request whose path has a handler goes to it on the dispatcher's looper; any other goes to the HMI
	 * and stays pending until the HMI answers or its time-out passes.
	 */
	public void processMipTransaction(PendingRequest pendingRequest) {
		// The request path itself is the handler name, so only an exact match finds a handler.
		Handler handler = requestDispatcher.getHandler(pendingRequest.request.path);
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(0, pendingRequest));
			return;
		}
		// Stored before the HMI is notified, so a quick HMI answer finds it pending.
		pendingTransactionMap.add(pendingRequest);
		hmiAppManager.sendNotification(pendingRequest.request.toJson());
		// The error is delivered after 30 s, before the 35 s wait in HupConnectionConfig.transact
		// ends.
		processMipResponse(RequestDispatcher.timeoutHandlerName,
				MipResponse.error(pendingRequest.request.sequenceNumber, 170000), HMI_RESPONSE_TIMEOUT_MS);
	}

	/** Hands a response to the named response handler of the dispatcher, after the delay. */
	public void processMipResponse(String handlerName, MipResponse response, long delayMillis) {
		Handler handler = requestDispatcher.getHandler(handlerName);
		// An unknown handler name drops the response without notice.
		if (handler != null) {
			handler.sendMessageDelayed(handler.obtainMessage(0, response), delayMillis);
		}
	}
}
