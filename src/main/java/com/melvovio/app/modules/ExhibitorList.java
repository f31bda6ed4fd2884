/*
 * Builds a flat list of exhibitor rows and optional separators for TCListObjectAdapter. setList
 * picks one of three queries by the extras. For the event-wide list it puts the premium block with
 * its heading first, then all the event's exhibitors, and decides whether letter separators show.
 * Each row then gets its premium flag, extra line and a search text of its group names, and a
 * letter goes before the first name with each initial after the premium block. A SearchBar header
 * shifts positions by one, which onListItemClick handles by asking the ListView for the item.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvovio.app.TCListActivity;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCListSeparator;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.views.SearchBar;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Exhibitor list for one event, or only those in one category or brand when the intent carries
 * "categorieid" or "brandid". The event-wide list puts premium entries first.
 */
public class ExhibitorList extends TCListActivity {

	/**
	 * True when any row has an imageurl; it picks the placeholder drawable for the adapter.
	 */
	boolean img;
	String eventid;
	List<Object> list, items;
	/**
	 * Static, so it is shared by all instances and replaced on each setList.
	 */
	static List<Object> listitems;
	boolean showSeparators;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		setContentView(R.layout.listview);
		super.onCreate(savedInstanceState);

		if(getIntent().hasExtra("analytics")) analytics = getIntent().getStringExtra("analytics");
		
		// May be null; String.valueOf then gives "null", which is what the queries compare
		// against.
		eventid = getIntent().getStringExtra("eventid");
		
		// The category button is shown only when this event's "exhibitorcategories" group has
		// child groups.
		String catid = DB.getObject("groups", "eventid == "+DatabaseUtils.sqlEscapeString(String.valueOf(eventid))+" AND name", "exhibitorcategories").get("id");
		if(DB.getSize("groups", "parentid", catid)>0)
			UI.show(R.id.searchbtn);

		UI.getColorOverlay(R.drawable.icon_categories, LO.getLo("navigationColor"));
		((ImageView)findViewById(R.id.searchbtn)).setImageResource(R.drawable.icon_categories);

		UI.setTitle(DB.getObject("launchers", "moduletypeid", "2").get("title", "img"));

