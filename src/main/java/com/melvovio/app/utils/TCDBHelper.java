/*
 * Runs sql through DB.getQueryFromDb and turns each row, in query order, into a TCListObject whose
 * fields are read from the columns named in a TCListHelperObject. The id always comes from the
 * "id" column. The resulting list holds only rows, ready for TCListObjectAdapter or
 * TCCheckboxAdapter.
 */
package com.melvovio.app.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a query and turns its rows into list items.
 */
public class TCDBHelper {

	/** One TCListObject per row, with the id from the row's "id" column. */
	public static List<Object> getTCListFromDb(String sql, TCListHelperObject h) {
		return getTCListFromDb(sql, h, false);
	}

	/** The flag is always false in the app: the list holds only the rows' items, no headers. */
	public static List<Object> getTCListFromDb(String sql, TCListHelperObject h, boolean headers) {
		List<Object> list = new ArrayList<Object>();
		for (TCObject tco : DB.getQueryFromDb(sql)) {
			// A null or "" column name in h leaves that field of the item null.
			TCListObject tlo = new TCListObject(tco, "id", h.text, h.sub1, h.sub2, h.img);
			if (h.searchFromTag)
				tlo.setSearch(tco.get("tag", ""));
			list.add(tlo);
		}
		return list;
	}

	/** The column names that give a list item its text, subtitles and image. */
	public static class TCListHelperObject {
		/**
		 * Package-private, and read directly by getTCListFromDb.
		 */
		String text, sub1, sub2, img;
		boolean searchFromTag;

		public TCListHelperObject(String text, String sub1, String img) {
			// This form leaves sub2 null.
			this(text, sub1, null, img);
		}

		/** With searchFromTag, the item's search text is the row's "tag" column. */
		public TCListHelperObject(String text, String sub1, String img, boolean searchFromTag) {
			this(text, sub1, null, img);
			this.searchFromTag = searchFromTag;
		}

		public TCListHelperObject(String text, String sub1, String sub2, String img) {
			this.text = text;
			this.sub1 = sub1;
			this.sub2 = sub2;
			this.img = img;
		}
	}
}
