/*
 * Holds list rows that each name their own layout resource and carry a map from view id to text,
 * plus an ArrayAdapter that draws these rows mixed with plain String section headers. Callers
 * build rows, fill params through setField or the constructor, and hand a list to
 * TCListObjectAdapter2. Its getView inflates a view, or reuses one whose tag holds the same layout
 * id, then pushes each params entry into the matching TextView and sets the optional icon and
 * arrow. String items use the separator layout with LO colours and are not clickable.
 */
package com.melvovio.app.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.tcanalytics.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A free-form list row: each row names its own layout (celLayout) and the texts to put into
 * that layout's views (params: view id -> text; a null text hides the view).
 */
public class TCListObject2 {
	public String id, img;
	/**
	 * Starts empty for the no-argument constructor; the full constructor replaces it with the
	 * caller's map, so later setField calls write into that shared map.
	 */
	public HashMap<Integer, String> params = new HashMap<Integer, String>();
	public int celLayout = R.layout.cell_tcobject;
	/**
	 * A drawable resource id; a value above zero is used as the icon placeholder, and zero or less
	 * means none.
	 */
	public int defaultImage = 0;
	public boolean arrow = false;
	public Date time;

	public TCListObject2() {
	}

	public TCListObject2(String id, HashMap<Integer, String> params, int celLayout, int defaultImage, String img, boolean arrow) {
		this.id = id;
		this.params = params;
		this.celLayout = celLayout;
		this.defaultImage = defaultImage;
		this.img = img;
		this.arrow = arrow;
	}

	/**
	 * A later call with the same viewId overwrites the earlier text; passing null keeps the key,
	 * so getView hides that view.
	 */
	public void setField(int viewId, String text) {
		params.put(viewId, text);
	}

	/**
	 * Rows are TCListObject2 (drawn in their own celLayout) or String section headers. The list
	 * is shared with the caller, who may add rows and call notifyDataSetChanged.
	 */
	public static class TCListObjectAdapter2 extends ArrayAdapter<Object> {
		private LayoutInflater mInflater;
		private FastImageLoader imageLoader = new FastImageLoader();
		private int textcolor;
		private boolean hasTextcolor = false;

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public TCListObjectAdapter2(List list) {
			super(App.act, 0, list);
			mInflater = LayoutInflater.from(App.act);
		}

		public void setTextColor(int textcolor) {
			this.textcolor = textcolor;
			this.hasTextcolor = true;
		}

		@Override
		public int getViewTypeCount() {
			// Index 0 is for TCListObject2 rows and 1 for String headers, matching
			// getItemViewType, so the list only recycles views between items of the same kind.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position) instanceof String ? 1 : 0;
		}

		@Override
		public boolean isEnabled(int position) {
			return !(getItem(position) instanceof String);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object o = getItem(position);

			if (o instanceof TCListObject2) {
				TCListObject2 tlo = (TCListObject2) o;

				// Rows differ in layout, so a recycled row is reused only if it has this one.
				if (convertView == null || !Integer.valueOf(tlo.celLayout).equals(convertView.getTag())) {
					convertView = mInflater.inflate(tlo.celLayout, null);
					// The tag is what the reuse check above compares, so it must be set on every
					// freshly inflated row.
					convertView.setTag(Integer.valueOf(tlo.celLayout));
					if (convertView instanceof ViewGroup)
						UI.setFont((ViewGroup) convertView);
				}

				for (Map.Entry<Integer, String> e : tlo.params.entrySet()) {
					View v = convertView.findViewById(e.getKey());
					// Ids that are missing from the layout, or that point at views which are not
					// TextViews, are skipped without error.
					if (!(v instanceof TextView))
						continue;
					TextView tv = (TextView) v;
					if (e.getValue() == null) {
						tv.setVisibility(View.GONE);
					} else {
						tv.setVisibility(View.VISIBLE);
						tv.setText(e.getValue());
						if (hasTextcolor)
							tv.setTextColor(textcolor);
					}
				}

				ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
				if (icon != null) {
					// null = no image; "" = placeholder only.
					if (tlo.img == null || (tlo.img.equals("") && tlo.defaultImage <= 0)) {
						icon.setVisibility(View.GONE);
					} else {
						icon.setVisibility(View.VISIBLE);
						// Example: img "" with defaultImage 5 shows only resource 5; img "u" with
						// defaultImage 0 first clears the view, so a recycled row's old picture
						// does not linger while the loader fetches u.
						if (tlo.defaultImage > 0)
							icon.setImageResource(tlo.defaultImage);
						else
							icon.setImageDrawable(null);
						if (!tlo.img.equals(""))
							imageLoader.DisplayImage(tlo.img, icon);
					}
				}

				View arrow = convertView.findViewById(R.id.arrow);
				if (arrow != null)
					arrow.setVisibility(tlo.arrow ? View.VISIBLE : View.GONE);

				return convertView;
			} else if (o instanceof String) {
				// A recycled header is reused as is, because the view-type split means convertView
				// here always came from a String row.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.separator, null);
					UI.setFont((TextView) convertView.findViewById(R.id.text));
				}
				TextView tv = (TextView) convertView.findViewById(R.id.text);
				tv.setBackgroundColor(LO.getLo("seperatorBackgroundColor"));
				tv.setTextColor(LO.getLo("separatorTextColor"));
				tv.setText((String) o);
				return convertView;
			}
			// Any other item type gets an empty placeholder view.
			return new View(getContext());
		}
	}
}
