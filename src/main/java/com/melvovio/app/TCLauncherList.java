/*
 * Launcher screen: it loads launcher rows from the local database for one scope (venue, event or
 * the default app), drops rows that have no target intent, shows the rest in a list and opens the
 * tapped one, possibly behind a login dialog. Above the list it shows either one static ad image
 * or a rotating set, where each ad's CountDownTimer slides the current image out and the next one
 * in, wrapping at the end. The type/typeid pair set in onCreate filters every database query and
 * analytics path in the class. A scroll listener fades top and bottom gradient images as the list
 * moves.
 */
package com.melvovio.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.modules.SearchListAll;
import com.melvovio.app.modules.Settings;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Notifications;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.UserModule;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.List;

public class TCLauncherList extends TCListActivity {
	List<TCObject> list;
	FastImageLoader fil;
	String type, typeid;
	/**
	 * Stays null unless there is more than one ad, which is why onPause and onResume check it
	 * before touching timers.
	 */
	List<Ad> adlist;
	/**
	 * Shared by every Ad instance, so all rotating images use the same two animation objects.
	 */
	TranslateAnimation slidein, slideout;

	public void showSettings(View v) {
		Intent i = new Intent(this, Settings.class);
		startActivity(i);
	}

	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.launcherlist);

		super.onCreate(savedInstanceState);
		// Slide-in moves from one screen width to the right back to the origin; slide-out moves
		// from the origin to one width left; fillAfter keeps each view at its end position.
		slidein = new TranslateAnimation(getWindowManager()
				.getDefaultDisplay().getWidth(), 0, 0, 0);
		slideout = new TranslateAnimation(0, -getWindowManager()
				.getDefaultDisplay().getWidth(), 0, 0);
		slidein.setDuration(500);
		slideout.setDuration(500);
		slideout.setFillAfter(true);
		slidein.setFillAfter(true);
		fil = new FastImageLoader();

		// venueid wins if both extras are present; with neither, the scope falls back to the app
		// id.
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
		
		// Without a background drawable, the colour goes on R.id.main; a drawable goes on
		// R.id.screen instead.
		if (LO.getLoDrawable("launcherBackground") == null) {
			findViewById(R.id.main).setBackgroundColor(LO
					.getLo("launcherBackgroundColor"));
		} else
			findViewById(R.id.screen).setBackgroundDrawable(
					LO.getLoDrawable("launcherBackground"));
		
		showAds();
		setupList();
		
		((ImageView)findViewById(R.id.searchbtn)).setImageDrawable(UI.getColorOverlay(R.drawable.search,  LO.getLo("navigationColor")));
		UI.show(R.id.searchbtn);
		UI.show(R.id.settings);
	}
	
	public void search(View v) {
		Intent intent = new Intent(this, SearchListAll.class);
		intent.putExtra("tables", new String[] { "attendees", "exhibitors",
				"sessions", "speakers", "sponsors" });
		startActivity(intent);
	}

	public void setupList() {
		// Adding 0 makes SQL sort order_value as a number, so "10" comes after "9" rather than
		// before "2".
		list = DB.getListFromDb("launchers", type, typeid, "order_value +0 ASC");
		// Rows are collected first and removed afterwards because removing from list inside its
		// for-each loop would throw ConcurrentModificationException.
		List<TCObject> toRemove = new ArrayList<TCObject>();
		for (TCObject tco : list) {
			Intent intent = LauncherUtil.getIntent(tco, type, typeid);
			if (intent == null)
				toRemove.add(tco);
		}
		for (TCObject tco : toRemove) {
			list.remove(tco);
		}
		getListView().setOnScrollListener(new ScrollChangedListener());
		ListAdapter adapter = new ListAdapter(list);
		setListAdapter(adapter);
	}

	@Override
	protected void onPause() {
		// Stops every rotation timer so none fires and animates views while the screen is paused.
		if (adlist != null && adlist != null && DB.getSize("ad") > 1) {
			for (Ad ad : adlist) {
				ad.timer.cancel();
			}
		}
		super.onPause();
	}

	public void onResume() {
		
		super.onResume();
		if (Notifications.message != null) {
			new Notifications.NotificationDialog(this).show();
		}
		// type.replace("id", "") turns "venueid" into "venue", giving a path ending in
		// /venue/launcher.
		TCAnalytics.log(this, "/App/3213" + analytics + "/"
				+ type.replace("id", "") + "/launcher", "1");
		// Restarts the rotation from the first ad each time: all timers are cancelled and all
		// images hidden, then ad 0 slides in and its timer starts.
		if (adlist != null && adlist.size() > 1) {
			for (Ad ad : adlist) {
				ad.timer.cancel();
				ad.hide();
			}
			adlist.get(0).in();
			adlist.get(0).timer.start();
		}

		// Rebuilds the list when the stored count for this scope no longer matches the list's
		// size.
		if (list.size() != DB.getSize("launchers", type, typeid))
		{
			setupList();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		TCObject tco = (TCObject) l.getAdapter().getItem(position);
		Intent i = LauncherUtil.getIntent(tco, type, typeid);
		
		// When doLogin returns false the intent starts directly; otherwise the login dialog gets
		// the row id and the intent.
		if (!UserModule.doLogin(this, tco)) startActivity(i);
		else new UserModule.LoginDialog(this, tco.get("id"), i).show();
	}

	public void showAds() {
		List<TCObject> ads = DB.getListFromDb("ad", type, typeid, "order_value +0");

		// More than one ad rotates; exactly one is shown statically; with none, nothing is added
		// and adlist stays null.
		if (ads.size() > 1) {
			ViewGroup container = (ViewGroup) findViewById(R.id.adcontainer);
			adlist = new ArrayList<Ad>();
			for (int i = 0, len = ads.size(); i < len; i++) {
				final int current = i;
				// Wraps to the first ad, so with 3 ads the one at index 2 hands over to index 0.
				final int next = ((i + 1) > ads.size() - 1) ? 0 : (i + 1);
				final TCObject ad = ads.get(i);
				final ImageView iv = new ImageView(this);
				iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						100));
				iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				iv.setOnClickListener(new View.OnClickListener() {

					public void onClick(View arg0) {
						if (ad.has("website")) {
							TCAnalytics.log(TCLauncherList.this, "/App/3213"
									+ analytics + "/ad/detail/" + ad.get("id"),
									"2");
							Actions.openWebview(ad.get("website"));
						}
					}
				});

				// Loads the image asynchronously; the top-left pixel's colour fills the background
				// so the space CENTER_INSIDE leaves around the image matches its edge.
				fil.getBitmap(ad.get("image", ""),
						new FastImageLoader.LoadBitmapListener() {

							public void bitmapLoaded(Bitmap result) {
								if (result != null) {
									iv.setImageBitmap(result);
									int color = result.getPixel(0, 0);
									iv.setBackgroundColor(color);
								}
							}
						});

				// The "time" value is in seconds and defaults to 1, so "5" gives 5000 ms; a
				// non-numeric value makes parseLong throw NumberFormatException.
				long time = Long.parseLong(ad.get("time", "1")) * 1000;
				CountDownTimer timer = new CountDownTimer(time, time) {
					public void onTick(long millisUntilFinished) {
					}

					// Because the tick interval equals the duration, only onFinish does work: it
					// hides every ad, slides the current one out and the next one in, and starts
					// the next timer, chaining 0 → 1 → 2 → 0.
					public void onFinish() {
						for (Ad ad : adlist)
							ad.unset();
						adlist.get(current).out();
						adlist.get(next).in();
						adlist.get(next).start();
					}
				};
				// The Ad constructor adds the image to the container; all ads stay hidden until
				// onResume starts the rotation.
				adlist.add(new Ad(timer, iv, container));
				for (Ad shown : adlist)
					shown.hide();

			}
		}

		if (ads.size() == 1) {
			UI.show(R.id.adcontainer);
			ViewGroup container = (ViewGroup) findViewById(R.id.adcontainer);
			final ImageView iv = new ImageView(this);
			iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 100));
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			container.addView(iv);
			final TCObject o = ads.get(0);
			fil.getBitmap(o.get("image", ""),
					new FastImageLoader.LoadBitmapListener() {

						public void bitmapLoaded(Bitmap result) {
							if (result != null) {
								iv.setImageBitmap(result);
								int color = result.getPixel(0, 0);
								iv.setBackgroundColor(color);
							}
						}
					});

			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (o.has("website")) {
						TCAnalytics.log(TCLauncherList.this, "/App/3213"
								+ analytics + "/ad/detail/" + o.get("id"), "2");
						Actions.openWebview(o.get("website"));
					}
				}
			});

		}
	}

	private class Ad {
		private CountDownTimer timer;
		private ImageView imageview;

		public Ad(CountDownTimer timer, ImageView imageview, ViewGroup parent) {
			this.timer = timer;
			this.imageview = imageview;
			parent.addView(this.imageview);
		}

		/**
		 * Clearing the animation detaches any slide left on the view from the previous cycle.
		 */
		public void unset() {
			this.hide();
			imageview.setAnimation(null);
		}

		public void hide() {
			imageview.setVisibility(View.GONE);
		}

		public void in() {
			imageview.setVisibility(View.VISIBLE);
			imageview.startAnimation(slidein);
		}

		/**
		 * The view is made visible because onFinish has just hidden it through unset, and the
		 * slide-out must be seen.
		 */
		public void out() {
			imageview.setVisibility(View.VISIBLE);
			imageview.startAnimation(slideout);
		}

		public void start() {
			timer.start();
		}
	}

	private class ListAdapter extends ArrayAdapter<TCObject> {
		LayoutInflater li;

		public ListAdapter(List<TCObject> launchers) {
			// The resource id is 0 because getView inflates cell_tcobject itself.
			super(TCLauncherList.this, 0, launchers);
			li = LayoutInflater.from(TCLauncherList.this);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TCObject current = getItem(position);

			View cell = convertView;
			// A recycled convertView is reused; only a null one is inflated.
			if (cell == null) {
				cell = li.inflate(R.layout.cell_tcobject, null);
			}
			
			cell.findViewById(R.id.sub1).setVisibility(View.GONE);
			cell.findViewById(R.id.sub2).setVisibility(View.GONE);

			ImageView icon = ((ImageView) cell.findViewById(R.id.icon));
			TextView text = ((TextView) cell.findViewById(R.id.text));
			String url = current.get("icon");

			int maxheight, maxwidth;

			// On a freshly inflated cell that hasn't been laid out yet, these sizes can be 0, and
			// they are passed on to DisplayImage as they are.
			maxheight = icon.getHeight();
			maxwidth = icon.getWidth();

			fil.DisplayImage(url, icon, maxheight, maxwidth);

			text.setText(current.get("title"));
			text.setTextColor(LO.getLo("launcherTextColor"));

			return cell;
		}
	}

	private class ScrollChangedListener implements AbsListView.OnScrollListener {
		/**
		 * Looked up when setupList creates the listener, after the content view has been set.
		 */
		ImageView top = (ImageView) findViewById(R.id.topgradient),
				bottom = (ImageView) findViewById(R.id.bottomgradient);

		// Fades the top gradient in and the bottom gradient out as the list
		// is scrolled towards its end
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// Runs only when there is more than one row and not all rows fit on screen.
			if (totalItemCount > 1 && visibleItemCount < totalItemCount) {
				View v = view.getChildAt(0);
				if (v != null) {
					// The scroll offset is estimated from the first child's height, as if every
					// row were the same height: with position 3, a height of 100 and a top of -40,
					// this gives 340.
					int scrolly = -v.getTop()
							+ getListView().getFirstVisiblePosition()
							* v.getHeight();
					int totaly = v.getHeight() * totalItemCount
							- getListView().getHeight();

					// With 10 rows and a 600 px list, totaly is 400, so f is 0.85: the bottom
					// gradient fades to 0.15 and the top one rises to 0.85. Values above 1 are
					// clamped.
					Float f = Float.valueOf(scrolly) / Float.valueOf(totaly);
					if (f > 1)
						f = 1f;
					bottom.setAlpha(1 - f);
					top.setAlpha(f);

				}
			}

		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

	}

}
