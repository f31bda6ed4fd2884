/*
 * Opens the database, keeps any push text, registers for GCM push and runs DownloadTask to refresh
 * the app's content before handing over to the next screen. DownloadTask posts getApp with the
 * stored timestamp and, when the user stays logged in, a signed login. It turns the answer into
 * one of the result codes. onPostExecute uses that code to open Login, SomethingWrong or the
 * launcher intent from LauncherUtil. App.act is set in onCreate and onResume so this screen is the
 * current activity while it shows. After starting the next screen the activity finishes, unless it
 * was already finishing.
 */
package com.melvovio.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.melvovio.app.locationpoller.InitializeGeofences;
import com.melvovio.app.modules.Login;
import com.melvovio.app.modules.SomethingWrong;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Notifications;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The launcher activity. Refreshes the app's content with "getApp" (as Login's DownloadTask
 * does) and opens the root screen. A refused getApp opens Login; without an answer the stored
 * content is used, and without stored content SomethingWrong opens. A push notification starts
 * it with the extra "notification", which the root screen then shows.
 */
public class Splash extends Activity {
	/** The GCM project number push messages are registered for. */
	static final String SENDER_ID = "SENDER_ID_PLACEHOLDER";

	/** Results of the download: DONE, the stored content kept (NOANSWER, BADANSWER), LOGIN, FAILED. */
	private static final int DONE = 0, NOANSWER = 1, BADANSWER = 2, LOGIN = 3, FAILED = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered as the current activity before anything else runs; onResume sets it again
		// when the screen comes back.
		App.act = this;
		setContentView(R.layout.splash);
		// The database must be open before DownloadTask reads the stored app row and the
		// timestamp.
		DB.openDataBase(this);

		// The push text; the launcher shows it in a NotificationDialog on resume.
		if (getIntent().hasExtra("notification"))
			Notifications.message = getIntent().getStringExtra("notification");

		// A missing package info or version view only leaves the version label unset.
		try {
			((TextView) findViewById(R.id.version)).setText("v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (Exception e) {
		}

		// Push registration runs before the download starts; its failures are caught inside and
		// never stop start-up.
		registerPush();
		new DownloadTask().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.act = this;
	}

