/*
 * TCListObject holds one row's display values; every constructor chains to the five-string one,
 * and the extras are set afterwards. TCListObjectAdapter keeps all rows in items and shows a
 * filtered copy as its ArrayAdapter contents; filtering and sort both rebuild that copy through
 * match and show, and the last constraint is remembered. getView picks one of four view types by
 * item class. getRow reuses views through a Holder tag keyed by layout and gives premium colours
 * only to premium rows inside the premium block, while the SectionIndexer methods count the String
 * headers among the shown rows.
 */
package com.melvovio.app.utils;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * One row of a list: an id (often typed, e.g. "push:12" or "exhibitor%7"), a text and up to
 * three sub lines, an image url and an arrow flag. Rows are mixed in one list with String
 * section headers, TCListSeparator premium headers and a bare Object "show on floorplan" row;
 * TCListObjectAdapter draws all four.
 */
public class TCListObject {
	/**
	 * search is set through setSearch and read directly by the adapter's match.
	 */
	private String id, text, sub1, sub2, sub3, img, search;
	// Rows without an arrow ignore taps (GroupListNEW), so rows built without the flag get one.
	private boolean arrow = true;
	// Per-row placeholder; 0 leaves the adapter's default.
	private int defaultImage = 0;
	/**
	 * The adapter also checks the premium block before using premium colours.
	 */
	public boolean ispremium = false;

	public TCListObject(String id, String text, String sub1, String sub2, String img) {
		this.id = id;
		this.text = text;
		this.sub1 = sub1;
		this.sub2 = sub2;
		this.img = img;
	}

	public TCListObject(String id, String text, String sub1, String sub2, String img, boolean arrow) {
		this(id, text, sub1, sub2, img);
		this.arrow = arrow;
	}

	public TCListObject(String id, boolean premium, String text, String sub1, String sub2, String img) {
		this(id, text, sub1, sub2, img);
		this.ispremium = premium;
	}

	/**
	 * Reads each field from tco by its key. A null or "" key, or a key the row lacks, leaves the
	 * field null.
	 */
	public TCListObject(TCObject tco, String idKey, String textKey, String sub1Key, String sub2Key, String imgKey) {
		// Each key goes through field, so a blank key never reaches the TCObject.
		this(field(tco, idKey), field(tco, textKey), field(tco, sub1Key), field(tco, sub2Key), field(tco, imgKey));
	}

	public TCListObject(TCObject tco, String idKey, String textKey, String sub1Key, String sub2Key, String imgKey, boolean arrow) {
		this(tco, idKey, textKey, sub1Key, sub2Key, imgKey);
		this.arrow = arrow;
	}

	public TCListObject(String id, String text, String sub1, String sub2, String sub3, String img, int defaultImage) {
		this(id, text, sub1, sub2, img);
		this.sub3 = sub3;
		this.defaultImage = defaultImage;
	}

	public TCListObject(String id, String text, String sub1, String sub2, String img, int defaultImage) {
		this(id, text, sub1, sub2, img);
		this.defaultImage = defaultImage;
	}

