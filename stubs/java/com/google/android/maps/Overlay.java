/* Stand-in for the Google Maps v1 add-on (com.google.android.maps): a layer of a MapView. The map
   view draws each overlay and offers it taps through the package-private hooks below. */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	void drawOn(Canvas canvas, MapView view) {
	}

	/** Returns true when the overlay took the tap at view pixel (x, y). */
	boolean tapAt(float x, float y, MapView view) {
		return false;
	}
}
