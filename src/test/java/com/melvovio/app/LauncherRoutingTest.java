/*
 * Opens every launcher row of event 101 as its module screen, proving that each moduletypeid leads
 * to an activity that can be created and set up. The Config line swaps in the plain TabHost,
 * TabSpec and TabActivity shadows, so tab-based module screens run their real tab code.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.TCObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The root launcher lists the event's launchers; each row opens the module screen its moduletypeid picks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PlainTabHost.class, PlainTabSpec.class, PlainTabActivity.class })
public class LauncherRoutingTest {

	@Test
	public void everyLauncherRowOpensItsModuleScreen() throws Exception {
		TestContent.load();
		Intent root = LauncherUtil.getLauncher(org.robolectric.RuntimeEnvironment.getApplication());
		assertEquals(TCLauncher.class.getName(), root.getComponent().getClassName());
		Activity launcher = Robolectric.buildActivity(TCLauncher.class, root).setup().get();

		List<TCObject> rows = DB.getListFromDb("launchers", "eventid", "101");
		assertFalse(rows.isEmpty());
		for (TCObject row : rows) {
			// Set to the launcher again before each getIntent call, since every pass opens a
			// module activity in between.
			App.act = launcher;
			Intent intent = LauncherUtil.getIntent(row, "eventid", "101");
			// A null intent fails with the module type, so an unmapped moduletypeid is named in
			// the report.
			assertNotNull("module " + row.get("moduletypeid"), intent);
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			try {
				Activity a = Robolectric.buildActivity(screen, intent).setup().get();
				TestContent.settle(null);
				assertEquals(screen, a.getClass());
			} catch (Throwable t) {
				// Any failure, errors included, is wrapped with the module type and screen name,
				// so the failing row can be identified.
				throw new AssertionError("module " + row.get("moduletypeid") + " -> " + screen.getSimpleName(), t);
			}
		}
	}
}
