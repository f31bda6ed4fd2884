/*
 * Checks TCObject's accessors on values put straight into its vars map, and its sort order. No
 * database or Android runtime is involved, so it runs as a plain JUnit test.
 */
package com.melvovio.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TCObjectTest {

	@Test
	public void getHasAndEqualsReadTheLiveValues() {
		TCObject o = new TCObject();
		o.vars.put("name", "Hall");
		o.vars.put("empty", "");
		o.vars.put("nullword", "null");

		assertNull(o.get("missing"));
		assertEquals("0", o.get("missing", "0"));
		assertEquals("Hall", o.get("name", "x"));
		assertEquals("Hall", o.get("name", false));
		assertTrue(o.has("name"));
		// has treats an empty string as absent, but treats the text "null" as present.
		assertFalse(o.has("empty"));
		assertFalse(o.has("missing"));
		assertTrue(o.has("nullword"));
		assertTrue(o.equals("name", "Hall"));
		assertFalse(o.equals("missing", "Hall"));
	}

	@Test
	public void sortsByTitleOrNameIgnoringCase() {
		TCObject a = new TCObject(), b = new TCObject();
		a.vars.put("title", "beta");
		b.vars.put("name", "Alpha");
		// a sorts by its title and b by its name, compared without case, so "beta" comes after
		// "Alpha".
		assertTrue(a.compareTo(b) > 0);
	}
}
