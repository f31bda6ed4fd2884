/*
 * Builds a venue info screen from the "venues" row selected by the "id" intent extra. The screen
 * has a themed header, a description, an image sized after layout, contact and gallery cells, a
 * map with one marker, social links and an opening-hours list built from the "schedules" rows for
 * the same id. An optional "analytics" extra is spliced into every logged path. Click listeners
 * read the venue and analytics fields at click time, and setMarker assigns mapview. Tapping the
 * marker hands its coordinates and title to an external view intent.
 */
package com.melvovio.app.modules;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.melvovio.app.TCMapActivity;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.List;

public class InfoVenue extends TCMapActivity {
	/**
	 * Empty by default, so paths read "/App/3213/venueinfo"; an extra of "/x" yields
	 * "/App/3213/x/venueinfo".
	 */
	private String analytics = "";
	
	@Override
	public void onResume() {
		super.onResume();
		App.act = this;
		if (App.notify.length() > 0) {
			UI.notify(App.notify, App.notifycolor);
		} else {
			UI.hideNotification(false);
		}
		
		TCAnalytics.log(this, "/App/3213" + analytics + "/venueinfo", "2");
	}
	
	TCObject venue;
	private MapView mapview;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infovenue);
		if(getIntent().hasExtra("analytics")){
			analytics = getIntent().getStringExtra("analytics");
		}
		
		// A failure to color the background is swallowed, so the rest of the screen still builds.
		try {
			findViewById(R.id.main).setBackgroundColor(LO.getLo("backgroundColor"));
		}catch(Exception e){
			
		}
		App.act = this;
		
		if (App.notify.length() > 0) {
			UI.notify(App.notify, App.notifycolor);
		} else {
			UI.hideNotification(false);
		}

		UI.setTitle(getString(R.string.info));
		// Without an "id" extra, venue stays null and the next line throws NullPointerException.
		if(getIntent().hasExtra("id")){
			venue = DB.getObject("venues", "id", getIntent().getStringExtra("id"));
		}
	
		UI.setText(R.id.naamEvent, venue.get("name"));
		UI.setText(R.id.address, venue.get("address"));
		
		UI.setText(R.id.description, venue.get("info"));
		
		if(venue.has("image1")){
			// Posting defers the load until after layout, so getHeight and getWidth return
			// measured sizes instead of 0.
			findViewById(R.id.icon).post(new Runnable(){

				@Override
				public void run() {
					FastImageLoader fil = new FastImageLoader();
					ImageView icon = (ImageView) findViewById(R.id.icon);
					int height = icon.getHeight();
					int width = icon.getWidth();
					fil.DisplayImage(venue.get("image1"),icon,height,width);
				}
			});
		}else{
			UI.hide(R.id.icon);
		}
		
		findViewById(R.id.header).setBackgroundColor(LO.getLo("titleBackgroundColor"));
		((TextView)findViewById(R.id.naamEvent)).setTextColor(LO.getLo("titleFontColor"));
		((TextView)findViewById(R.id.address)).setTextColor(LO.getLo("titleFontColor"));
		
        
        // Unlike the contact cells, this check also counts image2 and uses has() rather than a
        // null test.
        if(venue.has("telephone") || venue.has("email") || venue.has("website") || venue.has("image2")){
        	UI.addSep2(getString(R.string.sepInfo));
        }
        
        UI.addCell2(venue.get("telephone"), new View.OnClickListener() {
            public void onClick(View v) {
                TCAnalytics.log(InfoVenue.this, "/App/3213" + analytics + "/venueinfo/call", "5");
                Actions.doCall(venue.get("telephone"));
            }
        }, UI.getColorOverlay(R.drawable.icon_phone_black, LO.getLo("actionImageOverlayColor"))).setBackgroundDrawable(UI.getBackground());
        UI.addCell2(venue.get("fax"),null,
				UI.getColorOverlay(R.drawable.icon_fax, LO.getLo("actionImageOverlayColor"))).setBackgroundDrawable(UI.getBackground());
        UI.addCell2(venue.get("email"), new View.OnClickListener() {
            public void onClick(View v) {
                TCAnalytics.log(InfoVenue.this, "/App/3213" + analytics + "/venueinfo/email", "5");
                Actions.doMail(venue.get("email"));
            }
        }, UI.getColorOverlay(R.drawable.icon_email_black, LO.getLo("actionImageOverlayColor"))).setBackgroundDrawable(UI.getBackground());
        UI.addCell2(venue.get("website"), new View.OnClickListener() {
                    public void onClick(View v) {
                        TCAnalytics.log(InfoVenue.this, "/App/3213" + analytics + "/venueinfo/website", "2");
                        // The website opens through Actions.openWebview, while the social links
                        // below start Webview directly.
                        Actions.openWebview(venue.get("website"));
                    }
                }, UI.getColorOverlay(R.drawable.icon_website_black, LO.getLo("actionImageOverlayColor"))).setBackgroundDrawable(UI.getBackground());

        if(venue.has("image1")){
			UI.addCell2(getString(R.string.showmorepics), new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(App.act, Gallery.class);
					// URLs are joined with ",,": image1 "a.jpg" plus image3 "c.jpg" with no image2
					// gives "a.jpg,,c.jpg"; missing slots are skipped, not left empty.
					String urls = venue.get("image1");
					if(venue.has("image2"))urls += ",," + venue.get("image2");
					if(venue.has("image3"))urls += ",," + venue.get("image3");
					if(venue.has("image4"))urls += ",," + venue.get("image4");
					if(venue.has("image5"))urls += ",," + venue.get("image5");
					
					// quotes are doubled so the id cannot break out of the SQL literal
					List<TCObject> metastrings = DB.getQueryFromDb("SELECT value FROM metavalues WHERE type == 'image' AND  parentType == 'venue' AND parentId == '" + String.valueOf(venue.get("id")).replace("'", "''") + "'");
					// Extra image rows from metavalues are appended after image1 to image5, in the
					// order the query returns them.
					for (TCObject meta : metastrings) {
						urls+=",,"+meta.get("value");
					}
					i.putExtra("urls", urls);
					startActivity(i);
				}
			}, UI.getColorOverlay(R.drawable.icon_photos, LO.getLo("actionImageOverlayColor")));
		}
			
		if(venue.has("lat") && venue.has("lon")){
			// A Location with no provider, used here only to carry latitude and longitude into
			// setMarker.
			Location l = new Location((String) null);
			
			try {
				l.setLatitude(Double.parseDouble(venue.get("lat")));
				l.setLongitude(Double.parseDouble(venue.get("lon")));
				// The marker is added before the (0,0) check, so a zero position still gets a
				// marker but the map is then hidden.
				setMarker(l);
				
				if(l.getLatitude() == 0 && l.getLongitude() == 0){
					UI.hide(R.id.mapviewtje);
				}
			} catch (Exception e) {
				UI.hide(R.id.mapviewtje);
			}
		}else{
			UI.hide(R.id.mapviewtje);
		}
		
		if (venue.has("facebookurl")) {
			UI.addCell2("Facebook", new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(InfoVenue.this, Webview.class);
					intent.putExtra("url", venue.get("facebookurl"));
					startActivity(intent);
				}
			}, UI.getColorOverlay(R.drawable.sesfb, LO.getLo("actionImageOverlayColor"))).setBackgroundDrawable(UI.getBackground());
		}
		
		if (venue.has("twitterurl")) {
			UI.addCell2("Twitter", new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(InfoVenue.this, Webview.class);
					intent.putExtra("url", venue.get("twitterurl"));
					startActivity(intent);
				}
			}, UI.getColorOverlay(R.drawable.sestwit, LO.getLo("actionImageOverlayColor"))).setBackgroundDrawable(UI.getBackground());
		}

		// Queried with the raw intent extra rather than venue.get("id"), so both must hold the
		// same value.
		List<TCObject> schedules = DB.getListFromDb("schedules", "venueid", getIntent().getStringExtra("id"));

		LinearLayout ll = (LinearLayout) findViewById(R.id.container2);
		
		if(schedules.size() > 0){
			UI.addSep2(getString(R.string.sepHours));
		}
		
		// Each schedule row becomes a horizontal line: the bold "key" on the left and the
		// "caption" filling the remaining width, aligned right.
		for (int i = 0; i < schedules.size(); i++) {
			TCObject tco = schedules.get(i);

			String date = tco.get("key");
			String caption = tco.get("caption");

			LinearLayout llayout = new LinearLayout(this);
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			llayout.setLayoutParams(lparams);

			llayout.setPadding(10, 20, 10, 20);

			TextView tv = new TextView(App.act);
			tv.setTextAppearance(App.act, R.style.boldText);
			tv.setTextColor(LO.getLo("textcolor"));
			tv.setText(date);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			tv.setLayoutParams(lp);
			llayout.addView(tv);

			TextView tv2 = new TextView(App.act);
			tv2.setTextAppearance(App.act, R.style.normalText);
			tv2.setTextColor(LO.getLo("textcolor"));
			tv2.setText(caption);
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			tv2.setLayoutParams(lp2);
			tv2.setGravity(Gravity.RIGHT);
			llayout.addView(tv2);

			// dit is een seperator line
			if (i != 0 && i <= schedules.size() - 1) {
				TextView tv3 = new TextView(App.act);

				LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, 1);
				tv3.setLayoutParams(lp3);
				llayout.addView(tv3);
			}

			
			ll.addView(llayout);

		}

		// Passes the venue's id under the type "venue" to UI.AddMetaData.
		UI.AddMetaData("venue", venue.get("id"));
		
		if(venue.has("info")){
        	UI.addSep2(getString(R.string.sepDescription));
        }
		
		
	}
	/**
	 * A null location does nothing. Otherwise the marker bitmap comes from the LO
	 * "navigationMarker" drawable and falls back to marker_premium when that drawable or its
	 * bitmap is null. The map then centers on the point at zoom 16.
	 */
	public void setMarker(Location l) {
		
		if (l != null) {

			mapview = (MapView) findViewById(R.id.mapviewtje);

			List<Overlay> mapOverlays = mapview.getOverlays();
			Drawable markerDraw;

			Bitmap markerbmp;
			if (LO.getLoDrawable("navigationMarker") != null) {
				// The cast requires a BitmapDrawable; any other Drawable type throws
				// ClassCastException, which onCreate catches by hiding the map.
				markerbmp = ((BitmapDrawable) LO.getLoDrawable("navigationMarker")).getBitmap();
				if (markerbmp == null) {
					markerbmp = ((BitmapDrawable) App.act.getResources()
							.getDrawable(R.drawable.marker_premium)).getBitmap();
				}
			} else {
				markerbmp = ((BitmapDrawable) App.act.getResources()
						.getDrawable(R.drawable.marker_premium)).getBitmap();
			}

			markerDraw = new BitmapDrawable(markerbmp);

			HelloItemizedOverlay marker = new HelloItemizedOverlay(resize(markerDraw), InfoVenue.this);
			GeoPoint point = new GeoPoint((int) (l.getLatitude() * 1E6),
					(int) (l.getLongitude() * 1E6));
			// The title defaults to an empty string and is reused in the tap intent's query; the
			// snippet is null.
			OverlayItem item = new OverlayItem(point, venue.get("name",""),
					null);
			marker.addOverlay(item);
			mapOverlays.add(marker);
			mapview.getController().animateTo(point);
			mapview.getController().setZoom(16);
		}
	}
	
	/**
	 * Takes the View-parameter signature that layout onClick attributes require. It builds the
	 * same ",,"-joined list as the gallery cell but without the metavalues images, and does
	 * nothing when image1 is missing.
	 */
	public void gallery(View v) {
		
		if(venue.has("image1")){
			Intent i = new Intent(App.act, Gallery.class);
			String urls = venue.get("image1");
			if(venue.has("image2")) urls+= ",," + venue.get("image2");
			if(venue.has("image3")) urls+= ",," + venue.get("image3");
			if(venue.has("image4")) urls+= ",," + venue.get("image4");
			if(venue.has("image5")) urls+= ",," + venue.get("image5");
			i.putExtra("urls", urls);
			startActivity(i);
		}
	}
	
	
	/**
	 * The bitmap's pixel width and height are passed through Converter.convertDpToPixel as if they
	 * were dp values, and the result becomes the scaled size. The input must be a BitmapDrawable.
	 */
	private Drawable resize(Drawable image) {
        Bitmap b = ((BitmapDrawable) image).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, (int) Converter.convertDpToPixel(b.getWidth(), this), (int) Converter.convertDpToPixel(b.getHeight(), this), false);
        return new BitmapDrawable(bitmapResized);
    }
	
	@SuppressWarnings("rawtypes")
	public class HelloItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		
	  	public HelloItemizedOverlay(Drawable defaultMarker, Context context) {
	  		super(boundCenterBottom(defaultMarker));
		}
	  	
	  	
		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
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
	     * Converts the item's microdegrees back to degrees (52370216 becomes 52.370216) and builds
	     * a query of "lat,lon(title)" at zoom 8. It returns true so the base class treats the tap
	     * as handled.
	     */
	    protected boolean onTap(int index) {
	      
	      OverlayItem item = mOverlays.get(index); 
	      
	      Intent navigation = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse("http://maps.google.com/maps?q="
							+ item.getPoint().getLatitudeE6() / 1000000d + ","
							+ item.getPoint().getLongitudeE6() / 1000000d + "("
							+ item.getTitle() + ")&z=8"));
	      
	      startActivity(navigation);
	      return true;
	    }
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
