/*
 * Shared helpers for screen tests. They load app and event content from Server into the database,
 * serve altered content, take the device offline, build launcher intents, open activities, and
 * find and tap views by their text. settle is the core: it idles the main looper in 100 ms steps
 * until a condition Runnable stops throwing AssertionError, or for eleven rounds when no condition
 * is given. next and the tests' own waits are built on it. Server, the database, App.typeid and
 * App.act are process-wide state; these helpers set it and later tests depend on it.
 */
package com.melvovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.TCObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.Robolectric;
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
		// getApp is requested with only appid; eventid is then added to the same list, so getEvent
		// receives both parameters.
		DB.jsonToDB(Internet.request("getApp", params, RuntimeEnvironment.getApplication()), null);
		params.add(new BasicNameValuePair("eventid", "101"));
		DB.jsonToDB(Internet.request("getEvent", params, RuntimeEnvironment.getApplication()), "eventid == 101");
		// Read from the first app row just stored, so screens that use App.typeid see the served
		// app type.
		App.typeid = DB.getFirstObject("app").get("apptypeid");
	}

	/**
	 * Starts the server stand-in on a copy of its content whose app row has these changes (key,
	 * value, ...); "loginrequired" goes to the content itself. Server.start() goes back to the
	 * stand-in's own content.
	 */
	public static void serveApp(String... changes) throws Exception {
		File own = new File("stubs/content.json");
		JSONObject content = new JSONObject(new String(Files.readAllBytes(own.toPath()), StandardCharsets.UTF_8));
		JSONObject app = content.getJSONObject("tables").getJSONArray("app").getJSONObject(0);
		StringBuilder name = new StringBuilder("target/content");
		// changes must hold key/value pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the last key.
		for (int i = 0; i < changes.length; i += 2) {
			(changes[i].equals("loginrequired") ? content : app).put(changes[i], changes[i + 1]);
			// The file name records every change: for example
			// ("apptypeid","2","launcherview","list") gives
			// target/content-apptypeid2-launcherviewlist.json, so each variant has its own file.
			name.append('-').append(changes[i]).append(changes[i + 1]);
		}
		File copy = new File(name.append(".json").toString());
		Files.write(copy.toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
		Server.start(copy.getPath());
	}

	/** What the app has sent the stand-in since its content was loaded (/standin/state). */
	public static JSONObject standinState() throws Exception {
		// Reads the state fresh on every call, so tests can poll it inside settle.
		InputStream in = new URL("http://127.0.0.1/standin/state").openStream();
		String state = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		return new JSONObject(state);
	}

	/** Takes the device off line (every HTTP connection goes to a proxy that is not there), or back on. */
	public static void offline(boolean off) {
		if (off) {
			// Only the http.* proxy properties are set, so plain HTTP connections are the ones
			// redirected; clearing them lets connections go direct again.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "9");
		} else {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	/** The intent event 101's launcher builds for its first row of this module type, as a tap on it fires. */
	public static Intent launcherIntent(String moduletypeid) {
		// App.act is set to a newly built launcher for event 101 before getIntent runs.
		App.act = Robolectric.buildActivity(TCLauncher.class, new Intent(RuntimeEnvironment.getApplication(), TCLauncher.class).putExtra("eventid", "101")).setup().get();
		TCObject row = DB.getObject("launchers", "eventid == 101 AND moduletypeid", moduletypeid);
		return LauncherUtil.getIntent(row, "eventid", "101");
	}

	/** Starts the screen an intent names, as startActivity does, and lets its background work finish. */
	public static Activity open(Intent intent) {
		try {
			// The class named by the component must be an Activity; otherwise asSubclass throws
			// ClassCastException, which is not caught here.
			Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			settle(null);
			return a;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The next intent a screen starts, waiting up to ten seconds for its background work; null if none. */
	public static Intent next(final Activity from) {
		final Intent[] next = new Intent[1];
		settle(new Runnable() {
			public void run() {
				// getNextStartedActivity removes the intent from the queue, so the polled result
				// is kept in next[0] and not read a second time.
				next[0] = shadowOf(from).getNextStartedActivity();
				if (next[0] == null)
					throw new AssertionError();
			}
		});
		return next[0];
	}

	/** The first shown TextView (or its subclass) under v whose text is exactly this; null if none. */
	public static TextView find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		// contentEquals compares the characters of the shown text exactly, case included.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return (TextView) v;
		// Searches depth first in child order, so the earliest match in layout order wins.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null)
				return f;
		}
		return null;
	}

	/** Taps the text on the screen: the click goes to the first view from the text up that takes clicks. */
	public static void tap(Activity screen, String text) {
		View v = find(screen.getWindow().getDecorView(), text);
		if (v == null)
			throw new AssertionError("not on the screen: " + text);
		// Climbs until a view has a click listener or its parent is not a View; performClick then
		// goes to that last view even if it has no listener.
		while (!v.hasOnClickListeners() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performClick();
	}

	/** Taps the list or grid row that shows this text, as a finger on it does. */
	public static void tapRow(Activity screen, String text) {
		View v = find(screen.getWindow().getDecorView(), text);
		if (v == null)
			throw new AssertionError("not on the screen: " + text);
		// Climbs to the direct child of the AdapterView, which is the row view getPositionForView
		// needs; a text outside any AdapterView ends in a ClassCastException at the view root.
		while (!(v.getParent() instanceof AdapterView))
			v = (View) v.getParent();
		AdapterView<?> list = (AdapterView<?>) v.getParent();
		int p = list.getPositionForView(v);
		list.performItemClick(v, p, list.getItemIdAtPosition(p));
	}

	/** A row to store: column, value, ... */
	public static ContentValues row(String... kv) {
		ContentValues cv = new ContentValues();
		// An odd number of arguments throws on the last key.
		for (int i = 0; i < kv.length; i += 2)
			cv.put(kv[i], kv[i + 1]);
		return cv;
	}

	/** Runs the main looper until background work posted back to it is done, for at most ten seconds. */
	public static void settle(Runnable until) {
		for (int n = 0; n < 100; n++) {
			// Each round runs everything queued on the main looper, including results that
			// background threads have posted back.
			shadowOf(Looper.getMainLooper()).idle();
			// With no condition it returns after the eleventh idle, about one second of sleeps;
			// with one it returns as soon as the condition holds, or silently after 100 rounds,
			// about ten seconds.
			if (until == null ? n == 10 : isTrue(until))
				return;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt ends the wait at once.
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
