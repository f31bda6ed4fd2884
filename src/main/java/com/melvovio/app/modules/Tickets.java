/*
 * Lists the schedules of the event named by the eventid extra and hands the tapped row's stored
 * value to Actions.openWebview. Each row shows the date formatted by Converter and characters 11
 * to 15 of the raw date string.
 */
package com.melvovio.app.modules;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.melvovio.app.TCListActivity;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.List;

public class Tickets extends TCListActivity {

	private List<TCListObject> items;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.listview);
		super.onCreate(savedInstanceState);

		UI.setTitle("BUY TICKETS");

		List<TCObject> list = DB.getListFromDb("schedules", "eventid", getIntent().getStringExtra("eventid"));
		items = new ArrayList<TCListObject>();

		for (TCObject o : list) {
			// The caption goes into the id slot that the click handler reads back; a date shorter
			// than 16 characters makes substring throw.
			items.add(new TCListObject(o.get("caption"), Converter.datesToString(o.get("date"), o.get("date")), o.get("date").substring(11, 16), "", null));
		}

		setListAdapter(new TCListObject.TCListObjectAdapter(items, 0));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// No header is added, so position indexes items directly.
		Actions.openWebview(items.get(position).getId());
	}
}
