/*
 * Shows the detail screen for one place, which is read from the local database by the intent's
 * "id" extra. onCreate fills a header, an info cell, a gallery link, an address cell and metadata,
 * then puts a single marker on the map. The place object and the joined image list are kept in
 * fields so that click handlers can read them after onCreate returns. onResume refreshes the
 * shared notification bar and logs the page view each time the screen comes to the front.
 */
package com.melvovio.app.modules;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.melvovio.app.TCMapActivity;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.views.Cell;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.List;

public class PlaceDetail extends TCMapActivity {

	@Override
	public void onResume() {
		super.onResume();
		App.act = this;

		// A non-empty App.notify message is shown in its colour; otherwise the bar is hidden.
		if (App.notify.length() > 0)
			UI.notify(App.notify, App.notifycolor);
		else
			UI.hideNotification(false);

		TCAnalytics.log(this, "/App/3213" + analytics + "/places/detail/" + getIntent().getStringExtra("id"), "2");
	}

	String urls;
	FastImageLoader fil = new FastImageLoader();
	TCObject place;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.infovenue);

		App.act = this;

		// Any exception here is swallowed, so a missing view or colour leaves the default
		// background and does not stop the rest of onCreate.
		try {
			findViewById(R.id.main).setBackgroundColor(LO.getLo("backgroundColor"));
		} catch (Exception e) {
		}

		UI.setTitle(getIntent().getStringExtra("title"));

		String id = getIntent().getStringExtra("id");
		place = DB.getFirstObject("places", "id", id);

		((ImageView) findViewById(R.id.icon)).setVisibility(View.GONE);
		UI.setText(R.id.naamEvent, place.get("title", ""));
		UI.setText(R.id.address, place.get("addr", ""));

		findViewById(R.id.header).setBackgroundColor(LO.getLo("titleBackgroundColor"));
		((TextView) findViewById(R.id.naamEvent)).setTextColor(LO.getLo("titleFontColor"));
		((TextView) findViewById(R.id.address)).setTextColor(LO.getLo("titleFontColor"));

		//Socialshare
		if (DB.getSize("socialshare", "launcherid", DB.getFirstObject("launchers", "moduletypeid", "54").get("id")) > 0)
		{
			UI.show(R.id.thirdImgButton);
		}
		((ImageView) findViewById(R.id.thirdImgButton)).setImageDrawable(UI.getColorOverlay(R.drawable.icon_share,
				LO.getLo("navigationColor")));
		
		// Add subpics
		urls = "";
		
		//Imageurl
		if (place.has("imageurl")){
			urls += place.get("imageurl") + ",,";
		}
		// Escape quotes so the id cannot break out of the SQL string literal
		String safeId = id == null ? null : id.replace("'", "''");
		String query = "SELECT value FROM metavalues WHERE type == 'image' AND  parentType == 'place' AND parentId == '"
				+ safeId + "'";

		List<TCObject> metastrings = DB.getQueryFromDb(query);

		for (TCObject meta : metastrings) {
			urls += meta.get("value") + ",,";
		}

		UI.hide(R.id.description);
		if (place.has("info"))
		{
			UI.addCell2(place.get("info"), null, 0);
		}
		// The gallery cell is added only when at least one image URL was collected.
		if (urls.length() > 0) {

			Cell c = UI.addCell2(getString(R.string.showmorepics), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PlaceDetail.this, Gallery.class);
					intent.putExtra("urls", urls);
					startActivity(intent);
				}
			}, UI.getColorOverlay(R.drawable.frame, LO.getLo("actionImageOverlayColor")));

			c.setBackgroundDrawable(UI.getBackground());
			// The separator is drawn only when an info cell sits above the gallery cell.
			if(place.has("info"))
				c.showSeparatorBot();
		}
		
		// adres
		if (place.has("addr")) {
			// Tapping the address hands the raw address text to Actions.doNavigate.
			Cell c = UI.addCell(place.get("addr"), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Actions.doNavigate(place.get("addr"));
				}
			}, UI.getColorOverlay(R.drawable.icon_navigate_white, LO.getLo("actionImageOverlayColor")));

			c.setBackgroundDrawable(UI.getBackground());
		}

		UI.AddMetaData("place", id);

		// lng and lat are parsed with Double.valueOf, so a missing or non-numeric value throws
		// here.
		Location location = new Location((String) null);
		location.setLongitude(Double.valueOf(place.get("lng")));
		location.setLatitude(Double.valueOf(place.get("lat")));
		setMarker(location);

	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	public class HelloItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

		public HelloItemizedOverlay(Drawable defaultMarker, Context context) {
			// boundCenterBottom anchors the marker image at its bottom centre, so the tip sits on
			// the point.
			super(boundCenterBottom(defaultMarker));
		}

		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
			// populate() makes the overlay re-read size() and createItem(), so it has to follow
			// each add before the item can be drawn.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		@Override
		public int size() {
			return mOverlays.size();
		}

		@Override
		protected boolean onTap(int index) {
			// Returning true consumes the tap, so the marker does nothing when tapped.
			return true;
		}
	}

	public void thirdButtonClick(View v) {
		// Shares only the place title as plain text through the system chooser.
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(android.content.Intent.EXTRA_TEXT, place.get("title"));
		startActivity(Intent.createChooser(share, "Complete action using:"));
	}

	public void setMarker(Location location) {
		if (location != null) {

			MapView mapview = (MapView) findViewById(R.id.mapviewtje);

			List<Overlay> mapOverlays = mapview.getOverlays();

			HelloItemizedOverlay itemizedoverlay = new HelloItemizedOverlay(
					getResources().getDrawable(R.drawable.marker_bulk), this);

			// GeoPoint takes microdegrees, so a latitude of 52.37 becomes 52370000.
			GeoPoint point = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
			OverlayItem overlayitem = new OverlayItem(point, null, null);

			itemizedoverlay.addOverlay(overlayitem);
			mapOverlays.add(itemizedoverlay);

			mapview.getController().animateTo(point);
			// The map animates to the marker and uses zoom level 14.
			mapview.getController().setZoom(14);

		}
	}
}
