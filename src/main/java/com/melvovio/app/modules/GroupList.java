/*
 * Shows the catalog rows of one type as a tappable list and opens a detail screen for the tapped
 * row. onCreate reads the lowercased "module" extra, counts that type's rows with a non-empty
 * imageurl to choose the adapter's placeholder image, then loads the rows joined with their tags
 * and wraps each in a TCListObject. The module value stays in a field, so the analytics path in
 * onResume and the detail intent both use the same type.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.melvovio.app.TCListActivity;
import com.melvovio.app.restoflavor.modules.CatalogDetail;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.List;

public class GroupList extends TCListActivity{
	
	/**
	 * Filled in query order with no headers or separators, so a clicked position indexes straight
	 * into this list.
	 */
	List<TCListObject> listitems;
	List<TCObject> items;
	
	String module;
	String tag = "";
	
	@Override
	public void onCreate(Bundle b){
		setContentView(R.layout.bus_listview);
		super.onCreate(b);
		
		if(getIntent().hasExtra("analytics")) analytics=getIntent().getStringExtra("analytics");
		
		String title = getIntent().getStringExtra("title");
		
		UI.setTitle(title);
		UI.hide(R.id.name);
		
		// The "module" extra is required here. Lowercasing it gives the SQL filter and the
		// analytics path the same spelling.
		module = getIntent().getStringExtra("module").toLowerCase();
		

		boolean img = false;
		List<TCObject> images = DB.getQueryFromDb("SELECT count(*) AS num FROM catalog WHERE type == " + DatabaseUtils.sqlEscapeString(module) + " AND imageurl IS NOT NULL AND imageurl != ''");
		// count(*) returns one row. A "0" means no row of this type has an image, and the adapter
		// then gets 0 instead of the placeholder drawable.
		if(images.size() > 0) if (!images.get(0).get("num").equals("0")) img = true;
	
		
		listitems = new ArrayList<TCListObject>();
		
		// "order_value +0" makes SQLite compare numerically, so 10 sorts above 9. Ties fall back
		// to the name, ignoring case.
		items = DB.getQueryFromDb("SELECT catalog.id, catalog.name, catalog.imageurl, GROUP_CONCAT(tagsv2.tag, '') AS tag " +
				"FROM catalog " +
				"LEFT OUTER JOIN tagsv2 " +
				"ON tagsv2.itemid == catalog.id " +
				"AND tagsv2.itemtype == 'catalog' " +
				"WHERE catalog.type == "+DatabaseUtils.sqlEscapeString(module)+" " +
				"GROUP BY catalog.id " +
				"ORDER BY order_value +0 DESC, catalog.name COLLATE NOCASE");
		
		for(TCObject tco : items)
			listitems.add(new TCListObject(tco.get("id"), tco.get("name"), null, null, tco.get("imageurl", "")));
		
		
		setListAdapter(new TCListObject.TCListObjectAdapter(listitems, img ? R.drawable.l_def_exhibitors  : 0));
	}
	
	@Override
	public void onResume(){
		//Analytics
		TCAnalytics.log(this, "/App/3213/catalog/"+module+"/list", "1");
		super.onResume();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent(this, CatalogDetail.class);
		i.putExtra("id", listitems.get(position).getId());
		i.putExtra("module", module);
		if(getIntent().hasExtra("analytics")) i.putExtra("analytics", analytics); //Analytics
		i.putExtra("title",getString(R.string.detail));
		startActivity(i);
	}
	
}
