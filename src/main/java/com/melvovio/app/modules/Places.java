/*
 * Shows the places under one parent as a sortable list and as a clustered map, and sends taps
 * either one level deeper into this same screen or to a detail screen. onCreate loads the places
 * for the resolved parent id, builds list rows ordered by title, puts geolocated places on the
 * map, positions it through Zoom and requests network and GPS location updates. The first fix
 * unregisters the listener, stores the position in l and calls setupFilter, which rebuilds list
 * and map so each row carries a distance. A selection returned by the filter screen lands in
 * checkeditems, and setupFilter then builds and orders rows per category; list, listalfa, points
 * and checkeditems are the state these steps share.
 */
package com.melvovio.app.modules;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.OverlayItem;
import com.melvovio.app.TCMapActivity;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.FilterActivity;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.views.ClusteredMapView;
import com.melvovio.app.views.OverlayItemOnTapListener;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

@SuppressWarnings("unchecked")
public class Places extends TCMapActivity implements OverlayItemOnTapListener {
	ClusteredMapView mapView;
	MapController mapController;
	String parentid;
	/**
	 * Microdegree positions of every geolocated place added by onCreate and setupFilter; Zoom's
	 * fallback branch fits the map around them, and setupFilter appends to it without clearing.
	 */
	ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();

	/**
	 * Category names returned by the filter screen; null until a filter result arrives, and while
	 * null both comparators and setupFilter ignore categories.
	 */
	ArrayList<String> checkeditems;

	@Override
	public void onResume() {
		super.onResume();

		// Logs one view of the places screen on every resume, with the path built from the
		// inherited analytics value.
		TCAnalytics.log(this, "/App/3213" + analytics + "/places", "1");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.map_listview);

