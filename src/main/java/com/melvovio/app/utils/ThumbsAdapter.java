/*
 * Feeds a grid with square image cells. Each getView inflates or reuses the given layout, forces
 * its image view to a fixed side that the constructor works out once from the screen width, and
 * asks FastImageLoader to fetch the item's image at that size.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.tcanalytics.R;

import java.util.List;

/**
 * Grid of square thumbnails, four to a screen width, one per TCListObject (its image). Each cell
 * is inflated from the given layout, whose R.id.image shows the picture.
 */
public class ThumbsAdapter extends BaseAdapter {

	private Context context;
	private List<Object> list;
	private int layout;
	private int width;
	private FastImageLoader imageLoader = new FastImageLoader();

	public ThumbsAdapter(Context context, List<Object> list, int layout) {
		this.context = context;
		this.list = list;
		this.layout = layout;
		// Four columns with 12px taken per cell, as the catalog grid.
		width = (context.getResources().getDisplayMetrics().widthPixels / 4) - 12;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(layout, null);

		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		ViewGroup.LayoutParams lp = image.getLayoutParams();
		// Example: a screen 1080px wide gives 1080/4 - 12 = 258px for both width and height.
		lp.width = width;
		lp.height = width;
		image.setLayoutParams(lp);

		Object o = list.get(position);
		String img = o instanceof TCListObject ? ((TCListObject) o).getImg() : null;
		// The image is cleared first so a recycled cell does not show the previous item's picture
		// while loading; items that are not TCListObject, or that have no image, stay blank.
		image.setImageDrawable(null);
		if (img != null && !img.equals(""))
			imageLoader.DisplayImage(img, image, width, width);

		return convertView;
	}
}
