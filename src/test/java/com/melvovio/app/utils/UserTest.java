/*
 * Checks User.getLanguage. With no stored choice it gives the device's default language. Once a
 * language name is stored in the app's shared preferences, it looks that name up in the languages
 * table and returns its code. updatelanguage then applies that code as the default Locale.
 */
package com.melvovio.app.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.melvovio.app.TCApplication;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

	@Test
	public void chosenLanguageNameMapsToItsCode() {
		Application app = RuntimeEnvironment.getApplication();
		CoreFixtures.freshDb("languages");
		DB.jsonToDB("{\"languages\":[{\"id\":\"1\",\"code\":\"en\",\"language\":\"English\"},{\"id\":\"2\",\"code\":\"nl\",\"language\":\"Nederlands\"}]}");

		assertEquals(Locale.getDefault().getLanguage(), User.getLanguage(app));

		// The stored value is the language's display name, not its code, so the lookup goes
		// through the languages rows loaded above.
		app.getSharedPreferences("MelvoVio", 0).edit().putString("language", "Nederlands").commit();
		assertEquals("nl", User.getLanguage(app));
		TCApplication.updatelanguage(app);
		assertEquals("nl", Locale.getDefault().getLanguage());
	}
}