	private static String field(TCObject tco, String key) {
		if (key == null || key.equals(""))
			return null;
		return tco.get(key);
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public String getSub1() {
		return sub1;
	}

	public String getSub2() {
		return sub2;
	}

	public String getSub3() {
		return sub3;
	}

	public String getImg() {
		return img;
	}

	public void setSub2(String sub2) {
		this.sub2 = sub2;
	}

	public void setSub3(String sub3) {
		this.sub3 = sub3;
	}

	/**
	 * Extra text (tags, group names) the adapter's filter matches besides the row text.
	 */
	public TCListObject setSearch(String search) {
		this.search = search;
		return this;
	}

	public boolean showArrow() {
		return arrow;
	}

	@Override
	public String toString() {
		// toString gives the row text, or null when there is none.
		return text;
	}

	/**
	 * Adapter for lists of TCListObject rows mixed with String section headers, TCListSeparator
	 * premium headers and a bare Object "show on floorplan" row. The filter matches the row text
	 * and the search text, ignoring case; a header stays only while a matching row follows it.
	 * With showSections the String headers also serve as the fast-scroll index.
	 */
	public static class TCListObjectAdapter extends ArrayAdapter<Object> implements Filterable, SectionIndexer {
		/**
		 * Values must stay from 0 to 3, below getViewTypeCount, or ListView's view recycling
		 * fails.
		 */
		private static final int TYPE_ROW = 0, TYPE_HEADER = 1, TYPE_PREMIUMHEADER = 2, TYPE_FLOORPLAN = 3;

		private LayoutInflater mInflater;
		private FastImageLoader imageLoader = new FastImageLoader();
		private int defaultImage;
		private boolean showSections;
		private int layout = R.layout.cell_tcobject;
		// All rows; the adapter itself shows the filtered ones.
		private List<Object> items = new ArrayList<Object>();
		// The rows of the premium block, when a numPremium is given.
		private List<Object> premiumBlock;
		/**
		 * The last filter text; sort applies it again, so a sorted list stays filtered.
		 */
		private CharSequence constraint = "";
		private Filter filter;

		/**
		 * @param defaultImage placeholder drawable for rows whose image is "" or still loading;
		 *        0 = none, -1 = rows show no icon at all
		 */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		public TCListObjectAdapter(List list, int defaultImage) {
			// ArrayAdapter gets its own copy, so the clear and add calls in show never touch items
			// or the caller's list.
			super(App.act, 0, new ArrayList<Object>(list));
			items.addAll(list);
			this.defaultImage = defaultImage;
			mInflater = LayoutInflater.from(App.act);
		}

		@SuppressWarnings("rawtypes")
		public TCListObjectAdapter(List list, int defaultImage, boolean showSections) {
			this(list, defaultImage);
			this.showSections = showSections;
		}

		/**
		 * The first numPremium rows (premium header included) are the premium block: its rows
		 * get the premium colours, the same rows further down the list do not.
		 */
		@SuppressWarnings("rawtypes")
		public TCListObjectAdapter(List list, int defaultImage, boolean showSections, int numPremium) {
			this(list, defaultImage, showSections);
			// Clamped to the list size: with 3 rows, numPremium 5 takes all 3, and a negative
			// value gives an empty block, so no row gets premium colours. Without this constructor
			// premiumBlock stays null, and every ispremium row is premium.
			premiumBlock = new ArrayList<Object>(items.subList(0, Math.min(Math.max(numPremium, 0), items.size())));
		}

		public void setLayout(int layout) {
			// The new layout is used from the next getView on; views of the old layout are
			// inflated again in getRow.
			this.layout = layout;
		}

		@Override
		public int getViewTypeCount() {
			return 4;
		}

		@Override
		public int getItemViewType(int position) {
			Object o = getItem(position);
			if (o instanceof TCListObject)
				return TYPE_ROW;
			if (o instanceof String)
				return TYPE_HEADER;
			if (o instanceof TCListSeparator)
				return TYPE_PREMIUMHEADER;
			return TYPE_FLOORPLAN;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes ListView ask isEnabled for each position, so headers stay
			// untappable.
			return false;
		}

		/**
		 * Headers take no taps; rows and the floorplan row do.
		 */
		@Override
		public boolean isEnabled(int position) {
			int type = getItemViewType(position);
			return type == TYPE_ROW || type == TYPE_FLOORPLAN;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object o = getItem(position);
			switch (getItemViewType(position)) {
			case TYPE_ROW:
				return getRow((TCListObject) o, convertView);
			case TYPE_HEADER:
				return getHeader((String) o, false, convertView);
			case TYPE_PREMIUMHEADER:
				TCListSeparator sep = (TCListSeparator) o;
				return getHeader(sep.getTitle(), sep.isPremium(), convertView);
			default:
				// The floorplan row's content never changes, so it is filled once when inflated
				// and then reused as it is.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.cell_showonfloorplan, null);
					TextView tv = (TextView) convertView.findViewById(R.id.text);
					UI.setFont(tv);
					tv.setText(R.string.showfloorplan);
					tv.setTextColor(LO.getLo("textcolor"));
					((ImageView) convertView.findViewById(R.id.icon)).setImageResource(R.drawable.showonfloorplan);
				}
				return convertView;
			}
		}

		private View getRow(TCListObject tlo, View convertView) {
			// A row inflated from another layout (setLayout was called since) is not reused.
			if (convertView == null || !(convertView.getTag() instanceof Holder) || ((Holder) convertView.getTag()).layout != layout) {
				convertView = mInflater.inflate(layout, null);
				Holder holder = new Holder();
				holder.layout = layout;
				// The layout's own background is saved before any premium colour replaces it.
				holder.background = convertView.getBackground();
				convertView.setTag(holder);
				UI.setFont((TextView) convertView.findViewById(R.id.text));
				UI.setFont((TextView) convertView.findViewById(R.id.sub1));
				UI.setFont((TextView) convertView.findViewById(R.id.sub2));
			}

			// The block is checked by reference (==), not equals. With a null block any ispremium
			// row counts; with [separator, A, B], A and B count, and an ispremium row outside the
			// block does not.
			boolean premium = tlo.ispremium && (premiumBlock == null || containsSame(premiumBlock, tlo));
			int textcolor = LO.getLo(premium ? "premiumCellTextColor" : "textcolor");
			// The background is set in both branches, because a recycled view may still carry the
			// other row's background.
			if (premium)
				convertView.setBackgroundColor(LO.getLo("premiumCellBgColor"));
			else
				convertView.setBackgroundDrawable(((Holder) convertView.getTag()).background);

			TextView text = (TextView) convertView.findViewById(R.id.text);
			// A layout set through setLayout may lack any of these views, so each one is
			// null-checked.
			if (text != null) {
				if (tlo.getText() == null) {
					text.setVisibility(View.GONE);
				} else {
					text.setVisibility(View.VISIBLE);
					text.setText(Html.fromHtml(tlo.getText()).toString());
					text.setTextColor(textcolor);
				}
			}
			setSub((TextView) convertView.findViewById(R.id.sub1), tlo.getSub1(), textcolor);
			setSub((TextView) convertView.findViewById(R.id.sub2), tlo.getSub2(), textcolor);

			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			if (icon != null) {
				// The row's own placeholder wins; the adapter's is used when the row's is 0.
				int placeholder = tlo.defaultImage != 0 ? tlo.defaultImage : defaultImage;
				// null = no image; "" = image slot with only the placeholder.
				if (placeholder == -1 || tlo.getImg() == null || (tlo.getImg().equals("") && placeholder == 0)) {
					icon.setVisibility(View.GONE);
				} else {
					icon.setVisibility(View.VISIBLE);
					// A positive value is a drawable id; 0 clears the view, so a recycled view
					// does not keep the previous row's picture while loading.
					if (placeholder > 0)
						icon.setImageResource(placeholder);
					else
						icon.setImageDrawable(null);
					// "" shows only the placeholder and starts no load.
					if (!tlo.getImg().equals(""))
						imageLoader.DisplayImage(tlo.getImg(), icon);
				}
			}

			View arrow = convertView.findViewById(R.id.arrow);
			if (arrow != null)
				arrow.setVisibility(tlo.showArrow() ? View.VISIBLE : View.GONE);

			return convertView;
		}

		private static class Holder {
			int layout;
			// The layout's own background, put back when a premium row is reused for another.
			Drawable background;
		}

		/**
		 * Unlike the main text, which is hidden only when null, a sub line is also hidden when it
		 * is "".
		 */
		private static void setSub(TextView tv, String s, int textcolor) {
			if (tv == null)
				return;
			if (s == null || s.equals("")) {
				tv.setVisibility(View.GONE);
			} else {
				tv.setVisibility(View.VISIBLE);
				tv.setText(s);
				tv.setTextColor(textcolor);
			}
		}

		private View getHeader(String title, boolean premium, View convertView) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.separator, null);
				UI.setFont((TextView) convertView.findViewById(R.id.text));
			}
			TextView tv = (TextView) convertView.findViewById(R.id.text);
			// Only a premium TCListSeparator gets the premium colours; String headers never do.
			tv.setBackgroundColor(LO.getLo(premium ? "premiumCellBgColor" : "seperatorBackgroundColor"));
			tv.setTextColor(LO.getLo(premium ? "premiumCellTextColor" : "separatorTextColor"));
			tv.setText(title);
			return convertView;
		}

		private static boolean containsSame(List<Object> list, Object o) {
			for (Object i : list)
				if (i == o)
					return true;
			return false;
		}

		/**
		 * Sorts all rows, not only the shown ones, and keeps the current filter.
		 */
		@Override
		public void sort(Comparator<? super Object> comparator) {
			// items includes the headers, so the comparator must handle String and TCListSeparator
			// objects as well as rows.
			java.util.Collections.sort(items, comparator);
			show(match(constraint));
		}

		/**
		 * The rows matching constraint: TCListObjects whose text or search text contains it
		 * (ignoring case), each under the last header before it. An empty constraint gives all
		 * rows.
		 */
		private List<Object> match(CharSequence constraint) {
			// A constraint of only spaces counts as empty.
			if (constraint == null || constraint.toString().trim().length() == 0)
				return new ArrayList<Object>(items);

			String c = constraint.toString().trim().toLowerCase();
			List<Object> result = new ArrayList<Object>();
			// The last header is held back until a row under it matches, and is then added once
			// and cleared. Items of any other class, such as the floorplan row, are left out
			// whenever the constraint is not empty. Example: ["A", Apple, Avocado, "B", Banana]
			// with "an" gives ["B", Banana].
			Object header = null;
			for (Object o : items) {
				if (o instanceof String || o instanceof TCListSeparator) {
					header = o;
				} else if (o instanceof TCListObject) {
					TCListObject tlo = (TCListObject) o;
					// Text and search text are joined with a space, so a constraint can also match
					// across the join.
					String s = (tlo.getText() == null ? "" : tlo.getText()) + " " + (tlo.search == null ? "" : tlo.search);
					if (s.toLowerCase().contains(c)) {
						if (header != null)
							result.add(header);
						header = null;
						result.add(o);
					}
				}
			}
			return result;
		}

		private void show(List<Object> rows) {
			// Change notification is paused so that clear and each add do not each redraw the
			// list; the single notifyDataSetChanged at the end also turns notifyOnChange back on.
			setNotifyOnChange(false);
			clear();
			for (Object o : rows)
				add(o);
			notifyDataSetChanged();
		}

		@Override
		public Filter getFilter() {
			// One Filter is built and reused for every call.
			if (filter == null) {
				filter = new Filter() {
					@Override
					protected FilterResults performFiltering(CharSequence constraint) {
						// The rows are matched in publishResults, on the UI thread, where items
						// is changed (sort); here only the constraint is passed on.
						FilterResults results = new FilterResults();
						results.values = constraint;
						return results;
					}

					@Override
					protected void publishResults(CharSequence constraint, FilterResults results) {
						TCListObjectAdapter.this.constraint = constraint;
						show(match(constraint));
					}
				};
			}
			return filter;
		}

		/** The String headers of the shown rows, when showSections is set. */
		@Override
		public Object[] getSections() {
			// The array is rebuilt from the shown rows on each call; TCListSeparator headers are
			// not part of it.
			List<String> sections = new ArrayList<String>();
			if (showSections)
				for (int i = 0; i < getCount(); i++)
					if (getItem(i) instanceof String)
						sections.add((String) getItem(i));
			return sections.toArray();
		}

		@Override
		public int getPositionForSection(int section) {
			if (!showSections)
				return 0;
			// n counts the String headers passed so far. With shown ["A", r, r, "B", r], section 1
			// gives position 3, and a section past the last header gives the last position (0 when
			// the list is empty).
			int n = -1;
			for (int i = 0; i < getCount(); i++)
				if (getItem(i) instanceof String && ++n == section)
					return i;
			return Math.max(getCount() - 1, 0);
		}

		@Override
		public int getSectionForPosition(int position) {
			if (!showSections)
				return 0;
			// Counts the headers at or before position. In the example above, position 4 gives 1,
			// and rows before the first header give 0.
			int n = -1;
			for (int i = 0; i <= position && i < getCount(); i++)
				if (getItem(i) instanceof String)
					n++;
			return Math.max(n, 0);
		}
	}
}
