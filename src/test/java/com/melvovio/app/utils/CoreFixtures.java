/*
 * Shared helpers for the utils tests. freshDb puts tables into a known empty state before a test
 * loads its rows, and column flattens a result into one string.
 */
package com.melvovio.app.utils;

import org.robolectric.RuntimeEnvironment;

/**
 * Shared set-up for the utils tests.
 */
class CoreFixtures {

	/** Opens the database, creates the tables and empties the named ones. */
	static void freshDb(String... tables) {
		DB.openDataBase(RuntimeEnvironment.getApplication());
		DB.createTables();
		for (String t : tables)
			DB.remove(t, null, null);
	}

	/** The given field of each row, in order, joined with ",". */
	static String column(java.util.List<TCObject> rows, String key) {
		StringBuilder s = new StringBuilder();
		for (TCObject o : rows)
			s.append(s.length() > 0 ? "," : "").append(o.get(key));
		return s.toString();
	}
}
