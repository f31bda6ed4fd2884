/*
 * Builds one tab for each bag type that has items, using the parallel arrays TYPES, TABS, LISTS,
 * EMPTY and MODULES, all indexed by the same type number. rows reads the bag, limited to eventid
 * when one is given, and looks each id up in its own table. Ids whose item no longer exists are
 * dropped, and refresh rebuilds the lists from rows on every resume. Taps go to the type's detail
 * screen, long presses confirm and delete, and the send button hands mail() to ConferenceBagEmail
 * through static fields that onResume clears. shown records which type numbers got tabs, so later
 * loops skip the others.
 */
package com.melvovio.app.modules;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melvovio.app.TCTabActivity;
import com.melvovio.app.restoflavor.modules.CatalogDetail;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * The conference bag: the items the user collected on the detail screens (local table
 * conferencebag, filled by ConferenceBagUtil), one tab a type that has items. A tap opens the
 * item, a long press removes it, and the bag can be mailed to the user's address. With the
 * "favorites" extra the favourite sessions (table favorites) join the sessions tab.
 */
public class ConferenceBag extends TCTabActivity implements TabHost.OnTabChangeListener {

	// tablename in conferencebag, with its tab, list and empty text
	static final String[] TYPES = { "sessions", "exhibitors", "attendees", "catalog", "projects", "careers", "other" };
	/**
	 * These arrays must keep TYPES' length and order: index t picks the tab, list and empty view
	 * of TYPES[t].
	 */
	static final int[] TABS = { R.id.sessions, R.id.exhibitors, R.id.attendees, R.id.catalog, R.id.projects, R.id.careers, R.id.other };
	static final int[] LISTS = { R.id.lvsessions, R.id.lvexhibitors, R.id.lvattendees, R.id.lvcatalog, R.id.lvprojects, R.id.lvcareers, R.id.lvother };
	static final int[] EMPTY = { R.id.sessionstvempty, R.id.exhibitorstvempty, R.id.attendeestvempty, R.id.catalogtvempty, R.id.projectstvempty, R.id.careerstvempty, R.id.othertvempty };
	// launcher module whose title names the tab
	static final String[] MODULES = { "10", "2", "14", "15", null, null, null };

