/*
 * Map screen for a venue, found in "venues" by the venueid extra. It registers itself as App.act,
 * mirrors the pending notification and applies layout colours. It then places one marker at the
 * venue's lat/lon and shows the name and address as text. A travel-info button, shown only when
 * the venue has travelinfo, opens Webview with that HTML. Tapping the marker opens a Google Maps
 * URL in an outside viewer.
 */
package com.melvovio.app.modules.business;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.melvovio.app.TCMapActivity;
import com.melvovio.app.modules.Webview;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.List;

public class Location extends TCMapActivity {

	TCObject venue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_location);
		// search uses App.act as the Context for its intent, and onResume sets it again after
		// another screen has taken over.
		App.act = this;

		if (App.notify.length() > 0)
			UI.notify(App.notify, App.notifycolor);
		else
			UI.hideNotification(false);

		Bundle b = getIntent().getExtras();
		if (b != null && b.containsKey("title")) {
			try {
				UI.setTitle(b.getString("title"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Any exception while styling is ignored, leaving the default look.
		try {
			findViewById(R.id.main).setBackgroundColor(LO.getLo("backgroundColor"));
		} catch (Exception e) {}
		
		try {
			findViewById(R.id.title).setBackgroundDrawable(LO.getLoDrawable("navbar"));
		} catch (Exception e) {}

		venue = DB.getObject("venues", "id", getIntent().getStringExtra("venueid"));

		// Non-numeric coordinates hide the map. When lat or lon is missing the map stays visible
		// with no marker.
		if (venue.has("lat") && venue.has("lon")) {
			android.location.Location l = new android.location.Location((String) null);
			try {
				l.setLatitude(Double.parseDouble(venue.get("lat")));
				l.setLongitude(Double.parseDouble(venue.get("lon")));
				setMarker(l);
			} catch (Exception e) {
				UI.hide(R.id.mapview);
			}
		} 

		// The title is set again from the same extra, this time without the check for the extra.
		String title = getIntent().getStringExtra("title");
		UI.setTitle(title);
		UI.hide(R.id.name);
		// Each ", " in the address becomes a line break, so "Street 1, Town" shows as two lines
		// below the name.
		UI.setText(R.id.text,
				venue.get("name") + "\n"
						+ venue.get("address").replace(", ", "\n"));

		if (venue.has("travelinfo")) {
			findViewById(R.id.searchbtn).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.searchbtn)).setImageDrawable(UI.getColorOverlay(R.drawable.icon_navigate, LO.getLo("navigationColor")));
		}
	}

	/**
	 * Takes a View so it can serve as the button's click handler; nothing starts when travelinfo
	 * comes back null.
	 */
	public void search(View v) {
		Intent i = new Intent(App.act, Webview.class);
		String travinfo = venue.get("travelinfo", false);
		if (travinfo != null) {
			i.putExtra("html", travinfo);
			startActivity(i);
		}
	}

	/**
	 * Coordinates become microdegrees, for example latitude 51.5 gives 51500000. Every call adds
	 * another overlay, so calling it twice shows two markers.
	 */
	public void setMarker(android.location.Location location) {
		if (location != null) {
			MapView mapview = (MapView) findViewById(R.id.mapview);

			List<Overlay> mapOverlays = mapview.getOverlays();
			Drawable drawable = this.getResources().getDrawable(R.drawable.marker_basefeed);
			MeMarker itemizedoverlay = new MeMarker(drawable);
			GeoPoint point = new GeoPoint((int) (location.getLatitude() * 1E6),
					(int) (location.getLongitude() * 1E6));

			OverlayItem overlayitem = new OverlayItem(point,null, null);
			itemizedoverlay.addOverlay(overlayitem);

			mapOverlays.add(itemizedoverlay);
			mapview.getController().animateTo(point);
			mapview.getController().setZoom(14);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		App.act = this;

		if (App.notify.length() > 0)
			UI.notify(App.notify, App.notifycolor);
		else
			UI.hideNotification(false);
	}

	/**
	 * Holds the marker items for the map. populate must run after each add so ItemizedOverlay
	 * reads the items again through size and createItem, and boundCenterBottom places the
	 * drawable's bottom centre on the point.
	 */
	public class MeMarker extends
			ItemizedOverlay<OverlayItem> {

		private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();

		public MeMarker(Drawable defaultMarker) {
			super(boundCenterBottom(defaultMarker));
		}

		public void addOverlay(OverlayItem overlay) {
			overlays.add(overlay);
			populate();
		}

		public int size() {
			return overlays.size();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return overlays.get(i);
		}

		@Override
		protected boolean onTap(int i) {
			// The E6 values are divided back into degrees, so 51500000 gives 51.5. The venue name
			// goes in parentheses as the pin label, and the map opens at zoom level 8.
			OverlayItem item = overlays.get(i);
			Intent navigation = new Intent(Intent.ACTION_VIEW,
					Uri.parse(String
							.format("http://maps.google.com/maps?q=%1$s,%2$s(%3$s)&z=8",
									item.getPoint().getLatitudeE6() / 1E6, item
											.getPoint().getLongitudeE6() / 1E6,
											venue.get("name"))));
			startActivity(navigation);
			return (super.onTap(i));
		}
		
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
