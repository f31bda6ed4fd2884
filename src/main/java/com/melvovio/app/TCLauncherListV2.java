/*
 * Shows a scrollable list of launcher entries for one venue, one event or the app as a whole, with
 * an optional strip of ads above it. onCreate picks the scope (type, typeid) from the intent
 * extras, and setupList, showAds, the analytics path in onResume and the item click all read that
 * same pair. With two or more ads, each Ad owns a CountDownTimer whose onFinish slides its own
 * image out and the next one in, then starts the next timer, so the ads rotate in a loop. onPause
 * cancels every timer, and onResume hides all ads and restarts the rotation from the first.
 */
package com.melvovio.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.modules.Settings;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.List;

public class TCLauncherListV2 extends TCListActivity {
	List<TCObject> list;
	List<Ad> adlist;
	String type, typeid;
	TranslateAnimation slidein , slideout;
	FastImageLoader fil;
	public void showSettings(View v) {
		Intent i = new Intent(this, Settings.class);
		startActivity(i);
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	setContentView(R.layout.launcherlist);
        super.onCreate(savedInstanceState);
        // slidein moves a view from one screen width to the right into its resting place, and
        // slideout moves it from rest to one width to the left. Both take 500 ms, and fillAfter
        // keeps each view at the animation's end position once it finishes.
        slidein = new TranslateAnimation(getWindowManager().getDefaultDisplay().getWidth(),0, 0, 0);
 	   	slideout = new TranslateAnimation(0, -getWindowManager().getDefaultDisplay().getWidth(), 0, 0);
 	   	slidein.setDuration(500);
	   	slideout.setDuration(500);
	   	slideout.setFillAfter(true);
	   	slidein.setFillAfter(true);
	   fil= new FastImageLoader();
	   
	   // A venue extra wins over an event extra. With neither, the list is scoped to the app id
	   // 3213.
	   if (getIntent().hasExtra("venueid")) {
			type = "venueid";
			typeid = getIntent().getStringExtra("venueid");
		} else if (getIntent().hasExtra("eventid")) {
			type = "eventid";
			typeid = getIntent().getStringExtra("eventid");
		} else {
			type = "appid";
			typeid = "3213";
		}
	   // With no background URL the colour goes on R.id.main. Otherwise the bitmap is fetched
	   // asynchronously and set on R.id.screen when it arrives.
	   if (LO.getLoUrl("launcherBackground") == null) 
		   findViewById(R.id.main).setBackgroundColor(LO.getLo("launcherBackgroundColor"));
		else 
		     fil.getBitmap(LO.getLoUrl("launcherBackground"), new FastImageLoader.LoadBitmapListener() {
			
			@Override
			public void bitmapLoaded(Bitmap bitmap) {
				findViewById(R.id.screen).setBackgroundDrawable(new BitmapDrawable(bitmap));
			}
		});
		showAds();
		
		setupList();
		
		// The settings button appears only when more than one language is stored.
		if(DB.getSize("languages")>1){
			UI.show(R.id.settings);
			((ImageView) findViewById(R.id.settings)).setImageDrawable(UI.getColorOverlay(R.drawable.icon_settings,LO.getLo("navigationColor")));
		}
    }
    
    /**
     * Loads this scope's launchers in numeric order of order_value, where the +0 makes SQL compare
     * them as numbers. It then drops every launcher that LauncherUtil cannot turn into an intent,
     * so each row the adapter shows can be launched.
     */
    public void setupList() {
    	list = DB.getListFromDb("launchers", type,typeid, "order_value +0 ASC");
		List<TCObject> toRemove = new ArrayList<TCObject>();
    	for (TCObject item:list) {
    		Intent i = LauncherUtil.getIntent(item,type,typeid);
    		if (i == null)
    			toRemove.add(item);
    	}
    	
    	// Removal happens in a second loop because removing from list while the for-each above
    	// walks it would throw ConcurrentModificationException.
    	for (TCObject remove:toRemove) {
    		list.remove(remove);
    	}
    	setListAdapter(new ListAdapter(list));
    	
    }
    
