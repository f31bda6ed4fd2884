/*
 * Sets the title to the categories string and lists exhibitor categories from the database. A tap
 * opens ExhibitorList with the category id under "categorieid". Rows are found by position in
 * listitems, which is built with one entry per category.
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
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.List;

public class ExhiCats extends TCListActivity {

    List<TCListObject> listitems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.listview);
        super.onCreate(savedInstanceState);

        UI.setTitle(getString(R.string.categorieen));

        List<TCObject> l = DB.getListFromDb("exhibitorcategories", "eventid", "", "name");
        listitems = new ArrayList<TCListObject>();
        for (TCObject tco : l)
            listitems.add(new TCListObject(tco, "id", "name", null, null, null));

        // Passes -1 as the icon resource, where ExhiBrands passes R.drawable.icon.
        setListAdapter(new TCListObject.TCListObjectAdapter(listitems, -1));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Object o = listitems.get(position);
        if (o.getClass() == TCListObject.class) {
            Intent intent = new Intent(this, ExhibitorList.class);
            Bundle b = new Bundle();
            TCListObject tco = (TCListObject) o;

            b.putString("categorieid", tco.getId() + "");

            intent.putExtras(b);
            startActivity(intent);
        }
    }

}
