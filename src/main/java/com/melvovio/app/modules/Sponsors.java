/*
 * Lists the sponsors tied to one item: the type extra names the sponsors column to match and
 * typeid gives its value. onCreate first counts matching sponsors with a thumbnail, which decides
 * whether rows get a placeholder icon. If the item has sponsor groups, it lists each group's
 * sponsors under the group's upper-cased name; otherwise it lists all matching sponsors flat. Rows
 * carry their joined tags for the search bar header, and tapping a sponsor row opens SponsorDetail
 * with its id.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.melvovio.app.TCListActivity;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.views.SearchBar;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.List;

public class Sponsors extends TCListActivity{

	List<Object> listitems;
	List<TCObject> items;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.listview);
		super.onCreate(savedInstanceState);

		if(getIntent().hasExtra("analytics"))
			analytics = getIntent().getStringExtra("analytics");

		final String type = getIntent().getStringExtra("type");
		final String typeid = getIntent().getStringExtra("typeid");

		// check if there are any images, if so show them
		boolean hasimg = false;
		// Identifiers can't be bound as ? parameters, so type is spliced in as a quoted column
		// name and only typeid is bound. hasimg stays false when the count is 0 or no row comes
		// back.
		final Cursor images = DB.getDatabase().rawQuery("SELECT count(*) AS num FROM sponsors WHERE "+ quoteIdentifier(type) +" == ? AND imagethumb IS NOT NULL AND imagethumb != ''", new String[] { typeid });
		try {
			if(images.moveToFirst())
				hasimg = images.getLong(0) != 0;
		} finally {
			images.close();
		}

		// Adding 0 makes SQLite sort order_value as a number, so in descending order 10 comes
		// before 9 rather than after it as text would.
		final List<TCObject> groups = DB.getListFromDb("sponsorgroups", type, typeid, "order_value +0 DESC, name COLLATE NOCASE");
		listitems = new ArrayList<Object>();
		if(groups.size() > 0){
			for (TCObject group : groups) {
				// GROUP_CONCAT joins a sponsor's tags with spaces into one tag column; the outer
				// join keeps sponsors without tags, whose tag comes back null.
				List<TCObject> sponsors = DB.getQueryFromDb("SELECT sponsors.*, GROUP_CONCAT(tagsv2.tag, ' ') AS tag FROM sponsors LEFT OUTER JOIN tagsv2 ON sponsors.id == tagsv2.itemid AND tagsv2.itemtype == 'sponsor' WHERE sponsors.sponsorgroupid == '"+ group.get("id") +"' GROUP BY sponsors.id ORDER BY sponsors.order_value +0 DESC, sponsors.name");
				if(sponsors.size() > 0){
					// A group whose query returns no sponsors gets no header either.
					listitems.add(group.get("name").toUpperCase());
					for (TCObject sponsor : sponsors) {
						DB.getListFromDb("metavalues", "parentType == 'sponsor' AND parentId", sponsor.get("id"));
						// Grouped rows use the thumbnail, unlike the flat branch below.
						listitems.add(new TCListObject(sponsor.get("id", ""), sponsor.get("name", ""), null, null, sponsor.get("imagethumb", null)).setSearch(sponsor.get("tag", "")));
					}
				}
			}
			getListView().addHeaderView(new SearchBar(this));

			// listitems can still be empty when no group had sponsors, and then the empty message
			// shows instead.
			if(listitems.size() > 0)
				setListAdapter(new TCListObject.TCListObjectAdapter(listitems, hasimg ? R.drawable.icon : 0, false));
			else {
				UI.hide(android.R.id.list);
				UI.show(R.id.emptycontainer);
				UI.setText(R.id.empty, R.string.noitems);
			}
		}else{
			// The rows carry their tags (tag), which the search bar matches.
			List<TCObject> sp = DB.getQueryFromDb("SELECT sponsors.*, GROUP_CONCAT(tagsv2.tag, ' ') AS tag FROM sponsors LEFT OUTER JOIN tagsv2 ON sponsors.id == tagsv2.itemid AND tagsv2.itemtype == 'sponsor' WHERE sponsors."+ quoteIdentifier(type) +" == ? GROUP BY sponsors.id ORDER BY sponsors.order_value +0 DESC, sponsors.name COLLATE NOCASE", typeid);

			for (TCObject tco : sp) {
				DB.getListFromDb("metavalues", "parentType == 'sponsor' AND parentId", tco.get("id"));
				String img = "";
				// The full image is preferred over the thumbnail; with neither, the row gets an
				// empty string.
				if(tco.has("image")) img = tco.get("image");
				else if (tco.has("imagethumb")) img = tco.get("imagethumb");
				listitems.add(new TCListObject(tco.get("id"), tco.get("name"), null, null, img).setSearch(tco.get("tag", "")));
			}

			getListView().addHeaderView(new SearchBar(this));

			if(listitems.size() > 0)
				setListAdapter(new TCListObject.TCListObjectAdapter(listitems, hasimg ? R.drawable.icon : 0, false));
			else {
				UI.hide(android.R.id.list);
				UI.show(R.id.emptycontainer);
				UI.setText(R.id.empty, R.string.noitems);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		TCAnalytics.log(this, "/App/3213" + analytics + "/sponsors/list", "1");
	}

	private static String quoteIdentifier(String name) {
		// Doubles any quote inside and wraps the result in quotes, so a"b becomes "a""b"; a null
		// name becomes the identifier "null".
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// With a header view added, position counts the search bar too, so the item is read from
		// the ListView's own adapter.
		Object o = l.getAdapter().getItem(position);
		// Only sponsor rows open a detail screen; group header strings and the search bar (null)
		// are ignored.
		if(o != null && o.getClass() == TCListObject.class){
			TCListObject tlo = (TCListObject) o;

			Intent intent = new Intent(this, SponsorDetail.class);

			// The analytics path is passed on only when this screen received one.
			if(getIntent().hasExtra("analytics"))
				intent.putExtra("analytics", analytics);

			intent.putExtra("title", getString(R.string.detail));
			intent.putExtra("id", tlo.getId());
			startActivity(intent);
		}
	}

}
