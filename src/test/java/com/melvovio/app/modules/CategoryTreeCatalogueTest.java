/*
 * Drives the category tree, the catalogue screens, the group swipe, the business thumbnails and
 * the global search under Robolectric, against the content that TestContent.load puts in the
 * database. Each test reloads that content and then adds or changes rows through DB so that the
 * case it needs exists. It then opens a launcher's screen and follows taps, using TestContent.next
 * to read the intent each tap started. assertOpens checks that intent's target class and id, and
 * assertShown searches the window's view tree for texts. A row added for one check is removed
 * before a later screen would list it too.
 */
package com.melvovio.app.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melvovio.app.TestContent;
import com.melvovio.app.restoflavor.modules.Catalog;
import com.melvovio.app.restoflavor.modules.CatalogDetail;
import com.melvovio.app.utils.DB;
import com.melvovio.app.views.SearchBar;
import com.melvovio.tcanalytics.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The category tree, the catalogues and the global search, from their launcher rows. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTreeCatalogueTest {

	/** Taps the list or grid row that shows this text and returns the screen it opens. */
	private static Intent tapRow(Activity screen, String text) {
		// The tap comes before next, so the intent returned is the one this tap started and not an
		// earlier one.
		TestContent.tapRow(screen, text);
		return TestContent.next(screen);
	}

	/** Types into the search bar at the head of the list. */
	private static void type(Activity screen, String text) {
		((SearchBar) ((ListActivity) screen).getListView().getChildAt(0)).getSearch().setText(text);
		// Settling after setText lets the filtering start by the new text take effect before the
		// caller looks at the rows.
		TestContent.settle(null);
	}

	/**
	 * The component is compared by full class name and the "id" extra as a string, so both the
	 * target screen and the opened item must match.
	 */
	private static void assertOpens(Class<?> screen, String id, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getStringExtra("id"));
	}

	/**
	 * Each text must appear somewhere under the decor view. The failure names the screen's simple
	 * class name and the missing text, and an empty texts argument passes at once.
	 */
	private static void assertShown(Activity screen, String... texts) {
		for (String text : texts)
			assertNotNull(screen.getClass().getSimpleName() + " shows no " + text, TestContent.find(screen.getWindow().getDecorView(), text));
	}

	@Test
	public void theCategoryTreeOpensItsItemsAndTheFloorPlanPicker() {
		TestContent.load();
		// Before any screen opens, the launcher row with id 1003 is switched to the categories
		// display type.
		DB.update("launchers", TestContent.row("displaytype", "categories"), "id == 1003");
		// Beta Print joins Hardware, on the hall's sub-map.
		DB.add("groupitems", TestContent.row("id", "20", "groupid", "805", "itemid", "332", "itemtable", "exhibitor"));
		// Giving this exhibitor map 342 puts that map into the floor plan picker, and tapping it
		// below carries 342 as its id.
		DB.update("exhibitors", TestContent.row("mapid", "342"), "id == 332");
		// An event, an attendee and a venue join Talks & news.
		DB.add("groupitems", TestContent.row("id", "21", "groupid", "808", "itemid", "101", "itemtable", "event"));
		DB.add("groupitems", TestContent.row("id", "22", "groupid", "808", "itemid", "401", "itemtable", "attendee"));
		DB.add("groupitems", TestContent.row("id", "23", "groupid", "808", "itemid", "201", "itemtable", "venue"));

		Activity tree = TestContent.open(TestContent.launcherIntent("2"));
		assertShown(tree, "EXHIBITORS", "Hardware", "Talks & news");

		Activity hardware = TestContent.open(tapRow(tree, "Hardware"));
		assertShown(hardware, "Featured", "Gold sponsor", "Location A12");
		assertOpens(ExhibitorDetail.class, "331", tapRow(hardware, "Gold sponsor"));
		// The filter "beta" must keep the added exhibitor and its location and drop the others,
		// and the empty text restores the full list so the floor plan row can be found.
		type(hardware, "beta");
		assertShown(hardware, "Beta Print", "Location B03");
		assertNull(TestContent.find(hardware.getWindow().getDecorView(), "Acme Displays"));
		type(hardware, "");

		// The row label is read from the string resource, so the test follows the app's own
		// wording.
		Activity maps = TestContent.open(tapRow(hardware, hardware.getString(R.string.showfloorplan)));
		assertEquals(MapList.class, maps.getClass());
		assertShown(maps, "Floor plan", "Hall 2");
		Intent plan = tapRow(maps, "Hall 2");
		assertOpens(Map.class, "342", plan);
		// Besides the map id, the intent carries the group it was opened from as parentid.
		assertEquals("805", plan.getStringExtra("parentid"));

		Activity talks = TestContent.open(tapRow(tree, "Talks & news"));
		// The group mixes item tables, and each row must open the detail screen of its own table
		// with its own id.
		assertOpens(SessionDetail.class, "311", tapRow(talks, "Opening keynote"));
		assertOpens(NewsDetail.class, "501", tapRow(talks, "Programme online"));
		assertOpens(SponsorDetail.class, "611", tapRow(talks, "Acme Displays"));
		// The event row is checked only by its eventid extra, since it does not pass the id extra
		// that assertOpens checks.
		assertEquals("101", tapRow(talks, "Creativa Summit").getStringExtra("eventid"));
		assertOpens(AttendeeDetail.class, "401", tapRow(talks, "Jan Janssens"));
		assertOpens(InfoVenue.class, "201", tapRow(talks, "Expo Hall Kortrijk"));
	}

	@Test
	public void aCatalogueListsItsItemsAndOpensTheirDetail() {
		TestContent.load();
		// Group item 24 adds an exhibitor to group 803 beside its catalogue items, and it is
		// removed again before the category tree is opened.
		DB.add("groupitems", TestContent.row("id", "24", "groupid", "803", "itemid", "331", "itemtable", "exhibitor"));
		Activity menu = TestContent.open(TestContent.launcherIntent("25"));
		Activity espresso = TestContent.open(tapRow(menu, "Espresso"));
		assertEquals(CatalogDetail.class, espresso.getClass());
		assertShown(espresso, "Espresso", "Double shot.");

		Activity shop = TestContent.open(TestContent.launcherIntent("51"));
		assertEquals(Catalog.class, shop.getClass());
		Activity merch = TestContent.open(tapRow(shop, "Merchandise"));
		// The catalogue row's text includes the price and a trailing space, while the tree's row
		// below shows the name alone.
		assertOpens(CatalogDetail.class, "731", tapRow(merch, "Summit mug 6.00 "));
		assertOpens(ExhibitorDetail.class, "331", tapRow(merch, "Acme Displays"));
		ListView list = (ListView) merch.findViewById(R.id.list);
		// A click at list position 0 must start no activity, which the null next-started activity
		// proves.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertNull(shadowOf(merch).getNextStartedActivity());
		DB.remove("groupitems", "id", "24");

		Activity tree = TestContent.open(TestContent.launcherIntent("15"));
		Activity merch2 = TestContent.open(tapRow(tree, "Merchandise"));
		assertOpens(CatalogDetail.class, "731", tapRow(merch2, "Summit mug"));

		// The groups of an item (the lanyard, whose id a group has too), and no items.
		DB.write("catalog", TestContent.row("id", "808", "eventid", "101", "name", "Lanyard"));
		DB.add("groupitems", TestContent.row("id", "25", "groupid", "803", "itemid", "808", "itemtable", "catalog"));
		// With only groupitemsid set, the screen lists the groups that hold catalog item 808.
		// Merchandise must show, and the absent session title shows that the items of the group
		// whose own id is 808 are not listed instead.
		Activity groups = TestContent.open(new Intent(shop, GroupListNEW.class).putExtra("groupitemsid", "808"));
		assertShown(groups, "Merchandise");
		assertNull(TestContent.find(groups.getWindow().getDecorView(), "Opening keynote"));
	}

	@Test
	public void aCatalogItemPageOfTheGroupSwipeOpensItsPicture() {
		TestContent.load();
		DB.add("cataloggroups", TestContent.row("id", "1", "name", "Merchandise"));
		// Catalog item 711 joins cataloggroup 1 so that its swipe page has a group to show.
		DB.update("catalog", TestContent.row("cataloggroupid", "1"), "id == 711");
		// The parentid extra picks group 803, whose items the swipe pages through.
		Activity swipe = TestContent.open(new Intent(RuntimeEnvironment.getApplication(), GroupSwipe.class).putExtra("parentid", "803"));
		TestContent.tap(swipe, "Summit poster");
		Activity poster = TestContent.open(TestContent.next(swipe));
		// The item page starts the picture viewer without a further tap, so next is read right
		// after opening. The url is the relative upload path of the item's picture.
		Intent picture = TestContent.next(poster);
		assertEquals(Webview.class.getName(), picture.getComponent().getClassName());
		assertEquals("upload/catalog/poster.png", picture.getStringExtra("url"));
	}

	@Test
	public void businessThumbsOpenTheSwipePagerAtTheTappedItem() {
		TestContent.load();
		Activity thumbs = TestContent.open(TestContent.launcherIntent("24"));
		AdapterView<?> grid = (AdapterView<?>) thumbs.findViewById(R.id.grid);
		// The grid must hold one cell per catalog row whose type is products.
		assertEquals(DB.getSize("catalog", "type", "products"), grid.getCount());
		int last = grid.getCount() - 1; // the tote bag: order 0, last by name
		// The click passes the grid's own item id for that position, as a real tap would.
		grid.performItemClick(grid.getChildAt(last), last, grid.getItemIdAtPosition(last));
		Activity pager = TestContent.open(TestContent.next(thumbs));
		ViewPager vp = (ViewPager) pager.findViewById(R.id.viewpager);
		// The pager must open at the tapped index. The child whose left edge equals the scroll
		// offset is the page on screen, and its text proves the right item is shown, not just the
		// right index.
		assertEquals(last, vp.getCurrentItem());
		View page = null;
		for (int i = 0; i < vp.getChildCount(); i++)
			if (vp.getChildAt(i).getLeft() == vp.getScrollX())
				page = vp.getChildAt(i);
		assertNotNull(TestContent.find(page, "Canvas bag."));
	}

	@Test
	public void theGlobalSearchFindsARowAndOpensIt() {
		TestContent.load();
		Activity search = TestContent.open(TestContent.launcherIntent("67"));
		type(search, "acme");
		// Matches for "acme" appear under their section headers, and a row that does not match
		// must not appear.
		assertShown(search, "Exhibitors", "Sponsors", "Location A12");
		assertNull(TestContent.find(search.getWindow().getDecorView(), "Jan Janssens"));
		assertOpens(ExhibitorDetail.class, "331", tapRow(search, "Location A12"));
	}
}
