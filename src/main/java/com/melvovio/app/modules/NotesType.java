/*
 * Two-step picker that returns a type and typeid to Notes. It first lists the note-enabled
 * launchers of the intent's event, by joining launchers with notes. Choosing a launcher maps its
 * moduletypeid to a table name through getType and lists that table's rows for the event. Choosing
 * a row returns type and typeid with RESULT_OK and finishes. With exactly one launcher the first
 * step is skipped, and back then leaves the activity.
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
import java.util.List;

public class NotesType extends TCListActivity {

	private String type, typeid;
	/**
	 * Launcher count from the last first-step query; a value of 1 means that step was skipped.
	 */
	private int size = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.listview);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		final String eventid = getIntent().getStringExtra("eventid");
		List<TCObject> items;
		List<Object> listitems = new ArrayList<Object>();
		
		if(type == null){
			items = DB.getQueryFromDb("SELECT moduletypeid, title FROM launchers INNER JOIN notes ON launchers.id = notes.launcherid WHERE launchers.eventid == '" + escapeSql(eventid) + "' ORDER BY title COLLATE NOCASE");
			
			size = items.size();
	
			// With one launcher, for example moduletypeid "10", type becomes "sessions" and the
			// recursive onResume lists sessions straight away.
			if(size == 1){
				String moduletypeid = items.get(0).get("moduletypeid");
				type = getType(moduletypeid);
				onResume();
			}
			else{
				for(TCObject item : items)
					listitems.add(new TCListObject(item.get("moduletypeid"), item.get("title") ,null, null, null));
			
				TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(listitems,0);
				setListAdapter(adapter);
			}
		}
		else{
			items = DB.getListFromDb(type, "eventid", eventid);
			// Rows are sorted by TCObject's own natural ordering.
			Collections.sort(items);
			
			for(TCObject item : items)
				listitems.add(new TCListObject(item.get("id"), item.get("title", item.get("name")) ,null, null, null));
			
			TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(listitems,0,false);
			setListAdapter(adapter);
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		if(type == null){
			Object o = l.getItemAtPosition(position);
			if(o instanceof TCListObject){
				type = getType(((TCListObject)o).getId());
				onResume();
			}
		}
		else{
			Object o = l.getItemAtPosition(position);
			if(o instanceof TCListObject){
				typeid = ((TCListObject)o).getId();
				
				Intent returnIntent = new Intent();
				returnIntent.putExtra("type",type);
				returnIntent.putExtra("typeid",typeid);
				setResult(RESULT_OK,returnIntent);
				
				finish();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back returns to the launcher list unless that step was skipped.
		if(type != null && size != 1){
			type = null;
			onResume();
		}
		else
			super.onBackPressed();
	}
	
	/**
	 * Maps "2" to exhibitors, "10" to sessions and "19" to sponsors; any other id gives "".
	 */
	public String getType(String moduletypeid){
		String type = "";
		
		if(moduletypeid.equals("2"))
			type = "exhibitors";
		else if(moduletypeid.equals("10"))
			type = "sessions";
		else if(moduletypeid.equals("19"))
			type = "sponsors";
		
		return type;
	}

	// Doubles single quotes so the value stays inside a quoted SQL literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
