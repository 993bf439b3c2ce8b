package com.valmelia.appstorage;

import android.content.Context;

import com.valmelia.i.manifest.AppManifest;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of installed apps, read from the manifests in app storage.
 */
public final class AppRegistry
{
	public static FilenameFilter manifestFilter = new ManifestFilter();
	public List<AppManifest> apps;

	/**
	 * Each subdirectory of the apps directory yields at most one manifest; directories without a
	 * matching file are skipped.
	 */
	private static List<AppManifest> listAppFolders(Context ctx)
	{
		List<AppManifest> apps = new ArrayList<AppManifest>();
		File appsDir = FileStorage.appsDir(ctx);
		File[] appDirs = appsDir.listFiles();
		// listFiles returns null when the directory cannot be read, which leaves the registry
		// empty.
		if (appDirs != null) for (File appDir : appDirs)
		{
			File files[] = appDir.listFiles(manifestFilter);
			if (files != null && 0 < files.length)
			{
				// If several files match the filter, the first one returned is used; listFiles
				// gives no ordering guarantee.
				AppManifest manifest = new AppManifest(files[0]);
				apps.add(manifest);
			}
		}
		return apps;
	}

	/**
	 * The list is held as passed in, so the registry sees later changes to it.
	 */
	private AppRegistry(List<AppManifest> apps) { this.apps = apps; }

	/**
	 * Scans app storage locations
	 *
	 * @param ctx  Application context
	 * @return registry of the installed apps
	 */
	public static AppRegistry create(Context ctx)
	{
		return new AppRegistry(listAppFolders(ctx));
	}

	/**
	 * A JSONException stops the loop, so the returned array holds only the apps converted before
	 * the failure.
	 */
	public final JSONArray toJson()
	{
		JSONArray jsonApplications = new JSONArray();
		try
		{
			for (AppManifest appProfile : apps)
			{
				JSONObject jsonAppInfo = appProfile.toProfileJson();
				jsonApplications.put(jsonAppInfo);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return jsonApplications;
	}

	/**
	 * Converts apps into JSON, excluding any specified by name
	 *
	 * @param appNamesToExclude: List of names of apps to avoid converting to json
	 * @return String representation of list of app profiles as a JSONArray
	 */
	public final String toJsonExcluding(List<String> appNamesToExclude)
	{
		JSONArray jsonApplications = new JSONArray();
		try
		{
			// add an extended app info object for each app
			for (AppManifest appProfile : apps)
			{
				// Names are compared exactly, case included; a null exclusion list throws before
				// any app is added.
				if (!appNamesToExclude.contains(appProfile.appName))
				{
					JSONObject jsonAppInfo = appProfile.toProfileJson();
					jsonApplications.put(jsonAppInfo);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return jsonApplications.toString();
	}

	/**
	 * Groups the apps by type (cloud, extension, aq_common) into JSON
	 *
	 * @return String representation of the app versions per type as a JSONObject
	 */
	public final String toCategoryJson()
	{
		JSONObject categories = new JSONObject();
		JSONArray cloudArray = new JSONArray();
		JSONArray extensionArray = new JSONArray();
		JSONArray aqCommonArray = new JSONArray();

		try
		{
			// add a version info object for each app
			for (AppManifest appProfile : apps)
			{
				// A null type throws here and is not caught by the JSONException handler.
				if (appProfile.type.equalsIgnoreCase("CLOUD"))
				{
					cloudArray.put(appProfile.toVersionJson());
				}
				else if (appProfile.type.equalsIgnoreCase("EXTENSION"))
				{
					extensionArray.put(appProfile.toVersionJson());
				}
				else if (appProfile.type.equalsIgnoreCase("AQ_COMMON"))
				{
					aqCommonArray.put(appProfile.toVersionJson());
				}
			}
			// Keys are lower-cased with Locale.US so they stay "cloud", "extension" and
			// "aq_common" whatever the device locale.
			categories.put("CLOUD".toLowerCase(Locale.US), cloudArray);
			categories.put("EXTENSION".toLowerCase(Locale.US), extensionArray);
			categories.put("AQ_COMMON".toLowerCase(Locale.US), aqCommonArray);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return categories.toString();
	}
}