	String analytics = "";
	String eventid;
	boolean favorites;
	TabHost tabHost;
	// the types that got a tab
	List<Integer> shown = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.main);
		super.onCreate(savedInstanceState);

		if (getIntent().hasExtra("analytics"))
			analytics = getIntent().getStringExtra("analytics");
		eventid = getIntent().getStringExtra("eventid");
		favorites = getIntent().getBooleanExtra("favorites", false);

		tabHost = getTabHost();
		tabHost.setOnTabChangedListener(this);
		// A type with no rows at creation gets no tab, and none is added later, since refresh only
		// refills the types in shown.
		for (int t = 0; t < TYPES.length; t++) {
			if (rows(t).size() == 0)
				continue;
			shown.add(t);
			tabHost.addTab(newTab(title(t), TABS[t]));

			// Copied to a final local so the listeners below keep this iteration's type.
			final int type = t;
			ListView lv = (ListView) findViewById(LISTS[t]);
			TextView empty = (TextView) findViewById(EMPTY[t]);
			// Only the sessions tab with favorites on uses the no-favorites text.
			empty.setText(favorites && t == 0 ? R.string.nofavorites : R.string.confbagdescription);
			empty.setTextColor(LO.getLo("textcolor"));
			// When a removal empties a list, its tab keeps showing with this text instead.
			lv.setEmptyView(empty);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					open(type, (TCListObject) parent.getItemAtPosition(position));
				}
			});
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					remove(type, (TCListObject) parent.getItemAtPosition(position));
					return true;
				}
			});
		}

		// With no tab at all, one empty text replaces the tabs and the send button is hidden, as
		// there is nothing to mail; otherwise the first tab is coloured at once.
		if (shown.size() == 0) {
			UI.show(R.id.empty);
			UI.setText(R.id.empty, favorites ? R.string.nofavorites : R.string.confbagdescription);
			UI.setColor(R.id.empty, 1);
			UI.hide(R.id.send);
		} else
			onTabChanged(tabHost.getCurrentTabTag());

		Button send = (Button) findViewById(R.id.send);
		send.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
		send.setTextColor(LO.getLo("textcolorButtons"));
	}

	@Override
	public void onResume() {
		super.onResume();
		TCAnalytics.log(this, "/App/3213" + analytics + "/conferencebag/list", "1");
		// The mail hook is cleared whether or not the address screen sent the bag.
		ConferenceBagEmail.m = null;
		ConferenceBagEmail.a = null;
		// Runs on every resume, including the first, so the lists drop items removed on a detail
		// screen.
		refresh();
	}

	/** Fills the shown lists again: items may have left the bag on a detail screen. */
	void refresh() {
		for (int t : shown)
			((ListView) findViewById(LISTS[t])).setAdapter(new TCListObject.TCListObjectAdapter(rows(t), 0));
	}

	/** The items of one type that still exist, as rows whose id is the item's id. */
	List<TCListObject> rows(int t) {
		// The type name also names the table the item lives in.
		String table = TYPES[t];
		// Ids in bag order; without eventid the whole bag of this type is read, with it only that
		// event's entries.
		List<String> ids = new ArrayList<String>();
		for (TCObject item : eventid == null ? DB.getListFromDb("conferencebag", "tablename", table)
				: DB.getQueryFromDb("SELECT * FROM conferencebag WHERE eventid == ? AND tablename == ?", eventid, table))
			ids.add(item.get("tableId"));
		// Favourite sessions are merged in, skipping ids already present, so a session both bagged
		// and favourited shows once.
		if (favorites && t == 0)
			for (TCObject fav : DB.getListFromDb("favorites"))
				if (!ids.contains(fav.get("sessionid")))
					ids.add(fav.get("sessionid"));

		List<TCListObject> list = new ArrayList<TCListObject>();
		for (String id : ids) {
			TCObject o = DB.getFirstObject(table, "id", id);
			// Bag ids whose item is gone from its table are skipped instead of shown as empty
			// rows.
			if (!o.has("id"))
				continue;
			// Sessions show "start - end" and the location, attendees "firstname name" and the
			// company, and exhibitors the location text with the booth. Other types use the name,
			// else the title, else the id, with the last flag true only when the type has a detail
			// screen.
			if (table.equals("sessions"))
				list.add(new TCListObject(id, o.get("name"), o.get("starttime", "") + " - " + o.get("endtime", ""), o.get("location"), null));
			else if (table.equals("attendees"))
				list.add(new TCListObject(id, o.get("firstname", "") + " " + o.get("name", ""), o.get("company"), null, o.get("imageurl")));
			else if (table.equals("exhibitors"))
				list.add(new TCListObject(id, o.get("name"), o.has("booth") ? getString(R.string.location) + " " + o.get("booth") : null, null, o.get("imageurl")));
			else
				list.add(new TCListObject(id, o.get("name", o.get("title", id)), null, null, o.get("imageurl"), detail(t) != null));
		}
		return list;
	}

	/** The detail screen of a type; none for the types without one. */
	Class<?> detail(int t) {
		// Cases follow TYPES: 0 sessions, 1 exhibitors, 2 attendees, 3 catalog; projects, careers
		// and other return null, so their rows don't open.
		switch (t) {
		case 0:
			return SessionDetail.class;
		case 1:
			return ExhibitorDetail.class;
		case 2:
			return AttendeeDetail.class;
		case 3:
			return CatalogDetail.class;
		default:
			return null;
		}
	}

	String title(int t) {
		// A type with a module number takes the title of the first matching launcher, else the
		// capitalised type name, e.g. "exhibitors" gives "Exhibitors".
		if (MODULES[t] != null) {
			// the event's own launcher of that module, when the bag is an event's
			List<TCObject> launchers = eventid == null ? DB.getListFromDb("launchers", "moduletypeid", MODULES[t])
					: DB.getQueryFromDb("SELECT * FROM launchers WHERE eventid == ? AND moduletypeid == ?", eventid, MODULES[t]);
			return (launchers.size() > 0 ? launchers.get(0) : new TCObject()).get("title", TYPES[t].substring(0, 1).toUpperCase() + TYPES[t].substring(1));
		}
		// other has no module and uses a translated string; projects and careers fall through to
		// the capitalised name.
		if (TYPES[t].equals("other"))
			return getString(R.string.other);
		return TYPES[t].substring(0, 1).toUpperCase() + TYPES[t].substring(1);
	}

	void open(int t, TCListObject row) {
		// Types without a detail screen ignore the tap.
		if (detail(t) == null)
			return;
		Intent i = new Intent(this, detail(t));
		i.putExtra("id", row.getId());
		i.putExtra("title", getString(R.string.detail));
		if (getIntent().hasExtra("analytics"))
			i.putExtra("analytics", analytics);
		startActivity(i);
	}

	void remove(final int t, final TCListObject row) {
		new AlertDialog.Builder(this).setMessage(R.string.are_you_sure_remove_conf_bag)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Removes this type's bag entry for the row's id; on the sessions tab with
						// favorites the favourite goes too, since rows merged both sources.
						DB.remove("conferencebag", "tablename == '" + TYPES[t] + "' AND tableId", row.getId());
						if (favorites && t == 0)
							DB.remove("favorites", "sessionid", row.getId());
						TCAnalytics.log(ConferenceBag.this, "/App/3213" + analytics + "/conferencebag/remove/" + TYPES[t] + "/" + row.getId(), "5");
						// Rebuilds the lists; a tab left with no items stays and shows its empty
						// text.
						refresh();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * The send button: ConferenceBagEmail asks to confirm or change the address ("overwrite"), and
	 * on OK calls mail() on this screen through its static hook.
	 */
	public void sendEmail(View v) {
		try {
			// getMethod only finds public methods, so mail must stay public and take no arguments;
			// if it is not found, nothing opens.
			ConferenceBagEmail.m = ConferenceBag.class.getMethod("mail");
			ConferenceBagEmail.a = this;
		} catch (NoSuchMethodException e) {
			return;
		}
		Intent i = new Intent(this, ConferenceBagEmail.class);
		i.putExtra("overwrite", true);
		startActivity(i);
	}

	/** Mails the bag, a heading a tab and a paragraph an item, to the address the user gave. */
	public void mail() {
		// Rows are read again for each shown tab, so items removed meanwhile are left out, e.g.
		// "<h3>Sessions</h3><p><b>Keynote</b><br/>10:00 - 11:00</p>".
		String html = "";
		for (int t : shown) {
			List<TCListObject> list = rows(t);
			// Tabs whose items have all gone get no heading in the mail.
			if (list.size() == 0)
				continue;
			html += "<h3>" + title(t) + "</h3>";
			for (TCListObject row : list)
				html += "<p><b>" + row.getText() + "</b>" + (row.getSub1() == null ? "" : "<br/>" + row.getSub1()) + "</p>";
		}
		TCAnalytics.log(this, "/App/3213" + analytics + "/conferencebag/email", "5");
		// The address is read from prefs key "email" at the moment of sending.
		Actions.doMail(getSharedPreferences("MelvoVio", 0).getString("email", ""), Html.fromHtml(html));
	}

	TabHost.TabSpec newTab(String text, int content) {
		View view = getLayoutInflater().inflate(R.layout.tab_layout, null);
		((TextView) view.findViewById(R.id.title)).setText(text);
		// The tab's tag is its title text.
		TabHost.TabSpec spec = tabHost.newTabSpec(text);
		spec.setIndicator(view);
		spec.setContent(content);
		return spec;
	}

	/** Tab colours as the other tab screens: the current tab in the highlight colours. */
	public void onTabChanged(String tabId) {
		// Every tab is recoloured on each change, so only the current one carries the High
		// colours.
		for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
			View tab = tabHost.getTabWidget().getChildTabViewAt(i);
			boolean current = i == tabHost.getCurrentTab();
			tab.setBackgroundColor(LO.getLo(current ? "topTabBackgroundcolorHigh" : "topTabBackgroundcolor"));
			((TextView) tab.findViewById(R.id.title)).setTextColor(LO.getLo(current ? "topTabTextColorHigh" : "topTabTextColor"));
		}
	}
}
