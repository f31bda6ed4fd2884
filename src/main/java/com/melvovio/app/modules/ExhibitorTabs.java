/*
 * Shows a set of exhibitors both as a list and as map markers, on two tabs of a ViewSwitcher.
 * onCreate loads the rows from the database, either by category id, by brand id or in full, and
 * builds the list adapter and the marker overlay from them. Text typed in the search box rebuilds
 * the shown list and the markers from the loaded rows on every keystroke. The list-row click
 * handler and the filter share the fields list and filtered, so a click always reads the row now
 * shown at that position.
 */
package com.melvovio.app.modules;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.melvovio.app.TCMapActivity;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.List;

public class ExhibitorTabs extends TCMapActivity {


	/**
	 * Exhibitors whose markers are on the map; the search filter replaces it with the matching
	 * subset.
	 */
	List<TCObject> filtered;
	ViewSwitcher vs;
	ListView lv;
	/**
	 * Every exhibitor loaded in onCreate; the search filter reads it and never changes it.
	 */
	List<TCObject> items;
	List<TCListObject> listitems;
	/**
	 * Rows currently shown in the list view; the item click handler indexes it, so it must match
	 * the adapter's contents.
	 */
	List<TCListObject> list;



	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// The layout must be set first, because every findViewById below depends on it.
		setContentView(R.layout.exhibitortabs);

		findViewById(R.id.main).setBackgroundColor(Color.rgb(26, 38, 116));

		vs = (ViewSwitcher) findViewById(R.id.switcher);

		Bundle bb = getIntent().getExtras();
		if(bb != null && bb.containsKey("title")){
			try{
				View v = findViewById(R.id.title);
				TextView tv = (TextView) v.findViewById(R.id.textview_header_title);
				tv.setText(bb.getString("title"));
				tv.setTextColor(Color.WHITE);
			}catch (Exception e){e.printStackTrace();}
		}


		lv = (ListView) findViewById(R.id.list);
		findViewById(R.id.search).setVisibility(View.VISIBLE);

