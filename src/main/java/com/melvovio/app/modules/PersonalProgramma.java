/*
 * Builds its list in onResume from the sessiongroups and favorites tables, so every return to the
 * screen shows the current favourites. listitems mixes String group headers and TCListObject2
 * session rows, and the adapter, the click handler and the context menu all index that same list.
 * Removing a favourite deletes its row by the column and value encoded in the row id and then runs
 * onResume again to rebuild the list.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.TCListActivity;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.TCListObject2;
import com.melvovio.app.utils.TCObject;
import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists favorited sessions grouped by session group. A long press opens a context menu that
 * deletes the favorite.
 */
public class PersonalProgramma extends TCListActivity {
	/**
	 * Replaced by a new adapter on every resume.
	 */
	private static TCListObject2.TCListObjectAdapter2 adap;
	List<Object> listitems;
	String urls = "";
	String ids = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// App type "4" gets a different list layout; the rest of the screen is the same.
		if (App.typeid.equals("4"))
			setContentView(R.layout.bus_listview);
		else
			setContentView(R.layout.listview);

		super.onCreate(savedInstanceState);
		
		// Every row, header or session, opens the context menu on a long press.
		registerForContextMenu(getListView());
	}

	@Override
	public void onResume() {
		super.onResume();

		// Adding 0 to order_value makes SQLite compare it as a number, so "10" sorts after "9"
		// instead of before "2".
		List<TCObject> groups = DB.getListFromDb("sessiongroups", "eventid", "", "order_value +0");
		// The list is rebuilt on every resume, so favorites removed elsewhere disappear on return.
		listitems = new ArrayList<Object>();

		for(TCObject group : groups)
		{
			List<Object> buffer = new ArrayList<Object>();

			// The WHERE test on a sessions column drops favorites with no matching session,
			// because their joined sessiongroupid is NULL.
			List<TCObject> list = DB
					.getQueryFromDb("SELECT * FROM favorites LEFT JOIN sessions ON sessions.id == favorites.sessionid WHERE sessions.sessiongroupid == '"+group.get("id")+"' ORDER BY sessions.order_value + 0 DESC");
			// Within a group the sessions come in descending numeric order_value, for example 12
			// before 9 before 3.
			for (TCObject tco : list) {
				TCListObject2 tlo = new TCListObject2();
				tlo.celLayout = R.layout.cell_festlistview;
				// The "sessionid:" prefix lets the context menu split the id back into column and
				// value, e.g. "sessionid:42". SessionDetail receives the prefixed form too.
				tlo.id = "sessionid:"+tco.get("id", ""); 
				tlo.setField(R.id.text, tco.get("name"));
				tlo.setField(R.id.sub1, tco.get("starttime") + " - " + tco.get("endtime") + "   " + tco.get("location",""));
				tlo.img = "";
				tlo.defaultImage = 0;
				tlo.arrow = true;
				buffer.add(tlo);
			}
			
			// Only show group headers when there is more than one group
			if(buffer.size() > 0 && groups.size() > 1)
			{
				// Headers are plain Strings in the same list. A group with no favorites gets no
				// header.
				listitems.add(group.get("name"));
			}
			// A group's rows follow its header directly, so the groups keep the order of the
			// sessiongroups query.
			listitems.addAll(buffer);
		}

		
		adap = new TCListObject2.TCListObjectAdapter2(listitems);
		setListAdapter(adap);
		
		if(listitems.size() == 0)
		{
			// The empty view is only ever shown here, never hidden again.
			this.findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);
			((TextView)this.findViewById(R.id.empty)).setText(getString(R.string.nofavorites));
		}

	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getResources().getString(R.string.favorites));
		menu.add(0, 0, 0, R.string.deletefave);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// No header views are added to this list, so info.position is a direct index into
		// listitems.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Header rows are Strings, so long-pressing one deletes nothing and only refreshes the
		// list.
		if(listitems.get(info.position).getClass() == TCListObject2.class)
		{
			TCListObject2 tco = ((TCListObject2)listitems.get(info.position));
			// The id has the form "column:value"
			String id = tco.id;
			// Splitting "sessionid:42" gives the column "sessionid" and the value "42", so the
			// favorites row with sessionid 42 is removed.
			DB.remove("favorites", id.split(":")[0], id.split(":")[1]);
		}
		// Rebuilds the list so the removed row disappears.
		onResume();
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		Object object = l.getAdapter().getItem(position);
		// Header rows are ignored on click.
		if(object.getClass() == TCListObject2.class)
		{
			TCListObject2 tco = (TCListObject2)object;
			Intent i = new Intent(PersonalProgramma.this, SessionDetail.class);
			i.putExtra("id",tco.id);
			i.putExtra("title","detail");
			startActivity(i);
		}
	}

}
