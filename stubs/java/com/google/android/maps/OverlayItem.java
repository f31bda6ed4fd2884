/* Stand-in for the Google Maps v1 add-on (com.google.android.maps): one marker of an ItemizedOverlay. */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;
	/** Own marker, or null for the overlay's default marker. */
	Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** The drawable is drawn with its own bounds, relative to the item's point. */
	public void setMarker(Drawable marker) {
		this.marker = marker;
	}
}