		filterText = (EditText) findViewById(R.id.search_box);
		filterText.addTextChangedListener(filterTextWatcher);
		filterText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					InputMethodManager imm = (InputMethodManager)getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}else
				{
					InputMethodManager imm = (InputMethodManager)getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});


		Bundle b = getIntent().getExtras();

		list = new ArrayList<TCListObject>();
		items = new ArrayList<TCObject>();
		listitems = new ArrayList<TCListObject>();


		filtered = new ArrayList<TCObject>();
		items = new ArrayList<TCObject>();
		// A category id takes precedence over a brand id if the intent carries both.
		if(b != null && b.containsKey("categorieid")){



			// GROUP BY name collapses exhibitors that share a name into one row, and
			// sqlEscapeString quotes the id so it is read as a string literal.
			items = DB.getQueryFromDb(
					"SELECT exhibitors.* " +
					"FROM exhibitors " +
					"JOIN exhicats " +
					"ON exhibitors.id == exhicats.exhibitorid " +
					"WHERE exhicats.categoryid == "+DatabaseUtils.sqlEscapeString(String.valueOf(b.getString("categorieid")))+" " +
					"GROUP BY exhibitors.name " +
					"ORDER BY exhibitors.name COLLATE NOCASE");



		}else if(b != null && b.containsKey("brandid")){
			items = DB.getQueryFromDb(
					"SELECT exhibitors.* " +
					"FROM exhibitors " +
					"JOIN exhibrands " +
					"ON exhibitors.id == exhibrands.exhibitorid " +
					"WHERE exhibrands.brandid == "+DatabaseUtils.sqlEscapeString(String.valueOf(b.getString("brandid")))+" " +
					"GROUP BY exhibitors.name " +
					"ORDER BY exhibitors.name COLLATE NOCASE");
		}else{
			items = DB.getListFromDb("exhibitors", "eventid", "");
		}
		// Both names point to the same list here; the filter later gives filtered its own list.
		filtered = items;

		for (TCObject tco : items) {
			boolean arrow = true;
			listitems.add(new TCListObject(tco, "id", "name", "", "", "imageurl", arrow));
		}

		list = listitems;	

		// The list and the map are both built from this one query result.
		lv.setAdapter(new TCListObject.TCListObjectAdapter(listitems, R.drawable.icon));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				// Reads list rather than listitems, so after filtering, position 0 is the first
				// matching row and not the first loaded one.
				TCListObject o = list.get(position);

				Intent intent = new Intent( App.act, ExhibitorDetail.class);
				Bundle b = new Bundle();
				b.putString("id", o.getId());
				b.putString("title", "SHOPS");
				intent.putExtras(b);
				startActivity(intent);
			}
		});


		MapView mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		MapController mapController = mapView.getController();
		mapController.setZoom(14);

		List<Overlay> mapOverlays = mapView.getOverlays();
		Drawable drawable = this.getResources().getDrawable(R.drawable.pointer);
		HelloItemizedOverlay itemizedoverlay = new HelloItemizedOverlay(drawable, this);

		// The extremes start at opposite limits so the first exhibitor with coordinates sets both
		// bounds.
		int xmin = Integer.MAX_VALUE;
		int xmax = Integer.MIN_VALUE;
		int ymin = Integer.MAX_VALUE;
		int ymax = Integer.MIN_VALUE;

		// coordinates are stored in degrees, GeoPoint expects microdegrees; an exhibitor without
		// them gets no marker
		for (TCObject tlo : filtered) {
			// Latitude and longitude are checked together, so a half-filled record gets no marker
			// and does not affect the bounds.
			if(!tlo.has("x1") || !tlo.has("y1"))
				continue;
			// x1 goes into GeoPoint's first argument, which is latitude; for example 52.37 becomes
			// 52370000.
			int x = (int) (Double.parseDouble(tlo.get("x1")) * 1E6);
			if(x < xmin) xmin = x;
			if(x > xmax) xmax = x;
			int y = (int) (Double.parseDouble(tlo.get("y1")) * 1E6);
			if(y < ymin) ymin = y;
			if(y > ymax) ymax = y;

			GeoPoint point = new GeoPoint(x,y);
			OverlayItem overlayitem = new OverlayItem(point, tlo.get("name"), tlo.get("id"));

			itemizedoverlay.addOverlay(overlayitem);
		}

		// The map is centred on the middle of the bounding box: with xmin 52000000 and xmax
		// 52400000, xmid is 52200000 and the latitude span is 400000.
		int xmid = xmin+((xmax-xmin)/2);
		int ymid = ymin+((ymax-ymin)/2);
		GeoPoint midden = new GeoPoint(xmid, ymid);
		mapController.animateTo(midden);
		mapController.zoomToSpan(Math.abs(xmax-xmin), Math.abs(ymax-ymin));
		mapView.invalidate();

		mapOverlays.add(itemizedoverlay);
	}

	/**
	 * True while the search box is shown; search() flips it on each call.
	 */
	private boolean searchVisi = false;
	/**
	 * Toggles the search box, and always ends on the list tab. It hides the box only when the box
	 * is shown and the list tab is in front; from the map tab, the call shows the box again.
	 */
	public void search(View v){
		EditText tv = (EditText) this.findViewById(R.id.search_box);

		if(searchVisi && vs.getDisplayedChild() == 0) {
			// Clearing the text fires the filter watcher with an empty string, and every name
			// contains the empty string, so all named exhibitors come back.
			tv.setText("");
			tv.clearFocus();
			TranslateAnimation slide = new TranslateAnimation(0,0,0,-100);
			slide.setDuration(200);
			slide.setFillAfter(true);
			tv.startAnimation(slide);
			tv.setVisibility(View.GONE);
			findViewById(R.id.linsearch).setVisibility(View.GONE);

			searchVisi = false;
		}
		else{
			tv.setVisibility(View.VISIBLE);
			tv.requestFocus();
			TranslateAnimation slide = new TranslateAnimation(0,0,-100,0);
			slide.setDuration(200);
			slide.setFillAfter(true);
			tv.startAnimation(slide);
			findViewById(R.id.linsearch).setVisibility(View.VISIBLE);

			searchVisi = true;
		}
		t1(v);
	}

	/**
	 * Selects the list tab by swapping both tab backgrounds and text styles and showing the
	 * switcher's first child.
	 */
	public void t1(View v){
		TextView tab1 = (TextView) findViewById(R.id.tab1);
		TextView tab2 = (TextView) findViewById(R.id.tab2);

		tab1.setBackgroundResource(R.drawable.tab1sel);
		tab2.setBackgroundResource(R.drawable.tab2unsel);

		tab2.setTextAppearance(App.act, R.style.normalText);
		tab1.setTextAppearance(App.act, R.style.boldText);
		((ViewSwitcher)findViewById(R.id.switcher)).setDisplayedChild(0);
	}

	/**
	 * Selects the map tab, the mirror of t1, by showing the switcher's second child.
	 */
	public void t2(View v){
		TextView tab1 = (TextView) findViewById(R.id.tab1);
		TextView tab2 = (TextView) findViewById(R.id.tab2);

		tab1.setBackgroundResource(R.drawable.tab1unsel);
		tab2.setBackgroundResource(R.drawable.tab2sel);

		tab1.setTextAppearance(App.act, R.style.normalText);
		tab2.setTextAppearance(App.act, R.style.boldText);
		((ViewSwitcher)findViewById(R.id.switcher)).setDisplayedChild(1);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}




	private EditText filterText = null;
	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Runs on every edit. It rebuilds the list rows and the map markers from items and does
		// not recentre the map.
		public void onTextChanged(CharSequence text, int start, int before,
				int count) {
			filtered = new ArrayList<TCObject>();

			MapView mapView = (MapView) findViewById(R.id.mapview);
			List<Overlay> mapOverlays = mapView.getOverlays();
			// All overlays are removed, not just the markers, so the marker layer is rebuilt from
			// scratch below.
			mapOverlays.clear();


			if(text != null){
				if(items != null){
					list = new ArrayList<TCListObject>();
					for(int i = 0; i<items.size(); i++){
						Object o = items.get(i);
						// Only plain TCObject instances are matched; the class must be exactly
						// TCObject, so a subclass is skipped.
						if(o.getClass() == TCObject.class){
							TCObject s = items.get(i);

							if(s.vars.containsKey("name")) {
								// The match is a case-insensitive substring test, so typing "ca"
								// keeps "Cafe Blue" and "Alcazar".
								if(s.get("name").toLowerCase().contains(text.toString().toLowerCase())) {
									// These rows are built without the arrow flag that onCreate
									// passes.
									list.add(new TCListObject(s, "id", "name", "", "", "imageurl"));
									filtered.add(s);
								}
							}
						}
					}
					if (list == null) {
						for (TCObject o : items) {
							if(o.getClass() == TCObject.class){
								list.add(new TCListObject(o, "id", "name", "", "", "imageurl"));
								filtered.add(o);
							}
						}
					}


					// A new adapter is set for each keystroke; list now holds the same rows, which
					// keeps the click handler in step.
					lv.setAdapter(new TCListObject.TCListObjectAdapter(list, R.drawable.icon));

				}
			}


			Drawable drawable = App.act.getResources().getDrawable(R.drawable.pointer);
			HelloItemizedOverlay itemizedoverlay =
					new HelloItemizedOverlay(drawable, App.act);

			// Only the exhibitors that matched get markers, and the same coordinate rule as
			// onCreate applies.
			for (TCObject tlo : filtered)
			{
				if(!tlo.has("x1") || !tlo.has("y1"))
					continue;
				int x = (int) (Double.parseDouble(tlo.get("x1")) * 1E6);
				int y = (int) (Double.parseDouble(tlo.get("y1")) * 1E6);

				GeoPoint point = new GeoPoint(x,y);
				OverlayItem overlayitem = new OverlayItem(point, tlo.get("name"), tlo.get("id"));

				itemizedoverlay.addOverlay(overlayitem);
			}
			mapOverlays.add(itemizedoverlay);
		}
	};


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Empties the shared lists and detaches the watcher so the box no longer calls back into
		// this activity.
		items.clear();
		filtered.clear();
		listitems.clear();
		list.clear();
		filterText.removeTextChangedListener(filterTextWatcher);
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {

		// The hardware search key toggles the search box like the on-screen button and consumes
		// the event.
		if(keycode == KeyEvent.KEYCODE_SEARCH){
			search(null);
			return true;
		} 
		return super.onKeyDown(keycode, event);
	}

	/**
	 * Holds the map markers for this activity and shows a header for the marker that is tapped.
	 */
	public class HelloItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

		public HelloItemizedOverlay(Drawable defaultMarker, Context context) {
			// boundCenterBottom puts the marker image's bottom centre on the point, so a pin's tip
			// marks the spot.
			super(boundCenterBottom(defaultMarker));
		}

		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
			// populate() must follow each add so that ItemizedOverlay reads size() and
			// createItem() again and draws the new marker.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		public int size() {
			return mOverlays.size();
		}

		@Override
		protected boolean onTap(int index) {
			try{
				final OverlayItem item = mOverlays.get(index);
				final String name = item.getTitle();
				TextView tv = (TextView) findViewById(R.id.head);
				// Clicking the header opens the detail screen, which is given the marker's name
				// instead of an id.
				tv.setText(name+"   >");
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(), ExhibitorDetail.class);
						Bundle b = new Bundle();
						b.putString("name", name);
						b.putString("title", "SHOP");
						intent.putExtras(b);
						startActivity(intent);
					}
				});
				// The header slides in only the first time; later taps just change its text and
				// click target.
				if(tv.getVisibility()==View.GONE){
					TranslateAnimation slide = new TranslateAnimation(0,0,-100,0);
					slide.setDuration(500);
					slide.setFillAfter(true);
					tv.setVisibility(View.VISIBLE);
					tv.startAnimation(slide);
				}
			}catch (Exception e) {}
			// Returning true marks the tap as handled, so it does not pass on to other overlays.
			return true;
		}
	}

}
