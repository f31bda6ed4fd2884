/*
 * Shows a floor plan image for one map record that the user can pan and zoom, with pin images for
 * exhibitors, child maps and sessions whose stored coordinates are non-zero. onCreate picks the
 * map row from the intent extras, and getMap decodes a downsampled bitmap and sets scale.
 * fillMarkerList then builds the tappable Marker list and the searchable list. A tap on the plan
 * goes through the touch listener to click, which picks the nearest marker and hands it to
 * mapClick, sessionClick or exhibitorClick. Pin views are placed from the image matrix that
 * arrives through onMatrixChanged, so getValue and every placement method need that callback to
 * have run first.
 */
package com.melvovio.app.modules;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.app.TCListActivity;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCDBHelper;
import com.melvovio.app.utils.TCDBHelper.TCListHelperObject;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCListObject.TCListObjectAdapter;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.views.SearchBar;
import com.melvovio.app.views.imageviewtouch.ImageViewTouch;
import com.melvovio.app.views.imageviewtouch.ImageViewTouchBase.OnMatrixChangedListener;
import com.melvovio.tcanalytics.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serves as the plan's matrix listener and as the click handler of the name label shown under the
 * selected exhibitor.
 */
public class Map extends TCListActivity implements OnMatrixChangedListener,OnClickListener {
	/**
	 * Lists every session held at the same location as the tapped session marker, under heading
	 * rows; picking a session opens its detail screen and closes the dialog.
	 */
	private final class SessionDialog extends Dialog implements
			OnItemClickListener {
		View.OnClickListener close = new View.OnClickListener(){
			public void onClick(View v){
				dismiss();
			}
		};
		/**
		 * Session marker whose id selects the session row used to look up the shared location.
		 */
		Marker marker;
		public SessionDialog(Context context, Marker marker) {
			super(context);
			this.marker = marker;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			View v = getLayoutInflater().inflate(R.layout.sessionlist, null);
			v.setBackgroundColor(LO.getLo("backgroundColor"));
			String query = "";
			// When App.typeid is "10", sessions are ordered by their group's order_value first,
			// and the list is headed by group name instead of by date.
			if(App.typeid.equals("10")) {
				query = "SELECT sessions.*, sessiongroups.name AS sgname FROM sessions JOIN sessiongroups ON sessions.sessiongroupid = sessiongroups.id WHERE sessions.location = (SELECT location FROM sessions WHERE id = '" + marker.id + "') ORDER BY sessiongroups.order_value DESC, sessions.date, sessions.starttime;";
			} else {
				query = "SELECT sessions.*, sessiongroups.name AS sgname FROM sessions JOIN sessiongroups ON sessions.sessiongroupid = sessiongroups.id WHERE sessions.location = (SELECT location FROM sessions WHERE id = '" + marker.id + "') ORDER BY sessions.date, sessions.starttime;";
			}
			// Each session row carries its group name as sgname, which is used for the headings
			// below.
			List<TCObject> sessions = DB.getQueryFromDb(query);
			List<Object> listitems = new ArrayList<Object>();
			for (TCObject session : sessions) {
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");	// Formaat van sessions.date
					Date date = sdf.parse(session.get("date"));			// Parsen naar echte date
					String s = DateFormat.getLongDateFormat(App.act).format(date);
					// Headings are plain Strings added before the first session of each new group
					// or date, and the contains check keeps one heading per value. For example,
					// two sessions on the same day give one date heading followed by two rows.
					if(App.typeid.equals("10") && !listitems.contains(session.get("sgname"))) {	// Sessiegroup om te tonen voor festival
						listitems.add(session.get("sgname"));
					} else if(!App.typeid.equals("10") && !listitems.contains(s)) {				// Datum (wordt uit listitems gehaald indien al bestaat)
						listitems.add(s);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				String sub2 = "";
	
				// Collects the session's speaker names into one subtitle, separated by ", ".
				List<TCObject> speakers = DB.getQueryFromDb("SELECT name FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid WHERE speaker_session.sessionid == '"+session.get("id")+"';");		
				if (speakers.size() > 0) {
					for (TCObject speaker : speakers) {
						sub2 += speaker.get("name");
						// The separator is left out after the element equal to the last speaker,
						// so three names give "A, B, C".
						if(!speaker.equals(speakers.get(speakers.size()-1))) sub2 += ", ";
					}
				}
				
				if(sub2.equals("")) {
					sub2 = "   ";
				}
				
				String time = session.get("starttime") + " - " + session.get("endtime");
				// The row id is the session id, which onItemClick forwards to the detail screen.
				listitems.add(new TCListObject(session.get("id"),
						session.get("name"), time, sub2, null));			
			}
			ListView lv = (ListView) v.findViewById(R.id.list);
			// The adapter receives a mix of heading Strings and TCListObject rows.
			TCListObjectAdapter adapter = new TCListObjectAdapter(listitems, 0, false);
			adapter.setLayout(R.layout.cell_session_new);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(this);
			
			v.findViewById(R.id.close).setOnClickListener(close);
			
			// Setting headertext
			// A session without a location lists no sessions: the header then shows the marker's name.
			String locationname = sessions.size() > 0 ? sessions.get(0).get("location", marker.name) : marker.name;
			// Keeps only the text after the first space, so "Room 12" shows as "12". A name with
			// no space gives indexOf -1, so it starts at 0 and the whole name is kept.
			locationname = locationname == null ? "" : locationname.substring(locationname.indexOf(" ")+1, locationname.length());
			((TextView) v.findViewById(R.id.location)).setText(locationname);
			((TextView) v.findViewById(R.id.location)).setTextColor(LO.getLo("textcolor"));		// Kleur text from LaunchOptions
			
			UI.getColorOverlay(R.drawable.popupclose, LO
					.getLo("seperatorBackgroundColor"));

			// The inflated list fills the whole dialog window.
			addContentView(v, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
							LayoutParams.FILL_PARENT));

		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Object o = parent.getItemAtPosition(position);
			// Heading rows are Strings and fail this check, so tapping a heading does nothing.
			if (o.getClass() == TCListObject.class) {
				TCListObject tco = (TCListObject) o;
				Intent intent;
				if(App.typeid.equals("10")) {
					intent = new Intent(Map.this, FestivalSessionDetail.class);	
				} else {
					intent = new Intent(Map.this, SessionDetail.class);	
				}				
				
				Bundle b = new Bundle();
				// The analytics value is passed on only when this screen itself was started with
				// an analytics extra.
				if (getIntent().hasExtra("analytics"))
					b.putString("analytics", analytics);
				b.putString("id", tco.getId());
				b.putString("title", getResources().getString(R.string.detail));

				intent.putExtras(b);
				startActivity(intent);
				// The dialog is dismissed after the launch, so it is gone when the user comes back
				// to the map.
				dismiss();
			}
		}
	}

