/*
 * Shows every session of one event as an alphabetical list whose rows open a detail screen.
 * onCreate reads the event id and display flags from the launching intent, styles the screen, and
 * loads the event's sessions from the local database into the list. With more than 20 sessions,
 * single-letter section headers are placed between the rows. A header icon can switch to the
 * speaker list for the same event, and onResume logs a page view unless the app type id is "10".
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvovio.app.TCListActivity;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.List;

public class SessionListAll extends TCListActivity {

	List<Object> listitems;

	@Override
	public void onCreate(Bundle savedInstanceState) {


		setContentView(R.layout.listview);
		super.onCreate(savedInstanceState);

		// The title bar appears only when the intent asks for it. The speaker switch icon also
		// needs no viewtype extra and at least one stored speaker.
		if (getIntent().getBooleanExtra("showtitle", false)) {
			UI.show(R.id.title);

			if (!getIntent().hasExtra("viewtype")) {
				if (DB.getSize("speakers") > 0) {
					ImageView show = (ImageView) findViewById(R.id.showsessions);
					show.setImageDrawable(UI.getColorOverlay(
							R.drawable.icon_speaker_small,
							LO.getLo("navigationColor")));

					UI.show(R.id.showsessions);
				}
			}
		} else
			UI.hide(R.id.title);

		// Any failure while setting these background drawables is caught and ignored, so the
		// screen still opens without them.
		try {
			findViewById(R.id.main).setBackgroundDrawable(
					LO.getLoDrawable("lineupBackground"));
		} catch (Exception e) {

		}
		try {
			findViewById(R.id.title).setBackgroundDrawable(
					LO.getLoDrawable("navbar"));
		} catch (Exception e) {

		}
		listitems = new ArrayList<Object>();
		boolean img = false;
		// The count covers sessions of all events. It only decides whether the adapter gets a
		// placeholder icon or 0.
		List<TCObject> images = DB
				.getQueryFromDb("SELECT count(*) AS num FROM sessions WHERE ((imagethumb IS NOT NULL AND imagethumb != '') OR (imageurl IS NOT NULL AND imageurl != ''))");

		// An empty result, or a count of "0", leaves the rows without a placeholder icon.
		if (images.size() > 0)
			img = !images.get(0).get("num").equals("0");
		else
			img = false;
		// Rows come sorted by trimmed name, ignoring case, which keeps names with the same first
		// letter together for the headers below.
		List<TCObject> sessions = DB.getListFromDb("sessions", "eventid", getIntent().getStringExtra("eventid"),"trim(name) COLLATE NOCASE");

		for (TCObject session : sessions) {

			// The header text is the name's first character, so each session name must be
			// non-empty.
			String sep = session.get("name").substring(0, 1);
			// Headers are added only when the event has more than 20 sessions, and at most once
			// per distinct string. Example: 25 sessions named Art, Ask, Bay give A, Art, Ask, B,
			// Bay, and so on. Lowercase and uppercase first letters give separate headers.
			if (!listitems.contains(sep))
				if (sessions.size() > 20)
				{
					listitems.add(sep);
				}
			listitems.add(new TCListObject(session.get("id"), session
					.get("name"), null, null, session.get("imageurl", "")));
		}
		getListView().setBackgroundColor(LO.getLo("backgroundColor"));
		getListView().setDividerHeight(1);
		// The list is empty only when the event has no sessions. In that case the empty message
		// replaces the list.
		if (listitems.size() == 0) {
			UI.hide(android.R.id.list);
			UI.show(R.id.emptycontainer);
			UI.setText(R.id.empty, R.string.noitems);
		}
		TCListObject.TCListObjectAdapter tca = new TCListObject.TCListObjectAdapter(listitems,
				img ? R.drawable.icon : 0, true);
		setListAdapter(tca);
	}

	@Override
	public void onResume() {
		super.onResume();
		UI.getColorOverlay(R.drawable.l_events,
				LO.getLo("placeholderOverlayColor"));

		if (!App.typeid.equals("10"))
			TCAnalytics.log(this, "/App/3213/sessions", "2");
	}

	/**
	 * Forwards the activity's analytics value only if this screen received one, and passes the
	 * same event id so the speaker list stays on this event.
	 */
	public void switchexhisessions(View v) {
		Intent intent = new Intent(this, SpeakerList.class);

		if (getIntent().hasExtra("analytics"))
			intent.putExtra("analytics", analytics);

		intent.putExtra("title", getString(R.string.speakers));
		intent.putExtra("eventid", getIntent().getStringExtra("eventid"));
		startActivity(intent);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		Intent intent;
		// App type "10" uses the festival variant of the detail screen.
		if (App.typeid.equals("10"))
			intent = new Intent(this, FestivalSessionDetail.class);
		else
			intent = new Intent(this, SessionDetail.class);

		Bundle b = new Bundle();

		Object o = l.getItemAtPosition(position);
		// Header rows are plain strings, so tapping one does nothing.
		if (o instanceof TCListObject) {

			b.putString("id", ((TCListObject) o).getId());
			b.putString("title", getString(R.string.detail));

			intent.putExtras(b);
			startActivity(intent);
		}
	}
}
