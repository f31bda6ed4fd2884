/*
 * Shows one ViewPager page per image url and keeps a row of marker views in step with the page on
 * screen. The constructor fills markers once, draws the first one active and sets current to 0.
 * The pager then calls instantiateItem and destroyItem to add and remove pages, and calls
 * setPrimaryItem for the visible page, which moves the active drawable from the marker at current
 * to the marker at the new position. Each page loads its image only after layout, at the view's
 * measured size, and opens Webview with the url when tapped.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melvovio.app.modules.Webview;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.tcanalytics.R;

import java.util.List;

/**
 * The image pager of a detail screen: one page per image url, and one marker per image in the
 * given markers layout (only when there is more than one image), the marker of the page shown
 * being the active one. A tap on an image opens it on its own in Webview.
 */
public class DetailImageViewpagerAdapter extends PagerAdapter {

	private Context context;
	private List<String> images;
	private LinearLayout markers;
	private FastImageLoader imageLoader = new FastImageLoader();
	/**
	 * Index of the marker drawn active, or -1 when there are no markers (null layout or at most
	 * one image); setPrimaryItem compares the shown page with it, so markers are redrawn only on a
	 * real page change.
	 */
	private int current = -1;

	public DetailImageViewpagerAdapter(Context context, List<String> images, LinearLayout markers) {
		this.context = context;
		this.images = images;
		this.markers = markers;

		if (markers != null) {
			// Any marker views already in the layout are removed first, so the child count always
			// equals the number of images and marker i belongs to page i.
			markers.removeAllViews();
			// A single image gets no markers at all, so markers stays empty and current stays -1.
			if (images.size() > 1) {
				for (int i = 0; i < images.size(); i++) {
					ImageView iv = new ImageView(context);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// Margins are in pixels, giving 4 px between neighbouring markers.
					lp.leftMargin = 2;
					lp.rightMargin = 2;
					iv.setLayoutParams(lp);
					iv.setImageResource(i == 0 ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive);
					markers.addView(iv);
				}
				current = 0;
			}
		}
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		// The view is inflated without a parent and added to collection below; the view itself is
		// returned as the page's key, which is why isViewFromObject compares by identity.
		View view = LayoutInflater.from(context).inflate(R.layout.detailviewpager_cell, null);
		final ImageView iv = (ImageView) view.findViewById(R.id.image);
		final String url = images.get(position);

		// Sized after layout; before it the view measures 0.
		iv.post(new Runnable() {
			@Override
			public void run() {
				imageLoader.DisplayImage(url, iv, iv.getHeight(), iv.getWidth());
			}
		});

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, Webview.class);
				intent.putExtra("title", context.getString(R.string.detail));
				intent.putExtra("img", url);
				context.startActivity(intent);
			}
		});

		collection.addView(view);
		return view;
	}

	/**
	 * Called by the pager for the page shown; switches the markers to it.
	 */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// Because of the child-count guard, a pager with one image (no markers) never reaches
		// getChildAt, and neither does a position past the last marker.
		if (markers == null || position == current || position >= markers.getChildCount())
			return;
		// current is -1 before any marker exists, so there is no previous marker to switch off.
		if (current >= 0 && current < markers.getChildCount())
			((ImageView) markers.getChildAt(current)).setImageResource(R.drawable.viewpager_marker_inactive);
		((ImageView) markers.getChildAt(position)).setImageResource(R.drawable.viewpager_marker_active);
		current = position;
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		collection.removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view as its key, so a page belongs to its key only when
		// they are the same object.
		return view == object;
	}
}
