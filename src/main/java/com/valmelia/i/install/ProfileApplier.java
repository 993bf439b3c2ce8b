/*
 * Turns the server's per-app actions into local changes and progress reports. notifyProgress
 * groups apps by action into update, add and downgrade lists for the in-progress event.
 * applyAppChanges then downloads or removes each app. Installs go through the CRC path of
 * AppPackageInstaller; deletes remove the app directory and the web root that its manifest names.
 */
package com.valmelia.i.install;

import android.content.Context;

import com.valmelia.i.manifest.AppManifest;
import com.valmelia.appstorage.AppRegistry;
import com.valmelia.appstorage.FileStorage;
import com.valmelia.hap.A;
import com.valmelia.model.hu_info.HeadUnitInfo;
import com.valmelia.model.profile.App;
import com.valmelia.model.profile.AppForNotification;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProfileApplier {

    /**
     * Category JSON of the apps installed when the applier was created; the caller reads this
     * field to build the profile request.
     */
    String installedApps;
    HeadUnitInfo headUnitInfo;
    Context context;
    private static final String TAG = ProfileApplier.class.getSimpleName();

    public ProfileApplier(Context ctx,HeadUnitInfo headunitInfo,String currInstalledApps) {
        context = ctx;
        headUnitInfo = headunitInfo;
        installedApps = currInstalledApps;
    }

    final void notifyProgress(List<App> apps) {
        List<String> allApps = new ArrayList<String>();
        List<AppForNotification> updating = new ArrayList<AppForNotification>();
        List<AppForNotification> added = new ArrayList<AppForNotification>();
        List<AppForNotification> downgrading = new ArrayList<AppForNotification>();
	    // Every app's name is collected whatever its action, so apps being deleted are also left
	    // out of the available list.
	    for (App app : apps) {
			allApps.add(app.getAppName());
			switch (app.getAction()) {
                case "UPDATE":
				    updating.add(new AppForNotification(app));
				    break;
                case "ADD":
				    added.add(new AppForNotification(app));
				    break;
                case "DOWNGRADE":
				    downgrading.add(new AppForNotification(app));
			}
		}

        // include already installed apps not effected by this sync session in the availableApps list
        ProfileEvents.sendInProgressEvent(AppRegistry.create(context)
				.toJsonExcluding(allApps),A.getInstance().getGson().toJson(updating),A.getInstance().getGson().toJson(added),A.getInstance().getGson().toJson(downgrading));

	}

    /**
     * Success is the AND of every install; after one install fails, the && short-circuit skips the
     * remaining downloads, while deletes still run. An empty list returns true, and unknown
     * actions are ignored.
     */
    final boolean applyAppChanges(List<App> apps) {
        boolean success = true;
	    for (App app : apps) {
		    switch (app.getAction()) {
                case "UPDATE":
                case "DOWNGRADE":
				    success = success
						    && AppPackageInstaller.downloadWithCrc(context, app.getAppName(),
								    app.getAppVersion(), app.getApplicationDownloadURI(), app.getCrc());
				    break;

                case "ADD":
				    success = success
						    && AppPackageInstaller.downloadWithCrc(context, app.getAppName(),
								    app.getAppVersion(), app.getApplicationDownloadURI(), app.getCrc());
				    break;

                // Both delete actions are handled the same way; a name that escapes the apps
                // directory is skipped without marking failure.
                case "HARDDELETE":
                case "DELETE":

                    String appName = app.getAppName();
                    File file = new File(FileStorage.appsDir(context), appName);
                    if (!isWithin(FileStorage.appsDir(context), file))
                        break;
                    String rootPath = null;
                    File[] manifestFiles = file.listFiles(AppRegistry.manifestFilter);
                    if (manifestFiles != null && manifestFiles.length > 0) {
                        AppManifest manifest = new AppManifest(manifestFiles[0]);
						rootPath = manifest.rootPath;
                    }
                    // The manifest is read before the app directory is deleted, since the root
                    // path comes from it; without a manifest, only the app directory is removed.
                    if (rootPath != null && isWithin(FileStorage.wwwDir(context), new File(FileStorage.wwwDir(context), rootPath)))
                        AppPackageInstaller.deleteRecursively(new File(FileStorage.wwwDir(context), rootPath));
                    AppPackageInstaller.deleteRecursively(new File(FileStorage.appsDir(context), appName));
				    break;
		    }
	    }
        return success;
    }

    /**
     * Same containment rule as in AppPackageInstaller: the canonical path must lie strictly below
     * the base.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            return file.getCanonicalPath().startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}
