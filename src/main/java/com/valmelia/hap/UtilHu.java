package com.valmelia.hap;

import com.valmelia.application.manager.LongPollRequest;
import com.valmelia.i.install.ProfileSyncManager;
import com.valmelia.net.JsonRequests;

/** Head Unit utils */
public class UtilHu {
	@SuppressWarnings("unused")
	private static final String TAG = UtilHu.class.getSimpleName();
	
	/**
	 * Queues the activation result for the head unit, then asks it to sync the profile.
	 */
	public static void onCarActivated(boolean activated) {
		try {
			// The activation outcome is sent as the string "success" or "failure".
			byte[] data = JsonRequests.buildActivationResult( activated ? "success" : "failure" ).getBytes();
			LongPollRequest event = new LongPollRequest("hap", data, "application/json");
			// put may block and throw InterruptedException; then the profile sync below is skipped
			// too.
			A.getInstance().qLongPolling.put(event);
			sendProfileSync();
		} catch (InterruptedException e) {
			
		}
	}

	/**
	 * Ask HU to get profile from here, Android, if the HU is connected.
	 */
	public static void sendProfileSync() {
		// Sync starts only while the head unit reports a connection; otherwise this does nothing.
		if ( A.getInstance().isLogHuConnected() )
		{
			ProfileSyncManager.startSync();
		}
	}
}
