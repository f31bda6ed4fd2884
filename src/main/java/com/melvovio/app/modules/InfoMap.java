/*
 * Builds a venue detail screen from the "venues" row whose id arrives as the "venueid" intent
 * extra. The screen shows the name, address and image, and adds contact cells that log an
 * analytics path and then call, mail or open a web view. It adds optional travel-info, social and
 * info sections, then centers a map on the venue with one tappable marker. The venue field is read
 * later by every click listener and by the overlay's tap handler, so onCreate must load it before
 * any tap. The travel intent and the marker's dialog both use App.act, which this activity sets to
 * itself.
 */
package com.melvovio.app.modules;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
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
import com.melvovio.app.utils.images.ImageLoader;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.List;

public class InfoMap extends TCMapActivity {

	private MapView mapView;
	private MapController mapController;


	/**
	 * Intent extra used both as the database lookup key and as the marker item's title.
	 */
	String venueid;
	private GeoPoint point;

	/**
	 * Loaded once in onCreate; listeners read fields from it at click time, not when they are
	 * created.
	 */
	TCObject venue;

	@Override
	public void onResume() {
		super.onResume();
		// Reassigned on every resume, so a return from another screen points the shared App.act
		// back at this activity before the dialogs and intents use it.
		App.act = this;
		if (App.notify.length() > 0) {
			UI.notify(App.notify, App.notifycolor);
		} else {
			UI.hideNotification(false);
		}
		
		TCAnalytics.log(this, "/App/3213/venueinfo", "2");
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_map);
		App.act = this;
		UI.show(R.id.infopage);
		venueid = getIntent().getStringExtra("venueid");
		UI.setTitle("img");
		if (App.notify.length() > 0) {
			UI.notify(App.notify, App.notifycolor);
		} else {
			UI.hideNotification(false);
		}

		// Later steps dereference venue with no null check, so the lookup must find a row for
		// venueid.
		venue = DB.getObject("venues", "id", venueid);

		UI.setText(R.id.naamEvent, venue.get("name"));
		UI.setText(R.id.address, venue.get("address"));
		new ImageLoader().DisplayImage(venue.get("image1"),
				(ImageView) findViewById(R.id.icon), R.drawable.icon);	
		
		
		// Only telephone, email and website trigger the contact separator; a venue with only a fax
		// gets its fax cell without one.
		if(venue.get("telephone") != null || venue.get("email") != null || venue.get("website") != null){
        	UI.addSep(getString(R.string.sepContact));
        }
        
        UI.addCell(venue.get("telephone"), new View.OnClickListener() {
            public void onClick(View v) {
                TCAnalytics.log(InfoMap.this, "/App/3213/venueinfo/call", "5");
                Actions.doCall(venue.get("telephone"));
            }
        }, UI.getColorOverlay(R.drawable.icon_tel, LO.getLo("actionImageOverlayColor"))).setBackgroundDrawable(UI.getBackground());
        UI.addCell(venue.get("email"), new View.OnClickListener() {
            public void onClick(View v) {
                TCAnalytics.log(InfoMap.this, "/App/3213/venueinfo/email", "5");
                Actions.doMail(venue.get("email"));
            }
        }, UI.getColorOverlay(R.drawable.icon_email, LO.getLo("actionImageOverlayColor"))).setBackgroundDrawable(UI.getBackground());
        // A null listener leaves the fax cell with no tap action.
        UI.addCell(venue.get("fax"),null,
				UI.getColorOverlay(R.drawable.icon_fax, LO.getLo("actionImageOverlayColor"))).setBackgroundDrawable(UI.getBackground());
        UI.addCell(venue.get("website"), new View.OnClickListener() {
                    public void onClick(View v) {
                        TCAnalytics.log(InfoMap.this, "/App/3213/venueinfo/website", "2");
                        Intent i = new Intent(InfoMap.this, Webview.class);
                        i.putExtra("url", venue.get("website"));
                        startActivity(i);
                    }
                }, UI.getColorOverlay(R.drawable.icon_website, LO.getLo("actionImageOverlayColor"))).setBackgroundDrawable(UI.getBackground());