    @Override
    protected void onPause() {
    	// Timers are cancelled so the rotation does not keep firing while the activity is in the
    	// background.
    	if(adlist!=null &&DB.getSize("ad")>1){
	    	for (Ad ad:adlist) {
	    		ad.timer.cancel();
	    	}
    	}
    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// type loses its "id" suffix, so a venue scope logs "/App/3213" + analytics +
    	// "/venue/launcher".
    	TCAnalytics.log(this,"/App/3213"+analytics+"/"+type.replace("id", "")+"/launcher", "1");

		// Every timer is stopped and every ad hidden before the first ad slides in. This is also
		// where the rotation first starts after onCreate, since showAds only builds the ads and
		// leaves them hidden.
		if (adlist != null && adlist.size() > 1) {
			for (Ad ad : adlist) {
				ad.timer.cancel();
				ad.hide();
			}

			adlist.get(0).in();
			adlist.get(0).timer.start();

		}

    	// If the stored launcher count changed, the list is rebuilt. Because setupList drops
    	// launchers without an intent, the sizes also differ whenever any was dropped.
    	if (list.size() != DB.getSize("launchers", type, typeid))
    		setupList();
    }
    
    private class ListAdapter extends ArrayAdapter<TCObject> {
    	LayoutInflater li;
		public ListAdapter(List<TCObject> list) {
			super(TCLauncherListV2.this, 0, list);
			li = LayoutInflater.from(TCLauncherListV2.this);
		}
		
		
	

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TCObject current = getItem(position);
			
			// Cells are recycled. The two sub-lines are hidden again on every call, so a reused
			// cell never shows stale sub-text.
			if (convertView == null) {
				convertView = li.inflate(R.layout.cell_tcobject, null);
			}
			
			convertView.findViewById(R.id.sub1).setVisibility(View.GONE);
			convertView.findViewById(R.id.sub2).setVisibility(View.GONE);
			
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			TextView text = (TextView) convertView.findViewById(R.id.text);
			
			
			String url = current.get("icon");
			// A freshly inflated view has not been laid out yet, so these are 0 for new cells. A
			// recycled cell still reports its earlier size.
			int maxheight = icon.getHeight();
			
			int maxwidth = icon.getWidth();
			fil.DisplayImage(url, icon,maxheight,maxwidth);
			
