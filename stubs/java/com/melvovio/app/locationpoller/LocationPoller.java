/* Stand-in for CommonsWare's LocationPoller (cwac-locpoll), which the app expects in this package:
   a small replacement written from its callers (InitializeGeofences, LocationReceiver). On each
   broadcast it reads the provider's last known location and broadcasts the caller's intent with
   that location (null when there is none or when location access is refused). */
package com.melvovio.app.locationpoller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

public class LocationPoller extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent target = intent.getParcelableExtra("com.commonsware.cwac.locpoll.EXTRA_INTENT");
		String provider = intent.getStringExtra("com.commonsware.cwac.locpoll.EXTRA_PROVIDER");
		if (target == null || provider == null) {
			return;
		}
		Location location = null;
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// The real poller requests a fresh fix and waits up to a timeout; this one only reads
			// the last known location, which may be old.
			location = manager.getLastKnownLocation(provider);
		} catch (RuntimeException e) {
			// No such provider, or no location permission: the receiver gets no location.
		}
		Intent result = new Intent(target);
		result.putExtra("com.commonsware.cwac.locpoll.EXTRA_LOCATION", location);
		context.sendBroadcast(result);
	}
}
