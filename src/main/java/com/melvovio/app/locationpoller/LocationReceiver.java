/*
 * Receives each location fix from the poller, checks it against every stored geofence, and reports
 * on a background thread when the device enters a fence. Fences are loaded from the database once
 * into static fields. Each fix keeps the inside flag in step in both the table and the cached
 * objects, so a report fires only on the step from outside to inside, not on every fix inside.
 */
package com.melvovio.app.locationpoller;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.TCObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LocationReceiver extends BroadcastReceiver {

	/**
	 * Static, so the loaded list and the id-to-centre map outlive a single broadcast and are
	 * filled only on the first call in the process.
	 */
	private static List<TCObject> geofences;
	private static HashMap<String, Location> locations = new HashMap<String, Location>();

	@Override
	public void onReceive(Context context, Intent intent) {

		if (geofences == null) {
			geofences = DB.getListFromDb("geofences", context);

			for (TCObject geofence : geofences) {
				double lat = Double.valueOf(geofence.get("lat"));
				double lon = Double.valueOf(geofence.get("lon"));

				Location loc = new Location((String) null);
				loc.setLatitude(lat);
				loc.setLongitude(lon);

				locations.put(geofence.get("id"), loc);
			}
		}

		// A broadcast without the location extra leaves every fence unchanged.
		Location location = (Location) intent.getExtras().get("com.commonsware.cwac.locpoll.EXTRA_LOCATION");
		if (location != null) {

			for (TCObject geofence : geofences) {
				Location loc = locations.get(geofence.get("id"));
				float radius = Float.valueOf(geofence.get("radius"));
				// distanceTo gives metres and the test is strict, so with radius 100 a distance of
				// 99.5 counts as inside and exactly 100 counts as outside.
				float distance = loc.distanceTo(location);

				if (radius > distance && geofence.get("inside").equals("0")) {
					new RequestThread(geofence.get("id"), context).start();
					ContentValues cv = new ContentValues();
					cv.put("inside", "1");
					DB.update("geofences", cv, "id == " + DatabaseUtils.sqlEscapeString(geofence.get("id")));
					// The cached object changes along with the row, so the next fix sees the
					// device as inside and sends no second report.
					geofence.vars.put("inside", "1");
				} else if (radius > distance) { // Inside but don't make request
					ContentValues cv = new ContentValues();
					cv.put("inside", "1");
					DB.update("geofences", cv, "id == " + DatabaseUtils.sqlEscapeString(geofence.get("id")));
					geofence.vars.put("inside", "1");
				} else {
					ContentValues cv = new ContentValues();
					cv.put("inside", "0");
					DB.update("geofences", cv, "id == " + DatabaseUtils.sqlEscapeString(geofence.get("id")));
					geofence.vars.put("inside", "0");
				}
			}

		}
	}

	private class RequestThread extends Thread {
		Context context;
		String url = "http://analytics.staging.example/0.2/analyticsservice/isInGeofence";
		String geofenceid;
		
		public RequestThread(String geofenceid, Context context) {
			this.geofenceid = geofenceid;
			this.context = context;
		}
		
		@Override
		public void run() {
			
			// geofenceid and os are appended as they are, while the other values pass through
			// URLEncoder. The response body is never read, and any failure is only logged.
			url += "?geofenceid=" + geofenceid;
			url += "&deviceId=" + URLEncoder.encode(getDeviceId(context));
			url += "&bundleId=" + URLEncoder.encode(context.getPackageName());
			url += "&os=" + "android";
			url += "&devicetype=" + URLEncoder.encode(Build.MODEL);
			url += "&osversion=" + URLEncoder.encode(Build.VERSION.RELEASE);

			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			// Execute HTTP GET request
			try {
				httpclient.execute(httpget);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The Thread was built without a Runnable, so this superclass call does nothing.
			super.run();
		}
		
		private String getDeviceId(Context context) {
			String s = "COULD_NOT_RECEIVE_DEVICEID";
			try {
				final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

				final String tmDevice, tmSerial, androidId;
				// Concatenating with an empty string turns a null return into the text null, so
				// the hash codes below never see null.
				tmDevice = "" + tm.getDeviceId();
				tmSerial = "" + tm.getSimSerialNumber();
				androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

				// The ANDROID_ID hash fills the high 64 bits. The device id hash is shifted into
				// the top half of the low 64 bits and OR'd with the SIM serial hash. Any
				// exception, such as a missing permission, leaves the fallback string.
				UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
				s = deviceUuid.toString();
			} catch (Exception e) {}

			return s;
		}		
	}

}
