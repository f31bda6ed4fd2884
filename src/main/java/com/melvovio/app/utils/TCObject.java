/*
 * Holds one row as a string map and offers lookups with defaults, a non-empty test, an equality
 * test on a single column, and a case-insensitive ordering by label.
 */
package com.melvovio.app.utils;

import java.util.HashMap;

/**
 * One database row: column name to value. Only non-NULL columns are present.
 */
public class TCObject implements Comparable<TCObject> {
	public HashMap<String, String> vars = new HashMap<String, String>();

	public TCObject() {
	}

	/** The value, or null when absent. */
	public String get(String key) {
		return vars.get(key);
	}

	/** The value, or def when absent. */
	public String get(String key, String def) {
		String v = vars.get(key);
		return v == null ? def : v;
	}

	/** The raw stored value; callers pass false, and both forms return it unchanged. */
	public String get(String key, boolean flag) {
		return vars.get(key);
	}

	/** True when the key holds a non-empty value. */
	public boolean has(String key) {
		String v = vars.get(key);
		return v != null && v.length() > 0;
	}

	/**
	 * Returns false when value is null, so an absent column never counts as equal to anything.
	 */
	public boolean equals(String key, String value) {
		return value != null && value.equals(vars.get(key));
	}

	/** Natural order: by title, else name, ignoring case. */
	@Override
	public int compareTo(TCObject o) {
		return label().compareToIgnoreCase(o.label());
	}

	private String label() {
		// Example: title "b" wins over name "a"; with neither column present the label is the
		// empty string, which sorts first.
		return get("title", get("name", ""));
	}
}
