/*
 * Describes one application as the backend's app list gives it. parseList reads, in order, the
 * "apps" array of a JSON object into MetaApps, each built field by field from its own object, and
 * getIds collects their ids. At construction each MetaApp also looks up its phone app's package in
 * A's map of known MEHA apps, so A must already have been created.
 */
package com.valmelia.hap;

import com.valmelia.net.JsonReader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meta information about an application, as the backend lists it and the apps table keeps it.
 */
public class MetaApp {
	public final long    id;
	public final String  name;
	public final String  nameDisp;
	public final String  company;
	public final String  downloadUrls;
	public final String  urlDownIcon;
	public final String  description;
	public final int     subscriptionTypeId;
	public final String  appStoreCommandMap;
	/** The app has a phone app of its own, which must be installed to switch it on. */
	public final boolean hasNomadic;
	public final boolean needLogin;
	public final boolean isOn;
	/** The phone app's package, from the app start-up info. */
	public final String  packageName;

	public MetaApp(long id, String name, String nameDisp, String company, String downloadUrls,
			String urlDownIcon, String description, int subscriptionTypeId, String appStoreCommandMap,
			boolean hasNomadic, boolean needLogin, boolean isOn) {
		this.id = id;
		this.name = name;
		this.nameDisp = nameDisp;
		this.company = company;
		this.downloadUrls = downloadUrls;
		this.urlDownIcon = urlDownIcon;
		this.description = description;
		this.subscriptionTypeId = subscriptionTypeId;
		this.appStoreCommandMap = appStoreCommandMap;
		this.hasNomadic = hasNomadic;
		this.needLogin = needLogin;
		this.isOn = isOn;
		// The package is resolved once, when the object is built, so a later change to knownMEHAs
		// does not reach this object, and a name with no entry gives null. The null check avoids
		// ConcurrentHashMap.get(null), which throws.
		this.packageName = name == null ? null : A.getInstance().knownMEHAs.get(name);
	}

	public MetaApp(JSONObject jo) {
		// Two keys are MetaAppState constants. "downloadApp" feeds hasNomadic and "appLogin" feeds
		// needLogin.
		this(JsonReader.getLong(jo, MetaAppState.ID_APP_ID),
				JsonReader.getString(jo, "appName", ""),
				JsonReader.getString(jo, "appDisplayName", ""),
				JsonReader.getString(jo, "companyName", ""),
				JsonReader.getString(jo, "downloadUrls", null),
				JsonReader.getString(jo, "iconURL", null),
				JsonReader.getString(jo, "description", ""),
				JsonReader.getInt(jo, "subscriptionTypeId"),
				JsonReader.getString(jo, "appStoreCommandMap", null),
				JsonReader.getBoolean(jo, "downloadApp"),
				JsonReader.getBoolean(jo, "appLogin"),
				JsonReader.getBoolean(jo, MetaAppState.ID_IS_ON));
	}

	/**
	 * Expects an object holding an "apps" array, in display order.
	 */
	public static ArrayList<MetaApp> parseList(String json) throws JSONException {
		// A missing "apps" array or an entry that is not an object throws JSONException, and the
		// whole list is lost.
		JSONArray jas = new JSONObject(json).getJSONArray("apps");
		ArrayList<MetaApp> apps = new ArrayList<MetaApp>(jas.length());
		for ( int i = 0; i < jas.length(); i++ ) {
			apps.add(new MetaApp(jas.getJSONObject(i)));
		}
		return apps;
	}

	public static Set<Long> getIds(List<MetaApp> apps) {
		// Duplicate ids collapse into one, and an empty list gives an empty set.
		Set<Long> ids = new HashSet<Long>();
		for (MetaApp app : apps) {
			ids.add(app.id);
		}
		return ids;
	}

	@Override
	public String toString() {
		return "id=" + id + " name=" + name + " isOn=" + isOn;
	}
}
