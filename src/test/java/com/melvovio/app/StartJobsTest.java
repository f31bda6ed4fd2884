/*
 * Launches Splash from a cold start under different served content and network states, and checks
 * which activity it opens next. start opens the database, builds Splash, and returns the intent
 * that TestContent.next collects, failing when none arrives in time. Tests that change the served
 * content with serveApp, or switch the network off, undo it in finally blocks. The proxy
 * properties and the running Server are shared with every later test.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.melvovio.app.modules.Login;
import com.melvovio.app.modules.SomethingWrong;
import com.melvovio.app.modules.VenueAppTabs;
import com.melvovio.app.utils.DB;
import com.melvovio.tcanalytics.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.Server;

/** The start: online, off line with and without stored content, and for an app that needs a login. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PlainTabHost.class, PlainTabSpec.class })
public class StartJobsTest {

	/** Launches Splash as the launcher icon does and returns the screen it opens. */
	static Intent start(Intent launch) {
		// Opened here because a test may call start without TestContent.load having opened the
		// database first.
		DB.openDataBase(RuntimeEnvironment.getApplication());
		Intent next = TestContent.next(Robolectric.buildActivity(Splash.class, launch).setup().get());
		assertNotNull("Splash opened nothing", next);
		return next;
	}

	static Intent start() {
		return start(new Intent(RuntimeEnvironment.getApplication(), Splash.class));
	}

	@Test
	public void theAppTypePicksTheRootScreen() throws Exception {
		// Each row holds an apptypeid, a launcherview and the expected root class; types 5 and 8
		// both use "list" yet open different classes, so the app type decides and not the view
		// alone.
		String[][] roots = { { "1", "icons", VenueAppTabs.class.getName() }, { "2", "list", TCLauncherList.class.getName() },
				{ "3", "icons", TCLauncher.class.getName() }, { "5", "list", TCLauncherList.class.getName() }, { "8", "list", TCLauncher.class.getName() } };
		try {
			for (String[] root : roots) {
				// A fresh content copy for each row, so Splash reads that row's app type.
				TestContent.serveApp("apptypeid", root[0], "launcherview", root[1]);
				assertEquals("apptypeid " + root[0], root[2], start().getComponent().getClassName());
			}
		} finally {
			// Back to the default content, so later tests don't see the changed app row.
			Server.start();
		}
	}

	@Test
	public void offLineTheStoredContentOpens() {
		TestContent.load();
		// Stored tables from load but no network: Splash must fall back to the stored event 101
		// and show the server notice toast.
		TestContent.offline(true);
		try {
			Intent root = start();
			assertEquals(TCLauncher.class.getName(), root.getComponent().getClassName());
			assertEquals("101", root.getStringExtra("eventid"));
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.noti_server), ShadowToast.getTextOfLatestToast());
		} finally {
			TestContent.offline(false);
		}
	}

	@Test
	public void offLineWithoutContentSomethingWrongRetries() {
		Server.start();
		DB.openDataBase(RuntimeEnvironment.getApplication());
		DB.createTables();
		// Emptying the app table leaves nothing stored, so Splash has nothing to fall back to
		// while offline.
		DB.remove("app", null, null);
		TestContent.offline(true);
		Intent wrong;
		try {
			// Only this Splash run is offline; the retry below runs online and so reaches
			// TCLauncher.
			wrong = start();
		} finally {
			TestContent.offline(false);
		}
		assertEquals(SomethingWrong.class.getName(), wrong.getComponent().getClassName());

		Activity screen = Robolectric.buildActivity(SomethingWrong.class, wrong).setup().get();
		TestContent.tap(screen, screen.getString(R.string.tryagain));
		Intent again = shadowOf(screen).getNextStartedActivity();
		assertEquals(Splash.class.getName(), again.getComponent().getClassName());
		// The retry intent from SomethingWrong is used as the launch intent, so its extras reach
		// Splash.
		assertEquals(TCLauncher.class.getName(), start(again).getComponent().getClassName());
	}

	@Test
	public void anAppThatNeedsALoginOpensLogin() throws Exception {
		try {
			// serveApp puts this key on the content root, not on the app row.
			TestContent.serveApp("loginrequired", "true");
			assertEquals(Login.class.getName(), start().getComponent().getClassName());
		} finally {
			Server.start();
		}
	}
}
