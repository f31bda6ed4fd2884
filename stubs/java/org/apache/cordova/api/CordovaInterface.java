/* Stand-in for Apache Cordova 2.2 (org.apache.cordova.api.CordovaInterface): what a Cordova web view
   client needs from the activity that hosts it. */
package org.apache.cordova.api;

import android.app.Activity;

public interface CordovaInterface {
	/**
	 * Cordova's interface also declares methods such as startActivityForResult and onMessage; only
	 * getActivity is declared here.
	 */
	Activity getActivity();
}
