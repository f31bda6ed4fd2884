/*
 * Shows a venue's launchers as a paged grid of nine icons per page, with a row of page-indicator
 * dots. onCreate reads the venue id and analytics prefix, and setupViewpager counts the venue's
 * launchers to get the page count. For each page, the pager's instantiateItem runs fillLauncher to
 * rebuild the shared tabs list for that page, then builds a grid adapter over that list. Each grid
 * cell starts the intent made by getIntent, which adds the title, analytics path and, for module
 * type 41, group extras.
 */
package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.TCLauncherItem;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.List;

public class TCLauncherResto extends TCActivity {



	/**
	 * Holds the items of the page most recently filled. ArrayAdapter keeps the list it was given,
	 * and fillLauncher assigns a fresh list, so earlier pages' adapters keep their own items.
	 */
	List<TCLauncherItem> tabs = new ArrayList<TCLauncherItem>();
	String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.viewpager);
		super.onCreate(savedInstanceState);
		
		id = getIntent().getStringExtra("id");
		if (getIntent().hasExtra("analytics")) {
			analytics = getIntent().getStringExtra("analytics");
		}
		TCAnalytics.log(this,"/App/3213"+analytics+"/venue/"+id+"/launcher", "1");
		setupViewpager();
	}

	public void setupViewpager() {
		TCObject current = DB.getObject("venues", "id", id);

		findViewById(R.id.title).setBackgroundDrawable(LO.getLoDrawable("navbar"));
		
		// The "launcherBackground" drawable goes on R.id.screen; without one, the colour on R.id.main.
		if (LO.getLoDrawable("launcherBackground") == null) 
			 findViewById(R.id.main).setBackgroundColor(LO.getLo("launcherBackgroundColor"));
			else 
			 findViewById(R.id.screen).setBackgroundDrawable(LO.getLoDrawable("launcherBackground"));
		
		UI.setTitle(current.get("name"));


		
		// Page count uses all the venue's launchers, as fillLauncher pages through them. Quotes in
		// id are doubled so it stays inside the SQL string literal.
		String launcherCount = ""+DB.getQueryFromDb("SELECT * FROM launchers WHERE venueid == '"+String.valueOf(id).replace("'", "''")+"'").size();
		
		// 10 launchers give 1.111… with a non-zero fraction, so 2 pages. 9 give "1.0", fraction 0,
		// so 1 page. 0 launchers give 0 pages.
		double pages = Double.parseDouble(launcherCount) / 9.00;
		// round the page count up when the last page is only partly filled
		long rest = Long.parseLong((pages + "").split("\\.")[1]);

		int aantalpages = (int) pages;
		if (rest > 0)
			aantalpages++;

		findViewById(R.id.header).setVisibility(View.GONE);

		ViewPagerAdapter awesomeAdapter = new ViewPagerAdapter(aantalpages);
		ViewPager awesomePager = (ViewPager) findViewById(R.id.viewerpager);
		awesomePager.setAdapter(awesomeAdapter);
	}

	private class ViewPagerAdapter extends PagerAdapter {

		int aantalpages;

		public ViewPagerAdapter(int aantalpages) {
			this.aantalpages = aantalpages;
		}

		@Override
		public int getCount() {
			return aantalpages;
		}

		@Override
		public Object instantiateItem(View collection, int position) {

			ViewPager viewPager = ((ViewPager) collection);
			View view = getLayoutInflater().inflate(R.layout.tclauncher, null);
			// The dot row lives in the activity layout, not in the page view, so every page shares
			// it and rebuilds it here.
			LinearLayout lin = (LinearLayout) findViewById(R.id.pager);

			// The indicator shows one dot per page; setPrimaryItem then marks the shown page's dot.
			// A single page hides the indicator.
			if (aantalpages == 1)
				lin.setVisibility(View.GONE);
			else {
				lin.removeAllViews();
				for (int i = 0; i < aantalpages; i++) {
					ImageView temp = new ImageView(TCLauncherResto.this);
					if (i == position)
						temp.setImageResource(R.drawable.pager_sel_paars);
					else
						temp.setImageResource(R.drawable.pager_def_paars);
					lin.addView(temp);
				}

			}

			// fillLauncher must run first, because the adapter is constructed over whatever tabs
			// holds at that moment.
			fillLauncher(position);
			((GridView) view.findViewById(R.id.grid)).setAdapter(new TCLauncherAdapter());

			viewPager.addView(view);

			return view;
		}

		@Override
		public void setPrimaryItem(View collection, int position, Object object) {
			// The pager also builds neighbouring pages, which leaves the last-built position
			// selected. This re-marks the dot of the page actually shown.
			LinearLayout lin = (LinearLayout) findViewById(R.id.pager);
			for (int i = 0; i < lin.getChildCount(); i++)
				((ImageView) lin.getChildAt(i)).setImageResource(i == position ? R.drawable.pager_sel_paars : R.drawable.pager_def_paars);
		}

		@Override
		public void destroyItem(View collection, int position, Object object) {
			ViewPager viewPager = ((ViewPager) collection);
			// The page object is the inflated view itself, which is why isViewFromObject compares
			// by identity.
			View view = (View) object;
			viewPager.removeView(view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			View otherView = (View) object;
			return view == otherView;
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved. Restored pages are rebuilt from the database.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

	}

	/**
	 * Rereads all of the venue's launchers in numeric order and keeps the slice for this page.
	 * Launchers without an intent are skipped, so a page can hold fewer than nine items.
	 */
	private void fillLauncher(int page) {
		tabs = new ArrayList<TCLauncherItem>();

		List<TCObject> list = DB.getQueryFromDb("SELECT * FROM launchers WHERE venueid == '" + String.valueOf(id).replace("'", "''") + "' ORDER BY order_value +0 ASC");

		// Page 1 covers indices 9 to 17, and the size check stops early on a short last page.
		for (int ii = page * 9; ii < list.size() && ii < (page + 1) * 9; ii++) {
			TCObject tco = list.get(ii);

			int moduletypeid = Integer.parseInt(tco.get("moduletypeid"));
			Intent i = getIntent(moduletypeid, tco);

			if (i != null) {
				String url = "";
				int resid = R.drawable.icon;

				if (tco.get("icon") != null) {
					String u = tco.get("icon");
					if (u.contains("http://"))
						url = u;
					else if (u.contains("upload"))
						url = getString(R.string.baseimgurl) + u;
					else {
						try {
							resid = getResources().getIdentifier(u, "drawable",
									getPackageName());
						} catch (Exception e) {
						}
					}
				}

				tabs.add(new TCLauncherItem(tco.get("id"), tco.get("title"), url, resid, i, 0));
			}
		}
	}

	/**
	 * Returns null when LauncherUtil cannot resolve the launcher, which makes fillLauncher skip
	 * it. Otherwise it adds the title and an analytics path that extends this venue's path.
	 */
	public Intent getIntent(int moduletypeid, TCObject tco) {
		Intent intent = LauncherUtil.getIntent(tco,"venueid", id);

		if (intent == null) {
			intent = null;
		} else {
			intent.putExtra("title", tco.get("title", ""));
			intent.putExtra("analytics", analytics + "/venue/" + id);
			// For module type 41, the launcher's groupid is passed as "id" along with its
			// displaytype.
			if (moduletypeid == 41) {
				intent.putExtra("id", tco.get("groupid"));
				intent.putExtra("displaytype", tco.get("displaytype"));
			}
		}

		return intent;
	}

	private class TCLauncherAdapter extends ArrayAdapter<TCLauncherItem> {
		public TCLauncherAdapter() {
			super(TCLauncherResto.this, 0, tabs);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new cell and a new image loader, without reusing convertView.
			LayoutInflater inflater = getLayoutInflater();

			
			final TCLauncherItem t = getItem(position);
			FastImageLoader il = new FastImageLoader();
			convertView = inflater.inflate(R.layout.cell_launcher, null);
			convertView.findViewById(R.id.icon).setMinimumWidth(150);
			convertView.findViewById(R.id.icon).setMinimumHeight(150);
			if (t.getIconurl().equals("")) {
				((ImageView) convertView.findViewById(R.id.icon)).setImageResource(t.defaulticon);
			} else {
				il.DisplayImage(t.getIconurl(), (ImageView) convertView.findViewById(R.id.icon));
			}

			final TextView tv = (TextView) convertView.findViewById(R.id.text);
			tv.setText(t.getText());
			tv.setTextColor(LO.getLo("launcherTextColor"));

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A failing start, such as no activity able to handle the intent, is only
					// printed, so the tap does nothing.
					try {
						startActivity(t.getIntent());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			return convertView;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

	}

}
