/*
 * Builds ViewPager pages from a list of TCListObject items. instantiateItem inflates a fresh page
 * each time, fills the text as HTML with the app font and the LO text colour, and loads the image
 * once the page has been laid out. The adapter itself adds pages to the container and removes
 * them, and each page view also serves as the key object the pager tracks.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.view.PagerAdapter;

import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.tcanalytics.R;

import java.util.List;

/**
 * One page per TCListObject: its image (R.id.image) above its text (R.id.text), in the given
 * page layout.
 */
public class ViewPagerAdapter extends PagerAdapter {

	private Context context;
	private List<Object> list;
	private int layout;
	private FastImageLoader imageLoader = new FastImageLoader();

	public ViewPagerAdapter(Context context, List<Object> list, int layout) {
		this.context = context;
		this.list = list;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		View view = LayoutInflater.from(context).inflate(layout, null);
		// The cast is unchecked, so every list entry must be a TCListObject.
		TCListObject tlo = (TCListObject) list.get(position);

		TextView tv = (TextView) view.findViewById(R.id.text);
		UI.setFont(tv);
		tv.setTextColor(LO.getLo("textcolor"));
		if (tlo.getText() == null)
			tv.setVisibility(View.GONE);
		else
			tv.setText(Html.fromHtml(tlo.getText()));

		final ImageView iv = (ImageView) view.findViewById(R.id.image);
		if (tlo.getImg() == null || tlo.getImg().equals("")) {
			iv.setVisibility(View.GONE);
		} else {
			final String url = tlo.getImg();
			// Sized after layout; before it the view measures 0.
			iv.post(new Runnable() {
				@Override
				public void run() {
					imageLoader.DisplayImage(url, iv, iv.getHeight(), iv.getWidth());
				}
			});
		}

		collection.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		// The key object is the page view itself, so it can be removed directly.
		collection.removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// This holds because instantiateItem returns the page view as its key.
		return view == object;
	}
}
