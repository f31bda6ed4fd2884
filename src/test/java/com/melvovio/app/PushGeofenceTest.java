/*
 * Robolectric tests of push registration, incoming push messages and geofence visits, each checked
 * against the run state that standin.Server keeps as JSON lists. The push tests run
 * GCMIntentService by hand on the intent the app started it with, then settle until the server
 * state or the notification shows the result. The geofence test creates the tables itself and runs
 * InitializeGeofences. It then feeds LocationReceiver location broadcasts directly.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.Creativa3213.GCMIntentService;
import com.melvovio.app.locationpoller.InitializeGeofences;
import com.melvovio.app.locationpoller.LocationPoller;
import com.melvovio.app.locationpoller.LocationReceiver;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.Notifications;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import standin.Server;

/** Push (GCM registration, messages, opening one) and geofence check-ins, over the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushGeofenceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void splashRegistersForPushWithTheServer() {
		TestContent.load();
		// Building Splash starts the registration service, and the registration_id is read from
		// that service intent.
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
		String regId = registration.getStringExtra("registration_id");

		// settle is given the condition that both server lists hold the id and that Splash has
		// started its next screen.
		runService(registration);
		TestContent.settle(() -> {
			find(state("pushRegistrations"), "phoneid", regId);
			find(state("externalPush"), "push", regId);
			assertNotNull(shadowOf(splash).peekNextStartedActivity());
		});
		// The stored key must equal the Converter.md5 hash of the key string, so it is compared in
		// hashed form.
		assertEquals(Converter.md5("API_KEY_PLACEHOLDER"), find(state("pushRegistrations"), "phoneid", regId).optString("key"));
		// The external push row also carries the package name as bundle and android as type.
		assertEquals(app.getPackageName(), find(state("externalPush"), "push", regId).optString("bundle"));
		assertEquals("android", find(state("externalPush"), "push", regId).optString("type"));
	}

	@Test
	public void aPushMessageIsStoredNotifiedAndShownByTheRootWhenOpened() {
		TestContent.load();
		// The push table is emptied, so this message becomes the only row.
		DB.remove("push", null, null);
		String text = "Keynote moved to hall B";

		// Delivered as a broadcast to this package; idling the main looper lets the receiver start
		// the service, which is then run by hand.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("message", text));
		shadowOf(Looper.getMainLooper()).idle();
		runService(shadowOf(app).getNextStartedService());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestContent.settle(() -> assertEquals(1, shadowOf(nm).size()));

		assertEquals(1, shadowOf(nm).size());
		assertEquals(1, DB.getSize("push"));
		assertEquals(text, DB.getFirstObject("push").get("message"));
		// The message is stored with read set to 0.
		assertEquals("0", DB.getFirstObject("push").get("read"));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification would open Splash with the text in the notification extra.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Splash.class.getName(), open.getComponent().getClassName());
		assertEquals(text, open.getStringExtra("notification"));

		// Opening it: Splash downloads the content and opens the root, which shows the text.
		Notifications.message = null;
		// Notifications.message is cleared first, so the dialog that appears later can only come
		// from opening this notification.
		Activity splash = Robolectric.buildActivity(Splash.class, open).setup().get();
		TestContent.settle(() -> assertNotNull(shadowOf(splash).peekNextStartedActivity()));
		Intent root = shadowOf(splash).getNextStartedActivity();
		assertEquals(TCLauncher.class.getName(), root.getComponent().getClassName());
		assertEquals("101", root.getStringExtra("eventid"));
		// Only set up, not settled: the dialog must already be showing once the root has been
		// created.
		Robolectric.buildActivity(TCLauncher.class, root).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof Notifications.NotificationDialog);
		assertTrue(dialog.isShowing());
		// The dialog's content view holds the text as its first child.
		assertEquals(text, ((TextView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
		dialog.dismiss();
	}

	@Test
	public void geofencesAreFetchedAndAVisitIsReportedOnce() {
		// This test runs without TestContent.load: it starts the server and creates the tables
		// directly.
		Server.start();
		DB.openDataBase(app);
		DB.createTables();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		AsyncTask<Void, Void, Void> task = new InitializeGeofences(app).execute();
		TestContent.settle(() -> assertEquals(AsyncTask.Status.FINISHED, task.getStatus()));

		// The stand-in serves the fences of the requested bundle within 25 km: g1 and g2.
		assertEquals(2, DB.getSize("geofences"));
		assertEquals("0", DB.getObject("geofences", "id", "g1").get("inside"));
		assertEquals("150", DB.getObject("geofences", "id", "g1").get("radius"));
		assertEquals("0", DB.getObject("geofences", "id", "g2").get("inside"));
		// InitializeGeofences also schedules LocationPoller on an alarm that repeats every 30
		// seconds.
		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(30 * 1000L, alarm.getIntervalMs());
		assertEquals(LocationPoller.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Two fixes at the Expo Hall (g1): one visit.
		int before = visits("g1");
		// The visit count is taken from the server's current state, so earlier visits do not
		// matter. The two fixes lie about 13 m apart inside g1's 150 m radius, so only the first
		// adds a visit.
		fix(50.8184, 3.2631);
		TestContent.settle(() -> assertEquals(before + 1, visits("g1")));
		// The second fix leaves the visit count unchanged while inside stays 1.
		fix(50.8183, 3.2632);
		// Settled with no condition, since nothing new is expected.
		TestContent.settle(null);
		assertEquals(before + 1, visits("g1"));
		assertEquals("1", DB.getObject("geofences", "id", "g1").get("inside"));
		assertEquals("0", DB.getObject("geofences", "id", "g2").get("inside"));

		// Off line the fetch fails: the fences and the poller stay.
		TestContent.offline(true);
		try {
			// Offline, the fetch fails, and it must neither clear the stored fences nor cancel the
			// alarm.
			AsyncTask<Void, Void, Void> offline = new InitializeGeofences(app).execute();
			TestContent.settle(() -> assertEquals(AsyncTask.Status.FINISHED, offline.getStatus()));
		} finally {
			TestContent.offline(false);
		}
		assertEquals(2, DB.getSize("geofences"));
		assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
	}

	/** Runs the app's GCMIntentService on an intent the GCM stand-in started it with. */
	private void runService(Intent intent) {
		assertNotNull(intent);
		assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
		// startCommand with flags 0 and start id 1 delivers the intent to onStartCommand as the
		// system would.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	/** A network fix, broadcast to LocationReceiver as the LocationPoller stand-in does. */
	private void fix(double lat, double lon) {
		Location location = new Location("network");
		location.setLatitude(lat);
		location.setLongitude(lon);
		// An explicit broadcast to LocationReceiver with the fix under the locpoll location extra
		// key; idling then runs onReceive.
		app.sendBroadcast(new Intent(app, LocationReceiver.class).putExtra("com.commonsware.cwac.locpoll.EXTRA_LOCATION", location));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Counts the visits the server logged for this fence and this app's package, so visits from
	 * other bundles are ignored.
	 */
	private int visits(String geofenceid) {
		JSONArray all = state("geofenceVisits");
		int n = 0;
		for (int i = 0; i < all.length(); i++)
			if (all.optJSONObject(i).optString("geofenceid").equals(geofenceid)
					&& all.optJSONObject(i).optString("bundleId").equals(app.getPackageName()))
				n++;
		return n;
	}

	/** A list from the stand-in's run state. */
	private static JSONArray state(String list) {
		// Any JSON error, such as a missing list, becomes a test failure.
		try {
			return TestContent.standinState().getJSONArray(list);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Returns the first row whose field equals the value; a missing field reads as an empty string
	 * through optString.
	 */
	private static JSONObject find(JSONArray rows, String field, String value) {
		for (int i = 0; i < rows.length(); i++)
			if (rows.optJSONObject(i).optString(field).equals(value))
				return rows.optJSONObject(i);
		// Fails with the whole list printed, so the mismatch is visible.
		throw new AssertionError("no " + field + " " + value + " in " + rows);
	}
}
