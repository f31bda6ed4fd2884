/* Stand-in for the Google Maps v1 add-on (com.google.android.maps): moves and zooms its MapView at
   once (no animation). */
package com.google.android.maps;

public class MapController {
	private final MapView view;

	MapController(MapView view) {
		this.view = view;
	}

	public void animateTo(GeoPoint point) {
		view.setCenter(point);
	}

	/** Returns the zoom level that was set, clamped to 1..21. */
	public int setZoom(int zoomLevel) {
		return view.setZoom(zoomLevel);
	}

	/** Picks the closest zoom at which the spans (microdegrees) fit in the view; keeps the zoom when both are 0. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (latSpanE6 <= 0 && lonSpanE6 <= 0) {
			return;
		}
		double cos = Math.cos(Math.toRadians(view.getMapCenter().getLatitudeE6() / 1e6));
		for (int z = MapView.MAX_ZOOM; z > MapView.MIN_ZOOM; z--) {
			double degPx = MapView.worldSize(z) / 360;
			if (lonSpanE6 / 1e6 * degPx <= view.viewWidth() && latSpanE6 / 1e6 * degPx / Math.max(cos, 0.05) <= view.viewHeight()) {
				view.setZoom(z);
				return;
			}
		}
		view.setZoom(MapView.MIN_ZOOM);
	}
}
