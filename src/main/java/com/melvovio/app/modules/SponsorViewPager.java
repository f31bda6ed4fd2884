/*
 * Shows two pages of the same sponsor promo layout in a ViewPager and opens a Webview for the
 * sponsor of the page in view. The adapter inflates a fresh sponsorpromo view per page, the page
 * change listener records the selected index in page, and sponsorshow reads that index to choose
 * the URL.
 */
package com.melvovio.app.modules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.melvovio.app.TCActivity;
import com.melvovio.tcanalytics.R;

public class SponsorViewPager extends TCActivity {	

	private ViewPagerAdapter awesomeAdapter;
	private ViewPager awesomePager;
	private Activity activity;
	/**
	 * Starts at 0 because the listener is only called on page changes, not for the first page
	 * shown.
	 */
	private int page = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflate the view from a predefined XML layout
		setContentView(R.layout.viewpager);

		super.onCreate(savedInstanceState);

		activity = this;

		// Hides the layout's other parts so only viewerpager stays visible.
		findViewById(R.id.header).setVisibility(View.GONE);
		findViewById(R.id.pager).setVisibility(View.GONE);
		findViewById(R.id.sponor).setVisibility(View.GONE);

		awesomeAdapter = new ViewPagerAdapter();

		awesomePager = (ViewPager) findViewById(R.id.viewerpager);

		awesomePager.setAdapter(awesomeAdapter);

		awesomePager
		.setOnPageChangeListener(new MyPageChangeListener());

	}

	private class MyPageChangeListener extends
	ViewPager.SimpleOnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			page = position;
		}
	}

	/**
	 * Adapter with two sponsor promo pages.
	 */
	private class ViewPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public void startUpdate(View view) {
		}

		@Override
		public Object instantiateItem(View collection, int i) {
			ViewPager viewPager = ((ViewPager) collection);
			View view = activity.getLayoutInflater().inflate(
					R.layout.sponsorpromo, null);

			viewPager.addView(view);

			return view;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			View view = (View) arg1;
			return arg0 == view;
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void destroyItem(View collection, int i, Object view) {
			ViewPager pager = (ViewPager) collection;
			View viewlayout = (View) view;
			pager.removeView(viewlayout);
		}
	}
	
	public void sponsorshow(View v) {
		// Any index other than 0 or 1 opens nothing; with getCount fixed at 2, those are the only
		// pages.
		if (page == 0) {
			Intent i = new Intent(this, Webview.class);
			i.putExtra("url", "http://promo.example/sponsor-one");
			startActivity(i);
		} else if (page == 1) {
			Intent i = new Intent(this, Webview.class);
			i.putExtra("url", "http://promo.example/sponsor-two");
			startActivity(i);
		}
	}
}