			text.setText(current.get("title"));
			text.setTextColor(LO.getLo("launcherTextColor"));
			
			
			return convertView;
		}
		
	}
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// The clicked entry passed the non-null intent check in setupList, so this builds the same
    	// intent again for the current scope.
    	TCObject clicked = (TCObject) l.getAdapter().getItem(position);
    	Intent i = LauncherUtil.getIntent(clicked, type, typeid);
    	
    	startActivity(i);
    }
    
    public void showAds() {
    	// Two or more ads build a rotating set. Exactly one ad gets a static image, and with none
    	// nothing is added.
    	List<TCObject> ads = DB.getListFromDb("ad", type, typeid, "order_value +0");
    	
    	if (ads.size() > 1) {
    		final ViewGroup container = (ViewGroup) findViewById(R.id.adcontainer);
    		adlist = new ArrayList<Ad>();
    		
    		int len = ads.size();
    		for (int i = 0; i < len; i++) {
    			final int current = i;
    			// the ad shown after this one, wrapping back to the first
    			final int next;
    			// With 3 ads, i = 2 gives 3 > 2, so next = 0 and the last ad hands over to the
    			// first.
    			if (i + 1 > ads.size() - 1) 
    				next = 0;
    			else
    				next = i+1;
    			
    			final TCObject ad = ads.get(i);
    			final ImageView iv = new ImageView(this);
    	    	// Each ad image is MATCH_PARENT wide and a fixed 100 px tall.
    	    	iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
    	    	
    	    	iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    	    	
    	    	iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					
						if (ad.has("website")) {
							TCAnalytics.log(TCLauncherListV2.this,"/App/3213"+analytics+"/ad/detail/"+ad.get("id"), "2");
							Actions.openWebview(ad.get("website"));
						}
					}
				});
    	    	

    	    	
                fil.getBitmap(ad.get("image",""), new FastImageLoader.LoadBitmapListener() {
					
					@Override
					public void bitmapLoaded(Bitmap bitmap) {
						if (bitmap != null) {
							iv.setImageBitmap(bitmap);
							// The top-left pixel colour fills the rest of the view, so the space
							// CENTER_INSIDE leaves around the image matches its edge.
							int color = bitmap.getPixel(0, 0);
			                iv.setBackgroundColor(color);
						}
					}
				});
    	    	
    	    	// "time" is in seconds. A value of "5" gives 5000 ms, and a missing value gives
    	    	// 1000 ms.
    	    	long time = Long.parseLong(ad.get("time", "1"))*1000;
    	    	
    	    	// The tick interval equals the whole duration, so onTick does no work and only
    	    	// onFinish matters.
    	    	CountDownTimer timer = new CountDownTimer(time, time) {
    				
    				@Override
    				public void onTick(long millisUntilFinished) {
    					
    				}
    				
    				@Override
    				public void onFinish() {
    					// Hiding every ad and clearing its animation first leaves only the
    					// outgoing and incoming images visible. The next ad then starts its own
    					// timer, which keeps the rotation going.
    					for (Ad ad:adlist)
    						ad.unset();
    					
    					adlist.get(current).out();
    					adlist.get(next).in();
    					adlist.get(next).start();
    				}
    			};
    			
    			adlist.add(new Ad(timer, iv, container));
    			
    			
    			// This runs after each add, so once the loop ends every ad is hidden until
    			// onResume shows the first one.
    			for (Ad existing:adlist) {
    				existing.hide();
    			}
    		}
    		
    	}
    	
    	// A single ad gets no timer and leaves adlist null, so onPause and onResume skip the
    	// rotation for it.
    	if (ads.size() == 1) {
    		UI.show(R.id.adcontainer);
    		
			ViewGroup container = (ViewGroup) findViewById(R.id.adcontainer);
			final ImageView iv = new ImageView(this);
	    	iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
	    	
	    	iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	    	
	    	container.addView(iv);

	    	final TCObject o = ads.get(0);
	    	
	    	fil.getBitmap(o.get("image", ""), new FastImageLoader.LoadBitmapListener() {
				
				@Override
				public void bitmapLoaded(Bitmap bitmap) {
					if (bitmap != null) {
						iv.setImageBitmap(bitmap);
						int color= bitmap.getPixel(0,0);
						iv.setBackgroundColor(color);
					}
				}
			});
	    	
	    	
	    	iv.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				if (o.has("website")) {
    					TCAnalytics.log(TCLauncherListV2.this,"/App/3213"+analytics+"/ad/detail/"+o.get("id"), "2");
    					Actions.openWebview(o.get("website"));
    				}
    			}
    		});
    	}
    }
    
    /**
     * Pairs an ad's image view with its rotation timer. The constructor adds the view to the
     * container, so building an Ad also places it on screen.
     */
    private class Ad {
    	
    	private CountDownTimer timer;
    	private ImageView imageview;
    	
    	public Ad(CountDownTimer timer, ImageView imageview, ViewGroup container) {
    		this.timer = timer;
    		this.imageview = imageview;
    		container.addView(this.imageview);
    	}
    	
    	/**
    	 * Clearing the animation drops the slide whose fillAfter would otherwise keep holding the
    	 * view at its end position.
    	 */
    	public void unset() {
    		hide();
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
    	
    	public void start() {
    		timer.start();
    	}
    }
    

}
