/*
 * Lenient JSON getters that return a fallback instead of throwing: false, 0 or 0L for primitives,
 * and the caller's default for strings.
 */
package com.valmelia.net;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonReader {

    public static boolean getBoolean(final JSONObject json, final String key) {
      boolean rv = false;
      try {
        rv = json.getBoolean(key);
      } catch (final JSONException ignored) { }
      return rv;
    }

  public static int getInt(final JSONObject json, final String key) {
    int rv = 0;
    try {
      rv = json.getInt(key);
    } catch (final JSONException ignored) { }
    return rv;
  }

  public static long getLong(final JSONObject json, final String key) {
    long rv = 0;
    try {
      rv = json.getLong(key);
    } catch (final JSONException ignored) {}
    return rv;
  }

  public static String getString(final JSONObject json, final String key, final String defValue) {
    String rv = defValue;
    try {
      // A missing key leaves defValue in place; the json argument itself must not be null.
      rv = json.getString(key);
    } catch (final JSONException ignored) { }
    return rv;
  }
}
