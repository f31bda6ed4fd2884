/*
 * Shows a fixed menu of session views and opens the matching screen for the tapped entry. onCreate
 * gives each entry an id string. onListItemClick maps that id to a screen class and forwards the
 * launching intent's extras with a new title. The speakers entry appears only when the event has
 * speakers.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.melvovio.app.TCListActivity;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * The programme of a non-festival event (module 10): a choice of the ways to view its sessions.
 * Each view gets the launcher's extras (eventid, tag, analytics) plus "viewtype" and
 * "showtitle": opened from here the views hide their own speaker button, as this list offers
 * the speakers itself, and SessionListAll shows its title bar.
 */
public class SessionViewType extends TCListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.listview);
		super.onCreate(savedInstanceState);

		if (getIntent().hasExtra("analytics"))
			analytics = getIntent().getStringExtra("analytics");

		// These ids are what onListItemClick compares against, so renaming one here needs the same
		// change there.
		List<Object> items = new ArrayList<Object>();
		items.add(new TCListObject("timeline", getString(R.string.timeline), null, null, null));
		items.add(new TCListObject("location", getString(R.string.bystage), null, null, null));
		items.add(new TCListObject("group", getString(R.string.date_time), null, null, null));
		// "separator" is an ordinary entry that leads to SessionsPerSeparator, not a list divider.
		items.add(new TCListObject("separator", getString(R.string.showsessions), null, null, null));
		items.add(new TCListObject("alphabetical", getString(R.string.alphabetically), null, null, null));
		items.add(new TCListObject("sessiongroups", getString(R.string.subsessions), null, null, null));
		if (DB.getSize("speakers", "eventid", getIntent().getStringExtra("eventid")) > 0)
			items.add(new TCListObject("speakers", getString(R.string.speakers), null, null, null));

		setListAdapter(new TCListObject.TCListObjectAdapter(items, -1));
	}

	@Override
	public void onResume() {
		super.onResume();
		TCAnalytics.log(this, "/App/3213" + analytics + "/sessions", "1");
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Object o = l.getItemAtPosition(position);
		// Only item rows open a screen; anything else returns without action.
		if (!(o instanceof TCListObject))
			return;
		TCListObject item = (TCListObject) o;
		String type = item.getId();

		Class<?> screen;
		if (type.equals("timeline"))
			screen = TimeLine.class;
		else if (type.equals("location"))
			screen = SessionsPerLocation.class;
		else if (type.equals("group"))
			screen = SessionsPerSessionGroup.class;
		else if (type.equals("separator"))
			screen = SessionsPerSeparator.class;
		else if (type.equals("alphabetical"))
			screen = SessionListAll.class;
		else if (type.equals("sessiongroups"))
			screen = SessionGroupsList.class;
		else
			screen = SpeakerList.class;

		Intent intent = new Intent(this, screen);
		// All launcher extras are copied first, so the title put next replaces any title they
		// carried.
		intent.putExtras(getIntent());
		intent.putExtra("title", item.getText());
		// viewtype is the entry id, for example "location" for the by-stage view.
		intent.putExtra("viewtype", type);
		intent.putExtra("showtitle", true);
		startActivity(intent);
	}
}
