/*
 * Lists a venue's unredeemed coupons as swipeable images with page-indicator dots. onResume
 * rebuilds everything each time the screen returns. It reads redeemed ids from the MelvovioCoupon
 * file on external storage, drops coupons flagged either in that file or in the coupons
 * preferences, and installs a fresh adapter. Tapping an image opens CouponDetail and passes the
 * file's current text as output, which CouponDetail extends and writes back. onPageSelected keeps
 * the dots in step with the current page.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.tcanalytics.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class Coupons extends TCActivity implements ViewPager.OnPageChangeListener {
	String output = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.coupons_layout);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume(){
		super.onResume();

		List<String> ids = new ArrayList<String>();
		// This is reset because onResume runs again after CouponDetail closes; without the reset
		// the file text would be appended twice.
		output = "";
    	try
        {
			// Ids of redeemed coupons, separated by ';'
			File couponfile = new File(Environment.getExternalStorageDirectory(), "MelvovioCoupon");

			if(!couponfile.exists())
				couponfile.createNewFile();
			
			FileReader fr = new FileReader(couponfile);
			BufferedReader reader = new BufferedReader(fr);
			String line="";
			// Lines are joined with no separator, which works because CouponDetail writes
			// everything on a single line.
			while((line=reader.readLine())!=null)
				output = output.concat(line);  

			// split drops trailing empty strings, so "a;b;" gives a and b, while an empty file
			// gives one empty string.
			for(String str : output.split(";"))
				ids.add(str);
        }
        catch (Exception e)
        {
			e.printStackTrace();
			// If reading fails, no file ids apply and only the preference flags filter coupons.
			ids = new ArrayList<String>();
        }
		
		
		SharedPreferences pref = getSharedPreferences("coupons", 0);
		
		List<TCObject> list = DB.getListFromDb("coupons", "venueid", getIntent().getStringExtra("venueid"));
		List<TCObject> coupons = new ArrayList<TCObject>();
		for (TCObject coupon : list) {
			// A coupon is shown only if neither store marks its id as redeemed.
			if(pref.getBoolean(coupon.get("id"), false) == false && !ids.contains(coupon.get("id"))){
				coupons.add(coupon);
			}
		}
		if(coupons.size() == 0) UI.show(R.id.nocoupons);
		
		ViewPager vp = (ViewPager) findViewById(R.id.viewpager);
		
		ViewPagerAdapter adapter = new ViewPagerAdapter(coupons);
		
		vp.setAdapter(adapter);
	    vp.setOnPageChangeListener(this);
	    
	    LinearLayout markers = (LinearLayout)findViewById(R.id.pager);
	    // Old dots are removed so that repeated resumes don't stack extra markers.
	    markers.removeAllViews();
	    int pages = coupons.size();
	    // One page or none gets no dots, which leaves the loop in onPageSelected with nothing to
	    // do.
	    if(pages > 1) {
	    	UI.getColorOverlay(R.drawable.viewpager_marker_active, LO.getLo("launcherTextColor"));
	    	UI.getColorOverlay(R.drawable.viewpager_marker_inactive, LO.getLo("launcherTextColor"));
	        for(int i = 0; i < pages; i++) {
	            ImageView iv = new ImageView(this);
	            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	            lp.leftMargin = 2;
	            lp.rightMargin = 2;
	            iv.setLayoutParams(lp);
	            // The first dot starts active, matching page 0.
	            iv.setBackgroundDrawable(getResources().getDrawable(i==0 ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
	            markers.addView(iv);
	        }
	    }
	}

	public class ViewPagerAdapter extends PagerAdapter{
		List<TCObject> coupons;
		FastImageLoader fil;
		LayoutInflater li;

		public ViewPagerAdapter(List<TCObject> couponList){
			coupons = couponList;
			fil = new FastImageLoader();
			li = LayoutInflater.from(getBaseContext());;
		}

		public int getCount(){
			return coupons.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View view = li.inflate(R.layout.coupon_cell_layout, null);

			ImageView image = (ImageView)view.findViewById(R.id.icon);

			// The last limit passed is the display width less 50 px, so a 720 px screen gives 670.
			int maxwidth = getWindowManager().getDefaultDisplay().getWidth() - 50;
			fil.DisplayImage(coupons.get(position).get("image", ""), image, 0, maxwidth);

			image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Coupons.this, CouponDetail.class);
					intent.putExtra("id", coupons.get(position).get("id"));
					intent.putExtra("title", DB.getObject("launchers", "moduletypeid", "47").get("title"));
					// CouponDetail rewrites the file with this text plus the redeemed id, so it
					// must be the file's full current contents.
					intent.putExtra("output", output);
					startActivity(intent);
				}
			});
			container.addView(view);

			// The inflated view itself is the page key, which isViewFromObject compares by
			// identity and destroyItem removes.
			return view;
		}   

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}


		@Override
		public void finishUpdate(View arg0) {}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {}

		/**
		 * No pager state is saved, so a fresh adapter always starts from its list.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {}   
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}

	@Override
	public void onPageSelected(int position) {
		// Dots are indexed like pages, so the dot at the selected position becomes active and all
		// the others inactive.
		LinearLayout markers = (LinearLayout)findViewById(R.id.pager);
		int len = markers.getChildCount();
		for(int i = 0; i < len; i++) {
			ImageView iv = (ImageView) markers.getChildAt(i);
			iv.setBackgroundDrawable(getResources().getDrawable( i == position? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
		}
	}

}
