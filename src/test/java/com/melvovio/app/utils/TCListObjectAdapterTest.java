/*
 * Drives TCListObjectAdapter and TCCheckboxAdapter with mixed row lists: TCListSeparator premium
 * headers, plain strings as letter headers, TCListObject rows, and a bare Object at the top for
 * the floorplan row. Filtering is asynchronous, so the filter helper pumps the main looper until
 * its listener fires. The shown helper turns the visible items into one string, so each assertion
 * checks order and content together. setUp sets App.act before any adapter is built, and views are
 * inflated into a FrameLayout parent made from that activity.
 */
package com.melvovio.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melvovio.tcanalytics.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TCListObjectAdapterTest {

	private FrameLayout parent;

	@Before
	public void setUp() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		App.act = act;
		parent = new FrameLayout(act);
	}

	/**
	 * A premium header with one row, then letter headers A and B with their rows. Apex has search
	 * text that its name lacks, for the search-only match. Each call returns a new list, so tests
	 * that insert into it do not affect each other.
	 */
	private static List<Object> rows() {
		return new ArrayList<Object>(Arrays.asList(
				new TCListSeparator("Gold partners", true),
				new TCListObject("p1", "Zeta Corp", null, null, null),
				"A",
				new TCListObject("1", "Alpha Audio", "Hall 1", null, null),
				new TCListObject("2", "Apex", null, null, null).setSearch("Lighting Speakers"),
				"B",
				new TCListObject("3", "Beta Books", null, null, null)));
	}

	/** Runs the adapter's filter and waits for its result on the main looper. */
	private static void filter(TCListObject.TCListObjectAdapter adapter, String s) throws InterruptedException {
		// A one-element array, so the anonymous listener can set a flag that this method reads.
		final boolean[] done = { false };
		adapter.getFilter().filter(s, new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int count) {
				done[0] = true;
			}
		});
		// At most 500 rounds of 10 ms, about five seconds. Each round runs the posted main-looper
		// tasks, where Filter publishes its results, and then lets the filtering thread run.
		for (int i = 0; i < 500 && !done[0]; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Fails here instead of checking stale rows if the filter never completes.
		assertTrue("filter finished", done[0]);
	}

	private static String shown(TCListObject.TCListObjectAdapter adapter) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object o = adapter.getItem(i);
			// Rows print as their id and headers via toString, so a TCListSeparator must render as
			// its title for the expected strings.
			s.append(s.length() > 0 ? "|" : "").append(o instanceof TCListObject ? ((TCListObject) o).getId() : o.toString());
		}
		return s.toString();
	}

	@Test
	public void filterMatchesTextAndSearchTextIgnoringCaseAndKeepsOnlyUsedHeaders() throws Exception {
		TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(rows(), 0);

		// text, in another case: only the "A" header above the match stays
		filter(adapter, "ALPHA");
		assertEquals("A|1", shown(adapter));

		// search text only (Apex's name does not contain it)
		filter(adapter, "speakers");
		assertEquals("A|2", shown(adapter));

		// matches under two headers, premium header included
		filter(adapter, "eta");
		// "eta" occurs in Zeta and Beta, so the premium header and B stay; A goes because neither
		// of its rows contains it.
		assertEquals("Gold partners|p1|B|3", shown(adapter));

		filter(adapter, "nothing like this");
		// When nothing matches, the headers are removed too and the list is empty.
		assertEquals(0, adapter.getCount());

		// clearing the text brings every row back
		filter(adapter, "");
		// The rows filtered out earlier were kept, not discarded, and come back in their original
		// order.
		assertEquals("Gold partners|p1|A|1|2|B|3", shown(adapter));
	}

	@Test
	public void sortKeepsTheFilter() throws Exception {
		List<Object> list = new ArrayList<Object>(Arrays.asList(
				new TCListObject("b", "Bar", null, null, null),
				new TCListObject("a", "Baz", null, null, null),
				new TCListObject("c", "Foo", null, null, null)));
		TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(list, 0);
		// "ba" keeps Bar and Baz. Sorting by id then gives a,b, and the sort also applies to the
		// hidden c, which returns in id order once the filter is cleared.
		filter(adapter, "ba");
		adapter.sort(new java.util.Comparator<Object>() {
			@Override
			public int compare(Object a, Object b) {
				return ((TCListObject) a).getId().compareTo(((TCListObject) b).getId());
			}
		});
		assertEquals("a|b", shown(adapter));
		filter(adapter, "");
		assertEquals("a|b|c", shown(adapter));
	}

	@Test
	public void eachRowKindHasItsOwnViewType() {
		List<Object> list = rows();
		Object floorplan = new Object();
		list.add(0, floorplan);
		TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(list, 0);

		// The floorplan object at index 0 shifts the rest by one: 1 is the premium header, 2 the
		// p1 row and 3 the A header.
		int floor = adapter.getItemViewType(0), premium = adapter.getItemViewType(1),
				row = adapter.getItemViewType(2), header = adapter.getItemViewType(3);
		// There are four distinct view types, and later items reuse the type of their kind: index
		// 4 is row 1 and index 6 is header B.
		assertEquals(4, new java.util.HashSet<Integer>(Arrays.asList(floor, premium, row, header)).size());
		assertEquals(row, adapter.getItemViewType(4));
		assertEquals(header, adapter.getItemViewType(6));

		// headers take no taps; rows and the floorplan row do
		assertFalse(adapter.isEnabled(1));
		assertFalse(adapter.isEnabled(3));
		assertTrue(adapter.isEnabled(0));
		assertTrue(adapter.isEnabled(4));
	}

	@Test
	public void rowsHeadersAndFloorplanRowAreDrawnDifferently() {
		List<Object> list = rows();
		list.add(0, new Object());
		TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(list, 0);

		// The floorplan row shows the showfloorplan string resource as its text.
		View floor = adapter.getView(0, null, parent);
		assertEquals(App.act.getString(R.string.showfloorplan), text(floor, R.id.text));

		View premium = adapter.getView(1, null, parent);
		assertEquals("Gold partners", text(premium, R.id.text));
		// The premium layout has no sub1 view and the letter header layout has no arrow, so
		// findViewById returns null for them.
		assertTrue(premium.findViewById(R.id.sub1) == null);

		View header = adapter.getView(3, null, parent);
		assertEquals("A", text(header, R.id.text));
		assertTrue(header.findViewById(R.id.arrow) == null);

		View row = adapter.getView(4, null, parent);
		assertEquals("Alpha Audio", text(row, R.id.text));
		assertEquals("Hall 1", text(row, R.id.sub1));
		assertEquals(View.VISIBLE, row.findViewById(R.id.sub1).getVisibility());
		// no sub2 and no image: hidden
		assertEquals(View.GONE, row.findViewById(R.id.sub2).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.icon).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.arrow).getVisibility());

		// a recycled row is rebound: Apex has no sub1
		View again = adapter.getView(5, row, parent);
		assertEquals("Apex", text(again, R.id.text));
		// Binding must hide sub1 itself; otherwise the recycled view would still show "Hall 1".
		assertEquals(View.GONE, again.findViewById(R.id.sub1).getVisibility());
	}

	@Test
	public void separatorsAreEqualByTitle() {
		List<Object> premiumitems = new ArrayList<Object>();
		premiumitems.add(new TCListSeparator("Gold", true));
		premiumitems.add(new TCListObject("1", "One", null, null, null));

		// Separators are equal by title alone, whatever their premium flag, so contains finds Gold
		// either way. A String with the same text is not equal, and a null title differs from
		// Gold.
		assertTrue(premiumitems.contains(new TCListSeparator("Gold", false)));
		assertFalse(premiumitems.contains(new TCListSeparator("Silver", true)));
		assertFalse(premiumitems.contains("Gold"));
		assertEquals(new TCListSeparator("Gold", true).hashCode(), new TCListSeparator("Gold", true).hashCode());
		assertNotEquals(new TCListSeparator("Gold", true), new TCListSeparator(null, true));
	}

	@Test
	public void checkboxAdapterReportsAllCheckedIds() {
		List<Object> list = new ArrayList<Object>(Arrays.asList(
				new TCListObject("7", "Note seven", null, null, null),
				new TCListObject("8", "Note eight", null, null, null),
				new TCListObject("9", "Note nine", null, null, null)));
		final List<List<String>> reports = new ArrayList<List<String>>();
		// Each checkbox change reports the full list of checked ids, and reports keeps every
		// report so the latest one can be read.
		TCCheckboxAdapter adapter = new TCCheckboxAdapter(App.act, list, new TCCheckboxAdapter.onCheckboxClickListener() {
			@Override
			public void onCheckboxClicked(List<String> ids) {
				reports.add(ids);
			}
		});

		View first = adapter.getView(0, null, parent);
		View second = adapter.getView(1, null, parent);
		checkbox(first).setChecked(true);
		checkbox(second).setChecked(true);
		// Checking two rows reports their ids in row order, 7 then 8.
		assertEquals(Arrays.asList("7", "8"), reports.get(reports.size() - 1));

		checkbox(first).setChecked(false);
		assertEquals(Arrays.asList("8"), reports.get(reports.size() - 1));

		// recycling a row for another note shows that note's state and reports nothing
		int before = reports.size();
		// The view of checked position 1 is reused for unchecked position 2: the box is reset
		// without counting as a change.
		View third = adapter.getView(2, second, parent);
		assertFalse(checkbox(third).isChecked());
		assertEquals(before, reports.size());
		// The reverse case: the view of the now unchecked row 0 takes on row 1's checked state,
		// again with no report.
		View secondAgain = adapter.getView(1, first, parent);
		assertTrue(checkbox(secondAgain).isChecked());
		assertEquals(before, reports.size());
	}

	private static CheckBox checkbox(View row) {
		return (CheckBox) row.findViewById(R.id.checkbox);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
