/*
 * Shows images from a database query in two columns. setupLists runs the query named by the
 * intent's "query" extra and deals the rows alternately into a left and a right list. addViews
 * then inflates one cell per row into each column, sets the caption at once, and hands the image
 * URL to a FastImageLoader once the cell is posted.
 */
package com.melvovio.app.modules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.List;

public class Images extends TCActivity {
	boolean disableleft;
	boolean disableright;
	ListView leftlist, rightlist;
	List<Integer> leftlistheights = new ArrayList<Integer>();
	List<Integer> rightlistheights = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.images_layout);
		super.onCreate(savedInstanceState);
		setupLists();
	}

	public void setupLists() {
		List<TCObject> images = DB.getQueryFromDb(getIntent().getStringExtra("query"));
		List<TCListObject> leftListItems = new ArrayList<TCListObject>();
		List<TCListObject> rightListItems = new ArrayList<TCListObject>();
		int len = images.size();
		for (int i = 0; i < len; i++) {
			TCObject image = images.get(i);
			TCListObject tlo = new TCListObject(image.get("id"), image.get("description"), null, null, image.get("url"));
			// Even positions go left and odd ones go right, so five rows give three left cells (0,
			// 2, 4) and two right cells (1, 3); each row also adds a zero to its column's height
			// list.
			if (i % 2 == 0) {
				leftListItems.add(tlo);
				leftlistheights.add(0);
			} else {
				rightListItems.add(tlo);
				rightlistheights.add(0);
			}
		}

		addViews((ViewGroup) findViewById(R.id.leftcolumn), leftListItems);
		addViews((ViewGroup) findViewById(R.id.rightcolumn), rightListItems);

	}

	public void addViews(final ViewGroup parent, List<TCListObject> childeren) {
		// One loader serves every cell of this column.
		final FastImageLoader fil = new FastImageLoader();
		LayoutInflater li = LayoutInflater.from(this);
		for (final TCListObject child : childeren) {
			final View v = li.inflate(R.layout.cell_images_layout, null);
			final ImageView icon = (ImageView) v.findViewById(R.id.icon);
			final TextView text = (TextView) v.findViewById(R.id.text);

            text.setText(child.getText());

			// Load the image once the icon has been laid out and its size is known
			icon.post(new Runnable() {
				@Override
				public void run() {
					// These are the sizes set in the layout, so they may be the negative
					// MATCH_PARENT or WRAP_CONTENT constants rather than pixels.
					int height = icon.getLayoutParams().height;
					int width = icon.getLayoutParams().width;

					fil.DisplayImage(child.getImg(), icon, height, width);
				}
			});

			parent.addView(v);
		}
	}

}
