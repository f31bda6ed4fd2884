/* Stand-in for the GCM client helper (com.google.android.gcm, gcm.jar): registration without a
   network. register() makes up a registration id and delivers it to the app's GCMIntentService as
   a REGISTRATION intent; the id is kept in shared preferences. */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY = "regId";

	private GCMRegistrar() {
	}

	/** Every device is accepted. */
	public static void checkDevice(Context context) {
	}

	/** Throws IllegalStateException when the manifest declares no GCMBroadcastReceiver. */
	public static void checkManifest(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_RECEIVERS);
			if (info.receivers != null) {
				for (ActivityInfo r : info.receivers) {
					if (GCMBroadcastReceiver.class.getName().equals(r.name)) {
						return;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("package not found: " + context.getPackageName());
		}
		throw new IllegalStateException("no receiver " + GCMBroadcastReceiver.class.getName() + " in the manifest");
	}

	/** The stored registration id, "" when not registered. */
	public static String getRegistrationId(Context context) {
		// Unlike the real helper, the stored id is not cleared when the app's version code
		// changes.
		return prefs(context).getString(KEY, "");
	}

	public static void register(Context context, String... senderIds) {
		String regId = getRegistrationId(context);
		if (regId.length() == 0) {
			// The senderIds are ignored, and a stored id is handed back again, whereas the real
			// register asks Google's service for an id.
			regId = "stub-" + UUID.randomUUID();
		}
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.putExtra("registration_id", regId);
		context.startService(toService(context, intent));
	}

	static void storeRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(KEY, regId).commit();
	}

	/** Addresses the intent to the app's service, <package>.GCMIntentService. */
	static Intent toService(Context context, Intent intent) {
		return intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
