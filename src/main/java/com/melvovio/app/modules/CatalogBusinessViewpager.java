/*
 * Shows the catalog entries of the module extra's type as swipeable pages, opening at the page
 * given by the position extra.
 */
package com.melvovio.app.modules;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.TCDBHelper;
import com.melvovio.app.utils.ViewPagerAdapter;
import com.melvovio.tcanalytics.R;

import java.util.List;

public class CatalogBusinessViewpager extends TCActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_viewpager);
		super.onCreate(savedInstanceState);
		
		// The intent must carry a module extra, since it is lowercased with no null check.
		String module = getIntent().getStringExtra("module").toLowerCase();
		int position = getIntent().getIntExtra("position", 0);
		
		// Quotes are doubled so the value stays inside the SQL string literal
		String query = String
				.format("SELECT id, description, imageurl, order_value FROM catalog WHERE catalog.type == '%1$s' ORDER BY order_value +0 DESC, catalog.name COLLATE NOCASE",
						module.replace("'", "''"));
		
		// The query sorts by order_value plus zero, which makes SQLite compare it as a number, so
		// 10 sorts above 9 instead of below it as text would; ties are ordered by name, ignoring
		// case.
		List<Object> list = TCDBHelper.getTCListFromDb(
				query,
				new TCDBHelper.TCListHelperObject("description", null, "imageurl", false),
				false);
		
		ViewPagerAdapter adapter = new ViewPagerAdapter(this, list, R.layout.cell_business_viewpager);
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(adapter);
		
		// ViewPager clamps the index to the page range, so a position past the end opens the last
		// page.
		pager.setCurrentItem(position);
	}
}
