/*
 * Holds an app id and its on/off flag, read from a JSON object under the keys "appId" and "isOn"
 * or given directly, and never changed afterwards. valueOf parses one object from text, while
 * parseList builds one state per element of the "appConfigurations" array and keeps the array
 * order.
 */
package com.valmelia.hap;

import com.valmelia.net.JsonReader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meta information about the state of an application
 */
public class MetaAppState {
	public static final String ID_APP_ID = "appId";
	public static final String ID_IS_ON  = "isOn";

	public final int     id;   // change to long? so can compare to MetaApp.id
	public final boolean isOn;

	public MetaAppState(JSONObject jo) {
		this.id   = JsonReader.getInt    ( jo, ID_APP_ID );
		this.isOn = JsonReader.getBoolean( jo, ID_IS_ON  );
	}

	public MetaAppState(int id, boolean isOn) {
		this.id   = id;
		this.isOn = isOn;
	}

	public static MetaAppState valueOf(String json) throws JSONException {
		return new MetaAppState(new JSONObject(json));
	}

	/**
	 * Throws JSONException if the text is not a JSON object or has no "appConfigurations" array;
	 * an empty array gives an empty list.
	 */
	public static ArrayList<MetaAppState> parseList(String json) throws JSONException {
		final String LIST_NAME = "appConfigurations";
		JSONArray jas = new JSONObject(json).getJSONArray(LIST_NAME);
		// Sized to the array length, since exactly one state is added for each element.
		ArrayList<MetaAppState> states = new ArrayList<MetaAppState>(jas.length());
		for ( int i = 0; i < jas.length(); i++ ) {
			states.add(new MetaAppState(jas.getJSONObject(i)));
		}
		return states;
	}

	@Override
	public String toString() {
		return "id=" + id + " isOn=" + isOn;
	}
}
