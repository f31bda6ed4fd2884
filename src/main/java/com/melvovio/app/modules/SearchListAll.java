/*
 * Builds a sectioned list in the background. LoadTask reads the "tables" extra, and for each table
 * name, in that order, addTable queries the table, wraps each record with row and adds a header
 * only if the table had rows. When the task ends, the search bar and the adapter are attached on
 * the main thread. A tap splits the row id back into table and id, and the table name picks the
 * detail screen and its extras; the analytics extra is passed on when this screen received one.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.melvovio.app.TCListActivity;
import com.melvovio.app.restoflavor.modules.Catalog;
import com.melvovio.app.restoflavor.modules.CatalogDetail;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.views.SearchBar;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * One searchable list over the tables named in the "tables" extra (attendees, exhibitors,
 * sessions, speakers, sponsors, events, catalog, venues, groups, news), a section per table.
 * Row ids are typed ("table%id"); a tap opens the row's detail screen.
 */
public class SearchListAll extends TCListActivity {

	/**
	 * Filled only by addTable on the background thread and handed to the adapter after the task
	 * ends, so the list never sees it half built.
	 */
	List<Object> listitems = new ArrayList<Object>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.listview);
		super.onCreate(savedInstanceState);

		if (getIntent().hasExtra("analytics"))
			analytics = getIntent().getStringExtra("analytics");

		new LoadTask().execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		TCAnalytics.log(this, "/App/3213" + analytics + "/search/list", "1");
	}

	private class LoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			loading.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Without a "tables" extra nothing is added, and the list shows only the search bar.
			String[] tables = getIntent().getStringArrayExtra("tables");
			if (tables != null)
				for (String table : tables)
					addTable(table);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (loading.isShowing())
				loading.dismiss();
			// The search bar is a list header: it filters the adapter below.
			getListView().addHeaderView(new SearchBar(SearchListAll.this));
			setListAdapter(new TCListObject.TCListObjectAdapter(listitems, 0));
		}
	}

	/** Adds the table's section: its header and one row per record, sorted by name. */
	private void addTable(String table) {
		List<Object> rows = new ArrayList<Object>();
		if (table.equals("attendees")) {
			// Attendees sort by surname, then first name, ignoring case, but are shown as
			// "firstname name".
			for (TCObject tco : DB.getListFromDb(table, null, "", "name COLLATE NOCASE, firstname COLLATE NOCASE"))
				rows.add(row(table, tco, tco.get("firstname", "") + " " + tco.get("name", ""), tco.get("company"), "imageurl"));
		} else if (table.equals("exhibitors")) {
			for (TCObject tco : DB.getListFromDb(table, null, "", "name COLLATE NOCASE"))
				rows.add(row(table, tco, tco.get("name"), tco.has("booth") ? getString(R.string.location) + " " + tco.get("booth") : null, "imageurl"));
		} else if (table.equals("sessions")) {
			// Sessions sort by date, then by start time as stored, then by name.
			for (TCObject tco : DB.getListFromDb(table, null, "", "date, starttime, name COLLATE NOCASE"))
				rows.add(row(table, tco, tco.get("name"), join(tco.get("date"), tco.get("starttime"), tco.get("location")), "imagethumb"));
		} else if (table.equals("speakers")) {
			for (TCObject tco : DB.getListFromDb(table, null, "", "name COLLATE NOCASE"))
				rows.add(row(table, tco, tco.get("name"), tco.get("company"), "imagethumb"));
		} else if (table.equals("sponsors")) {
			for (TCObject tco : DB.getListFromDb(table, null, "", "name COLLATE NOCASE"))
				rows.add(row(table, tco, tco.get("name"), null, "imagethumb"));
		} else if (table.equals("events")) {
			// Events sort by start date; the subtitle is the date range, and the image falls back
			// from thumblogo to eventlogo.
			for (TCObject tco : DB.getListFromDb(table, null, "", "datefrom, name COLLATE NOCASE"))
				rows.add(row(table, tco, tco.get("name"), Converter.datesToString(tco.get("datefrom"), tco.get("dateto")), tco.has("thumblogo") ? "thumblogo" : "eventlogo"));
		} else if (table.equals("catalog")) {
			for (TCObject tco : DB.getListFromDb(table, null, "", "name COLLATE NOCASE"))
				rows.add(row(table, tco, tco.get("name"), null, tco.has("imagethumb") ? "imagethumb" : "imageurl"));
		} else if (table.equals("venues")) {
			for (TCObject tco : DB.getListFromDb(table, null, "", "name COLLATE NOCASE"))
				rows.add(row(table, tco, tco.get("name"), tco.get("address"), "image1"));
		} else if (table.equals("groups")) {
			// Groups with parentid 0 are the roots of the category trees, not categories.
			for (TCObject tco : DB.getQueryFromDb("SELECT * FROM groups WHERE parentid != '0' ORDER BY name COLLATE NOCASE"))
				rows.add(row(table, tco, tco.get("name"), null, "imageurl"));
		} else if (table.equals("news")) {
			for (TCObject tco : DB.getListFromDb(table, null, "", "datum DESC"))
				rows.add(row(table, tco, tco.get("title"), tco.get("datum"), "image"));
		}

		// An unknown table name matches no branch, leaves rows empty and so adds nothing, not even
		// a header.
		if (rows.size() > 0) {
			listitems.add(header(table));
			listitems.addAll(rows);
		}
	}

	/** A row with id "table%id"; the filter also matches its second line. */
	private TCListObject row(String table, TCObject tco, String text, String sub1, String imgKey) {
		// Table "exhibitors" with id 12 gives the id "exhibitors%12", which onListItemClick splits
		// again.
		return new TCListObject(table + "%" + tco.get("id"), text, sub1, null, tco.get(imgKey), true).setSearch(sub1);
	}

	private static String join(String... parts) {
		String s = "";
		for (String p : parts)
			if (p != null && p.length() > 0)
				s += (s.length() > 0 ? "  " : "") + p;
		return s;
	}

	/**
	 * The section title: the title of the app's launcher for that kind of list, as
	 * ExhibitorList titles itself, else a string, else the table's name.
	 */
	private String header(String table) {
		String module = null;
		if (table.equals("attendees")) module = "14";
		if (table.equals("exhibitors")) module = "2";
		if (table.equals("sessions")) module = "10";
		if (table.equals("sponsors")) module = "19";
		if (table.equals("catalog")) module = "15";
		if (table.equals("venues")) module = "31";
		// The launcher row is looked up by its moduletypeid; a launcher without a title falls
		// through to the strings below.
		if (module != null && DB.getObject("launchers", "moduletypeid", module).has("title"))
			return DB.getObject("launchers", "moduletypeid", module).get("title");
		if (table.equals("speakers")) return getString(R.string.speakers);
		if (table.equals("groups")) return getString(R.string.categorieen);
		if (table.equals("news")) return getString(R.string.sepNews);
		// Only tables that produced rows reach here, so the first letter always exists: "events"
		// becomes "Events".
		return table.substring(0, 1).toUpperCase() + table.substring(1);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long rowid) {
		// Read through the list: the search bar header shifts the positions.
		Object o = l.getItemAtPosition(position);
		if (!(o instanceof TCListObject))
			return;
		TCListObject tlo = (TCListObject) o;
		// "sessions%42" gives the type "sessions" and the id "42".
		String[] temp = tlo.getId().split("%");
		String type = temp[0];
		String id = temp[1];

		Intent i = null;
		if (type.equals("attendees")) i = new Intent(this, AttendeeDetail.class);
		if (type.equals("exhibitors")) i = new Intent(this, ExhibitorDetail.class);
		// App type "10" shows sessions with FestivalSessionDetail instead.
		if (type.equals("sessions")) i = new Intent(this, App.typeid.equals("10") ? FestivalSessionDetail.class : SessionDetail.class);
		if (type.equals("speakers")) i = new Intent(this, SpeakerDetail.class);
		if (type.equals("sponsors")) i = new Intent(this, SponsorDetail.class);
		if (type.equals("catalog")) i = new Intent(this, CatalogDetail.class);
		if (type.equals("news")) i = new Intent(this, NewsDetail.class);
		if (type.equals("venues")) i = new Intent(this, InfoVenue.class);
		if (type.equals("events")) {
			i = new Intent(this, InfoEvent.class);
			// Events get the id twice: as "eventid" here and as "id" below.
			i.putExtra("eventid", id);
		}
		if (type.equals("groups")) {
			// As GroupListNEW opens a group: a "list" group lists its items, others open Catalog.
			TCObject group = DB.getObject("groups", "id", id);
			// A group with no displaytype, or with "list", opens GroupListNEW; any other
			// displaytype opens Catalog. Both get the group as parentid.
			if (group.has("displaytype") && !group.get("displaytype").equals("list"))
				i = new Intent(this, Catalog.class);
			else
				i = new Intent(this, GroupListNEW.class);
			i.putExtra("parentid", id);
			i.putExtra("title", tlo.getText());
		} else if (i != null) {
			// Detail screens get a fixed title, while groups keep the row's own text as their
			// title.
			i.putExtra("title", getString(R.string.detail));
		}
		if (i == null)
			return;
		i.putExtra("id", id);
		if (getIntent().hasExtra("analytics"))
			i.putExtra("analytics", analytics);
		startActivity(i);
	}
}