	/**
	 * True while click is handling a tap. exhibitorClick and sessionClick clear it, and mapClick
	 * clears it only after its delayed launch. The touch listener ignores taps while it is set, so
	 * nothing interrupts the one-second zoom before a child map opens.
	 */
	boolean handlingMapClick;
	/**
	 * Largest finger movement, in pixels, between down and up that still counts as a tap.
	 */
	int touchSlop;

	/**
	 * A point on the plan in decoded bitmap pixels (the database coordinate divided by scale). It
	 * has a type of "exhibitor", "map", "session" or empty for category pins, and the id of the
	 * row it stands for. img holds its view only while it is drawn.
	 */
	private class Marker {
		public ImageView img;
		/**
		 * False for category pins, so clearMarkers leaves them and only hardClearMarkers removes
		 * them.
		 */
		public boolean removeable = true;
		public String id;
		public float x, y;
		public String type, name;

		public Marker(String id, float x, float y, String type, String name) {
			super();
			this.id = id;
			this.x = x;
			this.y = y;
			this.type = type;
			this.name = name;
		}
	}

	/**
	 * Every marker that has been drawn. Cleared markers stay in the list with img set to null, and
	 * updateMarkers and the clear methods skip those.
	 */
	List<Marker> visiblemarkers = new ArrayList<Marker>();
	/**
	 * The tappable markers built by fillMarkerList. Both click and the list search look markers up
	 * here.
	 */
	List<Marker> markers = new ArrayList<Marker>();
	Bitmap markerbmp;
	Bitmap catalogbmp;
	ViewGroup markercontainer;

	/**
	 * Ratio of the map's stored height to the decoded bitmap height, set by getMap. For example, a
	 * stored height of 4000 decoded to 2000 pixels gives 2, so a stored x1 of 1200 becomes bitmap
	 * x 600.
	 */
	float scale = 1;
	Marker activemarker;
	
	ImageViewTouch floorplan;
	String mapid;
	
