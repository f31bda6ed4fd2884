/*
 * Shows the sessions linked through metadata rows to the value passed as the "bedrijf" extra, and
 * opens SessionDetail for a tapped row. onCreate builds one SQL query, puts its results into
 * listitems and sets the adapter from them. The click handler reads from that same list, so its
 * order must match the adapter's.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.melvovio.app.TCListActivity;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.List;

public class SessionList extends TCListActivity {

	List<TCObject> items;
	List<Object> listitems;
	String tag= "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.listview);
		super.onCreate(savedInstanceState);

		UI.setTitle("Activiteiten");

		listitems = new ArrayList<Object>();

		if(getIntent().hasExtra("tag"))
			tag = getIntent().getStringExtra("tag");

		// Without a "bedrijf" extra, no adapter is set and the list stays empty.
		if(getIntent().hasExtra("bedrijf")) {

			String b = getIntent().getStringExtra("bedrijf");
			// escape quotes so the value stays inside the SQL string literal
			if(b != null)
				b = b.replace("'", "''");

			// A value such as A'B becomes A''B here. Adding +0 to starttime sorts it numerically,
			// so "10" comes after "9".
			listitems.addAll(DB.getQueryFromDb(
					"select sessions.*, sessiongroups.name AS groupname from sessions " +
							"left join metadata on sessions.id == metadata.identifier " +
							"left join sessiongroups on sessiongroupid == sessiongroups.id " +
							"where metadata.table_value == 'session' AND metadata.value == '"+b+"' ORDER BY sessiongroups.name, sessions.starttime +0"));

			setListAdapter(new SessionsPerSessionGroup.SessionAdapter(listitems, getListView(), R.drawable.icon));
		
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Object o = listitems.get(position);

		// The class is compared exactly, so a subclass matches neither branch and the tap does
		// nothing.
		if(o.getClass()==TCListObject.class){
			Intent intent = new Intent(this, SessionDetail.class);
			Bundle b = new Bundle();

			TCListObject tco= (TCListObject) o;

			b.putString("id", tco.getId() + "");
			intent.putExtras(b);

			startActivity(intent);
		}
		
		if(o.getClass()==TCObject.class){
			Intent intent = new Intent(this, SessionDetail.class);
			Bundle b = new Bundle();

			TCObject tco= (TCObject) o;

			// Raw rows carry their id in the "id" column rather than through getId().
			b.putString("id", tco.get("id") + "");
			intent.putExtras(b);
			startActivity(intent);
		}
	}
}
