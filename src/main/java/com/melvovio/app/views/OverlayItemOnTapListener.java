/*
 * Callback contract through which a tapped map marker's OverlayItem is handed to the code that
 * registered it.
 */
package com.melvovio.app.views;

import com.google.android.maps.OverlayItem;

/**
 * Hears taps on the markers of a {@link ClusteredMapView}. The item's title is the point's id and
 * its snippet the point's name.
 */
public interface OverlayItemOnTapListener {
	void onTap(OverlayItem item);
}
