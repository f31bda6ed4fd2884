/* Stand-in for the Google Maps v1 add-on (com.google.android.maps): the Activity base that screens
   holding a MapView extend. */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
