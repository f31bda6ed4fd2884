/*
 * Lists exhibitor categories for one exhibitor when the intent carries an "id" extra, and every
 * category otherwise. A tap opens ExhibitorList for the tapped category, just as ExhiCats does.
 * Both branches fill listitems, which the click handler reads by position.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.database.DatabaseUtils;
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

public class ExhiCatsByExhi extends TCListActivity {

    List<TCListObject> listitems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.listview);
        super.onCreate(savedInstanceState);

        Bundle bb = getIntent().getExtras();

        UI.setTitle(getString(R.string.categorieen));

        if (bb.containsKey("id")) {
            String id = bb.getString("id");
            // Categories are matched through the exhicats link table on categoryid. The WHERE on
            // exhicats.exhibitorid drops categories with no link row for this exhibitor, despite
            // the LEFT JOIN. The id is quoted with sqlEscapeString.
            List<TCObject> l = DB.getQueryFromDb("SELECT exhibitorcategories.* FROM exhibitorcategories LEFT JOIN exhicats ON categoryid == exhibitorcategories.id WHERE exhicats.exhibitorid == " + (id == null ? "NULL" : DatabaseUtils.sqlEscapeString(id)));
            listitems = new ArrayList<TCListObject>();
            for (TCObject tco : l)
                listitems.add(new TCListObject(tco, "id", "name", null, null, null));
            setListAdapter(new TCListObject.TCListObjectAdapter(listitems, -1));
        } else {
            // Without an id, the same query as ExhiCats lists every category, shown with
            // R.drawable.icon instead of -1.
            List<TCObject> l = DB.getListFromDb("exhibitorcategories", "eventid", "", "name");
            listitems = new ArrayList<TCListObject>();
            for (TCObject tco : l)
                listitems.add(new TCListObject(tco, "id", "name", null, null, null));

            setListAdapter(new TCListObject.TCListObjectAdapter(listitems, R.drawable.icon));
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Object o = listitems.get(position);
        if (o.getClass() == TCListObject.class) {
            Intent intent = new Intent(this, ExhibitorList.class);
            Bundle b = new Bundle();
            TCListObject tco = (TCListObject) o;

            // Uses the same categorieid key and String form as ExhiCats.
            b.putString("categorieid", tco.getId() + "");

            intent.putExtras(b);
            startActivity(intent);
        }
    }

}
