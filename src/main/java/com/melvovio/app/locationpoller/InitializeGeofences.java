/*
 * Fetches the geofence list from the analytics service in the background, stores it in the local
 * geofences table, and then starts or stops the repeating location poll on the main thread.
 * doInBackground posts the bundle id and a fixed coordinate pair, then rebuilds the table from the
 * returned JSON array. onPostExecute uses the row count to decide whether the alarm should run.
 * Each stored fence starts with inside set to 0, which LocationReceiver uses to detect entry.
 */
package com.melvovio.app.locationpoller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.Internet;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class InitializeGeofences extends AsyncTask<Void, Void, Void> {

	private Context context;

	private String url = "http://analytics.staging.example/0.2/analyticsservice/getGeofencesForBundleWithCoordinates";

	public InitializeGeofences(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params) {

		List<NameValuePair> postparams = new ArrayList<NameValuePair>();
		postparams.add(new BasicNameValuePair("bundleid",
				"com.example.geofenceapp"));
		postparams.add(new BasicNameValuePair("lat", "50.8617"));
		postparams.add(new BasicNameValuePair("lon", "3.3699"));

		String response = Internet.request(url, postparams);

		try {
			JSONArray json = new JSONArray(response);
			// The stored fences are replaced only by a list that was received.
			DB.remove("geofences", null, null);
			int len = json.length();

			for (int i = 0; i < len; i++) {
				// A fence with a missing key, or a lat or lon that Double.valueOf cannot parse,
				// throws here and is skipped on its own, so the remaining fences are still stored.
				try {
					JSONObject fence = json.getJSONObject(i);
					String id = fence.getString("id");
					String lat = fence.getString("lat");
					String lon = fence.getString("lon");
					String radius = fence.getString("radius");

					Location location = new Location((String) null);
					location.setLatitude(Double.valueOf(lat));
					location.setLongitude(Double.valueOf(lon));

					ContentValues cv = new ContentValues();
					cv.put("lat", lat);
					cv.put("lon", lon);
					cv.put("radius", radius);
					cv.put("id", id);
					// Every fence is stored as outside, so a device that is already inside one
					// counts as entering on the next fix and sends one report.
					cv.put("inside", "0");
					DB.add("geofences", cv);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		// relaunch poller
		Intent i = new Intent(context, LocationPoller.class);
		i.putExtra("com.commonsware.cwac.locpoll.EXTRA_INTENT", new Intent(context, LocationReceiver.class));
		i.putExtra("com.commonsware.cwac.locpoll.EXTRA_PROVIDER", LocationManager.NETWORK_PROVIDER);

		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancelling before setRepeating removes any alarm from an earlier run, because
		// PendingIntent matching ignores extras and the same target and request code 0 find it.
		// The poll starts at once and repeats every 30 000 ms, waking the device. With no fences
		// the poll is only stopped.
		if (DB.getSize("geofences") > 0) {
			mgr.cancel(pi);
			mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 30 * 1000L, pi);
		} else
			mgr.cancel(pi);
	}

}
