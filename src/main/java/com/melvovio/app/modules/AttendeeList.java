/*
 * Shows an event's attendees as a searchable list that can be ordered by name, company or country.
 * onCreate starts two background jobs. checkData checks which attendee fields exist, and that
 * decides which filter menu entries appear. ListThread queries the database and builds a mixed
 * list of String section headers and TCListObject rows. The thread hands that list to the UI
 * thread, which stores it in active and rebuilds the adapter through updateData. Picking a menu
 * entry sets id and starts a new thread, and the search box filters active by each row's display
 * text.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvovio.app.TCListActivity;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.views.SearchBar;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AttendeeList extends TCListActivity{
	String eventid;
	
	boolean showcountry = true;
	boolean showcompany = true;
	
	/**
	 * The thread building the current list; it is replaced each time a new order is picked.
	 */
	ListThread listthread;
	/**
	 * 0: alphabetical,  1: company 2: countries
	 */
	int id = 0;
	
	/**
	 * Written by ListThread and read when updateData builds an adapter; it is true only after an
	 * alphabetical build.
	 */
	boolean showsections;
	TCListObject.TCListObjectAdapter adapter;
	/**
	 * The last full list built, headers included; it stays null until the first thread finishes,
	 * and the search box ignores typing until then.
	 */
	List<Object> active;
	
	/**
	 * sorts on name 
	 */
	Comparator<TCObject> alfa = new Comparator<TCObject>(){
		@Override
		public int compare(TCObject lhs, TCObject rhs) {
			// Upper-casing both sides makes "smith" and "Smith" compare equal; a missing name
			// counts as "" and sorts before every other name.
			String lhsName = lhs.get("name", "").toUpperCase();
			String rhsName = rhs.get("name", "").toUpperCase();
			return lhsName.compareTo(rhsName);
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.listview);
		super.onCreate(savedInstanceState);
		
		eventid = getIntent().getStringExtra("eventid");

		// Runs alongside ListThread; its result decides the filter button's visibility and which
		// menu entries are offered.
		new checkData().execute();
		
		if(getIntent().hasExtra("analytics")){
			analytics = getIntent().getStringExtra("analytics");
		}
		
		UI.show(R.id.filterbtn);

		ImageView fil = (ImageView)findViewById(R.id.filterbtn);
		fil.setImageDrawable(UI.getColorOverlay(R.drawable.filter, LO.getLo("navigationColor")));
		
		EditText et = (EditText)findViewById(R.id.search_box);
		et.addTextChangedListener(filter);
		

		
		// The header takes list position 0, so every row position is shifted by one.
		getListView().addHeaderView(new SearchBar(this));
		List<Object> list = new ArrayList<Object>();
		// An empty adapter is shown while the loader runs until the first thread posts its list.
		adapter = new TCListObject.TCListObjectAdapter(list, R.drawable.icon_attendee, showsections);
		setListAdapter(adapter);
		
		UI.show(R.id.titloader);
		listthread = new ListThread();
		listthread.start();

	}

	
	@Override
	public void onResume() {
		super.onResume();
		TCAnalytics.log(AttendeeList.this, "/App/APP_ID" + analytics +"/attendees/list", "1");
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Ask the list's own adapter, not the adapter field, because the position counts the
		// search bar header row, whose item is null.
		Object o = l.getAdapter().getItem(position);
		
		// The exact class check skips the String section headers and the header row.
		if(o != null && o.getClass() == TCListObject.class){
				Intent i = new Intent(this, AttendeeDetail.class);
				TCListObject clicked = (TCListObject)o;
				
				if(getIntent().hasExtra("analytics")){
					i.putExtra("analytics", analytics);
				}
				
				i.putExtra("id", clicked.getId());
				i.putExtra("title", "Detail");
				startActivity(i);
		}
	}
	
	public void search(View v){
		if(findViewById(R.id.search).getVisibility() == View.GONE){
			UI.show(R.id.search);
		}else{
			UI.hide(R.id.search);
		}
	}

	public void filter(View v){
		this.registerForContextMenu(v);
		openContextMenu(v);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Re-selecting the current order does nothing, so the list is not rebuilt.
		if(id == item.getItemId())
			return super.onContextItemSelected(item);
		
		id = item.getItemId();
		
		UI.show(R.id.titloader);
		
		// The old thread keeps querying; the flag only stops it from posting its list if it has
		// not yet reached that step.
		if(listthread.isAlive())
			listthread.setInterrupted(true);
		listthread = new ListThread();
		listthread.start();
		return super.onContextItemSelected(item);
	}
	
	
	/**
	 * A new adapter is built on each call so the current showsections value takes effect; an empty
	 * list keeps the old adapter hidden behind the "no items" message.
	 */
	public void updateData(List<Object> items){
		if(items.size() > 0){
			UI.show(android.R.id.list);
			UI.hide(R.id.emptycontainer);
			
			adapter = new TCListObject.TCListObjectAdapter(items, R.drawable.icon_attendee, showsections);

			setListAdapter(adapter);
		}else{
			UI.hide(android.R.id.list);
			UI.show(R.id.emptycontainer);
			UI.setText(R.id.empty, R.string.noitems);
		}

	}
	/*
	 * alphabetical = 0
	 * company = 1
	 * country = 2
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(getString(R.string.order_pos));
		// Item ids 0, 1 and 2 are the values ListThread reads from id to pick the query and
		// grouping.
		menu.add(0, 0, 0, getString(R.string.alphabetical));

		if(showcompany)
			menu.add(0, 1, 0, getString(R.string.company));
		
		if(showcountry)
			menu.add(0, 2, 0, getString(R.string.country));

		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	/**
	 * escapes single quotes for use inside a quoted SQL literal
	 */
	private static String sqlEscape(String value) {
		// Doubles each single quote, so "O'Brien" becomes "O''Brien" and stays inside the quoted
		// literal; null is passed through.
		return value == null ? null : value.replace("'", "''");
	}
	
	private class ListThread extends Thread {
		
		boolean interrupted = false;
		
		public void setInterrupted(boolean interrupted) {
			this.interrupted = interrupted;
		}

		@Override
		public void run() {
			final List<Object> listitems = new ArrayList<Object>();

			// Premium attendees of the event, with tags joined by spaces for search, ordered by
			// order_value as a number, highest first; "+0" turns the text into a number.
			final List<TCObject> premiums = DB.getQueryFromDb("SELECT premium.*, attendees.*, GROUP_CONCAT(tagsv2.tag, ' ') as tag FROM premium INNER JOIN attendees ON premium.tableId == attendees.id LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == attendees.id AND tagsv2.itemtype == 'attendees' WHERE tablename == 'attendees' AND attendees.eventid == ? GROUP BY attendees.id ORDER BY order_value +0 DESC", eventid);
			
			// The premium header appears only when at least one premium row exists. Premium
			// attendees then show up twice: once under it and again in their regular place.
			if(premiums.size() > 0)
				listitems.add(getString(R.string.premium));

				
				if(id == 0){
					
					List<TCObject> items = DB.getQueryFromDb("SELECT attendees.*, GROUP_CONCAT(tagsv2.tag, ' ') as tag FROM attendees LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == attendees.id AND tagsv2.itemtype == 'attendees' WHERE attendees.eventid == '" + sqlEscape(eventid) + "'GROUP BY attendees.id ORDER BY firstname COLLATE LOCALIZED");						
					
					for(TCObject tco : premiums){
						listitems.add(new TCListObject(tco.get("id"), true, tco.get("firstname", "") + " " + tco.get("name", ""), tco.get("company", null),  null, tco.get("imageurl", "")).setSearch(tco.get("tag", "")));							
					}
					
					for(TCObject tco : items){
						// Rows arrive sorted by first name, so each initial becomes a section
						// header the first time it is seen. For example, "anna" adds "A"; an empty
						// first name adds none.
						if (tco.has("firstname") && !listitems.contains(tco.get("firstname").substring(0, 1).toUpperCase()))
							listitems.add(tco.get("firstname").substring(0, 1).toUpperCase());
						
						// A count query per attendee marks the row as premium when any premium
						// entry points at its id.
						listitems.add(new TCListObject(tco.get("id"), DB.getSizeForQuery("SELECT * FROM premium WHERE tablename == 'attendees' AND premium.tableId =='" + sqlEscape(tco.get("id")) + "'") > 0, tco.get("firstname", "") + " " + tco.get("name", ""),  tco.get("company", null), null, tco.get("imageurl", "")).setSearch(tco.get("tag", "")));
					}
					
					showsections = true;
				}
				 
				if(id == 1){
					List<TCObject> items = DB.getQueryFromDb("SELECT attendees.*, GROUP_CONCAT(tagsv2.tag, ' ') as tag FROM attendees LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == attendees.id AND tagsv2.itemtype == 'attendees' WHERE attendees.eventid == '" + sqlEscape(eventid) + "'GROUP BY attendees.id ORDER BY company COLLATE NOCASE, firstname COLLATE LOCALIZED");						
					
					String prevcomp = "";

					for(TCObject tco : premiums){
						listitems.add(new TCListObject(tco.get("id"), true, tco.get("firstname", "") + " " + tco.get("name", ""), tco.get("company", null), null, tco.get("imageurl", "")).setSearch(tco.get("tag", "")));							
					}
					
					for(TCObject tco : items){
						// Rows come sorted by company, so a header is added whenever the company
						// changes: companies "A", "A", "B" give headers "A" and "B". Leading rows
						// with no company add no header, because prevcomp starts as "".
						if (!tco.get("company", "").equals(prevcomp)){
							prevcomp = tco.get("company", "");
							listitems.add(prevcomp);
						}
						
						listitems.add(new TCListObject(tco.get("id"), DB.getSizeForQuery("SELECT * FROM premium WHERE tablename == 'attendees' AND premium.tableId =='" + sqlEscape(tco.get("id")) + "'") > 0, tco.get("firstname", "") + " " + tco.get("name", ""), tco.get("company", null), null, tco.get("imageurl", "")).setSearch(tco.get("tag", "")));
					}
					
					showsections = false;
				}
				
				if(id == 2){
					List<TCObject> items = DB.getQueryFromDb("SELECT attendees.*, GROUP_CONCAT(tagsv2.tag, ' ') as tag FROM attendees LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == attendees.id AND tagsv2.itemtype == 'attendees' WHERE attendees.eventid == '" + sqlEscape(eventid) + "'GROUP BY attendees.id ORDER BY country COLLATE NOCASE, firstname COLLATE LOCALIZED");						
					
					String prevcomp = "";

					for(TCObject tco : premiums){
						listitems.add(new TCListObject(tco.get("id"), true, tco.get("firstname", "") + " " + tco.get("name", ""), tco.get("company", null), null, tco.get("imageurl", "")).setSearch(tco.get("tag", "")));							
					}
					
					for(TCObject tco : items){
						if (!tco.get("country", "").equals(prevcomp)){
							prevcomp = tco.get("country", "");
							listitems.add(prevcomp);
						}
						
						// Unlike the other orders, rows grouped by country get no company line.
						listitems.add(new TCListObject(tco.get("id"), DB.getSizeForQuery("SELECT * FROM premium WHERE tablename == 'attendees' AND premium.tableId =='" + sqlEscape(tco.get("id")) + "'") > 0, tco.get("firstname", "") + " " + tco.get("name", ""), null, null, tco.get("imageurl", "")).setSearch(tco.get("tag", "")));	
					}
					
					showsections = false;
				}
		
			
			// If a newer order has flagged this thread, its list is dropped; otherwise the UI
			// thread takes over listitems.
			if(!interrupted)
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// active is the full list of this order, the one the search box filters.
						active = listitems;
						updateData(listitems);
						UI.hide(R.id.titloader);
					}
				});
			
			super.run();
		}
	}
	

	
	private TextWatcher filter = new TextWatcher(){

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(active == null)
				return;
			
			// Clearing the box restores the full list, headers included.
			if(s.length() == 0)
				updateData(active);
			else{
				List<Object> newlist = new ArrayList<Object>();
				for(Object o: active){
					// Only attendee rows are kept, so headers vanish while searching. The match is
					// a case-insensitive substring, so "an" matches "Anna Lee".
					if(o.getClass() == TCListObject.class){
						TCListObject listitem = (TCListObject)o;
						
						String name = listitem.getText();
						
		                if(name.toLowerCase().contains(s.toString().toLowerCase())){
		                	newlist.add(listitem);
		                }
					}
				}
                // When nothing matches, updateData shows the "no items" message.
                updateData(newlist);
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}
		@Override
		public void afterTextChanged(Editable s) {}	
	};
	
	
	
	private class checkData extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			// Any single attendee with a company or a country is enough to offer that ordering.
			List<TCObject> attendees = DB.getListFromDb("attendees", "eventid", eventid);
			
			boolean hascomp = false;
			boolean hascountry = false;
			for(TCObject attendee : attendees){
				if(attendee.has("company"))  
					hascomp = true;
				if(attendee.has("country")) 
					hascountry = true;
			}
			
			// Set on the background thread and read by onCreateContextMenu when the menu opens.
			showcompany = hascomp;
			showcountry = hascountry;
			
			return null;
	
		}
		@Override
		protected void onPostExecute(Void result) {
			// With neither field present only the alphabetical order is left, so the filter button
			// is hidden.
			if(!showcompany && !showcountry)
				UI.hide(R.id.filterbtn);
			
			super.onPostExecute(result);
		}
	}	
}