		// Both gradient colours are 0x0, so the fill is transparent; only the rounded 4 px border
		// takes the navigation colour.
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BL_TR, new int[] { 0x0, 0x0 });
		gd.setCornerRadius(15);
		gd.setStroke(4, LO.getLo("navigationColor"));

		// The filter button is only shown for an event whose "placescategories" group has child
		// groups; a sub-level started from this screen carries no "type" extra.
		if ("eventid".equals(getIntent().getStringExtra("type"))) {
			TCObject eventgroup = DB.getObject("groups", "eventid == " + getIntent().getStringExtra("typeid")
					+ " AND name", "placescategories");

			if (DB.getSize("groups", "parentid", eventgroup.get("id")) > 0) {
				UI.show(R.id.titlebutton);
			}
		}

		TextView btn = (TextView) findViewById(R.id.titlebutton);
		btn.setTextColor(LO.getLo("navigationColor"));
		btn.setText(R.string.filter);
		btn.setBackgroundDrawable(gd);

		// The title loader stays visible until locationlistener receives its first fix and hides
		// it.
		findViewById(R.id.titloader).setVisibility(View.VISIBLE);

		if (getIntent().hasExtra("title")) {
			UI.setTitle(getIntent().getStringExtra("title"));
		}

		// Precedence is eventid, then venueid, then parentid, then "0": an intent with parentid
		// "7" and venueid "3" lists the places under "3".
		parentid = "0";
		if (getIntent().hasExtra("parentid")) {
			parentid = getIntent().getStringExtra("parentid");
		}

		if (getIntent().hasExtra("eventid")) {
			parentid = getIntent().getStringExtra("eventid");
		} else if (getIntent().hasExtra("venueid")) {
			parentid = getIntent().getStringExtra("venueid");
		}

		// ---------------------- LIST ----------------------

		findViewById(R.id.alpha).setBackgroundDrawable(getSortIconBg());
		findViewById(R.id.dist).setBackgroundDrawable(getSortIconBg());

		// The first build runs before any fix, so rows get neither a distance nor a category and
		// are ordered by title.
		List<TCObject> places = DB.getListFromDb("places", "parentId", parentid, "title");

		list = new ArrayList<Object>();

		for (TCObject s : places) {
			String imgurl = null;
			if (s.has("imageurl")) {
				imgurl = getString(R.string.baseimgurl) + s.get("imageurl");
			}
			// The distance slot is left null here; getListItem fills it once a location is known.
			list.add(new TCListObject(s.get("id"), s.get("title"), null, null, imgurl));

			// The map loop below reads "lon", so without this copy every place would read
			// longitude "0" and be left off the map.
			s.vars.put("name", s.get("title", ""));
			s.vars.put("lon", s.get("lng", "0"));
		}
		drawListAlfa();

		// ---------------------- MAP ----------------------

		mapView = ((ClusteredMapView) findViewById(R.id.mapview));
		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();
		// Starting zoom; Zoom() may replace it straight after.
		mapController.setZoom(14);

		List<TCObject> toshow = new ArrayList<TCObject>();
		for (TCObject s : places) {
			String[] loc = { s.get("lat", "0"), s.get("lon", "0") };

			double lat = Double.parseDouble(loc[0]);
			double lon = Double.parseDouble(loc[1]);

			// A coordinate of exactly 0 on either axis counts as missing: lat "48.2" with lng "0"
			// is neither drawn nor part of the span Zoom fits.
			if (lat != 0 && lon != 0) {
				// GeoPoint takes integer microdegrees: 48.2085 becomes 48208500.
				GeoPoint p = new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6));
				points.add(p);
				toshow.add(s);
			}

		}

		// An extra pin built from the intent's own coordinates and tagged "basefeed"; it is drawn
		// but not added to points.
		if (getIntent().hasExtra("lat") && getIntent().hasExtra("lon")) {
			TCObject s = new TCObject();
			s.vars.put("tags", "basefeed");
			s.vars.put("lat", String.valueOf(getIntent().getDoubleExtra("lat", 0)));
			s.vars.put("lon", String.valueOf(getIntent().getDoubleExtra("lon", 0)));
			s.vars.put("name", getIntent().getStringExtra("title"));
			s.vars.put("id", getIntent().getStringExtra("id"));
			toshow.add(s);
		}

		mapView.putPoints(toshow);

		mapView.setOnTapListener(this);

		// Must run after points is filled, because its last branch fits the view around them.
		Zoom();

		manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Each provider reports at most every 5000 ms or 100 m; whichever delivers a fix first is
		// used, since the listener then unregisters itself.
		manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 100, locationlistener);
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 100, locationlistener);
	}

	@Override
	protected void onDestroy() {
		// Without a fix the listener is still registered.
		manager.removeUpdates(locationlistener);
		super.onDestroy();
	}

	/**
	 * Background for the two sort buttons; a new drawable per call gives each button its own
	 * instance. The pressed, selected, focused and hovered states use gg and every other state
	 * uses gd, both built from the same colour keys.
	 */
	public StateListDrawable getSortIconBg() {
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BL_TR, new int[] {
				LO.getLo("buttonBackgroundColor"), LO.getLo("buttonBackgroundColor"), });
		gd.setCornerRadius(15);
		gd.setStroke(4, LO.getLo("bordercolorButtons"));

		GradientDrawable gg = new GradientDrawable(GradientDrawable.Orientation.BL_TR, new int[] {
				LO.getLo("buttonBackgroundColor"), LO.getLo("buttonBackgroundColor"), });
		gg.setCornerRadius(15);
		gg.setStroke(4, LO.getLo("bordercolorButtons"));

		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[] { android.R.attr.state_pressed }, gg);
		bg.addState(new int[] { android.R.attr.state_selected }, gg);
		bg.addState(new int[] { android.R.attr.state_focused }, gg);
		bg.addState(new int[] { android.R.attr.state_hovered }, gg);
		// An empty state set matches any state and StateListDrawable takes the first matching
		// entry, so this default must stay last.
		bg.addState(new int[] {}, gd);
		return bg;
	}

	/**
	 * A tap on the sort already selected returns early so the list is not rebuilt; otherwise it
	 * sorts by title and moves the selection mark off the distance button. At start neither button
	 * is selected, so the first tap always rebuilds.
	 */
	public void alpha(View view) {
		if (view.isSelected()) {
			return;
		}

		drawListAlfa();

		view.setSelected(true);
		findViewById(R.id.dist).setSelected(false);
	}

	public void dist(View view) {
		if (view.isSelected()) {
			return;
		}

		drawListDist();

		view.setSelected(true);
		findViewById(R.id.alpha).setSelected(false);
	}

	/**
	 * Sorts list in place, then builds the adapter rows, putting each row's category string (sub3)
	 * in front of the first row of that category. This only groups correctly because both
	 * comparators order by category first when a filter is set; without one sub3 is null and no
	 * header rows appear.
	 */
	public void drawListAlfa() {
		Collections.sort(list, alfasort);

		ArrayList<Object> listitems = new ArrayList<Object>();
		for (Object o : list) {
			if (o instanceof TCListObject) {
				if (((TCListObject) o).getSub3() != null) {
					// The contains check keeps one header per category even if the same name was
					// selected twice.
					if (!listitems.contains(((TCListObject) o).getSub3())) {
						listitems.add(((TCListObject) o).getSub3());
					}
				}
			}
			listitems.add(o);
		}

		TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(listitems, 0);
		ListView listview = (ListView) findViewById(android.R.id.list);
		listview.setDivider(new ColorDrawable(LO.getLo("cellSeparator")));
		listview.setDividerHeight((int) Converter.convertDpToPixel(1, this));
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(listviewClickListener);

		// Records the choice so setupFilter redraws with the same order.
		listalfa = true;
	}

	/**
	 * Builds the rows exactly as drawListAlfa does but ordered by distsort, and clears listalfa.
	 */
	public void drawListDist() {
		Collections.sort(list, distsort);

		ArrayList<Object> listitems = new ArrayList<Object>();
		for (Object o : list) {
			if (o instanceof TCListObject) {
				if (((TCListObject) o).getSub3() != null) {
					if (!listitems.contains(((TCListObject) o).getSub3())) {
						listitems.add(((TCListObject) o).getSub3());
					}
				}
			}
			listitems.add(o);
		}

		TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(listitems, 0);
		ListView listview = (ListView) findViewById(android.R.id.list);
		listview.setDivider(new ColorDrawable(LO.getLo("cellSeparator")));
		listview.setDividerHeight((int) Converter.convertDpToPixel(1, this));
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(listviewClickListener);

		listalfa = false;
	}

	/**
	 * Kept in a field so onDestroy can unregister the listener.
	 */
	LocationManager manager;
	/**
	 * Last location fix; null until onLocationChanged, and while null getListItem leaves the
	 * distance empty.
	 */
	Location l;

	LocationListener locationlistener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(final Location location) {

			// Unregistering after the first fix means distances are computed once and do not
			// follow later movement.
			manager.removeUpdates(this);

			findViewById(R.id.titloader).setVisibility(View.GONE);

			l = location;

			list = new ArrayList<Object>();
			setupFilter();
		}
	};

	/**
	 * Holds only TCListObject rows, because both comparators cast every element; header strings go
	 * into the separate listitems list in the draw methods.
	 */
	List<Object> list;

	AdapterView.OnItemClickListener listviewClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Object item = parent.getItemAtPosition(position);
			// An exact class check, so header strings and subclasses of TCListObject do nothing
			// when tapped.
			if (item.getClass() == TCListObject.class) {
				TCListObject elem = (TCListObject) item;

				// A place that is the parent of other places opens another Places screen one level
				// down, given only parentid and title; any other place opens its detail screen.
				if (DB.getSize("places", "parentId", elem.getId()) > 0) {
					Intent intent = new Intent(Places.this, Places.class);
					intent.putExtra("parentid", elem.getId());
					intent.putExtra("title", elem.getText());
					startActivity(intent);
				} else {
					Intent intent = new Intent(Places.this, PlaceDetail.class);
					intent.putExtra("id", elem.getId());
					intent.putExtra("title", getString(R.string.detail));
					startActivity(intent);
				}
			}
		}
	};

	/**
	 * True while the title sort is active; read by setupFilter.
	 */
	boolean listalfa = true;

	/**
	 * Reads "lng" rather than "lon" because it receives raw query rows before setupFilter copies
	 * the key. distanceTo gives metres; 1234 m divided by 100 is 12.34, rounds to 12, and divided
	 * by 10d gives "1.2km". The distance stays "" when coordinates are missing or no fix exists
	 * yet.
	 */
	public TCListObject getListItem(TCObject s) {
		String[] loc = { s.get("lat", "0"), s.get("lng", "0") };

		String dist = "";
		double lat = Double.parseDouble(loc[0]);
		double lon = Double.parseDouble(loc[1]);

		if (lat != 0 && lon != 0) {
			if (l != null) {
				Location b = new Location((String) null);
				b.setLongitude(lon);
				b.setLatitude(lat);
				// The "km" suffix is what distsort splits off to read the number.
				dist = Math.round(l.distanceTo(b) / 100) / 10d + "km";
			}
		}

		String imgurl = null;
		if (s.has("imageurl")) {
			imgurl = getString(R.string.baseimgurl) + s.get("imageurl");
		}
		return new TCListObject(s.get("id"), s.get("title"), null, dist, imgurl);
	}

	/**
	 * With a filter, rows are grouped by the category string (sub3) first. Within a group, or
	 * without a filter, rows with distances sort by their numeric value, rows with an empty
	 * distance come after them, and two empty ones are ordered by text. If either distance is
	 * null, as for rows built in onCreate, it returns 0, and Collections.sort, being stable, keeps
	 * their order.
	 */
	public Comparator<Object> distsort = new Comparator<Object>() {
		@Override
		public int compare(Object object1, Object object2) {
			TCListObject p1 = (TCListObject) object1;
			TCListObject p2 = (TCListObject) object2;
			int cmp = 0;

			if (checkeditems != null) {
				// Expects every row to carry a category once checkeditems is set; setupFilter sets
				// one on each row it builds.
				if (!p1.getSub3().equals(p2.getSub3())) {
					cmp = p1.getSub3().toString().compareTo(p2.getSub3().toString());
				} else {
					if (p1.getSub2() != null && p2.getSub2() != null) {
						if (p1.getSub2().equals("") || p2.getSub2().equals("")) {
							if (p1.getSub2().equals(p2.getSub2())) {
								cmp = p1.getText().compareTo(p2.getText());
							} else if (p2.getSub2().equals("")) {
								cmp = -1;
							} else {
								cmp = 1;
							}
						} else {
							// Numeric rather than text comparison: "0.8km" and "12.5km" give 0.8
							// and 12.5, whereas comparing the strings would put "12.5km" first.
							Double d1 = Double.valueOf(p1.getSub2().split("km")[0]);
							Double d2 = Double.valueOf(p2.getSub2().split("km")[0]);
							cmp = d1.compareTo(d2);
						}
					}
				}
			} else {
				if (p1.getSub2() != null && p2.getSub2() != null) {
					if (p1.getSub2().equals("") || p2.getSub2().equals("")) {
						if (p1.getSub2().equals(p2.getSub2())) {
							cmp = p1.getText().compareTo(p2.getText());
						} else if (p2.getSub2().equals("")) {
							cmp = -1;
						} else {
							cmp = 1;
						}
					} else {
						Double d1 = Double.valueOf(p1.getSub2().split("km")[0]);
						Double d2 = Double.valueOf(p2.getSub2().split("km")[0]);
						cmp = d1.compareTo(d2);
					}
				}
			}

			return cmp;
		}
	};

	/**
	 * With a filter, rows are ordered by category ignoring case, then by the rows' toString text
	 * ignoring case; without one, only by that text.
	 */
	public Comparator<Object> alfasort = new Comparator<Object>() {
		@Override
		public int compare(Object object1, Object object2) {
			TCListObject p1 = (TCListObject) object1;
			TCListObject p2 = (TCListObject) object2;

			int cmp = 0;
			if (checkeditems != null) {
				if (!p1.getSub3().equals(p2.getSub3())) {
					cmp = p1.getSub3().toString().compareToIgnoreCase(p2.getSub3().toString());
				} else {
					cmp = p1.toString().compareToIgnoreCase(p2.toString());
				}
			} else {
				cmp = p1.toString().compareToIgnoreCase(p2.toString());
			}

			return cmp;
		}
	};

	/**
	 * Tries three sources in order. Intent coordinates centre the map there at zoom 15 and switch
	 * to the map tab. Otherwise, if a map record belongs to the launcher whose moduletypeid is
	 * "54", its URL query gives z and ll: z=13 and ll=48.2,16.37 zoom to 13 centred on 48.2,
	 * 16.37. Failing both, the view fits the span of points.
	 */
	private void Zoom() {
		if (getIntent().hasExtra("lat") && getIntent().hasExtra("lon")) {
			mapController.animateTo(new GeoPoint((int) (getIntent().getDoubleExtra("lat", 0) * 1E6), (int) (getIntent()
					.getDoubleExtra("lon", 0) * 1E6)));
			mapController.setZoom(15);
			switchTab(findViewById(R.id.map_tab));
		} else if (DB.getSize("maps", "parentType == 'launcher' AND parentId",
				DB.getFirstObject("launchers", "moduletypeid", "54").get("id")) > 0) {
			TCObject map =

			DB.getFirstObject("maps", "parentType == 'launcher' AND parentId", DB.getFirstObject("launchers",
					"moduletypeid", "54").get("id"));

			String url = map.get("url", false);
			// A bad URI or a missing z or ll throws and is printed here; an exception after
			// setZoom keeps the new zoom without re-centring.
			try {
				List<NameValuePair> mapa = URLEncodedUtils.parse(new URI(url), "UTF-8");
				String z, latitude, lonitude;
				z = latitude = lonitude = null;
				for (NameValuePair nvp : mapa) {
					// "z" is matched ignoring case, "ll" only as written.
					if (nvp.getName().equalsIgnoreCase("z")) {
						z = nvp.getValue();
					} else if (nvp.getName().equals("ll")) {
						latitude = nvp.getValue().split(",")[0];
						lonitude = nvp.getValue().split(",")[1];
					}
				}

				mapController.setZoom(Integer.parseInt(z));
				mapController.animateTo(new GeoPoint((int) (Double.parseDouble(latitude) * 1E6), (int) (Double
						.parseDouble(lonitude) * 1E6)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Bounding box of all points in microdegrees, starting from the extreme int values so
			// the first point sets every bound.
			int latmin, lonmin, latmax, lonmax;
			latmin = lonmin = Integer.MAX_VALUE;
			latmax = lonmax = Integer.MIN_VALUE;

			for (GeoPoint gp : points) {
				int lat = gp.getLatitudeE6();
				int lon = gp.getLongitudeE6();

				latmax = Math.max(lat, latmax);
				latmin = Math.min(lat, latmin);
				lonmax = Math.max(lon, lonmax);
				lonmin = Math.min(lon, lonmin);
			}

			// Points at latitude 48000000 and 48200000 give a span of 200000 and a centre of
			// 48100000.
			mapController.zoomToSpan(Math.abs(latmax - latmin), Math.abs(lonmax - lonmin));
			mapController.animateTo(new GeoPoint((latmax + latmin) / 2, (lonmax + lonmin) / 2));
		}
	}

	/**
	 * Showing the map tab only hides the list container; the list tab shows it again, and both
	 * swap the tab backgrounds. Ids other than the two tabs are ignored.
	 */
	public void switchTab(View view) {
		int tab = view.getId();

		switch (tab) {
		case R.id.map_tab:
			UI.hide(R.id.listcont);

			findViewById(R.id.map_tab).setBackgroundResource(R.drawable.tab2sel);
			findViewById(R.id.list_tab).setBackgroundResource(R.drawable.tab1unsel);
			break;

		case R.id.list_tab:
			UI.show(R.id.listcont);

			findViewById(R.id.map_tab).setBackgroundResource(R.drawable.tab2unsel);
			findViewById(R.id.list_tab).setBackgroundResource(R.drawable.tab1sel);
			break;

		default:
			break;
		}
	}

	/**
	 * Uses the tapped overlay's title as the target id and its snippet as the header text shown
	 * above the map.
	 */
	@Override
	public void onTap(OverlayItem overlay) {
		final String id = overlay.getTitle();
		final String text = overlay.getSnippet();

		TextView tv = (TextView) findViewById(R.id.maphead);
		tv.setVisibility(View.VISIBLE);
		UI.setText(R.id.maphead, text);
		tv.setTextColor(Color.WHITE);

		if (tv.getText().equals("")) {
			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 100);
			anim.setDuration(1000);
			anim.setFillAfter(true);
		}

		// A new listener on every tap, so the header always opens the most recently tapped item.
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A plain id follows the same rule as the list tap. An id such as "exhibitor:12"
				// opens the exhibitor detail for "12", and any other prefix does nothing.
				String[] split = id.split(":");
				if (split.length == 1) {
					if (DB.getSize("places", "parentId", id) > 0) {
						Intent intent = new Intent(Places.this, Places.class);
						intent.putExtra("parentid", id);
						intent.putExtra("title", text);
						startActivity(intent);
					} else {
						Intent intent = new Intent(Places.this, PlaceDetail.class);
						intent.putExtra("id", id);
						intent.putExtra("title", getString(R.string.detail));
						startActivity(intent);
					}
				} else {
					if (split[0].equals("exhibitor")) {
						Intent intent = new Intent(Places.this, ExhibitorDetail.class);
						intent.putExtra("id", split[1]);
						intent.putExtra("title", getString(R.string.detail));
						startActivity(intent);
					}
				}
			}
		});
	}

	/**
	 * Opens the filter screen with every child group of any group named "placescategories" as an
	 * option; the chosen names arrive in onActivityResult.
	 */
	public void titleButtonClicked(View view) {

		ArrayList<String> parentGrops = new ArrayList<String>();

		String query = "SELECT * FROM groups WHERE parentid IN (SELECT id FROM groups WHERE name = 'placescategories')";

		List<TCObject> listFromDb = DB.getQueryFromDb(query);
		for (TCObject s : listFromDb) {
			parentGrops.add(s.get("name"));
		}

		// On the first open every category starts checked; the selection is kept only once the
		// filter is applied.
		ArrayList<String> checked = checkeditems;
		if (checked == null) {
			checked = new ArrayList<String>();
			for (TCObject s : listFromDb) {
				checked.add(s.get("name"));
			}
		}

		Intent intent = new Intent(this, FilterActivity.class);

		intent.putStringArrayListExtra("null", parentGrops);
		intent.putExtra("title", getString(R.string.filter));
		intent.putStringArrayListExtra(FilterActivity.CHECKED, checked);

		startActivityForResult(intent, FilterActivity.REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed result changes anything, so a cancel keeps the previous selection. Once
		// a filter is applied, the filteractive marker stays visible and checkeditems is not reset
		// to null here.
		if (requestCode == FilterActivity.REQUEST_CODE && resultCode == RESULT_OK) {
			checkeditems = data.getStringArrayListExtra(FilterActivity.RESULTS);
			findViewById(R.id.filteractive).setVisibility(View.VISIBLE);
			setupFilter();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Rebuilds list and map from the database. With a filter, each chosen category is queried by
	 * group name regardless of parentid, and a place in two chosen categories yields one row under
	 * each. Without one, it loads the same places as onCreate but through getListItem, so rows get
	 * distances.
	 */
	public void setupFilter() {
		list = new ArrayList<Object>();
		List<TCObject> places = new ArrayList<TCObject>();

		if (checkeditems != null) {
			for (String s : checkeditems) {
				// quotes are doubled so the category name stays a plain SQL literal
				List<TCObject> dbobjects = DB
						.getQueryFromDb("SELECT * FROM places "
								+ "WHERE id IN (SELECT itemid FROM groupitems WHERE groupid IN (SELECT id FROM groups WHERE name == '"
								+ (s == null ? null : s.replace("'", "''")) + "'))");

				for (TCObject p : dbobjects) {
					TCListObject li = getListItem(p);
					// The category set here is what the comparators group on and what the draw
					// methods insert as a header row.
					li.setSub3(s);
					list.add(li);
				}

				// These same row objects feed the map below, so the key copy that follows applies
				// to them.
				places.addAll(dbobjects);
			}
		} else {
			places = DB.getListFromDb("places", "parentId", parentid);

			for (TCObject s : places) {
				list.add(getListItem(s));
			}
		}

		// Needed because query rows have only "lng" and "title", while the map loop and putPoints
		// read "lon" and "name".
		for (TCObject s : places) {
			s.vars.put("name", s.get("title", ""));
			s.vars.put("lon", s.get("lng", "0"));
		}

		List<TCObject> toshow = new ArrayList<TCObject>();

		for (TCObject s : places) {
			String[] loc = { s.get("lat", "0"), s.get("lon", "0") };

			double lat = Double.parseDouble(loc[0]);
			double lon = Double.parseDouble(loc[1]);

			if (lat != 0 && lon != 0) {
				GeoPoint p = new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6));
				// Zoom is not called again here, so the map keeps its current position after a
				// refresh.
				points.add(p);
				toshow.add(s);
			}
		}

		// The intent's pin is added again because putPoints receives a freshly built list.
		if (getIntent().hasExtra("lat") && getIntent().hasExtra("lon")) {
			TCObject s = new TCObject();
			s.vars.put("tags", "basefeed");
			s.vars.put("lat", String.valueOf(getIntent().getDoubleExtra("lat", 0)));
			s.vars.put("lon", String.valueOf(getIntent().getDoubleExtra("lon", 0)));
			s.vars.put("name", getIntent().getStringExtra("title"));
			s.vars.put("id", getIntent().getStringExtra("id"));
			toshow.add(s);
		}

		mapView.putPoints(toshow);

		// The sort the user chose stays.
		if (listalfa)
			drawListAlfa();
		else
			drawListDist();
	}
}
