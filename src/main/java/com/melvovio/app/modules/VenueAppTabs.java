/*
 * Shows a venue screen for app 3213 with two tabs: a launcher pager or venue info page with a map,
 * and a list of events grouped by date. onCreate picks the filter key (venue, event or app id)
 * from the intent, builds the rotating or still ad banner through showAds, fills whichever info
 * view applies, then queries events into one list of section headers and rows. Tapping a row runs
 * LoadDataTask, which fetches that event into the local DB and then calls startNextActivity to
 * open either a launcher screen or the event info screen. onPause and onResume stop and restart
 * the ad rotation timers, and onResume also logs analytics and refreshes the notification banner.
 */
package com.melvovio.app.modules;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.melvovio.app.TCLauncherList;
import com.melvovio.app.TCLauncherV2;
import com.melvovio.app.TCMapActivity;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.images.ImageLoader;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VenueAppTabs extends TCMapActivity {
	/**
	 * The intent key that picked this screen and its id; they filter launchers and ads and feed
	 * the analytics path in onResume.
	 */
	String type, typeid;
	/**
	 * Ads in rotation order; set only when more than one ad matches, so the null checks in onPause
	 * and onResume skip the single-ad and no-ad cases.
	 */
	List<Ad> adlist;
	TCObject o;
	FastImageLoader fil = new FastImageLoader();
	/**
	 * Index in listitems of each section header; stays 0 when that section is absent and is only
	 * assigned in onCreate.
	 */
	int posnow = 0;
	int posperm = 0;
	int posfutur = 0;
	int pospast = 0;
	/**
	 * Mixed list of String section headers and TCListObject rows; the click listener tells them
	 * apart by class.
	 */
	private List<Object> listitems;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The dialogs, overlay and adapter in this class build on App.act, so it must point at
		// this activity before any of them run.
		App.act = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.venueapptabs);
		UI.setTitle("img");

		TCAnalytics.log(this, "/App/3213/launcher", "1");

		
		// venueid takes precedence over eventid; with neither extra the screen falls back to the
		// fixed app id 3213.
		if(getIntent().hasExtra("venueid")){
			type = "venueid";
			typeid = getIntent().getStringExtra("venueid");
		} else if(getIntent().hasExtra("eventid")){
			type = "eventid";
			typeid = getIntent().getStringExtra("eventid");
		} else {
			type = "appid";
			typeid = "3213";
		}


		// TRANSITION
		slidein = new TranslateAnimation(getWindowManager().getDefaultDisplay().getWidth(), 0, 0, 0);
		// Together with slidein above, slideout moves a view from its place to one screen width
		// left; each lasts 500 ms and fill-after keeps the end position.
		slideout = new TranslateAnimation(0, -getWindowManager().getDefaultDisplay().getWidth(), 0, 0);
		slidein.setDuration(500);
		slideout.setDuration(500);
		slideout.setFillAfter(true);
		slidein.setFillAfter(true);

		
		// Must run after the slides are created, because Ad.in and Ad.out start them.
		showAds();

		

	
		// show INFO
		if(!DB.getFirstObject("app","id","3213").equals("launcherview", "list")){
			// This check counts launcher rows in the whole table; more than one shows the launcher
			// pager, otherwise the venue info page.
			if(DB.getSize("launchers")>1){ // > 1
				// launcher
				UI.show(R.id.launcherscreen);

				if(LO.getLoDrawable("launcherBackground") == null)
					findViewById(R.id.launcherscreen).setBackgroundColor(LO.getLo("launcherBackgroundColor"));
				else
					findViewById(R.id.launcherscreen).setBackgroundDrawable(LO.getLoDrawable("launcherBackground"));
						
				// number of pages, nine launchers per page
				double numlaunchers = DB.getSize("launchers",type,typeid);
				// Launchers for which LauncherUtil.getIntent returns null have no target and are
				// not counted toward pages.
				List<TCObject> list = DB.getListFromDb("launchers",type,typeid, "order_value +0 DESC");
				for(TCObject item:list)
					if(LauncherUtil.getIntent(item, type, typeid)==null)
						numlaunchers--;
				double pages = numlaunchers/9;
				// Rounds the page count up from the decimal text: 10 launchers give 1.111…, a
				// non-zero fraction, so 2 pages; 9 give "1.0", fraction 0, so 1 page.
				long rest = Long.parseLong((""+pages).split("\\.")[1]);
				pages = (int)pages;
				if(rest>0) pages++;


				TCLauncherV2 tcl = new TCLauncherV2();
				// ViewPagerAdapter is an inner class, so it needs the TCLauncherV2 instance
				// created above as its outer object.
				TCLauncherV2.ViewPagerAdapter vpadapter = tcl.new ViewPagerAdapter((int)pages,this,type,typeid);
				
				ViewPager vpager = (ViewPager) findViewById(R.id.viewerpager);
				vpager.setAdapter(vpadapter);
				

			} else {
				UI.show(R.id.infopage);

				// notification banner
				if(App.notify.length()>0)
					UI.notify(App.notify, App.notifycolor);
				else
					UI.hideNotification(false);
					
				// The venue record stays in o because the cell click handlers and the map
				// overlay's navigation dialog read it later, at click time.
				o = DB.getObject("venues", "id", typeid);
				UI.setText(R.id.naamEvent,o.get("name"));
				
				UI.setText(R.id.address,o.get("address"));
				ImageView icon = (ImageView) findViewById(R.id.icon);
				new ImageLoader().DisplayImage(o.get("image1"), icon, R.drawable.icon);
				
	
				// -- Contact info --
				/* ================= */
				
				// Add seperator only if needed
				if(		( o.get("telephone")!=null) || 
						(	o.get("email")!=null) || 
						(	o.get("website")!=null)
						)
					UI.addSep(getString(R.string.sepContact));
				
				// Each handler reads o again when tapped rather than capturing the value now.
				UI.addCell(o.get("telephone"), new	View.OnClickListener() { @Override public void onClick(View v) { Actions.doCall(o.get("telephone")); } }, R.drawable.icon_phone_black );
				UI.addCell(o.get("email"), new	View.OnClickListener() { @Override public void onClick(View v) { Actions.doMail(o.get("email")); } }, R.drawable.icon_email_black );
				UI.addCell(o.get("fax"), null, R.drawable.icon_fax );
				UI.addCell(o.get("website"), new	View.OnClickListener() { @Override public void onClick(View v) {
					Intent i = new Intent(VenueAppTabs.this, Webview.class);
					i.putExtra("url", o.get("website"));
					startActivity(i);
				} }, R.drawable.icon_website_black );
				
				
				// -- Travel info --
				/* ================= */
				
				if(o.has("travelinfo")){
					UI.addSep(getString(R.string.sepTravelInfo));
					// The handler re-reads travelinfo and opens the web view only when it is
					// non-null.
					UI.addCell(getString(R.string.travel), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(App.act,Webview.class);
							String travinfo = o.get("travelinfo");
							if(travinfo != null) {
								// decode twice so that escaped HTML entities become plain text
								travinfo = Html.fromHtml(Html.fromHtml(travinfo).toString()).toString();
								i.putExtra("html", travinfo);
							
								startActivity(i);
							}
						}
					});
				}
				// -- Info --
				/* =========== */
				
				if(o.get("info") != null) 
					UI.addSep(getString(R.string.sepInfo));
																			
				UI.setText(R.id.info,o.get("info"));
								
				// Zoom 14 is set before any centring, so a venue without coordinates still shows
				// the map at that zoom.
				mapView = (MapView) findViewById(R.id.mapviewtje);
	
				mapView.setBuiltInZoomControls(true);
				
				mapController = mapView.getController();
				mapController.setZoom(14);
				
				// GeoPoint takes microdegrees as int, so a stored lat of 52.5 becomes 52500000.
				if(o.has("lon") && o.has("lat")){
					String[] coordinates = new String[]{o.get("lat"),o.get("lon")};
								
					double lat = Double.parseDouble(coordinates[0]);
					double lng = Double.parseDouble(coordinates[1]);
					point = new GeoPoint(
							(int) (lat * 1E6),
							(int) (lng * 1E6));
	
					mapController.animateTo(point);
					mapView.invalidate();
	
					List<Overlay> mapOverlays = mapView.getOverlays();
					Drawable drawable = this.getResources().getDrawable(
							R.drawable.pointer);
					if ("navigationMarker" != null) {
						drawable = new FastImageLoader()
								.getDrawable("navigationMarker");
					}
	
					// The overlay holds one item for this venue; tapping it asks whether to
					// navigate to the venue address.
					HelloItemizedOverlay itemizedoverlay = new HelloItemizedOverlay(
							drawable,this);
					point = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
					OverlayItem overlayitem = new OverlayItem(point, typeid, o.get("name"));
	
					itemizedoverlay.addOverlay(overlayitem);
					mapOverlays.add(itemizedoverlay);
					
				}
			}
		
		}
		
		
		
		
		listitems = new ArrayList<Object>();

		Date d= new Date();
		// Builds today as yyyy-MM-dd: getYear is offset by 1900 (int addition runs before the
		// string join), the 0-based month gets +1, and month and day are zero-padded, so month
		// index 2 day 7 gives "-03-07". The padding makes the text comparisons in the queries
		// below follow date order.
		String dnow= d.getYear()+ 1900 +"-";
		if(d.getMonth()+1 < 10)
			dnow+="0";
		dnow+=(d.getMonth() + 1) +"-";
		if(d.getDate() < 10)
			dnow+= "0";
		dnow+=d.getDate();

		
		// Events whose datefrom is exactly 1970-01-01 are listed as permanent. The now and past
		// queries leave them out.
		List<TCObject> now = DB.getQueryFromDb("select * from events where datefrom <= '"+dnow+"' AND dateto >= '"+dnow+"' AND datefrom != '1970-01-01' AND appid == 3213 ORDER BY order_value +0 DESC, datefrom ASC, dateto ASC");
		// All four queries compare dates as text, are fixed to appid 3213, and sort first by
		// order_value read as a number (the +0) descending.
		List<TCObject> futur = DB.getQueryFromDb("select * from events where datefrom > '"+dnow+"' AND appid == 3213 ORDER BY order_value +0 DESC, datefrom ASC");
		List<TCObject> past = DB.getQueryFromDb("select * from events where dateto < '"+dnow+"' AND datefrom != '1970-01-01' AND appid == 3213 ORDER BY order_value +0 DESC, datefrom DESC, dateto DESC");
		List<TCObject> ongoing = DB.getQueryFromDb("select * from events where datefrom == '1970-01-01' AND appid == 3213 ORDER BY order_value +0 DESC"); 
		// Each section adds its header string first, records the header's index, then one row per
		// event with the logo or "" when none is stored.
		if(now.size()>0){
			listitems.add(getString(R.string.eventsnow));
			posnow = listitems.size()-1;
			
			for(TCObject tco:now){
				String logo = "";
				if(tco.has("eventlogo"))
					logo = tco.get("eventlogo");
				listitems.add(new TCListObject(tco.get("id"), tco.get("name"), Converter.datesToString(tco.get("datefrom"),tco.get("dateto")),"",logo));
			}
		}
		if(ongoing.size()>0){
			listitems.add(getString(R.string.permanentevents));
			posperm = listitems.size()-1;
			
			for(TCObject tco:ongoing){
				String logo = "";
				if(tco.has("eventlogo"))
					logo = tco.get("eventlogo");
				listitems.add(new TCListObject(tco.get("id"), tco.get("name"), getString(R.string.permanent),"",logo));
			}
		}
		if(futur.size()>0){
			listitems.add(getString(R.string.futurevents));
			posfutur = listitems.size()-1;
			
			for(TCObject tco:futur){
				String logo = "";
				if(tco.has("eventlogo"))
					logo = tco.get("eventlogo");
				listitems.add(new TCListObject(tco.get("id"), tco.get("name"), Converter.datesToString(tco.get("datefrom"),tco.get("dateto")),"",logo));
			}
		}
		
		// A displaytype containing "-past", such as "list-past", suppresses the past section.
		boolean showpast = true;
		if(getIntent().hasExtra("displaytype") && getIntent().getStringExtra("displaytype").contains("-past"))
			showpast = false;
		if(showpast && past.size()>0) {
			listitems.add(getString(R.string.pastevents));
			pospast = listitems.size()-1;
			
			for(TCObject tco:past){
				String logo = "";
				if(tco.has("eventlogo"))
					logo = tco.get("eventlogo");
				listitems.add(new TCListObject(tco.get("id"), tco.get("name"), Converter.datesToString(tco.get("datefrom"),tco.get("dateto")),null,logo));
			}
		}
		

		
		((ListView)findViewById(R.id.eventlist)).setAdapter(new TCListObject.TCListObjectAdapter(listitems, R.drawable.l_def_events));
		((ListView)findViewById(R.id.eventlist)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Adapter positions equal listitems indices; header strings are ignored, and rows
				// start LoadDataTask, which ends in startNextActivity.
				Object o = listitems.get(position);
				if(o.getClass() == TCListObject.class){
					TCListObject tlo = (TCListObject)o;
					LoadDataTask LDT = new LoadDataTask(tlo.getId());
					LDT.execute();
				}
			}
		});
	}

	
	/**
	 * Events with more than one launcher open a launcher screen, list or pager style per the app
	 * record; others open InfoEvent. Both get the event id and an analytics path like "/event/42".
	 */
	private void startNextActivity(String eventid) {
		if(DB.getSize("launchers", "eventid", eventid) > 1){
			Intent i;
						
			if(DB.getFirstObject("app", "id", "3213").equals("launcherview", "list"))
				i = new Intent(this,TCLauncherList.class);
			else
				i = new Intent(App.act,TCLauncherV2.class);
			
			i.putExtra("title", DB.getObject("events", "id",eventid).get("name","img"));
			i.putExtra("eventid", eventid);
			i.putExtra("analytics", "/event/" + eventid);
			
			App.act.startActivity(i);
			
		} else {
			Intent i = new Intent(App.act,InfoEvent.class);
			i.putExtra("title", "INFO");
			i.putExtra("eventid", eventid);
			i.putExtra("analytics", "/event/" + eventid);
			App.act.startActivity(i);
		}
	}
	

