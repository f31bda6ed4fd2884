/*
 * Supplies two identity values to other code. getDeviceId works out a device id once and caches it
 * in a static field, while getLanguage resolves a language code on every call, from the stored
 * language name through the languages table.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.Locale;
import java.util.UUID;

/**
 * The device's identity and the user's language.
 */
public class User {
	private static String deviceId;

	/**
	 * Stable device id: ANDROID_ID, else a UUID kept in prefs "MelvoVio". Cached after the
	 * first call, which needs App.act for the stored forms.
	 */
	public static String getDeviceId() {
		if (deviceId == null) {
			Context c = App.act;
			// With App.act null no preference is read or written, and the UUID generated then
			// lives only in the static cache.
			if (c != null)
				deviceId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (deviceId == null || deviceId.length() == 0) {
				SharedPreferences prefs = c == null ? null : c.getSharedPreferences("MelvoVio", 0);
				deviceId = prefs == null ? null : prefs.getString("deviceid", null);
				if (deviceId == null) {
					deviceId = UUID.randomUUID().toString();
					if (prefs != null)
						prefs.edit().putString("deviceid", deviceId).commit();
				}
			}
		}
		return deviceId;
	}

	/**
	 * The language code: the code of the `languages` row whose name Settings stored in prefs
	 * "MelvoVio" key "language", else the device's language.
	 */
	public static String getLanguage(Context c) {
		String name = c.getSharedPreferences("MelvoVio", 0).getString("language", "");
		// The DB.isNull check skips the table lookup; a stored name whose row has no code also
		// falls back to the device locale.
		if (name.length() > 0 && !DB.isNull()) {
			String code = DB.getObject("languages", "language", name).get("code");
			if (code != null)
				return code;
		}
		return Locale.getDefault().getLanguage();
	}
}
