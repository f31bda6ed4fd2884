/*
 * Shows the user's Facebook friends as markers on a map, using a location fix and the friend list
 * fetched from Facebook. update opens a progress dialog, starts location updates when no fix is
 * stored, and signs in to Facebook, after which the friend list arrives on FriendsRequestListener
 * and the fix on FfLocationListener. When both have arrived, the later callback calls sendFriends,
 * which needs both the response field and the location stored in the private file dbLocations.
 * sendFriends posts the user and friend list to the app server, reads back the friends' positions,
 * and adds a marker per friend plus one for the user, re-zooming after each.
 */
package com.melvovio.app.modules;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.melvovio.app.TCMapActivity;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.facebook.AsyncFacebookRunner;
import com.melvovio.app.utils.facebook.DialogError;
import com.melvovio.app.utils.facebook.Facebook;
import com.melvovio.app.utils.facebook.FacebookError;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FindFriends extends TCMapActivity{

	/**
	 * Opened by update and dismissed at the end of sendFriends; cancelling it runs cancelListener.
	 */
	ProgressDialog dialog;
	MapView mapView;
	MapController mapController;
	/**
	 * Set only when update finds no stored location; stays null otherwise, which the cancel
	 * listener checks before removing updates.
	 */
	LocationManager lm;

	/**
	 * Every marker position added in sendFriends, in microdegrees; never cleared, so Zoom fits all
	 * markers added while this activity lives, across repeated updates.
	 */
	ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
	FfLocationListener fl;
	/**
	 * Raw Graph reply for me/friends, set by FriendsRequestListener and cleared in sendFriends
	 * after upload; FfLocationListener uses a non-null value to know the friend list is ready.
	 */
	String response;
    /**
     * Created lazily in authorize and reused across updates; onActivityResult calls into it.
     */
    Facebook facebook;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		App.act = this;
		super.onCreate(savedInstanceState);
        setContentView(R.layout.findfriends);
        UI.show(R.id.refresh);
        if(App.notify.length()>0)
			UI.notify(App.notify,App.notifycolor);
		else
			UI.hideNotification(false);
        
        // An optional title extra from the launching intent; a failure while setting it is only
        // logged.
        Bundle b = getIntent().getExtras();
        if(b!=null && b.containsKey("title")){
        	try{
        		UI.setTitle(b.getString("title"));
        	}catch (Exception e) {
				e.printStackTrace();
			}
        }
		Internet.required();

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();
		// Starting zoom before any markers exist; Zoom replaces it once points are added.
		mapController.setZoom(14);
		// Passing null is fine because update never reads its View argument.
		update(null);
	}
	
	
	public void update(View v){
		
		// Not indeterminate and cancelable, so the user can dismiss it and trigger cancelListener.
		dialog = ProgressDialog.show(App.act,null,getString(R.string.loading),false,true);
		dialog.setOnCancelListener(cancelListener);
		
		// A fix saved earlier skips the location request entirely, so the friend callback alone
		// triggers sendFriends.
		if(getLocation() == null){
			lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// With GPS off, sendFriends is called right away and Facebook sign-in is not started
			// for this update.
			if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				Toast.makeText(App.act,getString(R.string.enablegps), Toast.LENGTH_LONG).show();
				sendFriends();
				return;
			}
			fl = new FfLocationListener();
			// Both providers share one listener, so the first fix from either ends the request
			// (see onLocationChanged).
			lm.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0,
					fl);
			lm.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0,
					fl);
		} 
		
		authorize();
		
	}
	
	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			// lm is non-null only once a location request was made, so cancelling before that
			// shows nothing.
			if(lm!=null){
				Toast.makeText(App.act,getString(R.string.cancelled), Toast.LENGTH_LONG).show();
				lm.removeUpdates(fl);
			}
		}
	};
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A completed sign-in reaches onAuthorize through the dialog listener set in authorize().
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	private void onAuthorize(){
		// The request runs asynchronously; its reply goes to FriendsRequestListener.
		final AsyncFacebookRunner asyncFbRunner = new AsyncFacebookRunner(facebook);
		asyncFbRunner.request("me/friends", new FriendsRequestListener());
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
    public void onResume() {
		super.onResume();
		// Logged on every resume, including the first one after onCreate.
		TCAnalytics.log(this,"/App/APP_ID/FindFBFriends", "1");
		App.act = this;
		if(App.notify.length()>0)
			UI.notify(App.notify,App.notifycolor);
		else
			UI.hideNotification(false);
	}
	/**
	 * Send the friendlists to the server <br>
	 * parse JSON
	 */
	public void sendFriends(){
		
		
		try {
			JSONObject me;
			// A network call through the Facebook session, one reason this method is run off the
			// UI thread.
			me = new JSONObject(facebook.request("me"));
			JSONObject user = new JSONObject();
			Location current = getLocation();
			user.put("fbid", me.getString("id"));
			user.put("name", me.getString("name"));
			user.put("appid", "APP_ID");
			// Coordinates are sent as strings; with no saved fix both are empty.
			user.put("lat", (current==null?"":current.getLatitude()+""));
			user.put("lon", (current==null?"":current.getLongitude()+""));
			
			JSONObject friendlist = new JSONObject(response);
			JSONArray friends = new JSONArray();
			// Only id and name of each Graph friend are forwarded; a reply without data yields an
			// empty friends array.
			if(friendlist.has("data")){
				JSONArray ar = friendlist.getJSONArray("data");
				int len = ar.length();
				for (int i = 0; i < len; i++) {
					JSONObject friend = new JSONObject();
					friend.put("fbid", ((JSONObject)ar.get(i)).getString("id"));
					friend.put("name", ((JSONObject)ar.get(i)).getString("name"));
					friends.put(friend);
				}
			}
			
			List<NameValuePair> postparams = new ArrayList<NameValuePair>();
			postparams.add(new BasicNameValuePair("user",user.toString()));
			postparams.add(new BasicNameValuePair("friends",friends.toString()));
			response = Internet.request("insertFbFriends", postparams);
		// Clearing response stops a later location fix from triggering another upload until a new
		// friend list arrives.
		response=null;
			List<NameValuePair> postparams1 = new ArrayList<NameValuePair>();
			postparams1.add(new BasicNameValuePair("fbid",me.getString("id")));
			postparams1.add(new BasicNameValuePair("appid","APP_ID"));
			// Each returned entry is read for fbid, name, lat and lon, all as strings.
			String fbfriends = Internet.request("getFbfriends", postparams1);
			JSONArray ar = new JSONArray(fbfriends);
			
			int len = ar.length();
			
				// the extra last iteration adds the user's own location
				for (int i = 0; i <=len ; i++) {
					
					// These stay 0 when the user's own location is missing, so that marker lands
					// at 0,0.
					double lat = 0;
					double lng = 0;
					
						if (i==len){
							Location my = getLocation();
							if (my!=null){
							lat = my.getLatitude();
							lng = my.getLongitude();
							}
							
						}else{
							
							// A missing or non-numeric lat or lon throws, ending the loop in the
							// catch block; markers already posted stay on the map.
							String[] coordinates = {((JSONObject)ar.get(i)).getString("lat"),((JSONObject)ar.get(i)).getString("lon")};
							lat = Double.parseDouble(coordinates[0]);
							lng = Double.parseDouble(coordinates[1]);
						}
						
					final List<Overlay> mapOverlays = mapView.getOverlays();
					Drawable drawable = this.getResources().getDrawable(R.drawable.pointer);
					// Each marker gets its own overlay holding a single item.
					final HelloItemizedOverlay itemizedoverlay = new HelloItemizedOverlay(drawable, this);
				
					// Degrees become integer microdegrees, e.g. 48.5 becomes 48500000; the cast
					// truncates toward zero.
					final GeoPoint pointer = new GeoPoint((int) (lat * 1E6),
							(int) (lng * 1E6));
									
					
					
					OverlayItem overlayitem;
					// Title is the Facebook id and snippet the display name, or "me" for the user;
					// onTap shows the snippet.
					if(i==len)
						overlayitem = new OverlayItem(pointer, me.getString("id"), "me"); 
					else
						overlayitem = new OverlayItem(pointer, ((JSONObject)ar.get(i)).getString("fbid"), ((JSONObject)ar.get(i)).getString("name"));
						
					
					
					itemizedoverlay.addOverlay(overlayitem);
										
					// sendFriends runs off the UI thread, so the map changes are posted to it.
					runOnUiThread(new Runnable() {
						public void run() {
							points.add(pointer);
							mapOverlays.add(itemizedoverlay);
							Zoom();
						}
					});
				}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		
		
		
		// Reached after success or after any caught exception, so the dialog closes in both cases.
		if(dialog!=null && dialog.isShowing())
			dialog.dismiss();
	}
	
	/**
	 * Holds the items of one map overlay; tapping an item shows its snippet in the maphead view.
	 */
	public class HelloItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		public HelloItemizedOverlay(Drawable defaultMarker, Context context) {
			// boundCenterBottom anchors the marker image's bottom centre on the point.
			super(boundCenterBottom(defaultMarker));
		}

		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
			// populate must follow each add so the map reads size and createItem again.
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
			OverlayItem item = mOverlays.get(index);
			String text = item.getSnippet();
			
			if (text != "current") {
				// Makes the maphead header visible and writes the snippet, a friend's name or
				// "me", in white.
				TextView tv = (TextView) findViewById(R.id.maphead);
				tv.setVisibility(View.VISIBLE);
				UI.setText(R.id.maphead, text);
				tv.setTextColor(Color.WHITE);
								
				if (tv.getText().equals("")) {
					TranslateAnimation hide = new TranslateAnimation(0, 0, 0, 100);
					hide.setDuration(1000);
					hide.setFillAfter(true);
						
				}
			} 
			
			// Returning true marks the tap as handled.
			return true;
		}

	}
	
	/**
	 * Fits the map to the bounding box of points and pans to its centre; e.g. latitudes 48500000
	 * and 48600000 give a span of 100000 and a centre of 48550000. It is called only right after a
	 * point is added, so the loop runs at least once; with a single point both spans are 0.
	 */
	private void Zoom()
	{
		//--- find the max/min lat/long of all the points ---
		
		int minLatitude = Integer.MAX_VALUE;
		int maxLatitude = Integer.MIN_VALUE;
		int minLongitude = Integer.MAX_VALUE;
		int maxLongitude = Integer.MIN_VALUE;
		
		for (GeoPoint p : points)
		{
			int lati = p.getLatitudeE6();
			int lon = p.getLongitudeE6();
			
			maxLatitude = Math.max(lati, maxLatitude);
			minLatitude = Math.min(lati, minLatitude);
			maxLongitude = Math.max(lon, maxLongitude);
			minLongitude = Math.min(lon, minLongitude);
		}
		
				
		//--- Calculate the latitude and longitude spans ---
		
		int latitudeSpan = Math.abs(maxLatitude - minLatitude);
		int longitudeSpan = Math.abs(maxLongitude - minLongitude);
		
		
		//--- Zoom to the appropriate level ---
		
		mapController.zoomToSpan(latitudeSpan, longitudeSpan);
		
		
		//--- Calculate center of the 2 points -----
		GeoPoint center = new GeoPoint((maxLatitude + minLatitude)/2,(maxLongitude + minLongitude)/2);
		mapController.animateTo(center);
		}
	
	
	private class FriendsRequestListener implements AsyncFacebookRunner.RequestListener {

		@Override
		public void onComplete(String answer, Object state) {
			// If a fix is already saved the upload starts here; otherwise FfLocationListener
			// starts it when the fix arrives.
			response = answer;
			if(getLocation()!=null)
				sendFriends();
		}

		@Override
		public void onIOException(IOException e, Object state) {
			
		}

		/**
		 * Only this failure shows a message; the other error callbacks do nothing, leaving the
		 * dialog open until cancelled.
		 */
		@Override
		public void onFacebookError(FacebookError e, Object state) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(App.act,getString(R.string.fberror), Toast.LENGTH_LONG).show();
				}
			});
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			
		}
		
	}
	
	private class FfLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
        	// Saved first so that sendFriends, which reads the file through getLocation, sees this
        	// fix.
        	saveLocation(loc);
			// sendFriends makes network requests, so it runs off the UI thread.
			if(response!=null)
				new Thread(new Runnable() {
					public void run() {
						sendFriends();
					}
				}).start();
			// Removing the shared listener stops both providers after the first fix.
			lm.removeUpdates(fl);
        }

        @Override
        public void onProviderDisabled(String provider) {
        	
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

}
	
	/**
	 * Reads the "lat;lon" line written by saveLocation; a missing file, empty file or bad number
	 * returns null, which callers treat as no location.
	 */
	public Location getLocation(){
		Location location = new Location((String)null);
		try {
			FileInputStream fIn = openFileInput("dbLocations");
			InputStreamReader isr = new InputStreamReader(fIn);
			BufferedReader br = new BufferedReader(isr);
			String[] lines = br.readLine().split(";");
			location.setLatitude(Double.parseDouble(lines[0]));
			location.setLongitude(Double.parseDouble(lines[1]));
		} catch (Exception e) {
			e.printStackTrace();
			location = null;
		}
		return location;
	}
	
    public void saveLocation(Location loc){
    	try {
			// E.g. 48.5 and 2.25 are written as 48.5;2.25, replacing any earlier content since
			// MODE_PRIVATE overwrites the file.
			String toSend = loc.getLatitude() + ";" + loc.getLongitude();

			FileOutputStream fOut = openFileOutput("dbLocations", MODE_PRIVATE);
			fOut.write(toSend.getBytes());
			fOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Activity-private preferences keeping the Facebook token and expiry between runs.
     */
    private SharedPreferences prefs;


	/**
	 * Start to authorize yourself.
	 * When your stored access_token is still valid, this step will be skipped.
	 */
	protected void authorize() {
		if (facebook == null) {
			facebook = new Facebook(App.act.getString(R.string.fb_appid));
		}

		// Restores the token and expiry saved by an earlier sign-in; a missing expiry reads as 0
		// and is not applied.
		prefs = getPreferences(MODE_PRIVATE);
		String access_token = prefs.getString("access_token", null);
		long expires = prefs.getLong("access_expires", 0);
		if (access_token != null) {
			facebook.setAccessToken(access_token);
		}
		if (expires != 0) {
			facebook.setAccessExpires(expires);
		}

		
		// An invalid session opens sign-in with the publish_stream permission; a valid one goes
		// straight to the friends request.
		if (!facebook.isSessionValid()) {
				facebook.authorize(App.act, new String[] { "publish_stream" },
						new Facebook.DialogListener() {

							// Cancel and error callbacks do nothing, so the progress dialog stays
							// until the user cancels it.
							@Override
							public void onCancel() {
							}

							@Override
							public void onComplete(Bundle values) {
								// Saving the new token lets later runs skip the sign-in while it
								// stays valid.
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("access_token", facebook.getAccessToken());
								editor.putLong("access_expires", facebook.getAccessExpires());
								editor.commit();

								onAuthorize();
							}

							@Override
							public void onError(DialogError e) {
							}

							@Override
							public void onFacebookError(
									FacebookError e) {
							}

						});
		} else {
			onAuthorize();
		}
	}
	
}
