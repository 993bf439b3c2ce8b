/*
 * Holds the process-wide sync state: the context, the current head unit info and whether the last
 * sync fully succeeded. Callers must call initialize first. startSync then queues the single
 * SyncRunnable on a one-thread executor, so syncs run one at a time in call order. The runnable
 * reads this object's fields and writes syncSucceeded back. copyBundledApps separately installs
 * the app zips shipped in the assets.
 */
package com.valmelia.i.install;

import android.content.Context;

import com.valmelia.appstorage.AppRegistry;
import com.valmelia.appstorage.FileStorage;
import com.valmelia.appstorage.ZipUtils;
import com.valmelia.hap.A;
import com.valmelia.model.hu_info.HeadUnitInfo;
import com.valmelia.net.JsonRequests;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs profile and head unit package syncs on a single background thread.
 */
public class ProfileSyncManager {

	private static ProfileSyncManager instance;
	
	static final String TAG = ProfileSyncManager.class.getSimpleName();

	HeadUnitInfo headUnitInfo;

	Context context;

	/**
	 * Written by the executor thread and read by callers on other threads, hence volatile.
	 */
	volatile boolean syncSucceeded;

	private ExecutorService executor = Executors.newSingleThreadExecutor();

	private Runnable syncTask = new SyncRunnable(this);

	public static synchronized void initialize(Context ctx) {
		// Each call replaces the whole instance, including its executor, task and success flag.
		instance = new ProfileSyncManager();
		instance.context = ctx;
	}
	
	public synchronized static void setHeadUnitInfo(HeadUnitInfo hu) {
		if (instance == null) {
			throw new IllegalStateException("Call init first");
		}
		// A null argument keeps the earlier value.
		if (hu != null) {
			instance.headUnitInfo = hu;
		}
	}
	
	public static synchronized HeadUnitInfo getHeadUnitInfo() {
		return instance.headUnitInfo;
	}
	
	public static HeadUnitInfo getConnectedHeadUnitInfo()
	{
        HeadUnitInfo hu = null;
        if (A.getInstance().isLogHuConnected())
            hu = getHeadUnitInfo();
        return hu;
    }
		
	/**
	 * Once a sync has fully succeeded, later calls do nothing until initialize creates a fresh
	 * instance.
	 */
	public synchronized static void syncIfNeeded() {
		if (!instance.syncSucceeded)
			startSync();
	}

	public synchronized static void startSync() {
		if (instance == null) {
			throw new IllegalStateException("Call init first");
		}
		instance.executor.execute(instance.syncTask);
	}
	
	
	/**
	 * Builds the full app list request only to read its "checksum" field; a JSON failure returns
	 * "".
	 */
	public final String fetchProfileChecksum(HeadUnitInfo headUnitInfo) {
		String checksum = "";
        try {
            AppRegistry registry = AppRegistry.create(context);
            final String requestContent = JsonRequests.buildAppListRequest(context, headUnitInfo, registry.toCategoryJson());
			checksum = new JSONObject(requestContent).getString("checksum");
		} catch (JSONException e) {
		}
		
		return checksum;
	}
	
	/**
	 * Reads the "huChecksum" field from the head unit request the same way, returning "" on
	 * failure.
	 */
	public final String fetchHeadUnitChecksum(HeadUnitInfo headUnitInfo) {
		String checksum = "";
		try {
			final String requestContent = JsonRequests.buildChecksumRequest(context,headUnitInfo);
			checksum = new JSONObject(requestContent).getString("huChecksum");
		} catch (JSONException e) {
		}
		return checksum;
	}
		
	public static void copyBundledApps(Context context) throws IOException {
		InputStream is = null;

		File downloadDir = FileStorage.downloadDir(context);
		File appsDir = FileStorage.appsDir(context);
		File wwwDir = FileStorage.wwwDir(context);
		final String[] dirs = context.getAssets().list("apps");
		for (String dirName : dirs) {
			is = context.getAssets().open("apps/" + dirName);

			File dest = new File(downloadDir, dirName);
			if (!dest.exists())
				dest.createNewFile();
			FileOutputStream fos = new FileOutputStream(dest);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.flush();
			fos.close();
			is.close();

			File appsZipDir = new File(appsDir, dirName.substring(0, dirName
					.length() - ".zip".length()));
			ZipUtils.unzip(dest, appsZipDir);

			File[] appsZip = appsZipDir.listFiles();

			if (appsZip != null) {
				for (File zip : appsZip) {
					if (zip.getName().endsWith(".zip")) {
						ZipUtils.unzip(zip, wwwDir);
					}
				}
			}

		}

	}

}