	private String exhiheader;
	private String mapheader;
	private String sessionheader;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.floorplan);
		super.onCreate(savedInstanceState);
		((ImageView) findViewById(R.id.searchbtn))
				.setImageDrawable(UI.getColorOverlay(R.drawable.search_small,
						LO.getLo("navigationColor")));

		new FastImageLoader();

		markercontainer = (ViewGroup) findViewById(R.id.markerscontainer);

		floorplan = (ImageViewTouch) findViewById(R.id.floorplan);

		// A launch-option marker image replaces the bundled pin when one is present; either image
		// is then fitted into 60 by 90 pixels.
		if (LO.getLoDrawable("navigationMarker") != null) {
			markerbmp = ((BitmapDrawable) LO.getLoDrawable("navigationMarker"))
					.getBitmap();
		} else {
			markerbmp = ((BitmapDrawable) getResources().getDrawable(
					R.drawable.floorplanmarker)).getBitmap();
		}
		markerbmp = resizeBitmap(markerbmp);

		catalogbmp = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.catalogmarker)).getBitmap();
		catalogbmp = resizeBitmap(catalogbmp);

		touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
		findViewById(R.id.markername).setOnClickListener(this);
		TCObject map;
		// With no map rows, the nomap view is shown and nothing else is set up.
		if (DB.getSize("map") == 0) {
			UI.show(R.id.nomap);
		} else {
			// A single map is always used as it is, and the extras are ignored.
			if (DB.getSize("map") == 1) {
				map = DB.getFirstObject("map");

			} else {
				// With several maps, the row is chosen where the column named by extra "type"
				// (default parentid) equals extra "id" (default "0"). With no extras this opens
				// the map whose parentid is 0; mapClick reopens this activity with type "id".
				String type = "parentid";
				String tableid = "0";

				Intent in = getIntent();
				// The type value is joined into the query as a column name, so only
				// identifier-shaped values are taken, and "eventid" is excluded because it has its
				// own extra.
				if (in.hasExtra("type")&&!in.getStringExtra("type").equals("eventid")
						&& in.getStringExtra("type").matches("[A-Za-z_][A-Za-z0-9_]*")) {
					type = in.getStringExtra("type");
				}
				if (in.hasExtra("id")&&!"eventid".equals(in.getStringExtra("type"))) {
					tableid = in.getStringExtra("id");
				}

				// With an eventid extra, its escaped value is put in front of the type column as
				// an extra condition, so only maps of that event match.
				if (getIntent().hasExtra("eventid"))
					map = DB.getObject("map",
							"eventid == '"
									+ escapeSqlLiteral(getIntent().getStringExtra("eventid"))
									+ "' AND " + type, tableid);
				else
					map = DB.getObject("map", type, tableid);
			}
			if (map == null) {
				UI.show(R.id.nomap);
			} else {

				if (map.has("title"))
					UI.setTitle(map.get("title"));
				// mapid scopes the marker and search queries to this map and defaults to "0".
				mapid = map.get("id", "0");
				floorplan.setFitToScreen(true);
				floorplan.setDoubleTapEnabled(false);
				floorplan.setOnMatrixChangedListener(this);
				// Returns null when the image file can't be decoded, which shows nomap instead of
				// the plan.
				Bitmap bmp = getMap(map);
				if (bmp == null)
					UI.show(R.id.nomap);
				else {

					search = new SearchBar(this);
					search.setBackgroundColor(Color.parseColor("#ffffff"));
					search.setVisibility(View.GONE);
					// Touching the search field while the list is hidden opens the list after 150
					// ms. Returning false lets the field still take focus and the keyboard.
					search.getSearch().setOnTouchListener(new OnTouchListener() {
						
						@Override
						public boolean onTouch(final View v, MotionEvent event) {
							if(Map.this.getListView().getVisibility()!=View.VISIBLE)
								v.postDelayed(new Runnable() {
									
									@Override
									public void run() {
										showList();
										
									}
								}, 150);
										
							return false;
						}
					});
					((ViewGroup) findViewById(R.id.searchcontainer)).addView(search,0);
					// Must run after getMap, because the marker coordinates are divided by the
					// scale that getMap set.
					fillMarkerList();
					floorplan.setImageBitmap(bmp);
					
					// Instellen backgroundkleur
					int color = bmp.getPixel(0, 0);
					// The top-left pixel colour fills the area around the plan when it doesn't
					// cover the view.
					floorplan.setBackgroundColor(color);
					
					floorplan.setOnTouchListener(touchlistener);
					// Posted so it runs after the view has been laid out, when the image matrix
					// has values.
					floorplan.post(new Runnable() {

						public void run() {
							if (getIntent().hasExtra("y")
									&& getIntent().hasExtra("x")) {
								// Turns database coordinates from the extras into screen
								// coordinates: divide by scale, multiply by zoom, then add
								// translation. For example, x 1200 with scale 2, zoom 0.5 and
								// transX 10 gives 310, which click then maps back to bitmap x 600.
								float scale = getValue(Matrix.MSCALE_X);
								float x = Float.valueOf(getIntent()
										.getStringExtra("x"));
								x *= scale;
								x /= Map.this.scale;
								x += getValue(Matrix.MTRANS_X);
								float y = Float.valueOf(getIntent()
										.getStringExtra("y"));
								y *= scale;
								y /= Map.this.scale;
								y += getValue(Matrix.MTRANS_Y);
								click(x, y);

							}
							// A parentid or groupitemsid extra also shows that group's catalog
							// pins.
							if (getIntent().hasExtra("parentid")
									|| getIntent().hasExtra("groupitemsid")) {
								showCategories();
							}
						}

					});

				}
			}

		}

	}

	OnTouchListener touchlistener = new OnTouchListener() {
		// Touch down start location
		float x;
		float y;

		public boolean onTouch(View v, MotionEvent event) {

			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				// Get start location of touch
				x = event.getX();
				y = event.getY();
			}
			if (action == MotionEvent.ACTION_CANCEL	|| action == MotionEvent.ACTION_UP) {
				// action detected is touch up or cancel
				float newx = event.getX();
				float newy = event.getY();

				// Straight-line movement in pixels. A down at (100,100) and an up at (103,104)
				// give 5, which counts as a tap when touchSlop is at least 5.
				int distance = (int) FloatMath.sqrt((newx - x) * (newx - x)
						+ (newy - y) * (newy - y));
				// Verify if movement doesn't exceed the touchslop
				if (distance <= touchSlop) {

						if(!handlingMapClick)
						click(newx, newy);

				}
			}

			// Returning false lets the ImageViewTouch still receive every event for panning and
			// zooming.
			return false;
		}
	};

	@SuppressWarnings("deprecation")
	private void showList() {
		search.setVisibility(View.VISIBLE);
		int titleheight = (int)Converter.convertDpToPixel(60, Map.this);
		Animation titleAnimation = new TranslateAnimation(0, 0, 0, -titleheight);
		titleAnimation.setDuration(200);
		titleAnimation.setFillAfter(true);
		titleAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.title).setVisibility(View.GONE);
			}
		});
		findViewById(R.id.title).startAnimation(titleAnimation);
		
		Animation searchAnimation = new TranslateAnimation(0, 0, 0, -titleheight);
		searchAnimation.setDuration(200);
		titleAnimation.setFillAfter(true);
		findViewById(R.id.searchcontainer).startAnimation(searchAnimation);
		
		AlphaAnimation listAnimation = new AlphaAnimation(0,1);
		listAnimation.setDuration(200);
		
		// The list is made visible before its animation starts, so the fade-in can be seen.
		getListView().setVisibility(View.VISIBLE);
		
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(searchAnimation);
		set.addAnimation(listAnimation);
		getListView().startAnimation(set);
	}

	@SuppressWarnings("deprecation")
	private void hideList() {
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(findViewById(R.id.title).getWindowToken(), 0);
			
			int titleheight = (int)Converter.convertDpToPixel(60, Map.this);
			
			Animation titleanim = new TranslateAnimation(0, 0, -titleheight,0);
			titleanim.setDuration(200);
			findViewById(R.id.title).startAnimation(titleanim);
			findViewById(R.id.title).setVisibility(View.VISIBLE);
			
			Animation animation = new TranslateAnimation(0, 0, -titleheight,0);
			animation.setDuration(200);
			findViewById(R.id.searchcontainer).startAnimation(animation);
			
			AlphaAnimation listanimation = new AlphaAnimation(1,0);
			listanimation.setDuration(200);
			listanimation.setAnimationListener(new AnimationListener() {
 				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					getListView().setVisibility(View.GONE);
					search.setVisibility(View.GONE);
				}
			});
			
			AnimationSet set = new AnimationSet(true);
			set.addAnimation(animation);
			set.addAnimation(listanimation);
			getListView().startAnimation(set);
			
			// The same slide-and-fade set also runs on the search bar.
			search.startAnimation(set);
	}

	/**
	 * Chooses inSampleSize from the stored size. A landscape image compares its height with the
	 * screen height minus 60 dp; otherwise its width is compared with the screen width. For
	 * example, a height of 2000 against 1190 available gives round(1.68) = 2.
	 */
	private Bitmap getMap(TCObject map) {
		int sampleSize = 1;
		float imgwidth = Math.round(Float.parseFloat(map.get("width")));
		float imgheight = Math.round(Float.parseFloat(map.get("height")));

		if (imgheight < imgwidth) {
			int windowheight = getWindowManager().getDefaultDisplay()
					.getHeight();
			windowheight -= Converter.convertDpToPixel(60, this);
			if (imgheight > windowheight)
				sampleSize = Math.round(imgheight / windowheight);
		} else {
			int windowwidth = getWindowManager().getDefaultDisplay().getWidth();
			if (imgwidth > windowwidth)
				sampleSize = Math.round(imgwidth / windowwidth);
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;

		// Asks for a collection before the large decode.
		System.gc();
		FastImageLoader fil = new FastImageLoader();
		Bitmap mapbmp = BitmapFactory.decodeFile(
				fil.getPath(map.get("imageurl")), options);
		if (mapbmp == null)
			return null;
		// A stored height of 0 would give 0, so scale falls back to 1.
		scale = imgheight / mapbmp.getHeight();
		if (scale == 0)
			scale = 1;

		return mapbmp;
	}

	SearchBar search;

	private void showCategories() {
		showCategories(null);
	}

	/**
	 * Removes every drawn pin, including earlier category pins, then draws catalog pins for this
	 * map's exhibitors in the group. A null id falls back to the parentid or groupitemsid extra.
	 */
	private void showCategories(String id) {
		hardClearMarkers();
		List<TCObject> retlist = new ArrayList<TCObject>();
		
		if(getIntent().hasExtra("parentid") && id==null){						
			id = getIntent().getStringExtra("parentid");
			}else if(getIntent().hasExtra("groupitemsid") && id==null)
			id = getIntent().getStringExtra("groupitemsid");
		String query = "SELECT * FROM groupitems INNER JOIN exhibitors ON exhibitors.id == groupitems.itemid WHERE exhibitors.mapid == '" + escapeSqlLiteral(mapid) + "' AND groupid == '" + escapeSqlLiteral(id) + "'";
		List<TCObject> temp = DB.getQueryFromDb(query);
		for (TCObject t : temp) {
			float x = Math.round(Float.parseFloat(t.get("x1", "0")));
			x /= scale;
			float y = Math.round(Float.parseFloat(t.get("y1", "0")));
			y /= scale;
			
			// These pins have an empty id and type and are not added to markers, so click never
			// selects them.
			Marker m = new Marker("", x, y, "", "");
			m.removeable = false;
			drawMarker(m,true);
		}
			
		floorplan.scrollBy(0, 0, 1);
		floorplan.invalidate();
	}

	/**
	 * Doubles single quotes for use inside a quoted SQL literal, so O'Neil becomes O''Neil; null
	 * is returned as null.
	 */
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Scales the bitmap to fit a 60 by 90 box, keeping its aspect ratio. For example, 120 by 240
	 * has aspect 0.5, below 0.667, so it is scaled by 90/240 to 45 by 90.
	 */
	private Bitmap resizeBitmap(Bitmap bmp) {

		int imageWidth = bmp.getWidth();
		int imageHeight = bmp.getHeight();

		double imageAspect = (double) imageWidth / imageHeight;
		double canvasAspect = (double) 60 / 90;

		double scaleFactor;
		if (imageAspect < canvasAspect) {
			scaleFactor = (double) 90 / imageHeight;
		} else {
			scaleFactor = (double) 60 / imageWidth;
		}

		float scaleWidth = (float) scaleFactor * imageWidth;
		float scaleheight = (float) scaleFactor * imageHeight;

		return Bitmap.createScaledBitmap(bmp, (int) scaleWidth,
				(int) scaleheight, true);

	}

	/**
	 * Builds markers from exhibitors (x1/y1), child maps (x/y) and sessions (xpos/ypos). With only
	 * one map, every row is used instead of the rows of this mapid, and rows with either
	 * coordinate at 0 are skipped.
	 */
	private void fillMarkerList() {
		List<TCObject> list;

		if (DB.getSize("map") == 1) {
			list = DB.getListFromDb("exhibitors");
		} else {
			list = DB.getListFromDb("exhibitors", "mapid", mapid);
		}

		for (TCObject tco : list) {
			float x = Math.round(Float.parseFloat(tco.get("x1", "0")));
			x /= scale;
			float y = Math.round(Float.parseFloat(tco.get("y1", "0")));
			y /= scale;
			if (x != 0 && y != 0) {
				markers.add(new Marker(tco.get("id"), x, y, "exhibitor", tco
						.get("name")));
			}
		}
		if (DB.getSize("map") == 1)
			list = DB.getListFromDb("map");
		else
			list = DB.getListFromDb("map", "parentId", mapid);

		for (TCObject tco : list) {
			float x = Math.round(Float.parseFloat(tco.get("x", "0")));
			x /= scale;
			float y = Math.round(Float.parseFloat(tco.get("y", "0")));
			y /= scale;
			if (x != 0 && y != 0)
				markers.add(new Marker(tco.get("id"), x, y, "map", tco
						.get("title")));
		}

		if (DB.getSize("map") == 1) {
			list = DB.getListFromDb("sessions");
		} else {
			list = DB.getListFromDb("sessions", "mapid", mapid);
		}

		for (TCObject tco : list) {
			float x = Math.round(Float.parseFloat(tco.get("xpos", "0")));
			x /= scale;
			float y = Math.round(Float.parseFloat(tco.get("ypos", "0")));
			y /= scale;
			if (x != 0 && y != 0)
				markers.add(new Marker(tco.get("id"), x, y, "session",
						(tco.has("title") ? tco.get("title") : null)));
		}

		// Every search row id carries a type prefix such as "map:12". The heading loop and
		// onListItemClick split on ':' to recover the type and the id, and groups are limited to
		// those holding exhibitors on this map.
		String query = String
				.format("SELECT * FROM (SELECT 'map:' || id AS id, title AS name FROM map WHERE parentid == '%1$s' ORDER BY title COLLATE NOCASE) "
						+ "UNION SELECT * FROM (SELECT 'exhibitor:' || id, name AS name FROM exhibitors WHERE mapid == '%1$s' ORDER BY name COLLATE NOCASE) "
						+ "UNION SELECT * FROM (SELECT 'session:' || id, name AS name FROM sessions WHERE mapid == '%1$s' ORDER BY name COLLATE NOCASE) "
						+ "UNION SELECT * FROM (SELECT 'group:' || id AS id, name AS name FROM groups WHERE id IN (SELECT DISTINCT groupid FROM groupitems WHERE itemtable == 'exhibitor' AND itemid IN (SELECT id FROM exhibitors WHERE mapid == '%1$s' ))"
						+ "ORDER BY name COLLATE NOCASE)", mapid);

		List<Object> listitems = TCDBHelper.getTCListFromDb(query,
				new TCListHelperObject("name", null, null), false);
		List<Object> listheader = new ArrayList<Object>();

		// Each type's heading String is inserted once, ahead of the first item of that type found
		// in the result.
		for (Object listitem : listitems) {
			if (listitem instanceof TCListObject) {
				String type = ((TCListObject) listitem).getId().split(":")[0];
				if (!listheader.contains(getType(type)))
					listheader.add(getType(type));
			}
			listheader.add(listitem);
		}

		// The search button appears only when there is something to search.
		if (listitems.size() > 0)
			UI.show(R.id.searchbtn);

		// The activity's list shows the headings and search rows, and it stays hidden until
		// showList runs.
		setListAdapter(new TCListObjectAdapter(listheader, 0, false));
	}

	/**
	 * Heading text is the title of the first launcher of module type 2, 5 or 10, read once and
	 * then cached in its field; any other type, such as group, uses the categorieen string.
	 */
	private String getType(String type) {
		if (type.equals("exhibitor")) {
			if (exhiheader == null)
				exhiheader = DB.getFirstObject("launchers", "moduletypeid",
						"2").get("title");
			return exhiheader;
		} else if (type.equals("map")) {
			if (mapheader == null)
				mapheader = DB.getFirstObject("launchers", "moduletypeid", "5")
						.get("title");
			return mapheader;
		} else if(type.equals("session")){
			if(sessionheader==null)
				sessionheader = DB.getFirstObject("launchers", "moduletypeid", "10")
				.get("title");
			return sessionheader;
		}
		else {
			return getString(R.string.categorieen);
		}
	}

	/**
	 * While the search list is open, back closes the list instead of leaving the screen.
	 */
	public void onBackPressed() {
		if (getListView().getVisibility() == View.VISIBLE) {
			hideList();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long itemid) {
		Object o = l.getItemAtPosition(position);
		if (o instanceof TCListObject) {
			String id = ((TCListObject) o).getId();
			String type = id.split(":")[0];
			id = id.split(":")[1];
			
			if (!type.equals("group")) {
				for (Marker marker : markers) {
					if (marker.id.equals(id) && marker.type.equals(type)) {
						if (marker.type.equals("map")) {
							mapClick(marker);
						} else if (marker.type.equals("session")) {
							sessionClick(marker);
						} else if (marker.type.equals("exhibitor")) {
							exhibitorClick(marker);
						}
						break;
					}
				}
			} else {
				showCategories(id);
			}

			hideList();
		}
	}

	/**
	 * Inverts the matrix to get bitmap pixels: (x - transX) / zoom, so 310 with transX 10 and zoom
	 * 0.5 gives 600. It then picks the marker at the smallest integer Euclidean distance, keeping
	 * the earlier marker on a tie, and handles it however far away it is.
	 */
	public void click(float x, float y) {
		handlingMapClick = true;
		
		if (markers.size() == 0)
			return;
		float scale = getValue(Matrix.MSCALE_X);
		float transX = getValue(Matrix.MTRANS_X);
		float transY = getValue(Matrix.MTRANS_Y);
		
		Marker closest = null;
				
		Point clicked = new Point((int)((x-transX)/scale), (int)((y-transY)/scale));
		float distance = Float.MAX_VALUE;
		
		for (Marker marker : markers) {
			Point cur = new Point((int)marker.x,(int)marker.y);
			
			if (closest == null) {
				closest = marker;
				distance = distance(clicked, cur);
			} else {
				Float dis = distance(clicked, cur);
				if (dis < distance) {
					closest = marker;
					distance = dis;
				}
			}
		}
		
		if (closest.type.equals("map")) {
			mapClick(closest);
		} else if (closest.type.equals("session")) {
			sessionClick(closest);
		} else if (closest.type.equals("exhibitor")) {
			exhibitorClick(closest);
		}
	}

	/**
	 * Zooms to the maximum around the marker over 1000 ms. After 1000 ms it opens a new Map with
	 * type "id" and the marker id, so onCreate loads that child map.
	 */
	public void mapClick(final Marker marker) {
		
		float scale = getValue(Matrix.MSCALE_X);
		float transX = getValue(Matrix.MTRANS_X);
		float transY = getValue(Matrix.MTRANS_Y);
		floorplan.zoomTo(floorplan.getMaxZoom(), marker.x * scale + transX, marker.y * scale + transY,1000);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			public void run() {
				Intent intent = new Intent(Map.this, Map.class);
				if (marker.name != null)
					intent.putExtra("title", marker.name);
				intent.putExtra("id", marker.id);
				intent.putExtra("type", "id");
				startActivity(intent);
				handlingMapClick = false;
			}

		}, 1000);

	}

	/**
	 * Keeps only this marker's pin besides category pins, centres it and shows its name label.
	 * activemarker lets a tap on the label open the exhibitor detail.
	 */
	public void exhibitorClick(final Marker marker) {
		handlingMapClick = false;
		clearMarkers();
		drawMarker(marker);
		centerMarker(marker);
		showLabel(marker.name);
		activemarker = marker;

	}

	/**
	 * Shows this marker's pin, centres it, hides the name label and opens the list of sessions at
	 * its location.
	 */
	public void sessionClick(final Marker marker) {
		handlingMapClick = false;
		clearMarkers();
		drawMarker(marker);
		centerMarker(marker);
		new SessionDialog(this, marker).show();	
		hideLabel();
	}

	public void drawMarker(Marker m) {
		drawMarker(m, false);
	}

	/**
	 * Scrolls by the difference between the marker's screen position and the window centre. On a
	 * 720-pixel-wide window, marker x 600 at zoom 0.5 with transX 10 sits at 310, so it scrolls by
	 * 360 - 310 = 50.
	 */
	public void centerMarker(Marker m) {
		float scale = getValue(Matrix.MSCALE_X);
		float transX = getValue(Matrix.MTRANS_X);
		float transY = getValue(Matrix.MTRANS_Y);
		int windowheight = getWindowManager().getDefaultDisplay()
				.getHeight();
		int windowwidth = getWindowManager().getDefaultDisplay()
				.getWidth();
		

		float x = -(m.x * scale) + (windowwidth /2) - transX;
		float y = -(m.y * scale) + (windowheight /2) - transY;
		floorplan.scrollBy(x, y, 1000);
		floorplan.invalidate();
	}

	/**
	 * The margins place the bitmap's bottom centre on the point, so the pin's tip marks it. A 60
	 * by 90 pin for screen point (310,400) gets margins (280,310).
	 */
	public void drawMarker(Marker m, boolean catalog) {

		m.img = new ImageView(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		Bitmap active;
		if (!catalog)
			active = markerbmp;
		else
			active = catalogbmp;

		m.img.setImageBitmap(active);
		m.img.setScaleType(ScaleType.MATRIX);

		float scale = getValue(Matrix.MSCALE_X);
		float transX = getValue(Matrix.MTRANS_X);
		float transY = getValue(Matrix.MTRANS_Y);
		float x = m.x * scale + transX - active.getWidth() / 2;
		float y = m.y * scale + transY - active.getHeight();
		
		lp.setMargins((int) x, (int) y, 0, 0);
		m.img.setLayoutParams(lp);
		visiblemarkers.add(m);
		markercontainer.addView(m.img);
	}

	/**
	 * Removes only pins marked removeable, so category pins survive an exhibitor or session
	 * selection.
	 */
	public void clearMarkers() {
		for (Marker m : visiblemarkers) {
			if (m.img != null && m.removeable) {

				markercontainer.removeView(m.img);
				m.img = null;

			}
		}

	}

	/**
	 * Removes every drawn pin, including category pins.
	 */
	public void hardClearMarkers() {
		for (Marker m : visiblemarkers) {
			if (m.img != null) {

				markercontainer.removeView(m.img);
				m.img = null;

			}
		}

	}

	/**
	 * Adds " >" to the text and slides the label in only when it was gone; a label already shown
	 * only changes its text.
	 */
	public void showLabel(String text) {
		final TextView name = (TextView) findViewById(R.id.markername);
		name.setText(text + " >");

		if (name.getVisibility() == View.GONE) {
			TranslateAnimation slide = new TranslateAnimation(0, 0, -120, 0);
			slide.setDuration(500);
			name.setVisibility(View.VISIBLE);
			name.setAnimation(slide);
		}

	}

	/**
	 * Slides the label up 200 px over 750 ms and holds that position, then a handler sets it to
	 * gone once the same 750 ms have passed.
	 */
	public void hideLabel() {
		final TextView name = (TextView) findViewById(R.id.markername);
		if (name.getVisibility() == View.VISIBLE) {
			TranslateAnimation slide = new TranslateAnimation(0, 0, 0, -200);
			slide.setFillAfter(true);
			slide.setDuration(750);
			name.setAnimation(slide);

			Handler h = new Handler();
			h.postDelayed(new Runnable() {

				public void run() {
					name.setVisibility(View.GONE);

				}

			}, 750);
		}
	}

	/**
	 * Runs on every matrix change and moves each drawn pin with the same bottom-centre rule as
	 * drawMarker, using the view's measured size.
	 */
	public void updateMarkers() {
		float scale = getValue(Matrix.MSCALE_X);
		float transX = getValue(Matrix.MTRANS_X);
		float transY = getValue(Matrix.MTRANS_Y);
		for (Marker m : visiblemarkers) {
			if (m.img != null) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) m.img
						.getLayoutParams();

				float x = m.x * scale + transX - m.img.getWidth() / 2;
				float y = m.y * scale + transY - m.img.getHeight();

				lp.setMargins((int) x, (int) y, 0, 0);
				m.img.setLayoutParams(lp);
			}
		}
	}

	/**
	 * Euclidean distance between two integer points.
	 */
	public Float distance(Point one, Point two) {
		int x = one.x - two.x;
		int y = one.y - two.y;
		return FloatMath.sqrt((x * x) + (y * y));
	}

	/**
	 * Reads one entry of the last reported matrix, such as Matrix.MSCALE_X, into a new array on
	 * each call.
	 */
	protected float getValue(int whichValue) {

		float[] mMatrixValues = new float[9];
		matrix.getValues(mMatrixValues);
		return mMatrixValues[whichValue];
	}

	/**
	 * Last matrix reported by the floor plan view; it stays null until the first onMatrixChanged.
	 */
	Matrix matrix;

	/**
	 * Keeps the view's matrix for getValue and moves the drawn pins to follow the pan or zoom.
	 */
	public void onMatrixChanged(Matrix matrix) {
		this.matrix = matrix;
		updateMarkers();
	}

	/**
	 * Bound to the name label in onCreate; it opens the exhibitor detail only when the active
	 * marker is an exhibitor.
	 */
	@Override
	public void onClick(View v) {
		if (activemarker != null && activemarker.type.equals("exhibitor")) {
			Intent intent = new Intent(this, ExhibitorDetail.class);
			intent.putExtra("title", getString(R.string.detail));
			intent.putExtra("id", activemarker.id);
			startActivity(intent);
		}
	}
	
	/**
	 * Its public method-with-View signature fits an XML onClick attribute, and it opens the search
	 * list.
	 */
	public void search(View v){
		showList();
	}

}
