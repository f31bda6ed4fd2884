/*
 * Shows the launcher entries stored in the database as a paged grid of icons, with a rotating ad
 * strip and page markers below it. onCreate picks the scope (venue, event or the app itself) from
 * the intent extras and works out how many rows fit on screen. fill then sets the background,
 * builds the ads, counts the launchers that resolve to an intent and installs a ViewPager adapter.
 * Each page the pager creates calls fillLauncher, which replaces the shared tabs list with that
 * page's slice before a new grid adapter wraps it. Ads rotate through CountDownTimers, which are
 * cancelled on every refill and in onDestroy.
 */
package com.melvovio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.app.modules.Settings;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Notifications;
import com.melvovio.app.utils.Notifications.NotificationDialog;
import com.melvovio.app.utils.TCLauncherItem;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.UserModule;
import com.melvovio.app.utils.UserModule.LoginDialog;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.images.FastImageLoader.LoadBitmapListener;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TCLauncher extends TCActivity implements OnPageChangeListener{
	/**
	 * Grid adapter of the page instantiated most recently; it is overwritten each time the pager
	 * creates a page.
	 */
	TCLauncherAdapter adapter;
	/**
	 * Items of the page built last. fillLauncher assigns a fresh list instead of clearing this
	 * one, so adapters made for earlier pages keep their own items.
	 */
	List<TCLauncherItem> tabs = new ArrayList<TCLauncherItem>();
	/**
	 * Column name and value that filter every launcher and ad query, e.g. "venueid" and the
	 * venue's id.
	 */
	String type;
	String typeid;
	/**
	 * Launchers loaded by the last fill; onResume compares its size with the database to decide
	 * whether to refill.
	 */
	List<TCObject> list;
	FastImageLoader fil = new FastImageLoader();
	
	List<Ad> adlist;
	
	/**
	 * Both animations are shared by every ad view and are built once in onCreate.
	 */
	TranslateAnimation slidein;
	TranslateAnimation slideout;
	/**
	 * Index of the ad currently on screen; ad click handlers read it so a tap always opens the
	 * visible ad.
	 */
	int active;
	/**
	 * Rows per page as computed in onCreate; each page holds numRows*3 launchers.
	 */
	int numRows = 3;
	
	/**
	 * Page count is fixed when the adapter is built; fill creates a new adapter whenever the count
	 * may have changed.
	 */
	public class ViewPagerAdapter extends PagerAdapter {

		// return the number of pages for the ViewPager
	
		private int pages;
		private Context context;
		String type;
		String typeid;
		public ViewPagerAdapter(int pages, Context context, String type, String typeid) {
			super();
			this.pages=pages;
			this.context = context;
			this.type = type;
			this.typeid = typeid;
		}
		
	
		@Override
		public int getCount() {
			return pages;
		}
	
		// create the page for the given position.
		// return an object, representing the page, you add in the container.
		@Override
		public Object instantiateItem(View collection, int position) {
			ViewPager viewPager = ((ViewPager) collection);
			
			
			View view = (((Activity)context).getLayoutInflater()).inflate(R.layout.tclauncher, null);
			// Must run before the adapter is created, because the adapter's constructor takes
			// whatever list tabs points to at that moment.
			fillLauncher(position, type, typeid);
			
			adapter = new TCLauncherAdapter(context);

			GridView lv = ((GridView) view.findViewById(R.id.grid));
			lv.setAdapter(adapter);
			
			viewPager.addView(view);
	
			return view;
		}

		// destroy the given page (which is of type object)
		@Override
		public void destroyItem(View collection, int position, Object object) {
			ViewPager viewPager = (ViewPager) collection;
			View view = (View) object;
			viewPager.removeView(view);
		}
		
		// determines whether a page View is associated with the object key
		// returned by instantiateItem.
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The object returned by instantiateItem is the page view itself, so identity
			// comparison is enough.
			View _view = (View)object;
			return view==_view;
		}
	
		// Called when the a change in the shown pages has been completed.
		@Override
		public void finishUpdate(View container) {
			
		}
	
		@Override
		public Parcelable saveState() {	
			// Nothing is saved, so pages are always rebuilt from the database.
			return null;
		}
	
		@Override
		public void startUpdate(View container) {
			
		}
	
		@Override
		public void restoreState(Parcelable savedState, ClassLoader classLoader) {
			
		}
	}
	
	/**
	 * Opens the Settings screen; the View argument is not used.
	 */
	public void showSettings(View v){
		Intent i = new Intent(this, Settings.class);
		startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.viewpager);
		super.onCreate(savedInstanceState);
		ImageView search = (ImageView)findViewById(R.id.searchbtn);
        search.setImageDrawable(UI.getColorOverlay(R.drawable.search, LO.getLo("navigationColor")));
		if(getIntent().hasExtra("analytics"))
			analytics = getIntent().getStringExtra("analytics");
		// The database has to be open before the size and list queries below.
		if(DB.isNull())
			DB.openDataBase();

		// Slide-in starts one screen width to the right and ends in place; slide-out moves from in
		// place to one width left. Fill-after keeps each view at its end position.
		slidein = new TranslateAnimation(getWindowManager().getDefaultDisplay().getWidth(), 0, 0, 0);
	    slideout = new TranslateAnimation(0, -getWindowManager().getDefaultDisplay().getWidth(), 0, 0);
	    slidein.setDuration(500);
	    slideout.setDuration(500);
	    slideout.setFillAfter(true);
	    slidein.setFillAfter(true);

		// A venue id takes precedence over an event id; with neither, the app-wide scope with a
		// fixed id is used.
		if(getIntent().hasExtra("venueid")){
			type = "venueid";
			typeid = getIntent().getStringExtra("venueid");
		}else if(getIntent().hasExtra("eventid")){
			type = "eventid";
			typeid = getIntent().getStringExtra("eventid");
		}else{
			type = "appid";
			typeid = "3213";
		}
		
		//calculating number of rows
		int windowheight = getWindowManager().getDefaultDisplay().getHeight();
		// Example at a density of 3 px per dp on a 1920 px screen with ads: 1920-150-180-60 leaves
		// 1530 px. With 360 px cells the loop counts 1170, 810 and 450, then stops at 90, so there
		// are 3 rows. Because the test is strict, an exact fit gives one row fewer: 720 px yields
		// 1.
		if(DB.getSize("ad") > 0)
			windowheight -= Converter.convertDpToPixel(50, TCLauncher.this);
		windowheight -=Converter.convertDpToPixel(60, TCLauncher.this); //strip
        windowheight -=Converter.convertDpToPixel(20, TCLauncher.this); //viewpager circles
		int celheight = (int)Converter.convertDpToPixel(120, TCLauncher.this);
		numRows = 0;
		while(windowheight > celheight){
			windowheight -=celheight;
			numRows++;
		}
		// Never more than 4 rows, however tall the screen is.
		numRows = (numRows > 4)?4:numRows;
		View pager = findViewById(R.id.viewerpager);  //making space for adview and strip
		// Pager height is exactly numRows cells, so the ad strip and markers keep the space
		// reserved above.
		pager.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, numRows*celheight));
		
		fill();
	}
	
	public void showAds(){
		// The "+0" makes SQLite order by the numeric value, highest first.
		final List<TCObject> ads = DB.getListFromDb("ad", type, typeid, "order_value +0 DESC");
		// A fill again replaces the ads of the last one and stops their timers.
		if(adlist != null)
			for(Ad aditem : adlist)
				aditem.timer.cancel();
		((ViewGroup)findViewById(R.id.adcontainer)).removeAllViews();
		// With two or more ads, each gets its own view and timer, and only one view is visible at
		// a time.
		if(ads.size() > 1){
			ViewGroup container = (ViewGroup)findViewById(R.id.adcontainer);
			adlist = new ArrayList<Ad>();
			int len = ads.size();
			for(int i = 0; i<len;i++){
				// Captured so that each timer knows which ad it belongs to when it finishes.
				final int current = i;
				TCObject ad = ads.get(i);
				final ImageView iv = new ImageView(this);
				iv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				iv.setScaleType(ScaleType.CENTER_INSIDE);
				iv.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						TCObject ad = ads.get(active);
						if(ad.has("website")){
							TCAnalytics.log(TCLauncher.this, "/App/3213"+analytics+"/ad/detail/"+ad.get("id"), "2");
							Actions.openWebview(ad.get("website"));
						}
					}
				});
				
				fil.getBitmap(ad.get("image", ""), new LoadBitmapListener() {
					
					@Override
					public void bitmapLoaded(Bitmap bitmap) {
						if(bitmap!=null){
							iv.setImageBitmap(bitmap);
							// The top-left pixel fills the letterbox margins that CENTER_INSIDE
							// leaves, so they match the image's edge colour.
							int color = bitmap.getPixel(0, 0);
							iv.setBackgroundColor(color);
						}
					}
				});
				// Display time is stored in seconds and defaults to 1; "5" gives 5000 ms. The tick
				// interval equals the duration, so only onFinish matters.
				long time = Long.parseLong(ad.get("time", "1")) * 1000;			// seconds to ms
				CountDownTimer timer = new CountDownTimer(time, time) {

					@Override
					public void onTick(long millisUntilFinished) {
						// Do nothing
					}
					
					@Override
					public void onFinish() {
						// Every view is hidden and stripped of its animation first, then the
						// current ad slides out and the next slides in. With 3 ads, current 2
						// wraps to next 0.
						for(Ad aditem : adlist){
							aditem.unset();
						}
						
						adlist.get(current).out();
						
						int next = (current+1 > adlist.size()-1)?0:current+1;
						adlist.get(next).in();
						adlist.get(next).start();
						active = next;
					}
				};
				// The Ad constructor adds the view to the container. The loop after it hides every
				// view added so far, so all are hidden before the first is shown.
				adlist.add(new Ad(timer, iv, container));
				for(Ad aditem : adlist){
					aditem.hide();
				}
			}
			// Only the first timer is started here; every later timer is started by the previous
			// one's onFinish.
			adlist.get(0).in();
			adlist.get(0).timer.start();
		}else if(ads.size() == 1){
			UI.show(R.id.adcontainer);
			final ViewGroup container = (ViewGroup)findViewById(R.id.adcontainer);
			final ImageView iv = new ImageView(this);
			iv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			iv.setScaleType(ScaleType.CENTER_INSIDE);
			container.addView(iv);
			final TCObject o = ads.get(0);
			fil.getBitmap(o.get("image", ""), new LoadBitmapListener() {
				
				@Override
				public void bitmapLoaded(Bitmap bitmap) {
					if(bitmap!=null){
						iv.setImageBitmap(bitmap);
						int color = bitmap.getPixel(0, 0);
						iv.setBackgroundColor(color);
					}
				}
			});
			iv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(o.has("website")){
						TCAnalytics.log(TCLauncher.this, "/App/3213"+analytics+"/ad/detail/"+o.get("id"), "2");
						Actions.openWebview(o.get("website"));
					}
				}
			});
		}else{
			// With no ads the whole bottom box is hidden.
			UI.hide(R.id.bottombox);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The page path drops "id" from the type, so "venueid" logs as "venue".
		TCAnalytics.log(this, "/App/3213"+analytics+"/"+type.replace("id", "")+"/launcher", "1");
		
		// The list is not null here, because onCreate already ran fill.
		if(list.size() != DB.getSize("launchers", type, typeid))
			fill();
		// When a launcher of module type 64 exists and a user id is known, the screen refills on
		// every resume.
		if(DB.getSize("launchers", "moduletypeid", "64") > 0){
			if(UserModule.isLoggedIn(this)){
				String userid = UserModule.getUserId(this);
				if(userid != null)
					fill();
			}
		}

		if(Notifications.message!=null)
			new NotificationDialog(this).show();
	}
	
	
	public void fill(){
		
		if(LO.getLoUrl("launcherBackground") == null)
			findViewById(R.id.screen).setBackgroundColor(LO.getLo("launcherBackgroundColor"));
		else{
			fil.getBitmap(LO.getLoUrl("launcherBackground"), new LoadBitmapListener() {
				
				@Override
				public void bitmapLoaded(Bitmap bitmap) {
					findViewById(R.id.screen).setBackgroundDrawable(new BitmapDrawable(bitmap));
				}
			});
		}
		
		showAds();
		
		LinearLayout markers = (LinearLayout)findViewById(R.id.pager);

		// Counts only launchers for which LauncherUtil yields an intent, matching the filtering in
		// fillLauncher.
		double numlaunchers = DB.getSize("launchers", type, typeid);

		list = DB.getListFromDb("launchers", type, typeid, "order_value +0");
		for(TCObject item : list){
			if(LauncherUtil.getIntent(item, type, typeid)==null){
				numlaunchers = numlaunchers - 1;
			}
		}
		// Ceiling division done through the decimal string. With 7 launchers and 9 per page,
		// 0.777… has a non-zero fraction, so there is 1 page. 18 launchers give "2.0", a fraction
		// of 0, so 2 pages. No launchers gives 0 pages.
		double pages = numlaunchers/(numRows*3);
		long rest = Long.parseLong((pages+"").split("\\.")[1]);
		pages = (int)pages;
		if(rest > 0)
			pages += 1;

		findViewById(R.id.header).setVisibility(View.GONE);

		// A new adapter makes the pager discard its old pages and build them again through
		// fillLauncher.
		ViewPagerAdapter vpadapter = new ViewPagerAdapter((int)pages, TCLauncher.this, type, typeid);
		ViewPager vpager = (ViewPager)findViewById(R.id.viewerpager);
		vpager.setAdapter(vpadapter);
		vpager.setOnPageChangeListener(TCLauncher.this);
		
		markers.removeAllViews();
		
		// Markers appear only when there is more than one page; the first starts as the active
		// one.
		if(pages>1){
			UI.getColorOverlay(R.drawable.viewpager_marker_active, LO.getLo("launcherTextColor"));
			UI.getColorOverlay(R.drawable.viewpager_marker_inactive, LO.getLo("launcherTextColor"));
			for(int i = 0; i < pages; i++){
				ImageView iv = new ImageView(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.leftMargin = 2;
				lp.rightMargin = 2;
				iv.setLayoutParams(lp);
				iv.setBackgroundDrawable((i==0)?getResources().getDrawable(R.drawable.viewpager_marker_active):getResources().getDrawable(R.drawable.viewpager_marker_inactive));
				markers.addView(iv);
			}
		}
	}
	
	/**
	 * Rebuilds tabs with the launchers of one page. Items without an intent are collected first
	 * and removed afterwards, so the list is not changed while it is being iterated.
	 */
	private void fillLauncher(int page, String type, String typeid){
		
		tabs = new ArrayList<TCLauncherItem>();
		List<TCObject> list = DB.getListFromDb("launchers", type, typeid, "order_value +0");
		List<TCObject> toRemove = new ArrayList<TCObject>();
		for(Iterator iterator = list.iterator(); iterator.hasNext(); ) {
			TCObject item = (TCObject)iterator.next();
			if(LauncherUtil.getIntent(item, type, typeid)==null){
				toRemove.add(item);
			}
		}
		for(Iterator iterator = toRemove.iterator(); iterator.hasNext(); ) {
			TCObject remove = (TCObject)iterator.next();
			list.remove(remove);
		}
		
		// Takes the slice [page*n, (page+1)*n) with n = numRows*3; with 3 rows, page 1 covers
		// indices 9 to 17 or up to the end of the list.
		for(int i = (page*(numRows*3)); i < list.size(); i++){

			if(i >= (page+1)*(numRows*3))
				break;
			
			TCObject tco = list.get(i);
			Intent intent = LauncherUtil.getIntent(tco, type, typeid);

			int noticount = 0;
			// For module type 65 with a logged-in user, the badge shows unread pushes. It is
			// replaced by the user's unread, undeleted messages when a user id is available.
			if(tco.get("moduletypeid").equals("65") && UserModule.isLoggedIn(this)){
				noticount = DB.getSize("push", "read", "0");
				String userid = UserModule.getUserId(this);
				if(userid != null)
					noticount = DB.getSize("messages", "deleted == '0' AND userid == '"+UserModule.getUserId(this)+"' AND read", "0");
			}
				
			if(intent!=null){
				String url = "";
				int resid = R.drawable.icon;
				if(tco.get("icon")!=null){
					String u = tco.get("icon");
					if(u.contains("http://")){
						url = u;
					}else if(u.contains("upload")){
						url = App.act.getString(R.string.baseimgurl)+u;
					}else{
						try{
							resid = getResources().getIdentifier(u, "drawable", getPackageName());
						}catch(Exception e){}
					}
				}
				tabs.add(new TCLauncherItem(tco.get("id"), tco.get("title"), url, resid, intent, noticount));
			}
		}
	}
	

	@Override
	public void onPageScrollStateChanged(int state) {
		//Overwritting
		
	}


	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		//Overwritting
	}


	@Override
	public void onPageSelected(int position) {
		// Highlights only the marker at the selected index and resets all the others.
		LinearLayout markers = (LinearLayout)findViewById(R.id.pager);
		int len = markers.getChildCount();
		for(int i = 0; i < len; i++){
			ImageView iv = (ImageView)markers.getChildAt(i);
			iv.setBackgroundDrawable((i==position)?getResources().getDrawable(R.drawable.viewpager_marker_active):getResources().getDrawable(R.drawable.viewpager_marker_inactive));
		}
	}


	/**
	 * Wraps the tabs list that exists when the adapter is constructed.
	 */
	private class TCLauncherAdapter extends ArrayAdapter<TCLauncherItem>
	{
		Context context;

		public TCLauncherAdapter(Context context)
		{
			super(context, 0, tabs);

			this.context = context;
		}

		/**
		 * Items report themselves disabled, so the GridView's own selection and click handling
		 * stay off; each row's listener handles taps instead.
		 */
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		public boolean isEnabled(int position)
		{
			return false;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			final TCLauncherItem t = getItem(position);
			// A new row is inflated on every call; convertView is not reused.
			View rowView = inflater.inflate(R.layout.cell_launcher, null);
			UI.setFont((ViewGroup)rowView);

			//setting icon
			if(t.getIconurl().equals("")){
				((ImageView) rowView.findViewById(R.id.icon)).setImageResource(t.defaulticon);
			}else{
				fil.DisplayImage(t.getIconurl(), (ImageView) rowView.findViewById(R.id.icon));
			}

			//setting amount of notifications
			TextView noticountTv = ((TextView) rowView.findViewById(R.id.number));
			if(t.getNoticount() > 0){
				noticountTv.setText(""+t.getNoticount());
				noticountTv.setVisibility(View.VISIBLE);
			}else
				noticountTv.setVisibility(View.GONE);

			//setting text and color of text
			TextView tv = ((TextView) rowView.findViewById(R.id.text));
			tv.setText(t.getText());
			// Launcher text colour comes from the appearance table, stored as hex without the
			// leading '#'.
			TCObject textcolor = DB.getObject("appearance", "controlname", "launcherTextColor");
			
			if(textcolor.has("controlname"))
				tv.setTextColor(Color.parseColor("#"+textcolor.get("value")));

			//settingOnclickListener
			rowView.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					try {
						// When doLogin returns true, a login dialog is shown instead of starting
						// the entry's intent.
						if(!UserModule.doLogin(context, t)){
							Intent intent = t.getIntent();

							// Passes on this screen's analytics suffix to the opened module only
							// if this screen received one.
							if(getIntent()!=null)
								if(getIntent().hasExtra("analytics")){
									intent.putExtra("analytics", analytics);
								}
							context.startActivity(intent);
						}else{
							new LoginDialog(context,t).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			return rowView;
		}
	}
	
	public void search(View v){
		// Despite its name, this builds a share intent. *app* is replaced with the app's name and
		// *package* with this package name.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "App Name");
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text).replace("*app*", DB.getObject("app", "id", "3213").get("name")).replace("*package*",getPackageName()));
		Intent chooser = Intent.createChooser(intent, getString(R.string.share_title));
		startActivity(chooser);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling the timers keeps onFinish from touching ad views after the activity is gone.
		if(adlist != null)
			for(Ad aditem : adlist)
				aditem.timer.cancel();
		TCAnalytics.stopSession(this);
		super.onDestroy();
	}
	
	/**
	 * Pairs one ad view with its timer. The constructor adds the view to its parent.
	 */
	private class Ad{
		private CountDownTimer timer;
		private ImageView imageview;
		public Ad(CountDownTimer timer, ImageView imageview, ViewGroup parent) {
			this.timer = timer;
			this.imageview = imageview;
			parent.addView(this.imageview);
		}
		public void unset() {
			hide();
			// Clearing the animation drops the fill-after position left by a previous slide.
			imageview.setAnimation(null);
		}
		public void hide() {
			imageview.setVisibility(View.GONE);
		}
		public void in() {
			imageview.setVisibility(View.VISIBLE);
			imageview.startAnimation(slidein);
		}
		public void out() {
			imageview.setVisibility(View.VISIBLE);
			imageview.startAnimation(slideout);
		}
		public void start(){
			timer.start();
		}
	}

}
