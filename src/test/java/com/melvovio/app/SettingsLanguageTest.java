/*
 * Checks that each launcher variant reaches the Settings screen through its settings button, and
 * that choosing the "Nederlands" row there changes both the default locale and the language
 * parameter of launcher URLs. The test method builds four launcher intents and passes the activity
 * opened from each to chooseNederlandsFrom. That method drives the button and the list tap,
 * asserts the results, and puts the JVM default locale back afterwards.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.melvovio.app.modules.Settings;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.tcanalytics.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings: choosing a language from the launcher sets the locale and the language of the launchers' pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLanguageTest {

	@Test
	public void choosingALanguageFromEachLauncherSetsTheLocaleAndTheUrls() {
		TestContent.load();
		Intent grid = LauncherUtil.getLauncher(RuntimeEnvironment.getApplication());
		// The event launcher needs an eventid extra; "101" is the event that TestContent.load
		// stores.
		Intent event = new Intent(RuntimeEnvironment.getApplication(), TCLauncherListV2.class).putExtra("eventid", "101");
		Intent list = new Intent(RuntimeEnvironment.getApplication(), TCLauncherList.class);
		// The second intent copies the grid launcher's extras but swaps its class, so both grid
		// variants run with the same extras.
		for (Intent launcher : new Intent[] { grid, new Intent(grid).setClass(RuntimeEnvironment.getApplication(), TCLauncherV2.class), event, list })
			chooseNederlandsFrom(TestContent.open(launcher));
	}

	private static void chooseNederlandsFrom(Activity launcher) {
		// The Settings choice changes the JVM-wide default locale, so it is saved here and
		// restored in finally; each loop iteration and each later test then starts from the same
		// locale.
		Locale before = Locale.getDefault();
		try {
			View button = launcher.findViewById(R.id.settings);
			assertTrue(launcher.getClass().getSimpleName() + " shows settings", button.isShown());
			button.performClick();
			Intent settings = shadowOf(launcher).getNextStartedActivity();
			assertEquals(Settings.class.getName(), settings.getComponent().getClassName());

			Settings screen = Robolectric.buildActivity(Settings.class, settings).setup().get();
			ListView list = screen.getListView();
			// If several rows match, the last one wins; nl stays -1 if none reads "Nederlands".
			int nl = -1;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if ("Nederlands".equals(((TCListObject) list.getAdapter().getItem(i)).getText()))
					nl = i;
			list.performItemClick(null, nl, nl);

			// After a language is chosen the app starts again at Splash, as the next started
			// activity shows.
			assertEquals(Splash.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
			assertEquals("nl", Locale.getDefault().getLanguage());
			// The intent is built after the choice from launcher row 1001, so its language
			// parameter shows which locale getIntent reads at that moment.
			String url = LauncherUtil.getIntent(DB.getObject("launchers", "id", "1001"), "eventid", "101").getStringExtra("url");
			assertTrue(url, url.endsWith("language=nl"));
		} finally {
			Locale.setDefault(before);
		}
	}
}
