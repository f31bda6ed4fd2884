/*
 * Splits the urls extra into one list that feeds both a thumbnail grid and an image pager over the
 * same indexes, and switches between the two by visibility. A grid tap or an index extra goes
 * through showImage. Back returns to the grid only after a grid tap.
 */
package com.melvovio.app.modules;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.DetailImageViewpagerAdapter;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.ThumbsAdapter;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Photo gallery of the "urls" extra (image urls joined by ",,", a trailing ",," allowed): a grid
 * of thumbnails, and a tap shows the images one by one in a pager (a tap there opens the image on
 * its own, zoomable). With an "index" extra the pager opens at once on that image.
 */
public class Gallery extends TCActivity {

	private List<String> urls = new ArrayList<String>();
	private ViewPager pager;
	// Back from the pager goes to the grid only when the grid was shown first.
	private boolean fromGrid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.gallery);
		super.onCreate(savedInstanceState);

		String extra = getIntent().getStringExtra("urls");
		// Splitting "a.jpg,,b.jpg,," yields a.jpg and b.jpg; blank pieces between separators are
		// skipped and each url is trimmed.
		if (extra != null)
			for (String url : extra.split(",,"))
				if (url.trim().length() > 0)
					urls.add(url.trim());

		// With no urls the screen ends here and pager stays null. onBackPressed never reads it
		// then, because fromGrid is only set by a grid tap.
		if (urls.size() == 0) {
			UI.show(R.id.empty);
			UI.setText(R.id.empty, R.string.nopicsingallery);
			UI.setColor(R.id.empty, 1);
			return;
		}

		List<Object> thumbs = new ArrayList<Object>();
		for (String url : urls)
			thumbs.add(new TCListObject(url, null, null, null, url));

		GridView grid = (GridView) findViewById(R.id.grid);
		grid.setAdapter(new ThumbsAdapter(this, thumbs, R.layout.gallery_cell));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				fromGrid = true;
				showImage(position);
			}
		});

		pager = (ViewPager) findViewById(R.id.viewerpager);
		pager.setAdapter(new DetailImageViewpagerAdapter(this, urls, (LinearLayout) findViewById(R.id.pager)));

		if (getIntent().hasExtra("index"))
			showImage(getIntent().getIntExtra("index", 0));
	}

	private void showImage(int index) {
		UI.hide(R.id.grid);
		UI.show(R.id.viewerpager);
		UI.show(R.id.pager);
		// The index is clamped into the list: 7 with three images opens the third and -1 opens the
		// first; false jumps there without animation.
		pager.setCurrentItem(Math.max(0, Math.min(index, urls.size() - 1)), false);
	}

	@Override
	public void onBackPressed() {
		if (fromGrid && pager.getVisibility() == View.VISIBLE) {
			fromGrid = false;
			UI.hide(R.id.viewerpager);
			UI.hide(R.id.pager);
			UI.show(R.id.grid);
		} else
			super.onBackPressed();
	}
}
