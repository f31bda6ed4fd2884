/*
 * Exercises the table access methods against rows that setUp loads through jsonToDB. These are two
 * exhibitor categories for eventid 5 and one for eventid 6, three launchers whose order_value
 * sorts differently as text and as numbers, and two sessions. Every table the tests touch is
 * emptied first, including favorites, push and app, so each test starts from the same state.
 */
package com.melvovio.app.utils;

import static com.melvovio.app.utils.CoreFixtures.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBTest {

	@Before
	public void setUp() {
		CoreFixtures.freshDb("exhibitorcategories", "launchers", "sessions", "favorites", "push", "app");
		// The name O'Brien contains a quote, so the lookups below show that values are bound as
		// parameters. Launcher values 9, 10 and 2 sort as 10, 9, 2 only when read as numbers.
		assertTrue(DB.jsonToDB("{\"exhibitorcategories\":["
				+ "{\"id\":\"1\",\"eventid\":\"5\",\"name\":\"exhibitorcategories\"},"
				+ "{\"id\":\"2\",\"eventid\":\"6\",\"name\":\"exhibitorcategories\"},"
				+ "{\"id\":\"3\",\"eventid\":\"5\",\"name\":\"O'Brien\"}],"
				+ "\"launchers\":["
				+ "{\"id\":\"a\",\"appid\":\"3213\",\"order_value\":\"9\"},"
				+ "{\"id\":\"b\",\"appid\":\"3213\",\"order_value\":\"10\"},"
				+ "{\"id\":\"c\",\"appid\":\"3213\",\"order_value\":\"2\"}],"
				+ "\"sessions\":["
				+ "{\"id\":\"s1\",\"eventid\":\"5\",\"name\":\"old\"},"
				+ "{\"id\":\"s2\",\"eventid\":\"6\",\"name\":\"other\"}]}"));
	}

	@Test
	public void whereprefixTakesTheValueAsAParameter() {
		// The where text ends in a column name and the value is bound to it, so only row 1 matches
		// (eventid 5 and that name), not row 2 of eventid 6.
		assertEquals("1", column(DB.getListFromDb("exhibitorcategories", "eventid == 5 AND name", "exhibitorcategories"), "id"));
		assertEquals("3", DB.getObject("exhibitorcategories", "name", "O'Brien").get("id"));
		assertEquals(2, DB.getSize("exhibitorcategories", "eventid", "5"));
		// A null value matches no rows, unlike the empty string in the next test.
		assertEquals(0, DB.getSize("exhibitorcategories", "eventid", null));
	}

	@Test
	public void emptyValueMeansTheWholeTable() {
		// An empty value drops the condition and the fourth argument orders by name; "O'Brien"
		// comes first because uppercase letters sort before lowercase in plain string order.
		assertEquals("O'Brien,exhibitorcategories,exhibitorcategories",
				column(DB.getListFromDb("exhibitorcategories", "eventid", "", "name"), "name"));
	}

	@Test
	public void singleRowLookupsGiveAnEmptyObjectWhenNothingMatches() {
		TCObject none = DB.getObject("launchers", "id", "zz");
		assertNotNull(none);
		assertFalse(none.has("id"));
		assertNotNull(DB.getFirstObject("push"));
		assertNotNull(DB.getFirstObject("push", "id +0 DESC"));
		// Even a table that does not exist gives a non-null object, so callers can read fields
		// without a null check.
		assertNotNull(DB.getFirstObject("nosuchtable", "id", "1"));
	}

	@Test
	public void orderBySortsNumericallyWithPlusZero() {
		// "+0" makes the comparison numeric: 10, 9, 2 gives b,a,c, whereas text order would give
		// a,c,b.
		assertEquals("b,a,c", column(DB.getListFromDb("launchers", "appid", "3213", "order_value +0 DESC"), "id"));
		assertEquals("b", DB.getFirstObject("launchers", "order_value +0 DESC").get("id"));
		assertEquals("c", DB.getFirstObject("launchers", "order_value +0 ASC").get("id"));
	}

	@Test
	public void listsAreMutable() {
		List<TCObject> list = DB.getListFromDb("launchers");
		// The returned list must accept add and sort, so it cannot be fixed-size or unmodifiable;
		// the sort uses TCObject.compareTo.
		list.add(0, new TCObject());
		Collections.sort(list);
		assertEquals(4, list.size());
	}

	@Test
	public void scopedReplyReplacesOnlyItsScope() {
		ContentValues fav = new ContentValues();
		fav.put("sessionid", "s1");
		DB.add("favorites", fav);

		// With the scope "eventid == 5" only s1 is replaced by s3. Session s2 of eventid 6, the
		// launchers and the favourite pointing at s1 all stay.
		assertTrue(DB.jsonToDB("{\"sessions\":[{\"id\":\"s3\",\"eventid\":\"5\",\"name\":\"new\"}]}", "eventid == 5"));

		// Ordered by id, s2 ("other") comes before s3 ("new").
		assertEquals("other,new", column(DB.getListFromDb("sessions", "eventid", "", "id"), "name"));
		assertEquals(3, DB.getSize("launchers"));
		assertEquals(1, DB.getSize("favorites"));
	}

	@Test
	public void fullReplyReplacesItsTablesAndKeepsLocalOnes() {
		ContentValues fav = new ContentValues();
		fav.put("sessionid", "s1");
		DB.add("favorites", fav);

		// Without a scope the sessions table is replaced entirely, while launchers and the local
		// favorites table keep their rows.
		assertTrue(DB.jsonToDB("{\"sessions\":[{\"id\":\"s9\",\"eventid\":\"7\",\"room\":null}],\"checklogin\":{}}"));

		List<TCObject> sessions = DB.getListFromDb("sessions");
		assertEquals("s9", column(sessions, "id"));
		// A JSON null is stored as the text "null", not as a missing column.
		assertEquals("null", sessions.get(0).get("room"));
		assertEquals(3, DB.getSize("launchers"));
		assertEquals(1, DB.getSize("favorites"));
	}

	@Test
	public void badReplyChangesNothing() {
		// Empty text and non-JSON text both return false, and the two setUp sessions remain.
		assertFalse(DB.jsonToDB(""));
		assertFalse(DB.jsonToDB("<html>", null));
		assertEquals(2, DB.getSize("sessions"));
	}

	@Test
	public void writeReplacesTheRowWithTheSameId() {
		ContentValues cv = new ContentValues();
		cv.put("id", "1");
		cv.put("message", "first");
		DB.write("push", cv);
		cv.put("message", "second");
		// The second write with the same id replaces the first, so one row remains with the later
		// message.
		DB.write("push", cv);

		assertEquals(1, DB.getSize("push"));
		assertEquals("second", DB.getFirstObject("push", "id", "1").get("message"));
	}

	@Test
	public void removeWithoutColumnDeletesEveryRow() {
		// With a column and a value only O'Brien is removed; with both null every row goes.
		DB.remove("exhibitorcategories", "name", "O'Brien");
		assertEquals(2, DB.getSize("exhibitorcategories"));
		DB.remove("exhibitorcategories", null, null);
		assertEquals(0, DB.getSize("exhibitorcategories"));
	}

	@Test
	public void rowsHoldOnlyNonNullColumns() {
		// The query selects a literal NULL column; the row must leave that key out and must be a
		// plain TCObject, not a subclass.
		TCObject row = DB.getQueryFromDb("SELECT id, NULL AS gone FROM launchers WHERE id == 'a'").get(0);
		assertTrue(row.vars.containsKey("id"));
		assertFalse(row.vars.containsKey("gone"));
		assertEquals(TCObject.class, row.getClass());
	}
}
