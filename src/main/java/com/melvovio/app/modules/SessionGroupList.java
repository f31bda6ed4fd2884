/*
 * Lists the sessions of one session group, whose id arrives as the "id" extra, and opens
 * FestivalSessionDetail for a tapped row. onCreate loads the sessions rows whose sessiongroupid
 * matches, wraps each in a TCListObject and hands them to the adapter; a click reads the row back
 * from the adapter by position and passes its id on as the "id" extra.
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
import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.List;

public class SessionGroupList extends TCListActivity {
	List<Object> listitems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.listview);
		super.onCreate(savedInstanceState);

		listitems = new ArrayList<Object>();
		
		// The caller must supply extras: if the intent carries none, getExtras() returns null and
		// this line throws.
		String id = getIntent().getExtras().getString("id");
		List<TCObject> groups = DB.getListFromDb("sessions", "sessiongroupid", id);
		
		for(TCObject tco : groups){
			listitems.add(new TCListObject(tco, "id", "name", "speaker", "location", "imageurl"));
		}
		
		setListAdapter(new TCListObject.TCListObjectAdapter(listitems, R.drawable.icon));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, FestivalSessionDetail.class);
		Bundle b = new Bundle();

		TCListObject o = (TCListObject)getListAdapter().getItem(position);

		// Appending "" turns the id into a String, whatever type getId() returns.
		b.putString("id", o.getId() + "");
		intent.putExtras(b);

		startActivity(intent);
	}
}
