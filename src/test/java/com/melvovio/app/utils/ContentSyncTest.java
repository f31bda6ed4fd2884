/*
 * Loads start-up content by passing Internet.request replies to jsonToDB, in a set order: first
 * getApp with only appid, then getEvent with eventid added and the scope "eventid == 101".
 * Server.start runs before the first request. The touched tables are emptied first, so the size
 * checks see only this reply.
 */
package com.melvovio.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.app.Application;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Server;

/** The app's content comes from the gateway into the database, as the start does it. */
@RunWith(RobolectricTestRunner.class)
public class ContentSyncTest {

	@Test
	public void getAppFillsTheAppTablesAndGetEventScopesToItsEvent() {
		Server.start();
		Application app = RuntimeEnvironment.getApplication();
		CoreFixtures.freshDb("app", "launchers", "appearance", "events", "sessions");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appid", "3213"));

		assertTrue(DB.jsonToDB(Internet.request("getApp", params, app), null));
		assertEquals("3213", DB.getFirstObject("app").get("id"));
		// Launchers may be keyed by app or by event, so the check passes when either count is
		// above zero.
		assertTrue(DB.getSize("launchers", "appid", "3213") + DB.getSize("launchers", "eventid", "101") > 0);
		assertTrue(DB.getSize("appearance") > 0);
		// The session count is read before the scoped event reply, and the check after that reply
		// expects the count to be unchanged.
		int sessions = DB.getSize("sessions");

		params.add(new BasicNameValuePair("eventid", "101"));
		assertTrue(DB.jsonToDB(Internet.request("getEvent", params, app), "eventid == 101"));
		assertEquals(sessions, DB.getSize("sessions"));
		// An unknown method name, sent with the same params, must make jsonToDB return false.
		assertFalse(DB.jsonToDB(Internet.request("noSuchMethod", params, app), null));
	}
}
