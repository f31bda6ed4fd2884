/*
 * Reuses VenueList's whole screen as one tab and adds an events tab beside it. onCreate lets
 * VenueList build its content, then detaches that view. It rebuilds the screen as a vertical box
 * holding the venues view, a ListView of event sections and a bar of two tab buttons, and showTab
 * switches which of the two views is visible. Tapping an event runs LoadEventTask, which downloads
 * the event and its map images before openEvent chooses the screen to start. path holds the
 * analytics prefix used by the tab logs and by the opened event.
 */
package com.melvovio.app.modules;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.TCLauncherListV2;
import com.melvovio.app.TCLauncherV2;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The venues of the app (VenueList's screen: list, map, search, sorting) in a first tab and its
 * events (now, permanent, future, past, as in EventList) in a second one. Both tabs are views of
 * this one screen, shown one at a time above a bar of two tab buttons, so dialogs and the map work
 * as in VenueList.
 */
public class VenuesEventsTabs extends VenueList {

	/** VenueList's distance refresh handler casts its list adapter to this type. */
	public static class VenueAdapter extends VenueAppTabs.VenueAdapter {
		public VenueAdapter(List<Object> list, ListView listView, int defaultImage) {
			super(list, listView, defaultImage);
		}
	}

	/**
	 * VenueList's original content view, moved into this screen's box in onCreate.
	 */
	View venues;
	ListView eventlist;
	TextView venuestab, eventstab;
	/**
	 * Holds section headers (Strings) and events (TCListObjects) in display order. It is filled by
	 * addSection, called only from eventList during onCreate.
	 */
	List<Object> events = new ArrayList<Object>();
	// VenueList keeps its own analytics path private.
	String path = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// VenueList's screen, in layout venuetabs, becomes the venues tab.
		super.onCreate(savedInstanceState);

		if (getIntent().hasExtra("analytics"))
			path = getIntent().getStringExtra("analytics");

		// The activity's content frame. Its first child is the view VenueList set as its content.
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		venues = content.getChildAt(0);
		// Detached before being added to box, because a view cannot have two parents.
		content.removeView(venues);
		eventlist = eventList();

		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		// Both views get height 0 and weight 1. With one of them GONE, the visible one takes all
		// the space above the bar.
		box.addView(venues, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
		box.addView(eventlist, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));

		LinearLayout bar = new LinearLayout(this);
		venuestab = addTab(bar, R.string.venuetab1, false);
		eventstab = addTab(bar, R.string.venuetab2, true);
		box.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// The box replaces the frame's children. The venues view keeps its listeners because it is
		// the same object VenueList set up.
		setContentView(box);
		// Starts on the venues tab. The tab analytics log runs only on taps, not here.
		showTab(false);
	}

	private TextView addTab(LinearLayout bar, int text, final boolean events) {
		TextView tab = new TextView(this);
		tab.setText(text);
		tab.setGravity(Gravity.CENTER);
		// 12dp converted to pixels for this screen's density.
		int padding = (int) Converter.convertDpToPixel(12, this);
		tab.setPadding(padding, padding, padding, padding);
		tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTab(events);
				TCAnalytics.log(VenuesEventsTabs.this, "/App/3213" + path + (events ? "/events" : "/venues") + "/list", "1");
			}
		});
		bar.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return tab;
	}

	/** Shows the venues or the events and highlights that tab's button. */
	public void showTab(boolean events) {
		venues.setVisibility(events ? View.GONE : View.VISIBLE);
		eventlist.setVisibility(events ? View.VISIBLE : View.GONE);

		// Example: showTab(true) gives eventstab the highlight colours and venuestab the normal
		// ones.
		TextView on = events ? eventstab : venuestab, off = events ? venuestab : eventstab;
		on.setBackgroundColor(LO.getLo("topTabBackgroundcolorHigh"));
		on.setTextColor(LO.getLo("topTabTextColorHigh"));
		off.setBackgroundColor(LO.getLo("topTabBackgroundcolor"));
		off.setTextColor(LO.getLo("topTabTextColor"));
	}

	/** The app's events in sections, as EventList shows them; a displaytype with "-past" leaves out past events. */
	private ListView eventList() {
		// yyyy-MM-dd strings sort as text in date order, which the comparisons in the section
		// queries depend on.
		String dnow = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String where = " AND appid == 3213";

		// dnow is passed twice, once for each ?. Events carrying the permanent marker date are
		// left out here and get their own section below.
		addSection(R.string.eventsnow, "datefrom <= ? AND dateto >= ? AND datefrom != '1970-01-01'" + where + " ORDER BY order_value +0 DESC, datefrom ASC, dateto ASC", null, dnow, dnow);
		// sub is the "permanent" label, so these rows show it instead of a date range.
		addSection(R.string.permanentevents, "datefrom == '1970-01-01'" + where + " ORDER BY order_value +0 DESC", getString(R.string.permanent));
		addSection(R.string.futurevents, "datefrom > ?" + where + " ORDER BY order_value +0 DESC, datefrom ASC", null, dnow);
		String displaytype = getIntent().getStringExtra("displaytype");
		// A missing displaytype counts as wanting past events.
		if (displaytype == null || !displaytype.contains("-past"))
			addSection(R.string.pastevents, "dateto < ? AND datefrom != '1970-01-01'" + where + " ORDER BY order_value +0 DESC, datefrom DESC, dateto DESC", null, dnow);

		ListView list = new ListView(this);
		// Created after all sections have been added, so the adapter receives the complete list.
		list.setAdapter(new TCListObject.TCListObjectAdapter(events, R.drawable.l_def_events, false));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object o = parent.getAdapter().getItem(position);
				// Section headers are Strings and do nothing.
				if (o instanceof TCListObject)
					new LoadEventTask().execute(((TCListObject) o).getId());
			}
		});
		return list;
	}

	/** A header and the events of the query; nothing when there are none. sub replaces the dates. */
	private void addSection(int header, String query, String sub, String... args) {
		List<TCObject> rows = DB.getQueryFromDb("select * from events where " + query, args);
		// An empty section adds no header, so there are no orphan headers.
		if (rows.size() == 0)
			return;

		events.add(getString(header));
		for (TCObject tco : rows)
			events.add(new TCListObject(tco.get("id"), tco.get("name"),
					sub != null ? sub : Converter.datesToString(tco.get("datefrom"), tco.get("dateto")),
					"", "", tco.get("eventlogo", ""), R.drawable.l_def_events));
	}

	/** Downloads the event (getEvent) and its map images, then opens it. */
	private class LoadEventTask extends AsyncTask<String, Void, String> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			// Cancelable: a cancelled dialog does not open the event.
			dialog = ProgressDialog.show(App.act, DB.getObject("app", "id", "3213").get("name"), getString(R.string.loading), false, true);
		}

		@Override
		protected String doInBackground(String... ids) {
			// Only the first id is used; the click handler always passes exactly one.
			String eventid = ids[0];
			List<NameValuePair> postparams = new ArrayList<NameValuePair>();
			postparams.add(new BasicNameValuePair("appid", "3213"));
			postparams.add(new BasicNameValuePair("eventid", eventid));
			postparams.add(new BasicNameValuePair("bundleid", getPackageName()));
			postparams.add(new BasicNameValuePair("lang", User.getLanguage(VenuesEventsTabs.this)));
			// The request's answer goes straight to DB.jsonToDB, with the eventid condition as its
			// second argument, before any map images are fetched.
			DB.jsonToDB(Internet.request("getEvent", postparams, VenuesEventsTabs.this), "eventid == " + eventid);

			FastImageLoader fil = new FastImageLoader();
			// All four image columns of every map row for the event go to downloadIfNotExists.
			for (TCObject map : DB.getListFromDb("map", "eventid", eventid)) {
				fil.downloadIfNotExists(map.get("image1"));
				fil.downloadIfNotExists(map.get("image2"));
				fil.downloadIfNotExists(map.get("image3"));
				fil.downloadIfNotExists(map.get("image4"));
			}
			// The id is passed on so onPostExecute can open that same event.
			return eventid;
		}

		@Override
		protected void onPostExecute(String eventid) {
			// A cancelled dialog is no longer showing, so nothing opens, although the downloaded
			// data stays in place.
			if (dialog.isShowing()) {
				dialog.dismiss();
				openEvent(eventid);
			}
		}
	}

	/** As EventList: the event's launcher screen when it has several launchers, else its one launcher. */
	private void openEvent(String eventid) {
		Intent i;
		// More than one launcher opens a launcher screen. An app launcherview of "list" picks
		// TCLauncherListV2; any other value picks TCLauncherV2.
		if (DB.getSize("launchers", "eventid", eventid) > 1) {
			if (DB.getFirstObject("app", "id", "3213").equals("launcherview", "list"))
				i = new Intent(this, TCLauncherListV2.class);
			else
				i = new Intent(this, TCLauncherV2.class);
			i.putExtra("eventid", eventid);
		} else {
			TCObject tco = DB.getFirstObject("launchers", "eventid", eventid);
			i = LauncherUtil.getIntent(tco);
			// no launcher: nothing opens
			if (i == null)
				return;
			i.putExtra("eventid", eventid);
			i.putExtra("title", tco.get("title"));
		}
		// Appends this event to the analytics path, so the opened screens log under it.
		i.putExtra("analytics", path + "/event/" + eventid);
		startActivity(i);
	}
}
