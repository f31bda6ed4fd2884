/*
 * Sets the user's chosen language as both the default Locale and the given context's resource
 * locale. Splash calls updatelanguage after fresh content is stored.
 */
package com.melvovio.app;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.melvovio.app.utils.DB;

import java.util.Locale;

/**
 * The application; applies the language chosen in Settings.
 */
public class TCApplication extends Application {

	/**
	 * Sets the locale to the language whose name Settings stored in prefs "MelvoVio" key
	 * "language", looked up in the `languages` table (its column code). Without a choice, or
	 * before the database is open, the default stays.
	 */
	public static void updatelanguage(Context c) {
		String name = c.getSharedPreferences("MelvoVio", 0).getString("language", "");
		// Returns early when no language is chosen or DB.isNull reports no database, leaving the
		// current locale.
		if (name.length() == 0 || DB.isNull())
			return;
		String code = DB.getObject("languages", "language", name).get("code");
		// A name with no code in languages changes nothing.
		if (code == null)
			return;
		Locale locale = new Locale(code);
		// Both the default Locale and the resources' configuration are set, so Locale-based
		// formatting and resource lookups follow the choice.
		Locale.setDefault(locale);
		// A copy of the current configuration is changed and passed to updateConfiguration, not
		// the live object.
		Configuration config = new Configuration(c.getResources().getConfiguration());
		config.locale = locale;
		c.getResources().updateConfiguration(config, c.getResources().getDisplayMetrics());
	}
}
