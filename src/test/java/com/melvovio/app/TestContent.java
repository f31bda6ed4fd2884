package com.melvovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.Internet;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.RuntimeEnvironment;

import standin.Server;

/** Shared fixtures of the screen tests: the server stand-in's content of app 3213 and event 101. */
public class TestContent {

	/** Starts the server stand-in and stores the app's and event 101's tables, as the start does. */
	public static void load() {
		Server.start();
		DB.openDataBase(RuntimeEnvironment.getApplication());
		DB.createTables();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appid", "3213"));
		DB.jsonToDB(Internet.request("getApp", params, RuntimeEnvironment.getApplication()), null);
		params.add(new BasicNameValuePair("eventid", "101"));
		DB.jsonToDB(Internet.request("getEvent", params, RuntimeEnvironment.getApplication()), "eventid == 101");
		App.typeid = DB.getFirstObject("app").get("apptypeid");
	}

	/** Runs the main looper until background work posted back to it is done, for at most ten seconds. */
	public static void settle(Runnable until) {
		for (int n = 0; n < 100; n++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (until == null ? n == 10 : isTrue(until))
				return;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static boolean isTrue(Runnable until) {
		try {
			until.run();
			return true;
		} catch (AssertionError e) {
			return false;
		}
	}
}
