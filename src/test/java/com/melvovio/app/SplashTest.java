package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.Notifications;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Server;

/** The start: Splash downloads the app's content and opens the root screen its app type picks. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void downloadsTheContentAndOpensTheRootLauncher() {
		Server.start();
		DB.openDataBase(RuntimeEnvironment.getApplication());
		DB.createTables();
		DB.remove("app", null, null);
		Intent push = new Intent(RuntimeEnvironment.getApplication(), Splash.class).putExtra("notification", "Doors open");
		final Activity splash = Robolectric.buildActivity(Splash.class, push).setup().get();
		final Intent[] next = new Intent[1];
		TestContent.settle(new Runnable() {
			public void run() {
				next[0] = shadowOf(splash).getNextStartedActivity();
				assertNotNull(next[0]);
			}
		});

		assertNotNull(next[0]);
		assertEquals(TCLauncher.class.getName(), next[0].getComponent().getClassName());
		assertEquals("101", next[0].getStringExtra("eventid"));
		assertEquals("3213", DB.getFirstObject("app").get("id"));
		assertEquals("Doors open", Notifications.message);
	}
}
