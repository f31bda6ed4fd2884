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

public class SessionGroupsList extends TCListActivity {

	List<TCObject> items;
	List<TCListObject> listitems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.listview);
		super.onCreate(savedInstanceState);

		// Only session groups whose eventid matches the "eventid" extra are listed.
		items = DB.getListFromDb("sessiongroups", "eventid", getIntent().getStringExtra("eventid"));

		listitems = new ArrayList<TCListObject>();
		for(TCObject tco : items){
			// Name and speaker are joined with one space into the title, e.g. "Keynote" and "Main"
			// become "Keynote Main", and a group without a speaker shows its name alone; the fourth
			// field is always empty.
			listitems.add(new TCListObject(tco.get("id"), (tco.get("name") + " " + tco.get("speaker", "")).trim(), tco.get("location"),"",tco.get("imageurl")));
		}

		setListAdapter(new TCListObject.TCListObjectAdapter(listitems, R.drawable.icon));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, SessionGroupList.class);
		Bundle b = new Bundle();

		TCListObject o = (TCListObject)getListAdapter().getItem(position);

		// SessionGroupList reads this group id from "id" to load its sessions.
		b.putString("id", o.getId() + "");
		intent.putExtras(b);

		startActivity(intent);
	}
}
