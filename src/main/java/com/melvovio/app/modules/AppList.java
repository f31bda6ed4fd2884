/*
 * Presents two swipeable pages: a spotlight list of apps, and a login form that is replaced by the
 * user's own app list once a login finishes. login fetches the user's apps on a worker thread and
 * stores them in the local database. It then signals the handler, which rebuilds the list on the
 * main thread from the apps table. Any tap in either list opens the Splash screen.
 */
package com.melvovio.app.modules;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;

import com.melvovio.app.Splash;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.TCListObject2;
import com.melvovio.app.utils.TCObject;
import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AppList extends TCActivity {

	/**
	 * Page count: position 0 is the spotlight list, and every other position is the login and
	 * my-apps page.
	 */
	private static final int TABS = 2;
	private ViewPagerAdapter vpa;
	private ViewPager vp;
	private LayoutInflater li;
	private ProgressDialog dialog;
	private ListView myApps;
	/**
	 * Set when the second page is instantiated. The handler reads loginscreen and myApps, so that
	 * page must exist before a login finishes.
	 */
	private View loginscreen;
	private List<TCListObject2> myitems;
	List<TCListObject2> spotlightitems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.spotlightapplist);
		super.onCreate(savedInstanceState);

		li = getLayoutInflater();
		vpa = new ViewPagerAdapter();
		vp = (ViewPager) findViewById(R.id.viewpager);
		vp.setAdapter(vpa);

		dialog = new ProgressDialog(App.act);
	}

	public void login(View v) {
		TCObject app = DB.getObject("app", "id", "3213");
		String appName = app.get("name");
		String loading = getString(R.string.loading);
		dialog = ProgressDialog.show(App.act, appName, loading, false, true);

		new Thread(new Runnable() {

			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("user", ((EditText) findViewById(R.id.user))
						.getText() + ""));

				String pass = ((EditText) findViewById(R.id.pass)).getText() + "";
				// Only the MD5 hash of the password goes into the request, not the typed text.
				pass = Converter.md5(pass);

				params.add(new BasicNameValuePair("pass", pass));

				DB.openDataBase();
				DB.createTables();
				DB.jsonToDB(Internet.request("getApps", params));
				// The handler is signalled only after the response has been written, so it reads
				// the apps table once the new rows are in.
				h.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * A Handler built without a Looper binds to the thread that constructs the activity, which is
	 * the main thread, so handleMessage may touch views.
	 */
	private Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			myitems = new ArrayList<TCListObject2>();

			List<TCObject> items = DB.getListFromDb("apps");
			for (int i = 0; i < items.size(); i++) {
				TCObject tco = items.get(i);
				TCListObject2 tlo = new TCListObject2();
				tlo.id = tco.get("id");
				tlo.setField(R.id.text, tco.get("name"));
				tlo.setField(R.id.sub1, null);
				tlo.setField(R.id.sub2, null);
				tlo.img = tco.get("app_icon");

				tlo.celLayout = R.layout.cell_tcobject;
				tlo.defaultImage = R.drawable.icon;

				myitems.add(tlo);
			}

			myApps.setAdapter(new TCListObject2.TCListObjectAdapter2(myitems));

			// Hiding the login form leaves the refreshed list as the only content of the page.
			loginscreen.setVisibility(View.GONE);

			// Failures while dismissing are swallowed, and the list has already been updated by
			// then.
			try {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (Exception e) {
			}

		}
	};

	private class ViewPagerAdapter extends PagerAdapter {

		@Override
		public CharSequence getPageTitle(int position) {
			return position == 0 ? getString(R.string.spotlight) : getString(R.string.myapps);
		}

		@Override
		public int getCount() {
			return TABS;
		}

		/**
		 * Builds a fresh vertical container each time, fills it from the database as it is at that
		 * moment, and adds it to the pager. It is returned as the page key that isViewFromObject
		 * compares by identity.
		 */
		@Override
		public Object instantiateItem(View collection, int position) {

			LinearLayout ll = new LinearLayout(App.act);
			TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
			ll.setLayoutParams(lp);
			ll.setOrientation(LinearLayout.VERTICAL);

			if (position == 0) {
				ListView lv = new ListView(App.act);
				lv.setLayoutParams(lp);
				lv.setCacheColorHint(0);

				spotlightitems = new ArrayList<TCListObject2>();

				List<TCObject> items = DB.getListFromDb("spotlightapps");
				for (int i = 0; i < items.size(); i++) {
					TCObject tco = items.get(i);
					// Only the first spotlight app uses the larger spotlight cell with its info
					// line. The rest use the plain cell without subtitles.
					if (i == 0) {
						TCListObject2 tlo = new TCListObject2();
						tlo.id = tco.get("id");
						tlo.setField(R.id.text, tco.get("name"));
						tlo.setField(R.id.sub1, tco.get("info"));
						tlo.setField(R.id.sub2, null);
						tlo.img = tco.get("app_icon");

						tlo.celLayout = R.layout.cell_spotlight;
						tlo.defaultImage = R.drawable.icon;

						spotlightitems.add(tlo);
					} else {
						TCListObject2 tlo = new TCListObject2();
						tlo.id = tco.get("id");
						tlo.setField(R.id.text, tco.get("name"));
						tlo.setField(R.id.sub1, null);
						tlo.setField(R.id.sub2, null);
						tlo.img = tco.get("app_icon");

						tlo.celLayout = R.layout.cell_tcobject;
						tlo.defaultImage = R.drawable.icon;

						spotlightitems.add(tlo);
					}
				}
				lv.setAdapter(new TCListObject2.TCListObjectAdapter2(spotlightitems));
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
						startActivity(new Intent(App.act, Splash.class));
					}
				});

				ll.addView(lv);
			} else {
				// A new login form and list are built whenever this page is created, and the
				// fields are overwritten, so the handler always updates the latest ones.
				loginscreen = li.inflate(R.layout.loginscreen, null);
				ll.addView(loginscreen);

				myApps = new ListView(App.act);
				myApps.setCacheColorHint(0);
				myApps.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
						TableLayout.LayoutParams.MATCH_PARENT));
				myitems = new ArrayList<TCListObject2>();

				// Apps stored by an earlier login show at once. The login form stays visible above
				// them until a new login completes.
				List<TCObject> items = DB.getListFromDb("apps");
				for (int i = 0; i < items.size(); i++) {
					TCObject tco = items.get(i);
					TCListObject2 tlo = new TCListObject2();
					tlo.id = tco.get("id");
					tlo.setField(R.id.text, tco.get("name"));
					tlo.setField(R.id.sub1, null);
					tlo.setField(R.id.sub2, null);
					tlo.img = tco.get("app_icon");

					tlo.celLayout = R.layout.cell_tcobject;
					tlo.defaultImage = R.drawable.icon;

					myitems.add(tlo);
				}

				myApps.setAdapter(new TCListObject2.TCListObjectAdapter2(myitems));
				myApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
						startActivity(new Intent(App.act, Splash.class));
					}
				});

				ll.addView(myApps);
			}

			((ViewPager) collection).addView(ll);

			return ll;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View) object;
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
		public void startUpdate(View arg0) {
		}

	}
}
