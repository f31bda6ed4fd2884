/*
 * Tracks the device location and compass heading while the screen is in front, and compares them
 * with a saved tent position. onResume registers the location and orientation listeners and
 * onPause removes them. Each location fix and each sensor reading stores its value and calls
 * update, which redraws the distance and the arrow from the current, tent and heading fields. The
 * tent button, enabled by the first fix, writes current into the preferences and into tent; the
 * coordinates are stored as strings and parsed back by location().
 */
package com.melvovio.app.modules;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

/**
 * "Where's my tent": the user saves the current location as the tent (prefs MelvoVio,
 * tentlat/tentlon); from then on the screen shows the distance to the tent and an arrow pointing
 * to it, turned by the compass heading.
 */
@SuppressWarnings("deprecation")
public class FindMyTent extends TCActivity implements LocationListener, SensorEventListener {
	LocationManager lm;
	SensorManager sm;
	SharedPreferences prefs;
	/**
	 * Latest location fix; null until the first one arrives, which is what the button handler and
	 * update test.
	 */
	Location current;
	Location tent;
	// degrees east of north the top of the phone points to; 0 without a compass
	float heading = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.findmytent);
		super.onCreate(savedInstanceState);

		if (getIntent().hasExtra("analytics"))
			analytics = getIntent().getStringExtra("analytics");

		prefs = getSharedPreferences("MelvoVio", 0);
		if (prefs.contains("tentlat"))
			tent = location(prefs.getString("tentlat", "0"), prefs.getString("tentlon", "0"));

		UI.setColor(R.id.distance, 1);
		Button set = (Button) findViewById(R.id.tent);
		set.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
		set.setTextColor(LO.getLo("textcolorButtons"));
		// Enabled by the first location fix.
		set.setEnabled(false);

		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		// Hides the find panel when no tent is saved yet, or shows it with an empty distance until
		// a fix comes.
		update();
	}

	@Override
	public void onResume() {
		super.onResume();
		TCAnalytics.log(this, "/App/3213" + analytics + "/findmytent", "1");

		// Each provider the device has is asked for updates at most once a second or once per
		// metre moved; a provider the device lacks is skipped.
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER })
			if (lm.getAllProviders().contains(provider))
				lm.requestLocationUpdates(provider, 1000, 1, this);

		Sensor compass = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if (compass != null)
			sm.registerListener(this, compass, SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		// Removing the listeners here pairs with the registration in onResume, so no updates
		// arrive while the screen is away.
		lm.removeUpdates(this);
		sm.unregisterListener(this);
		super.onPause();
	}

	/** The tent button: saves the current location as the tent, after asking to replace an old one. */
	public void tent(View v) {
		// Without a fix there is nothing to save, so the tap is ignored.
		if (current == null)
			return;

		if (tent == null) {
			saveTent();
			return;
		}

		new AlertDialog.Builder(this)
				.setMessage(R.string.overridecurrentloc)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveTent();
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
	}

	private void saveTent() {
		String lat = String.valueOf(current.getLatitude());
		String lon = String.valueOf(current.getLongitude());
		// commit writes the preferences before it returns, so the tent is stored even if the app
		// closes right away.
		prefs.edit().putString("tentlat", lat).putString("tentlon", lon).commit();
		tent = location(lat, lon);

		TCAnalytics.log(this, "/App/3213" + analytics + "/findmytent/save", "5");
		update();
	}

	/**
	 * Shows the find panel once a tent is saved: the distance and the arrow, which points to the
	 * tent when the phone is held flat with its top forward.
	 */
	private void update() {
		if (tent == null) {
			UI.hide(R.id.find);
			return;
		}
		UI.show(R.id.find);

		if (current == null) {
			UI.setText(R.id.distance, "");
			return;
		}

		float meters = current.distanceTo(tent);
		// Under a kilometre in whole metres ("250 m"), else in km with one decimal ("1.2km").
		String distance = meters < 1000 ? Math.round(meters) + " m" : Math.round(meters / 100) / 10d + "km";
		UI.setText(R.id.distance, distance, false);

		// bearingTo gives degrees east of north from the fix to the tent; subtracting the heading
		// makes the angle relative to the phone's top. For example, a tent due east (90) with the
		// phone facing 30 turns the arrow 60 degrees clockwise.
		findViewById(R.id.navarrow).setRotation(current.bearingTo(tent) - heading);
	}

	private static Location location(String lat, String lon) {
		Location l = new Location((String) null);
		l.setLatitude(Double.parseDouble(lat));
		l.setLongitude(Double.parseDouble(lon));
		return l;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only the first fix shows the toast and enables the button, because current is still null
		// at that point.
		if (current == null) {
			Toast.makeText(this, R.string.locationfound, Toast.LENGTH_SHORT).show();
			findViewById(R.id.tent).setEnabled(true);
		}
		current = location;
		update();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// For the orientation sensor, values[0] is the azimuth in degrees, from 0 to 360.
		heading = event.values[0];
		update();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
