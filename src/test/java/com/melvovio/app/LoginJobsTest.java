/*
 * Robolectric tests of signing in through the Login screen and through the launcher's login
 * dialog, checked against the server from standin.Server. The login helper fills the form's fields
 * in order and taps submit. Because the field count must match, the same helper covers both the
 * two-field password form and the one-field PIN form. Tests that change what the server serves
 * call Server.start in finally, so later tests get the default content back.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melvovio.app.modules.Login;
import com.melvovio.app.modules.SearchListAll;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.UserModule;
import com.melvovio.tcanalytics.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Server;

/** Login: refused, accepted (content, site session, root), the PIN form, and the launcher's login gate. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	private static Activity login(String... values) {
		final Activity login = Robolectric.buildActivity(Login.class, new Intent(RuntimeEnvironment.getApplication(), Login.class)).setup().get();
		ViewGroup fields = (ViewGroup) login.findViewById(R.id.container);
		// Fails fast if the form has a different number of fields; a PIN app, for example, shows
		// one field, not two.
		assertEquals(values.length, fields.getChildCount());
		for (int i = 0; i < values.length; i++)
			((EditText) fields.getChildAt(i)).setText(values[i]);
		login.findViewById(R.id.submit).performClick();
		return login;
	}

	@Test
	public void aWrongPasswordOrNoAnswerIsRefused() {
		TestContent.load();
		Activity login = login("jan", "wrong");
		TestContent.settle(new Runnable() {
			public void run() {
				assertEquals("Invalid password.", ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("Invalid password.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());

		// off line the server gives no answer, and the user stays on the login screen
		final int toasts = ShadowToast.shownToastCount();
		TestContent.offline(true);
		try {
			login = login("jan", "summit2030");
			TestContent.settle(new Runnable() {
				public void run() {
					assertEquals(toasts + 1, ShadowToast.shownToastCount());
				}
			});
		} finally {
			TestContent.offline(false);
		}
		assertEquals("Invalid password.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void theRightPasswordSignsInAndOpensTheRoot() throws Exception {
		TestContent.load();
		Intent root = TestContent.next(login("jan", "summit2030"));
		assertEquals(TCLauncher.class.getName(), root.getComponent().getClassName());
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MelvoVio", 0);
		assertTrue(prefs.getBoolean("stayLogged", false));
		// The password must appear nowhere in the stored preferences; on failure, the message
		// prints them.
		assertFalse(prefs.getAll().toString(), prefs.getAll().toString().contains("summit2030"));
		String cookie = RuntimeEnvironment.getApplication().getSharedPreferences("usermodule", 0).getString("cookie", "");
		// The cookie is stored as PHPSESSID= followed by the session id, and the server must map
		// that id to user jan.
		assertTrue(cookie, cookie.startsWith("PHPSESSID="));
		assertEquals("jan", TestContent.standinState().getJSONObject("siteSessions").getString(cookie.substring("PHPSESSID=".length())));

		// the stored sign-in opens an app that needs a login at the next start
		try {
			// With loginrequired set, the stored sign-in from above must still lead the start
			// straight to TCLauncher.
			TestContent.serveApp("loginrequired", "true");
			assertEquals(TCLauncher.class.getName(), StartJobsTest.start().getComponent().getClassName());
		} finally {
			Server.start();
		}
	}

	@Test
	public void aPinAppAsksForThePin() throws Exception {
		try {
			TestContent.serveApp("loginrequired", "true", "pincode", "1");
			// A PIN app with no stored sign-in starts at Login, and its single field is the PIN.
			assertEquals(Login.class.getName(), StartJobsTest.start().getComponent().getClassName());
			final Activity login = login("4321");
			assertEquals("PIN Code", ((EditText) ((ViewGroup) login.findViewById(R.id.container)).getChildAt(0)).getHint().toString());
			assertEquals(TCLauncher.class.getName(), TestContent.next(login).getComponent().getClassName());
		} finally {
			Server.start();
		}
	}

	@Test
	public void aModuleThatNeedsALoginAsksForItFirst() {
		TestContent.load();
		ContentValues gated = new ContentValues();
		gated.put("usermodule", "1");
		// Setting usermodule to 1 on launcher 1039 gates the Search tile, so the tap shows a login
		// dialog instead of starting the module.
		DB.update("launchers", gated, "id == 1039");
		Activity launcher = Robolectric.buildActivity(TCLauncher.class, new Intent(RuntimeEnvironment.getApplication(), TCLauncher.class).putExtra("eventid", "101")).setup().get();
		TestContent.settle(null);
		TestContent.tap(launcher, "Search");
		// No module starts until the dialog is submitted.
		assertNull(shadowOf(launcher).getNextStartedActivity());

		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.login)).setText("lies");
		((EditText) dialog.findViewById(R.id.password)).setText("leie-labs");
		dialog.findViewById(R.id.submit).performClick();
		// After the good login, the Search module starts and the user id 9002 of lies is stored.
		assertEquals(SearchListAll.class.getName(), TestContent.next(launcher).getComponent().getClassName());
		assertEquals("9002", UserModule.getUserId(launcher));
	}
}
