/*
 * Shows a grid of thumbnails for the catalog rows whose type equals the lowercased "module" extra,
 * with higher order_value first and then name ignoring case. Tapping a cell opens
 * CatalogBusinessViewpager with the same module and the tapped position.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.TCDBHelper;
import com.melvovio.app.utils.TCDBHelper.TCListHelperObject;
import com.melvovio.app.utils.ThumbsAdapter;
import com.melvovio.tcanalytics.R;

import java.util.List;

public class CatalogBusinessThumbs extends TCActivity {

	String module;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_gridview);
		super.onCreate(savedInstanceState);

		module = getIntent().getStringExtra("module").toLowerCase();
		
		// Single quotes are doubled so the module string stays one SQL literal; "==" is SQLite
		// equality.
		String query = String.format("SELECT id, name, imagethumb, order_value FROM catalog WHERE catalog.type == '%1$s' ORDER BY order_value +0 DESC, catalog.name COLLATE NOCASE", module.replace("'", "''"));
		
		List<Object> list = TCDBHelper.getTCListFromDb(query, new TCListHelperObject("name", null, "imagethumb", false), false);
		ThumbsAdapter adapter = new ThumbsAdapter(this,list,R.layout.cell_imageview);

		GridView grid = (GridView) findViewById(R.id.grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(listener);
	}

	OnItemClickListener listener = new OnItemClickListener() {
		
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent i = new Intent(getBaseContext(), CatalogBusinessViewpager.class);
			i.putExtra("module", module);
			// The position is the index in this grid's ordering, passed along with the module so
			// the pager can locate the tapped entry.
			i.putExtra("position", position);
			startActivity(i);
		}
	};
}