	/** Registers once for GCM push; devices without GCM get none. */
	private void registerPush() {
		try {
			// checkDevice and checkManifest throw when the device or manifest can't use GCM, which
			// lands in the catch and skips registering.
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			// An empty registration id means this device has no registration yet; a stored id
			// skips the request.
			if (GCMRegistrar.getRegistrationId(this).equals(""))
				GCMRegistrar.register(this, SENDER_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class DownloadTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			// The updating notification shows for the whole download; onPostExecute hides it
			// whatever the result.
			UI.notify(getString(R.string.noti_updating), "");
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Read before the new answer is stored: it tells whether content from an earlier run
			// exists, which decides between NOANSWER and FAILED when no answer comes.
			boolean stored = DB.getSize("app", "id", "3213") > 0;
			SharedPreferences prefs = getSharedPreferences("MelvoVio", 0);

			// Seconds since the epoch as a string; the same value goes into the hash below, so the
			// hash matches the currenttimestamp sent with it.
			String curtime = String.valueOf((int) (System.currentTimeMillis() / 1000));
			List<NameValuePair> postparams = new ArrayList<NameValuePair>();
			postparams.add(new BasicNameValuePair("appid", "3213"));
			// The timestamp of the stored content, or an empty string when none is stored.
			postparams.add(new BasicNameValuePair("timestamp", DB.getObject("app", "id", "3213").get("timestamp", "")));
			postparams.add(new BasicNameValuePair("currenttimestamp", curtime));
			// Gives a value like "android__<manufacturer> <model>__<release>".
			postparams.add(new BasicNameValuePair("devicetype", "android__" + Build.MANUFACTURER + " " + Build.MODEL + "__" + Build.VERSION.RELEASE));
			postparams.add(new BasicNameValuePair("lang", User.getLanguage(Splash.this)));
			postparams.add(new BasicNameValuePair("deviceid", User.getDeviceId()));
			postparams.add(new BasicNameValuePair("bundleid", getPackageName()));

			// Login stored the login and its password's hash when the server said the user stays
			// logged in; they are signed as Login.submit does.
			boolean logged = prefs.getBoolean("stayLogged", false);
			if (logged) {
				String login = prefs.getString("login", "");
				String salt = "SALT_PLACEHOLDER";
				// md5 over the login, the current seconds, the stored password hash and the salt,
				// joined without separators.
				String hash = Converter.md5(login + curtime + prefs.getString("passhash", "") + salt);
				postparams.add(new BasicNameValuePair("login", login));
				postparams.add(new BasicNameValuePair("hash", hash));
			}

			// An empty string is read as no answer by the length check below.
			String json = Internet.request("getApp", postparams, Splash.this);

			// A refusal is plain text: the app needs a login, or the stored one no longer works.
			if (json.startsWith("error: login required")) {
				// A PIN app says so in its refusal; Login then asks for the PIN.
				prefs.edit().putBoolean("pincode", json.contains("pincode")).commit();
				return LOGIN;
			}
			// Any other error while logged in is taken as the stored login no longer working: it
			// is dropped, so Login asks again instead of sending the same signature.
			if (json.startsWith("error") && logged) {
				prefs.edit().remove("login").remove("passhash").putBoolean("stayLogged", false).commit();
				return LOGIN;
			}
			// No answer: keep the old content when there is some, else there is nothing to show.
			if (json.length() == 0)
				return stored ? NOANSWER : FAILED;

			// The tables are created before the answer is written into them.
			DB.createTables();
			boolean ok = DB.jsonToDB(json, null);
			// The app row is checked before ok, so a missing row is FAILED even when jsonToDB
			// failed; an app row with ok false gives BADANSWER.
			if (DB.getSize("app", "id", "3213") == 0)
				return FAILED;
			if (!ok)
				return BADANSWER;

			// Runs after the answer is stored, since updatelanguage looks the code up in the fresh
			// languages table.
			TCApplication.updatelanguage(getBaseContext());
			// Image downloads are best effort: any exception is printed and the result stays DONE.
			try {
				LO.downloadImages();
				// A root on an event: its floor plans' images, as EventList fetches them on opening an event.
				String eventid = LauncherUtil.getLauncher(Splash.this).getStringExtra("eventid");
				FastImageLoader fil = new FastImageLoader();
				// Each map row of the event is checked for the columns image1 through image4.
				for (TCObject map : DB.getListFromDb("map", "eventid", eventid))
					for (int n = 1; n <= 4; n++)
						fil.downloadIfNotExists(map.get("image" + n));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return DONE;
		}

		@Override
		protected void onPostExecute(Integer result) {
			UI.hideNotification(false);
			// Back pressed while loading: nothing opens.
			if (isFinishing())
				return;

			// result is unboxed for each comparison with the int codes.
			if (result == LOGIN) {
				startActivity(new Intent(Splash.this, Login.class));
			} else if (result == FAILED) {
				// The toast only adds a reason when the device is offline; SomethingWrong opens
				// either way.
				if (!Check.isConnectedToInternet())
					Toast.makeText(Splash.this, R.string.nointernet, Toast.LENGTH_LONG).show();
				startActivity(new Intent(Splash.this, SomethingWrong.class));
			} else {
				// NOANSWER and BADANSWER still start the app on the stored content, with a toast
				// that says why it may be old.
				if (result == NOANSWER)
					Toast.makeText(Splash.this, R.string.noti_server, Toast.LENGTH_LONG).show();
				else if (result == BADANSWER)
					Toast.makeText(Splash.this, R.string.noti_error, Toast.LENGTH_LONG).show();

				TCObject app = DB.getObject("app", "id", "3213");
				// App.typeid keeps its earlier value when the row has no apptypeid.
				if (app.has("apptypeid"))
					App.typeid = app.get("apptypeid");

				Intent i = LauncherUtil.getLauncher(Splash.this);
				// No launcher intent means this content has no root screen to open.
				if (i == null) {
					startActivity(new Intent(Splash.this, SomethingWrong.class));
				} else {
					startActivity(i);
					// Geofence check-ins: fetch the fences and start the location poller.
					new InitializeGeofences(getApplicationContext()).execute();
				}
			}
			// Finished after starting the next screen, so back does not lead here again.
			finish();
		}
	}
}
