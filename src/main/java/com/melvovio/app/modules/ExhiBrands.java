/*
 * Shows exhibitor brands read from the database as a flat list. A tap opens ExhibitorList with the
 * brand's id under "brandid" and the title "PRODUCT". The tapped row is looked up by position in
 * listitems, which holds one entry per brand in query order.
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
import java.util.List;

public class ExhiBrands extends TCListActivity {

    List<TCListObject> listitems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.listview);
        super.onCreate(savedInstanceState);

        List<TCObject> l = DB.getListFromDb("exhibitorbrands", "eventid", "", "name");
        listitems = new ArrayList<TCListObject>();
        for (TCObject tco : l)
            listitems.add(new TCListObject(tco, "id", "name", null, null, null));

        setListAdapter(new TCListObject.TCListObjectAdapter(listitems, R.drawable.icon));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Object o = listitems.get(position);
        if (o.getClass() == TCListObject.class) {
            Intent intent = new Intent(this, ExhibitorList.class);
            Bundle b = new Bundle();
            TCListObject tco = (TCListObject) o;
            b.putString("title", "PRODUCT");
            // Appending "" turns the id into a String for the bundle.
            b.putString("brandid", tco.getId() + "");
            intent.putExtras(b);
            startActivity(intent);
        }
    }

}