//MAP OPTIONS
	private MapController mapController;
	private MapView mapView;
	private GeoPoint point;
	
	
	/*
	 * (non-Java documentation)
	 * 
	 * @see com.google.android.maps.MapActivity#isRouteDisplayed()
	 */
	@Override
	protected boolean isRouteDisplayed() {
		// The map only shows a marker, so no route is reported, as MapActivity requires.
		return false;
	}

	TranslateAnimation slidein;
	TranslateAnimation slideout;
	/**
	 * Shows the selected text and image for tab 1 and the unselected ones for tab 2, then switches
	 * to child 0.
	 */
	public void clickTab1(View v){
		UI.show(R.id.tvt1b);
		UI.show(R.id.tvt2);
		UI.hide(R.id.tvt2b);
		UI.hide(R.id.tvt1);
		((ImageView)findViewById(R.id.tabimg1)).setImageResource(R.drawable.tab1sel);
		((ImageView)findViewById(R.id.tabimg2)).setImageResource(R.drawable.tab2unsel);
		
		ViewSwitcher sw = (ViewSwitcher)findViewById(R.id.switcher);
		// ViewSwitcher wraps around, so calling showPrevious while already on child 0 would jump
		// to the other child; the guard keeps repeat taps in place.
		if(sw.getDisplayedChild()>0)
			sw.showPrevious();
	}
	public void clickTab2(View v){
		UI.show(R.id.tvt1);
		UI.show(R.id.tvt2b);
		UI.hide(R.id.tvt2);
		UI.hide(R.id.tvt1b);
		
		((ImageView)findViewById(R.id.tabimg2)).setImageResource(R.drawable.tab2sel);
		((ImageView)findViewById(R.id.tabimg1)).setImageResource(R.drawable.tab1unsel);
		
		ViewSwitcher sw = (ViewSwitcher)findViewById(R.id.switcher);
		// Same guard in reverse: showNext from child 1 would wrap back to child 0.
		if(sw.getDisplayedChild()==0)
			sw.showNext();
	}
	
	@Override
	protected void onPause() {
		// Cancelling every timer stops the rotation from firing while the screen is hidden;
		// onResume restarts it.
		if(adlist != null && DB.getSize("ad")>1){
			for(Ad ad : adlist){
				ad.timer.cancel();
			}
		}
		
		super.onPause();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// type loses its "id" suffix, so with empty analytics a venue screen logs
		// "/App/3213/venue/launcher".
		TCAnalytics.log(this, "/App/3213" + analytics +"/" + type.replace("id","") + "/launcher", "1");
		if(adlist!=null && DB.getSize("ad")>1){
			// Restarts rotation from the first ad: every timer is cancelled and every view hidden
			// so only ad 0 slides in.
			for(Ad ad : adlist){ ad.timer.cancel(); ad.hide(); }
			adlist.get(0).in();
			adlist.get(0).timer.start();
		}
		App.act = this;
		// The banner is refreshed here because App.notify may have changed while another screen
		// was in front.
		if(App.notify.length()>0)
			UI.notify(App.notify, App.notifycolor);
		else
			UI.hideNotification(false);
	}
	
	/**
	 * One slide of the rotating banner: its image view, added to the container on construction,
	 * and the timer that advances to the next slide.
	 */
	private class Ad {
		private CountDownTimer timer;
		private ImageView imageview;
		public Ad(CountDownTimer timer,ImageView imageview,ViewGroup parent) {
			this.timer = timer;
			this.imageview = imageview;
			parent.addView(this.imageview);
		}
		
		/**
		 * Hides the view and drops its finished slide, since fill-after would otherwise keep
		 * applying it.
		 */
		public void unset(){
			hide();
			imageview.setAnimation(null);
		}
		public void hide(){
			imageview.setVisibility(View.GONE);
		}
		public void in(){
			imageview.setVisibility(View.VISIBLE);
			imageview.startAnimation(slidein);
		}
		/**
		 * The view stays visible while slideout plays; the next rotation step's unset hides it.
		 */
		public void out(){
			imageview.setVisibility(View.VISIBLE);
			imageview.startAnimation(slideout);
		}
		public void start(){
			timer.start();
		}

	}
	protected String analytics = "";
	/**
	 * Builds the banner from ads matching type and typeid: several ads rotate with slide
	 * animations, one ad is shown still, and none adds nothing.
	 */
	public void showAds(){
		
		final List<TCObject> ads = DB.getListFromDb("ad",type,typeid, "order_value +0 DESC");
		
		// -------MULTIPLE ADS (slide)
		if(ads.size()>1){
			ViewGroup container = (ViewGroup) findViewById(R.id.adcontainer);
			
			adlist = new ArrayList<Ad>();
			int len = ads.size();
			int current,next;
			ImageView iv;
			for(int i=0;i<len;i++){
				current = i;
				// The last ad wraps to the first, so with 3 ads the order is 0→1, 1→2, 2→0.
				if(i+1 > ads.size()-1)
					next = 0;
				else
					next = i+1;
				
				final TCObject ad = ads.get(i);
				iv = new ImageView(this);
				iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,100));
				iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				iv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(ad.has("website")){
							TCAnalytics.log(VenueAppTabs.this, "/App/3213" + analytics +"/ad/detail/" + ad.get("id"), "2");
							Actions.openWebview(ad.get("website"));
						}
					}
				});
				
				final ImageView iv2 = iv; 
				// The bitmap arrives through a callback; the top-left pixel colour fills the space
				// CENTER_INSIDE leaves around the image.
				fil.getBitmap(ad.get("image",""), new FastImageLoader.LoadBitmapListener() {
					@Override
					public void bitmapLoaded(Bitmap bitmap) {
						if(bitmap!=null){
							iv2.setImageBitmap(bitmap);
							int color = bitmap.getPixel(0,0);
							iv2.setBackgroundColor(color);
						}
					}
				});
				
				// time is in seconds, 1 when absent, so "5" shows that slide for 5000 ms.
				long time = Long.parseLong(ad.get("time","1")) * 1000;
				final int current2 = current;
				final int nextIndex = next;
				// The interval equals the duration, so only onFinish does work.
				CountDownTimer timer = new CountDownTimer(time,time) {
					@Override
					public void onTick(long millisUntilFinished) {/* do nothing */}
					
					@Override
					public void onFinish() {
						
						// Clears every slide, slides the current one out and the next in, then
						// starts the next slide's timer, chaining the rotation indefinitely.
						for(Ad ad : adlist)
							ad.unset();
						adlist.get(current2).out();
						adlist.get(nextIndex).in();
						adlist.get(nextIndex).start();
					}
				};
				
				adlist.add(new Ad(timer,iv,container));
				// Every view starts hidden; onResume shows and starts the first one.
				for(Ad item:adlist)
					item.hide();
			}
		}
		
		// --------JUST 1 AD (still)
		if(ads.size()==1){
			// A single ad gets no timer, so onPause and onResume leave it alone.
			UI.show(R.id.adcontainer);
			ViewGroup container = (ViewGroup) findViewById(R.id.adcontainer);
			
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,100));
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			container.addView(iv);
			
			final TCObject o = ads.get(0);
			fil.getBitmap(o.get("image",""), new FastImageLoader.LoadBitmapListener() {
				@Override
				public void bitmapLoaded(Bitmap bitmap) {
					if(bitmap!=null){
						iv.setImageBitmap(bitmap);
						int color = bitmap.getPixel(0,0);
						iv.setBackgroundColor(color);
					}
				}
			});
			
			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(o.has("website")){
						TCAnalytics.log(VenueAppTabs.this, "/App/3213" + analytics +"/ad/detail/" + o.get("id"), "2");
						Actions.openWebview(o.get("website"));
					}
				}
			});
		}
	}

	/**
	 * Adapter for the mixed list: TCListObject items become cell_venue rows with text, tag chips
	 * and icon, String items become separator headers, and anything else an empty view.
	 */
	public static class VenueAdapter extends ArrayAdapter<Object> {
		final Handler mHandler = new Handler();
		private LayoutInflater mInflater;
		private ImageLoader imageLoader;
		private int defaultImage;
		
		public VenueAdapter(List<Object> list,ListView listView,int defaultImage) {
			super(App.act, 0, list);
			mInflater = LayoutInflater.from(App.act);
			imageLoader = new ImageLoader();
			this.defaultImage = defaultImage;
		}
		
		/**
		 * Caches a row's child views in its tag so recycled rows skip findViewById.
		 */
		private static class Holder{
			TextView text;
			ImageView icon;
			LinearLayout tagline;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			Object o = getItem(position);
			if(o.getClass() == TCListObject.class){
				TCListObject tlo = (TCListObject)getItem(position);


				Holder holder;
				
				// A recycled view may come from a separator whose tag is a TextView; the failed
				// cast then leads to inflating a new row in the catch below.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.cell_venue,null);
					
					holder = new Holder();
					holder.text = (TextView) convertView.findViewById(R.id.text);
					holder.icon = (ImageView) convertView.findViewById(R.id.icon);
					holder.tagline = (LinearLayout) convertView.findViewById(R.id.tagline);
					convertView.setTag(holder);
				} else { 
					try{
						holder = (Holder)convertView.getTag();
					} catch(Exception e){
						convertView = mInflater.inflate(R.layout.cell_tcobject, null);
						
						holder = new Holder();
						holder.text = (TextView) convertView.findViewById(R.id.text);
						holder.tagline = (LinearLayout) convertView.findViewById(R.id.tagline);
						holder.icon = (ImageView) convertView.findViewById(R.id.icon);
						convertView.setTag(holder);
					}
				}

				try {
					// A recycled row may have hidden its text or icon for an earlier item.
					if(tlo.getText()==null)
						holder.text.setVisibility(View.GONE);
					else {
						// Visibility is set both ways because a recycled row may have hidden its
						// text for an earlier item.
						holder.text.setVisibility(View.VISIBLE);
						holder.text.setText(tlo.getText());
					}
					
					// sub1 is split on commas into one tag chip each, so "jazz,live" gives two
					// chips.
					if(tlo.getSub1()!=null){
						holder.tagline.removeAllViews();
						String[] temp = tlo.getSub1().split(",");
						for(int i=0; i<temp.length;i++){
							String s = temp[i];
							View tag = View.inflate(App.act, R.layout.cell_tag,null);
							((TextView) tag.findViewById(R.id.text)).setText(s);
							holder.tagline.addView(tag);
						}
					}
					
					// No image hides the icon; otherwise the loader shows defaultImage until the
					// real image is ready.
					if(tlo.getImg()==null) holder.icon.setVisibility(View.GONE);
					else {
						holder.icon.setVisibility(View.VISIBLE);
						imageLoader.DisplayImage(tlo.getImg(), holder.icon,defaultImage);
					}
				} catch (Exception e) {
					// Errors while binding are logged with the tag's class and the row is still
					// returned.
					Log.d("MelvoVio","CRASH class: " + convertView.getTag().getClass());
				}
				
				view = convertView;
			} else 
			if(o.getClass() == String.class){
				if(position == 0) position++;
				TextView tv = null;
				
				// Separators keep their TextView directly as the tag, unlike rows which keep a
				// Holder.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.separator,null);
					tv = (TextView) convertView.findViewById(R.id.text);
					convertView.setTag(tv);
				} else {
					try{
						tv = (TextView)convertView.getTag();
					} catch(Exception e){
						convertView = mInflater.inflate(R.layout.separator, null);
						tv = (TextView) convertView.findViewById(R.id.text);
						convertView.setTag(tv);
						if(position>0)
							Log.d("MelvoVio","ConvertView fail - this: " + getItem(position).getClass() +"   prev:" + getItem(position-1).getClass());
						else
							Log.d("MelvoVio","ConvertView fail - pos = 0");
					}
				}

				// The background colour is applied on every bind, so recycled separators also pick
				// it up.
				tv.setBackgroundColor(LO.getLo("seperatorBackgroundColor"));
				tv.setText((String)o);
				
				view = convertView;
			} else {
				Log.d("MelvoVio","Unknown type in TCListObjectAdapter");
				view = new View(App.act);
			}
			
			return view;
		}


	}
	
	