		setList();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		TCAnalytics.log(ExhibitorList.this, "/App/3213"+analytics+"/exhibitors/list", "1");
	}

	public void setList(){
		Bundle b = getIntent().getExtras();

		items = new ArrayList<Object>();

		// numpremium counts the premium rows plus their heading separator. It stays 0 for the
		// category and brand lists, where showSeparators also stays false.
		int numpremium = 0;
		// categorieid is checked before brandid; without either the event-wide list is built.
		// GROUP BY name keeps one row for exhibitors that share a name.
		if(b.containsKey("categorieid")){
			items.addAll(DB.getQueryFromDb(
					"SELECT exhibitors.* " +
					"FROM exhibitors " +
					"JOIN exhicats " +
					"ON exhibitors.id == exhicats.exhibitorid " +
					"WHERE exhicats.categoryid == "+DatabaseUtils.sqlEscapeString(String.valueOf(b.getString("categorieid")))+" " +
					"GROUP BY exhibitors.name " +
					"ORDER BY exhibitors.name COLLATE NOCASE"));
		}else if(b.containsKey("brandid")){
			items.addAll(DB.getQueryFromDb(
					"SELECT exhibitors.* " +
							"FROM exhibitors " +
							"JOIN exhibrands " +
							"ON exhibitors.id == exhibrands.exhibitorid " +
							"WHERE exhibrands.brandid == "+DatabaseUtils.sqlEscapeString(String.valueOf(b.getString("brandid")))+" " +
									"GROUP BY exhibitors.name " +
									"ORDER BY exhibitors.name COLLATE NOCASE"));
		}else{
			// Premium rows sort by sortorder, then order_value, both numerically descending, then
			// by name ignoring case.
			items.addAll(DB.getQueryFromDb(
					"SELECT * " +
					"FROM premium " +
					"INNER JOIN exhibitors " +
					"ON exhibitors.id == premium.tableId " +
					"WHERE premium.tablename == 'exhibitor' " +
					"AND premium.eventid == "+DatabaseUtils.sqlEscapeString(String.valueOf(eventid))+" " +
					"ORDER BY premium.sortorder +0 DESC, exhibitors.order_value + 0 DESC, exhibitors.name COLLATE NOCASE"));

			if(items.size()==0)
				items.clear();
			else {
				String title = ((TCObject)items.get(0)).get("title", "");

				// The premium block is headed by a separator titled from the first premium row's
				// "title".
				items.add(0, new TCListSeparator(title, true));
			}

			// For example, three premium rows plus the heading give numpremium 4.
			numpremium = items.size();

			// Premium exhibitors are not excluded here, so they also appear in this main list,
			// ordered by order_value descending, then lowercased name.
			List<TCObject> exhis = DB.getQueryFromDb(
					"SELECT * FROM exhibitors " +
									"WHERE eventid == "+DatabaseUtils.sqlEscapeString(String.valueOf(eventid))+" " +
											"ORDER BY order_value +0 DESC, lower(name) COLLATE UNICODE"); 

			// Letter separators are turned on only when the exhibitor sorted first by order_value
			// has an order_value of exactly "0", or none at all.
			if(exhis.size()>0 && exhis.get(0).get("order_value", "0").equals("0")) showSeparators = true;

			items.addAll(exhis);
		}

		listitems = new ArrayList<Object>();


		// The placeholder icon is used if any row has an imageurl. The first match ends the scan.
		for (Object o : items) {
			// Exact class comparison, so only plain TCObject rows count.
			if(o.getClass() == TCObject.class){
				TCObject to = (TCObject)o;
				if(to.has("imageurl")){
					img = true;
					break;
				}
			}
		}

		int i = 0;
		for (Object o : items) {
			// i is 1-based, so i>numpremium holds only for rows after the premium block. With
			// numpremium 4, rows 5 onward can get a letter.
			i++;
			if(o.getClass() == TCObject.class){
				TCObject tco = (TCObject) o;

				String booth = "";
				// The location string directly followed by the booth.
				if(tco.has("booth"))
					booth = getString(R.string.location)+tco.get("booth", "");

				boolean premium = false;
				String extraline = null;
				// The premium flag and extra line come from a lookup by tableId for every row, not
				// only for the premium block.
				TCObject ifpremium = DB.getObject("premium", "tableId", tco.get("id"));
				// Only a premium row with an ispremium column marks the exhibitor as premium.
				if(ifpremium.has("ispremium")){
					premium = true;
					extraline = ifpremium.get("extraline");
				}

				String search = "";
				// The names of the groups holding this exhibitor are appended to the search text,
				// so filtering also matches on group name.
				List<TCObject> groups = DB.getQueryFromDb(
						"SELECT groups.name " +
						"FROM groupitems " +
						"INNER JOIN groups " +
						"ON groups.id == groupitems.groupid " +
						"WHERE groupitems.itemid =="+DatabaseUtils.sqlEscapeString(String.valueOf(tco.get("id"))));
				for(TCObject group : groups)
					search += " "+group.get("name");

				if(tco.has("name")){
					// Only lowercase accented a's are folded: "ábc" gets the letter A, while "Åb"
					// keeps Å. With names Acme, Apex and Beta after the premium block the list
					// reads A, Acme, Apex, B, Beta.
					String value = tco.get("name").replaceAll("[àáâãäå]", "a");
					// alphabetical separator letter, only for non-premium entries
					if(!listitems.contains((""+value.charAt(0)).toUpperCase()) && i>numpremium && showSeparators)
						listitems.add((""+value.charAt(0)).toUpperCase());

					TCListObject temp = new TCListObject(tco.get("id"), tco.get("name"), booth, extraline, tco.get("imageurl", ""), true);
					temp.ispremium = premium;
					temp.setSearch(search);
					listitems.add(temp);
				}
			}else if(o.getClass() == String.class && showSeparators){
				listitems.add((String)o);
			}else if(o.getClass() == TCListSeparator.class && showSeparators){
				// The premium heading is kept only when letters are shown, so without them the
				// premium block has no heading.
				listitems.add((TCListSeparator)o);
			}
		}

		list = listitems;	
		// The search bar is a list header, so adapter positions are shifted by one.
		getListView().addHeaderView(new SearchBar(ExhibitorList.this));
		
		UI.getColorOverlay(R.drawable.l_def_exhibitors, LO.getLo("textcolor"));

			
		// The adapter gets numpremium along with the separator flag, and the placeholder only when
		// img is set.
		setListAdapter(new TCListObject.TCListObjectAdapter(list, img?R.drawable.l_def_exhibitors:0, showSeparators, numpremium));
	}

	public void search(View v){
		Intent i = new Intent(ExhibitorList.this, GroupListNEW.class);
		// The same exhibitorcategories group that onCreate looks up to show the button.
		String catid = DB.getObject("groups", "eventid == "+DatabaseUtils.sqlEscapeString(String.valueOf(eventid))+" AND name", "exhibitorcategories").get("id");
		i.putExtra("parentid", catid);
		i.putExtra("title", getString(R.string.categorieen));
		i.putExtra("showexhi", true);
		startActivity(i);
	}

	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		// Any exception in this handler is caught and the tap does nothing.
		try{
			// Reading the item from the ListView accounts for the header offset. Separator rows
			// are not TCListObject and are ignored.
			Object o = listView.getItemAtPosition(position);

			// Separator rows fail this check and open nothing.
			if(o.getClass() == TCListObject.class) {
				TCListObject tlo = (TCListObject) o;

				Intent intent = new Intent(ExhibitorList.this, ExhibitorDetail.class);
				Bundle b = new Bundle();
				if(getIntent().hasExtra("analytics")) b.putString("analytics", analytics);
				b.putString("title", getString(R.string.detail));
				b.putString("id", tlo.getId());
				intent.putExtras(b);
				startActivity(intent);
			}
		}catch (Exception e) {}		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		list = listitems;
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {

		// The search key opens the category screen whether or not the category button is shown.
		if(keycode == KeyEvent.KEYCODE_SEARCH){
			search(null);
			return true;
		} 
		return super.onKeyDown(keycode, event);
	}
}
