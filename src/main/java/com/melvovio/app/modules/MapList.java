/*
 * Lists the distinct maps used by exhibitors in one or two groups, which are given by the
 * "parentid" and/or "groupitemsid" extras. The list is sorted by title, and tapping a row opens
 * Map with that map's id and a title taken from the group.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MapList extends TCListActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.listview);
		super.onCreate(savedInstanceState);
		
		List<String> mapids = new ArrayList<String>();
		
		List<TCObject>items = new ArrayList<TCObject>();
		String id;
		// Both extras may be present, in which case the items of both groups are joined. With
		// neither extra the list is empty.
		if(getIntent().hasExtra("parentid")){
			id = getIntent().getStringExtra("parentid");
			items = DB.getListFromDb("groupitems", "groupid", id);
		}
		if(getIntent().hasExtra("groupitemsid")){
			id = getIntent().getStringExtra("groupitemsid");
			
			items.addAll(DB.getListFromDb("groupitems", "groupid", id));
		}
		
		for(TCObject item : items){
			String table = item.get("itemtable");
			String itemid = item.get("itemid");
			// Only exhibitor items count. A null or "0" mapid is skipped, and mapids drops
			// duplicates.
			if(table.equals("exhibitor")){
				TCObject tco = DB.getObject("exhibitors", "id", itemid);
				String mapid = tco.get("mapid");
				if(mapid != null){
					if(!mapid.equals("0") && !mapids.contains(mapid)){
						mapids.add(tco.get("mapid"));
					}
				}
			}
		}
		
		List<TCListObject> list = new ArrayList<TCListObject>();
		for(String mapid : mapids){
			// Top-level maps take the title of the map launcher
			list.add(new TCListObject(mapid, DB.getFirstObject("map", "id", mapid).get("parentId", "").equals("0") ? DB.getFirstObject("launchers", "moduletypeid", "5").get("title") : DB.getFirstObject("map", "id", mapid).get("title", ""), null, null, "", R.drawable.l_def_venues));
		}
		// String.compareTo is case-sensitive, so "Zoo" sorts before "apple".
		Collections.sort(list, comp);
		
		setListAdapter(new TCListObject.TCListObjectAdapter(list, R.drawable.l_def_venues));
	}
	
	
	Comparator<TCListObject> comp = new Comparator<TCListObject>() {
		@Override
		public int compare( TCListObject lhs, TCListObject rhs) {
			return lhs.getText().compareTo( rhs.getText() );
		}
	};

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		TCListObject map = (TCListObject) l.getAdapter().getItem(position);
		
		Intent intent = new Intent(this, Map.class);
		
		// The group name replaces the map's text. When both extras are set, the groupitemsid
		// group's name wins because it is applied last.
		String title = map.getText();
		
		if(getIntent().hasExtra("parentid")){
			intent.putExtra("parentid", getIntent().getStringExtra("parentid"));
			String parentid = getIntent().getStringExtra("parentid");
			title = DB.getFirstObject("groups", "id", parentid).get("name");
		}
		if(getIntent().hasExtra("groupitemsid")){
			intent.putExtra("groupitemsid", getIntent().getStringExtra("groupitemsid"));
			String groupitemsid = getIntent().getStringExtra("groupitemsid");
			title = DB.getFirstObject("groups", "id", groupitemsid).get("name");
		}
		
		intent.putExtra("title", title);
		// type "id" tells Map to read "id" as a map id.
		intent.putExtra("id", map.getId());
		intent.putExtra("type", "id");
		startActivity(intent);
		super.onListItemClick(l, v, position, id);
	}
	
}
