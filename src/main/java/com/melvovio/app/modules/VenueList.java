/*
 * Activity that shows the app's venues both as a searchable list and as a clustered map, in two
 * panes of a ViewSwitcher. onCreate starts LoadListTask, which reads venues from the local
 * database (limited to the "tag" extra when one is set) and builds the list adapter with a search
 * bar header. It also starts MarkerTask, which hands venues with coordinates to the map and then
 * zooms to fit them. The first network or GPS fix starts the updatelist thread, which waits for
 * the list load and writes each venue's distance into sub2 for the distance sort. Tapping a list
 * row refreshes that venue from the server when online, then startDetail picks the screen to open.
 */
package com.melvovio.app.modules;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.OverlayItem;
import com.melvovio.app.TCLauncherListV2;
import com.melvovio.app.TCLauncherV2;
import com.melvovio.app.TCMapActivity;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.TCDBHelper;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.views.ClusteredMapView;
import com.melvovio.app.views.OverlayItemOnTapListener;
import com.melvovio.app.views.SearchBar;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The handlers below are anonymous inner subclasses of Handler that hold the activity, which this
 * lint suppression covers.
 */
@SuppressLint("HandlerLeak")
public class VenueList extends TCMapActivity implements
		OverlayItemOnTapListener {

	/**
	 * Orders rows case-insensitively by their text. It skips the casts and returns -1 only when
	 * both operands are not TCListObject; in every other case both are cast.
	 */
	static public Comparator<Object> alfasort = new Comparator<Object>() {
		public int compare(Object a, Object b) {
			if (!(a instanceof TCListObject) && !(b instanceof TCListObject))
				return -1;
			else {
				TCListObject at = (TCListObject) a;
				TCListObject bt = (TCListObject) b;

				return at.getText().compareToIgnoreCase(bt.getText());
			}
		}
	};
	/**
	 * Rows with a distance in sub2 sort before rows without one. Two distances compare as numbers,
	 * so "0.8km" comes before "12.3km". Equal strings, or two missing distances, fall back to
	 * case-insensitive text order.
	 */
	static public Comparator<Object> sort = new Comparator<Object>() {
		public int compare(Object a, Object b) {
			if (!(a instanceof TCListObject) && !(b instanceof TCListObject))
				return -1;
			else {
				TCListObject at = (TCListObject) a;
				TCListObject bt = (TCListObject) b;

				if (at.getSub2() == null && bt.getSub2() == null) {
					return at.getText().compareToIgnoreCase(bt.getText());
				} else if (bt.getSub2() == null && at.getSub2() != null) {
					return -1;
				} else if (bt.getSub2() != null && at.getSub2() == null) {
					return 1;
				} else {

					String aks = at.getSub2();
					String bks = bt.getSub2();

					if (aks.equals(bks))
						return at.getText().compareToIgnoreCase(bt.getText());
					else {
						// Reads the number in front of "km" in the format that updatelist writes,
						// so "12.3km" gives 12.3.
						double a1km = Double.valueOf(aks.split("km")[0]);
						double a2km = Double.valueOf(bks.split("km")[0]);
						return Double.valueOf(a1km).compareTo(
								Double.valueOf(a2km));
					}
				}
			}
		}

	};

	/**
	 * Created in LoadListTask.onPostExecute and null until then, so the sort buttons need the list
	 * to have loaded.
	 */
	TCListObject.TCListObjectAdapter adapter;
	List<Object> list;
	/**
	 * Filled by MarkerTask in the background and read by Zoom only after that task's
	 * onPostExecute.
	 */
	ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
	/**
	 * Path fragment from the "analytics" extra, added to the logged page path and passed on to
	 * detail screens.
	 */
	private String analytics = "";

	// google maps

	private ClusteredMapView mapView;
	private MapController mapController;
	private String filtertext = "";
	private boolean searchVisi = false;
	/**
	 * Set by the first location fix, so a list that finishes loading later still shows the
	 * distance-sort button.
	 */
	private boolean locfound = false;
	GeoPoint point = null;
	private ProgressDialog dialog;
	/**
	 * Venue chosen by the last row tap, read by the download thread and by startDetail.
	 */
	private String venueid = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.venuetabs);

		// loadTask is assigned before location updates are requested, so updatelist never reads a
		// null task.
		loadTask = new LoadListTask();
		loadTask.execute();

		if (getIntent().hasExtra("analytics"))
			analytics = getIntent().getStringExtra("analytics");
		// The title loader stays visible until a location fix arrives.
		findViewById(R.id.titloader).setVisibility(View.VISIBLE);

		((ImageView) findViewById(R.id.searchbtn)).setImageDrawable(UI
				.getColorOverlay(R.drawable.search_small,
						LO.getLo("navigationColor")));
		((ImageView) findViewById(R.id.toleft)).setImageDrawable(UI
				.getColorOverlay(R.drawable.icon_alfa,
						LO.getLo("navigationColor")));

		// The distance-sort button stays hidden until a fix exists, because that sort needs the
		// distances.
		findViewById(R.id.showexhibitors).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.showexhibitors)).setImageDrawable(UI
				.getColorOverlay(R.drawable.icon_radar,
						LO.getLo("navigationColor")));

		// Any exception here is swallowed, which leaves the layout's own background.
		try {
			findViewById(R.id.main)
					.setBackgroundColor(LO.getLo("backgroundColor"));
		} catch (Exception e) {
		}

		// Other code starts activities through App.act, so it is set here and again in onResume.
		App.act = this;
		if (getIntent().hasExtra("title")) {
			UI.setTitle(getIntent().getStringExtra("title"));
		} else {
			UI.setTitle("VenueList");
		}

		mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mlocListener = new MyLocationListener();
		// Both providers share one listener, limited to one update per 5000 ms and 100 m; the
		// listener removes itself at the first fix.
		mlocManager.requestLocationUpdates("network", 5000, 100, mlocListener);
		mlocManager.requestLocationUpdates("gps", 5000, 100, mlocListener);

		new MarkerTask().execute();
	}

	/**
	 * Fits the map to the bounding box of all venue points in E6 units. For example, points (52.0,
	 * 4.0) and (52.2, 4.5) give a span of 200000 by 500000 and a center of (52100000, 4250000).
	 */
	private void Zoom() {
		int maxLatitude = Integer.MIN_VALUE;
		int maxLongitude = Integer.MIN_VALUE;
		int minLatitude = Integer.MAX_VALUE;
		int minLongitude = Integer.MAX_VALUE;

		if (points.size() > 0) {
			for (GeoPoint p : points) {
				int lati = p.getLatitudeE6();
				int lon = p.getLongitudeE6();

				maxLatitude = Math.max(lati, maxLatitude);
				minLatitude = Math.min(lati, minLatitude);
				maxLongitude = Math.max(lon, maxLongitude);
				minLongitude = Math.min(lon, minLongitude);
			}

			mapController.zoomToSpan(Math.abs(maxLatitude - minLatitude),
					Math.abs(maxLongitude - minLongitude));
			mapController.animateTo(new GeoPoint(
					(maxLatitude + minLatitude) / 2,
					(maxLongitude + minLongitude) / 2));
		} else {
			// No venues with coordinates: center on the last known network location
			Location last = mlocManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// Used when no venue has coordinates: zoom level 14, centered only if the network
			// provider has a last location.
			mapController.setZoom(14);
			if (last != null) {
				mapController.animateTo(new GeoPoint((int) (last.getLatitude()
						* 1E6), (int) (last.getLongitude() * 1E6)));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		App.act = this;
		// With no analytics extra this logs "/App/3213/venues/list".
		TCAnalytics.log(this, "/App/3213" + analytics + "/venues/list", "1");
	}

	/**
	 * Shows switcher child 0 and swaps the tab images and label views to mark the first tab as
	 * selected.
	 */
	public void clickTab1(View v) {
		UI.show(R.id.tvt1b);
		UI.show(R.id.tvt2);
		UI.hide(R.id.tvt2b);
		UI.hide(R.id.tvt1);

		((ImageView) findViewById(R.id.tabimg1))
				.setImageResource(R.drawable.tab1sel);
		((ImageView) findViewById(R.id.tabimg2))
				.setImageResource(R.drawable.tab2unsel);

		ViewSwitcher sw = (ViewSwitcher) findViewById(R.id.switcher);
		if (sw.getDisplayedChild() > 0)
			sw.showPrevious();
	}

	/**
	 * The mirror of clickTab1: moves to child 1 only when child 0 is showing.
	 */
	public void clickTab2(View v) {
		UI.show(R.id.tvt1);
		UI.show(R.id.tvt2b);
		UI.hide(R.id.tvt2);
		UI.hide(R.id.tvt1b);

		((ImageView) findViewById(R.id.tabimg2))
				.setImageResource(R.drawable.tab2sel);
		((ImageView) findViewById(R.id.tabimg1))
				.setImageResource(R.drawable.tab1unsel);

		ViewSwitcher sw = (ViewSwitcher) findViewById(R.id.switcher);
		if (sw.getDisplayedChild() == 0)
			sw.showNext();
	}

	/**
	 * Toggles the search view, and searchVisi tracks its current state.
	 */
	public void search(View v) {
		if (searchVisi)
			UI.hide(R.id.search);
		else
			UI.show(R.id.search);

		searchVisi = !searchVisi;
	}

	/**
	 * Opens the tag menu that onCreateContextMenu builds for this view.
	 */
	public void filter(View v) {
		registerForContextMenu(v);
		openContextMenu(v);
	}

	private String tag;

	SearchBar searchBar;
	ListView listview;

	private boolean sorting;

	/**
	 * Sorts by distance after clearing the search text. It hides the radar button and shows the
	 * alphabetic one, so the two buttons take turns. The adapter is set on the list again before
	 * the refresh.
	 */
	public void switchexhisessions(View v) {
		if (!sorting) {
			sorting = true;
			searchBar.getSearch().setText("");
			UI.hide(R.id.showexhibitors);
			UI.show(R.id.toleft);
			adapter.sort(sort);
			listview.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			sorting = false;
		}
	}

	/**
	 * Alphabetic counterpart of switchexhisessions; it swaps the same two buttons back.
	 */
	public void save(View v) {
		if (!sorting) {
			sorting = true;
			searchBar.getSearch().setText("");
			UI.show(R.id.showexhibitors);
			UI.hide(R.id.toleft);
			adapter.sort(alfasort);
			listview.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			sorting = false;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// "All" comes first, then one entry for each distinct tag in the tags table.
		menu.add("All");

		List<TCObject> tags = DB
				.getQueryFromDb("SELECT tag FROM tags GROUP BY tag");
		for (TCObject object : tags) {
			menu.add(object.get("tag"));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item title is either "All" or the tag text itself.
		tag = (String) item.getTitle();
		// The list and map read the tag extra, so the screen opens again on the chosen tag; "All"
		// lists every venue.
		startActivity(getIntent().putExtra("tag", tag.equals("All") ? "" : tag));
		finish();

		return true;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onDestroy() {
		// Without a fix the listener is still registered.
		mlocManager.removeUpdates(mlocListener);
		super.onDestroy();
	}

	// Mijn locatie
	LocationManager mlocManager;
	LocationListener mlocListener;

	/**
	 * Runs after a row tap, either at once or after the venue download. It counts the venue's
	 * launchers for which LauncherUtil gives an intent. With zero it opens InfoVenue, and with
	 * more than one it opens the launcher screen, as a list or not depending on the app row's
	 * "launcherview" value. With exactly one it opens that launcher's target.
	 */
	private Handler startDetail = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			// Closes the progress dialog that the row tap shows when online.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			List<TCObject> list = DB.getListFromDb("launchers", "venueid",
					venueid);

			int numlaunchers = list.size();
			for (TCObject item : list) {
				Intent i = LauncherUtil.getIntent(item, "venueid", venueid);
				if (i == null)
					numlaunchers--;
			}

			if (numlaunchers == 0) {
				Intent i = new Intent(VenueList.this, InfoVenue.class);
				i.putExtra("title", getString(R.string.detail));
				i.putExtra("id", venueid);
				startActivity(i);
			} else if (numlaunchers > 1) {
				Intent i;
				if (DB.getFirstObject("app", "id", "3213").equals(
						"launcherview", "list")) {
					i = new Intent(App.act, TCLauncherListV2.class);
				} else {
					i = new Intent(App.act, TCLauncherV2.class);
				}

				i.putExtra("analytics", analytics + "/venue/" + venueid);
				i.putExtra("venueid", venueid);
				App.act.startActivity(i);
			} else {
				Intent i = null;
				TCObject item = list.get(0);
				// Ends because the count of exactly one proves that some item yields a non-null
				// intent; the scan stops at the first such item.
				for (int j = 0; i == null; j++) {
					item = list.get(j);
					i = LauncherUtil.getIntent(item, "venueid", venueid);
				}

				// A launcher of module type "21" is replaced by InfoVenue with the title "INFO".
				if (item.get("moduletypeid").equals("21")) {
					i = new Intent(VenueList.this, InfoVenue.class);
					i.putExtra("title", "INFO");
				}
				i.putExtra("analytics", analytics + "/venue/" + venueid);
				i.putExtra("id", venueid);
				App.act.startActivity(i);
			}
		};
	};

	/**
	 * Uses only the first fix: it stops updates, shows the distance-sort button and starts the
	 * distance thread.
	 */
	public class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location loc) {

			mlocManager.removeUpdates(mlocListener);

			locfound = true;

			findViewById(R.id.showexhibitors).setVisibility(View.VISIBLE);
			findViewById(R.id.titloader).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.showexhibitors))
					.setImageDrawable(UI.getColorOverlay(R.drawable.icon_radar,
							LO.getLo("navigationColor")));

			VenueList.this.loc = loc;
			// Keeps the thread from being started while it is still running.
			if (!updatelist.isAlive())
				updatelist.start();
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
	 * Polls every 500 ms until LoadListTask has finished and list exists, then stores a distance
	 * for each row. Distances are meters divided by 100, rounded, then divided by 10, so 1234 m
	 * becomes 12 and then "1.2km". Venues whose lat or lon is "0", or fails to parse, get null and
	 * sort last.
	 */
	Thread updatelist = new Thread(new Runnable() {

		@Override
		public void run() {
			while (loadTask.getStatus() == AsyncTask.Status.RUNNING || list == null) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Distances are written only when there are a fix and rows, and the first row's sub3
			// is empty.
			if (loc != null && list.size() > 0
					&& ((TCListObject) list.get(0)).getSub3() == null) {
				for (Object tloobj : list) {
					TCListObject tlo = (TCListObject) tloobj;

					String distance = null;

					TCObject t = DB.getObject("venues", "id", tlo.getId());

					if (t.get("lat", "0").equals("0")
							|| t.get("lon", "0").equals("0")) {
					} else {
						try {
							Location other = new Location((String) null);
							other.setLongitude(Double.valueOf(t.get("lon")));
							other.setLatitude(Double.valueOf(t.get("lat")));
							distance = Math.round(loc.distanceTo(other) / 100f)
									/ 10d + "km";
						} catch (Exception e) {
						}
					}
					tlo.setSub2(distance);
				}
			}
		}
	});

	/**
	 * Refreshes the list adapter on the UI thread each time it receives a message.
	 */
	@SuppressLint("HandlerLeak")
	Handler adapterUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			VenuesEventsTabs.VenueAdapter adap = (VenuesEventsTabs.VenueAdapter) listview.getAdapter();
			adap.notifyDataSetChanged();
		}
	};
	private Location loc;

	/**
	 * Builds the list rows from the database off the UI thread and wires up the list once they are
	 * ready.
	 */
	private class LoadListTask extends
			AsyncTask<Void, TCListObject, Void> {

		/**
		 * True when at least one matching venue has an image, which gives rows the default venue
		 * placeholder.
		 */
		private boolean hasimg;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background query, so list is never null while the
			// task runs.
			list = new ArrayList<Object>();

			listview = (ListView) findViewById(android.R.id.list);
			listview.setFastScrollEnabled(true);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// An empty tag means all venues of app 3213, and otherwise only venues carrying that
			// tag, matched without regard to case.
			String tag = "";
			if (getIntent().hasExtra("tag")) {
				tag = getIntent().getStringExtra("tag");
			}

			String where = "v.appid == 3213";
			String imgquery;
			if (!tag.equals("")) {
				// Single quotes are doubled before the tag goes into the SQL text, so O'Neil
				// becomes O''Neil.
				imgquery = String
						.format("SELECT COUNT(*) AS num FROM venues v WHERE v.id IN (SELECT venueid FROM tags WHERE tag = '%1$s' COLLATE NOCASE) AND v.image1 IS NOT NULL AND v.image1 != ''",
								tag.replace("'", "''"));
			} else {
				imgquery = String
						.format("SELECT COUNT(*) AS num FROM venues v WHERE %1$s AND v.image1 IS NOT NULL AND v.image1 != ''",
								where);
			}

			List<TCObject> images = DB.getQueryFromDb(imgquery);
			if (images.size() > 0)
				hasimg = !images.get(0).get("num").equals("0");

			// Names the columns the list helper reads; the query below selects each of them.
			TCDBHelper.TCListHelperObject helper = new TCDBHelper.TCListHelperObject("name", "tags",
					null, "image1");

			String query;
			if (!tag.equals("")) {
				// Joins each matching venue's tags with " - ", then orders by order_value as a
				// number (highest first) and then by name without regard to case.
				query = String
						.format("SELECT v.image1, v.id, v.name, v.order_value, group_concat(tag, ' - ') tags FROM venues v INNER JOIN tags t ON v.id = t.venueid WHERE v.id IN (SELECT venueid FROM tags WHERE tag = '%1$s' COLLATE NOCASE) GROUP BY v.id ORDER BY v.order_value +0 DESC, v.name COLLATE NOCASE",
								tag.replace("'", "''"));
			} else {
				query = String
						.format("SELECT v.image1, v.id, v.name, v.order_value, group_concat(tag, ' - ') tags FROM venues v LEFT JOIN tags t ON v.id = t.venueid WHERE %1$s GROUP BY v.id ORDER BY order_value +0 DESC, v.name COLLATE NOCASE",
								where);
			}

			list = TCDBHelper.getTCListFromDb(query, helper, false);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Placeholder drawable 0 is used when no matching venue has an image.
			adapter = new TCListObject.TCListObjectAdapter(list, hasimg ? R.drawable.l_def_venues
					: 0, false);
			// Every change in the search text filters the adapter.
			searchBar = new SearchBar(VenueList.this,
					new SearchBar.TextChangedListener() {
						@Override
						public void textChanged(CharSequence s, int count) {
							adapter.getFilter().filter(s);
						}
					});

			// The header is added before setAdapter.
			listview.addHeaderView(searchBar);
			listview.setAdapter(adapter);
			listview.setDivider(new ColorDrawable(LO.getLo("cellSeparator")));

			// Covers a fix that arrived while the list was still loading.
			if (locfound) {
				findViewById(R.id.showexhibitors).setVisibility(View.VISIBLE);
				findViewById(R.id.titloader).setVisibility(View.GONE);
			}

			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> l, View v,
						int position, long id) {
					// Reads the item through the list's own adapter so the position accounts for
					// the search bar header, whose row has no item and opens nothing.
					if (l.getAdapter().getItem(position) == null)
						return;
					venueid = ((TCListObject) l.getAdapter().getItem(position))
							.getId();

					// When online, the venue is downloaded and stored for that venueid before the
					// detail opens. Errors are ignored, so startDetail still runs on the stored
					// data; offline it runs straight away.
					if (Check.isConnectedToInternet()) {
						String text = getString(R.string.loading);
						dialog = ProgressDialog.show(App.act, null, text,
								false, true);
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									List<NameValuePair> pars = new ArrayList<NameValuePair>();
									pars.add(new BasicNameValuePair("appid",
											"3213"));
									pars.add(new BasicNameValuePair("venueid",
											venueid));
									pars.add(new BasicNameValuePair("bundleid",
											App.act.getPackageName()));

									DB.jsonToDB(Internet.request("getVenue",
											pars), "venueid == " + venueid);
								} catch (Exception e) {
								}
								startDetail.sendEmptyMessage(0);
							}
						}).start();
					} else {
						startDetail.sendEmptyMessage(0);
					}
				}
			});
			super.onPostExecute(result);
		}
	}

	LoadListTask loadTask;

	/**
	 * Collects venues with coordinates off the UI thread, then puts them on the map and zooms.
	 */
	private class MarkerTask extends AsyncTask<Void, Void, Void> {

		List<TCObject> toshow;

		@Override
		protected void onPreExecute() {
			// Google maps

			mapView = (ClusteredMapView) findViewById(R.id.mapview);
			mapView.setBuiltInZoomControls(true);

			mapController = mapView.getController();
			// Starting zoom, kept only if Zoom finds no points.
			mapController.setZoom(14);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String tag = "";
			if (getIntent().hasExtra("tag")) {
				tag = getIntent().getStringExtra("tag");
			}

			List<TCObject> locpoints;
			toshow = new ArrayList<TCObject>();
			String where = "v.appid == 3213";

			if (!tag.equals("")) {
				// GROUP BY lat folds venues that share a latitude into one row, so they get one
				// marker.
				locpoints = DB
						.getQueryFromDb("SELECT v.id, v.name, group_concat(tag) tags, lat, lon FROM venues v INNER JOIN tags t ON v.id = t.venueid WHERE v.id IN (SELECT venueid FROM tags WHERE tag = '"
								+ tag.replace("'", "''")
								+ "' COLLATE NOCASE) GROUP BY lat ORDER BY v.order_value +0 DESC");
			} else {
				locpoints = DB
						.getQueryFromDb("SELECT v.id, v.name, group_concat(tag) tags, lat, lon FROM venues v LEFT JOIN tags t ON v.id = t.venueid WHERE "
								+ where
								+ " GROUP BY lat ORDER BY order_value +0 DESC");
			}
			for (TCObject tco : locpoints) {
				// Venues with a missing or "0" latitude or longitude get no marker and do not
				// count toward the zoom box.
				if (tco.get("lat", "0").equals("0")
						|| tco.get("lon", "0").equals("0")) {
				} else {
					String[] coordinates = { tco.get("lat"), tco.get("lon") };
					double lat = Double.parseDouble(coordinates[0]);

					double lng = Double.parseDouble(coordinates[1]);

					// Degrees become integer microdegrees, so 52.3702 becomes 52370200.
					GeoPoint pointer = new GeoPoint((int) (lat * 1E6),
							(int) (lng * 1E6));
					points.add(pointer);
					toshow.add(tco);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Zoom runs only after points has been filled by doInBackground.
			mapView.putPoints(toshow);
			mapView.setOnTapListener(VenueList.this);
			Zoom();
			super.onPostExecute(result);
		}
	}

	/**
	 * The marker title carries the venue id and the snippet carries the text to show. The
	 * "current" snippet marks the user's own position: it hides the header and shows a toast. Any
	 * other marker shows its text in the header, and tapping the header opens that venue's
	 * InfoVenue screen.
	 */
	@Override
	public void onTap(OverlayItem item) {
		final String venueId = item.getTitle();
		final String text = item.getSnippet();

		if (text != "current") {
			TextView tv = (TextView) findViewById(R.id.maphead);
			tv.setVisibility(View.VISIBLE);

			UI.setText(R.id.maphead, text);
			tv.setTextColor(Color.WHITE);

			if (tv.getText().equals("")) {
				TranslateAnimation hide = new TranslateAnimation(0, 0, 0, 100);
				hide.setDuration(1000);
				hide.setFillAfter(true);
			}

			tv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(App.act, InfoVenue.class);
					i.putExtra("analytics", analytics + "/venue/" + venueId);
					i.putExtra("id", venueId);
					startActivity(i);
				}
			});

		} else if (text == "current") {
			findViewById(R.id.maphead).setVisibility(View.GONE);
			Toast.makeText(getApplicationContext(), "Dit is uw locatie",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Overlay that keeps its items in a list, with each marker anchored at its bottom center.
	 */
	public class HelloItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

		public HelloItemizedOverlay(Drawable defaultMarker, Context context) {
			super(boundCenterBottom(defaultMarker));
		}

		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
			// populate makes the overlay read size and createItem again, so each added item is
			// picked up.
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
			final String venueId = item.getTitle();
			final String text = item.getSnippet();
			if (text != "current") {
				TextView tv = (TextView) findViewById(R.id.maphead);
				tv.setVisibility(View.VISIBLE);

				UI.setText(R.id.maphead, text);
				tv.setTextColor(Color.WHITE);

				if (tv.getText().equals("")) {
					TranslateAnimation hide = new TranslateAnimation(0, 0, 0,
							100);
					hide.setDuration(1000);
					hide.setFillAfter(true);
				}

				tv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(App.act, InfoVenue.class);
						i.putExtra("id", venueId);
						startActivity(i);
					}
				});

			} else if (text == "current") {
				findViewById(R.id.maphead).setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "Dit is uw locatie",
						Toast.LENGTH_SHORT).show();
			}

			return true;
		}
	}
}
