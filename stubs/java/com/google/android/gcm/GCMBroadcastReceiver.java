/* Stand-in for the GCM client helper (com.google.android.gcm, gcm.jar): the receiver the manifest
   registers for the c2dm REGISTRATION and RECEIVE broadcasts. It hands each intent to the app's
   service <package>.GCMIntentService. */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// No wake lock is held here, unlike the real receiver.
		context.startService(GCMRegistrar.toService(context, new Intent(intent)));
	}
}