     // if travelinfo set
        if (venue.has("travelinfo")) {
            UI.addSep(getString(R.string.sepTravelInfo));
        	UI.addCell(getString(R.string.travel),
        			new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent i = new Intent(App.act, Webview.class);
							String travinfo = venue.get("travelinfo",false);
							if(travinfo != null){
								// The HTML is flattened to plain text before it is sent under the
								// "html" extra; when the value is null, the tap starts nothing.
								travinfo = Html.fromHtml(travinfo).toString();
							
								i.putExtra("html", travinfo);
								i.putExtra("title", getString(R.string.sepTravelInfo));
								startActivity(i);
							}
						}
        	}, 0).setBackgroundDrawable(UI.getBackground());
        }
        
        if (venue.has("facebookurl")) {
			UI.addCell("Facebook", new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(InfoMap.this, Webview.class);
					intent.putExtra("url", venue.get("facebookurl"));
					startActivity(intent);
				}
			}, UI.getColorOverlay(R.drawable.sesfb, LO.getLo("actionImageOverlayColor"))).setBackgroundDrawable(UI.getBackground());
		}
        
        // The separator depends on info being non-null, but the text view is filled either way.
        if(venue.get("info") != null){
        	UI.addSep(getString(R.string.sepInfo));
        }
        UI.setText(R.id.info, venue.get("info"));

		// de mapview
		mapView = (com.google.android.maps.MapView) findViewById(R.id.mapviewtje);
		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();

		// Zoom is set first, so it also applies when no coordinates exist and the map keeps its
		// default center.
		mapController.setZoom(14);

		if (venue.has("lon") && venue.has("lat")) {
			String[] coordinates = new String[] { venue.get("lat"),
					venue.get("lon") };

			// A non-numeric lat or lon throws NumberFormatException here, which is not caught, so
			// onCreate stops.
			double lat = Double.parseDouble(coordinates[0]);
			double lng = Double.parseDouble(coordinates[1]);

			// GeoPoint takes integer microdegrees: lat 52.370216 becomes 52370216, and the cast
			// truncates any remaining fraction toward zero.
			point = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));

			mapController.animateTo(point);
			mapView.invalidate();

			List<Overlay> mapOverlays = mapView.getOverlays();
			Drawable drawable = this.getResources().getDrawable(
					R.drawable.pointer);
			
			String iconUrl = "navigationMarker";
			if (iconUrl != null) {
				drawable = new FastImageLoader().getDrawable("navigationMarker");
			}
			HelloItemizedOverlay itemizedoverlay = new HelloItemizedOverlay(
					drawable, this);

			point = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
			OverlayItem overlayitem = new OverlayItem(point, venueid,
					venue.get("name"));

			itemizedoverlay.addOverlay(overlayitem);

			mapOverlays.add(itemizedoverlay);
			
		}
	}

	/**
	 * Non-static, so onTap can read the enclosing activity's venue.
	 */
	@SuppressWarnings("rawtypes")
	public class HelloItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		/**
		 * Backing list that the base class reads through createItem and size.
		 */
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

		public HelloItemizedOverlay(Drawable defaultMarker, Context context) {
			// boundCenterBottom sets the marker bounds so the image's bottom-center sits on the
			// geographic point.
			super(boundCenterBottom(defaultMarker));
		}

		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
			// populate() must follow each add, or the base class keeps its old item count and
			// never draws the new marker.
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

		/**
		 * Asks for confirmation first; the positive button navigates by the venue's address text,
		 * not by its coordinates, and the negative button only closes the dialog. Returning true
		 * marks the tap as handled.
		 */
		protected boolean onTap(int index) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(App.act);
			alertbox.setMessage(App.act.getString(R.string.startnavigation));
			alertbox.setPositiveButton(App.act.getString(R.string.donavigate),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							Actions.doNavigate(venue.get("address"));
						}
					});

			alertbox.setNegativeButton(App.act.getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});

			alertbox.show();
			return true;

		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