/* Start of the map overlay. */
public class HelloItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	/**
	 * Backing list for the overlay items; ItemizedOverlay reads it through createItem and size.
	 */
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

	public HelloItemizedOverlay(Drawable defaultMarker, Context context) {
		super(boundCenterBottom(defaultMarker));
	}

	/**
	 * populate must run after each add so the overlay reloads its items through createItem and
	 * size.
	 */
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

	@Override
	protected boolean onTap(int index) {
		// Tapping the marker asks for confirmation before starting navigation; the negative button
		// just closes the dialog.
		AlertDialog.Builder alertbox = new AlertDialog.Builder(App.act);
		alertbox.setMessage(App.act.getString(R.string.startnavigation));
		alertbox.setPositiveButton(App.act.getString(R.string.donavigate),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// o is the enclosing activity's venue record, so navigation goes to that
						// venue's address.
						Actions.doNavigate(o.get("address"));
					}
				});
		alertbox.setNegativeButton(App.act.getString(R.string.no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				});
		alertbox.show();
		return true;
	}
}

/* End of the map overlay. */
	public class LoadDataTask extends AsyncTask<Void,Void,Boolean> {
		/**
		 * Fetches one event from the server into the local DB behind a progress dialog, then opens
		 * the next screen.
		 */
		private ProgressDialog dialog = new ProgressDialog(App.act);
		String eventid;
		public LoadDataTask(String eventid) {
			this.eventid = eventid;
		}
		
		@Override
		protected void onPreExecute() {
			String name = DB.getFirstObject("app").get("name");
			String text = getString(R.string.loading);
			// The dialog is cancelable, so the user can dismiss it before loading finishes.
			dialog = ProgressDialog.show(App.act, name, text, false, true);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			List<NameValuePair> postparams = new ArrayList<NameValuePair>();
			postparams.add(new BasicNameValuePair("appid",3213+""));
			postparams.add(new BasicNameValuePair("eventid",eventid));
			
			// The event is requested with the fixed app id and the chosen event id; the JSON is
			// stored with the condition eventid == id.
			String json = Internet.request("getEvent",postparams);
			DB.jsonToDB(json, "eventid == "+eventid);
			
			// Map images for the event are fetched now, up to four per map record, skipping files
			// already present.
			List<TCObject> maps = DB.getListFromDb("map", "eventid", eventid);
			for(TCObject to : maps){
				FastImageLoader fil = new FastImageLoader();
				fil.downloadIfNotExists(to.get("image1"));
				fil.downloadIfNotExists(to.get("image2"));
				fil.downloadIfNotExists(to.get("image3"));
				fil.downloadIfNotExists(to.get("image4"));
			}
			
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// Proceeds only if the dialog is still open, so a load the user cancelled does not
			// open the next screen.
			if(dialog.isShowing()){
				dialog.dismiss();
				startNextActivity(eventid);
			}
		}
	}
	
	
}
