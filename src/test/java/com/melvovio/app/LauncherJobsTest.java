/*
 * Robolectric tests that drive the root launcher screens as a user would, checking what they show
 * and which screen each tap starts. Every test starts from TestContent.load with
 * Notifications.message cleared, then edits rows through DB before opening a screen. The open
 * helper checks that the intent targets the expected class, builds the activity through setup and
 * settles. shownGrid, tile and texts then read only the ViewPager page whose left edge sits at the
 * current scroll position, so a page change must be settled before a tile is looked up.
 */
package com.melvovio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.modules.Advertisement;
import com.melvovio.app.modules.SearchListAll;
import com.melvovio.app.modules.Webview;
import com.melvovio.app.modules.quiz.QuizActivity;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Notifications;
import com.melvovio.app.utils.TCObject;
import com.melvovio.tcanalytics.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What a user gets from the root launchers: pages, rows, the event picker, home, ads, share, badge. */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {

	/**
	 * Runs before every test, so rows written by one test never carry into the next;
	 * Notifications.message is static and survives between tests, so it is reset as well.
	 */
	@Before
	public void load() {
		TestContent.load();
		Notifications.message = null;
	}

	@Test
	public void iconLauncherPagesTheLaunchersAndShowsNamedIcons() {
		// Launcher 1901 carries the icon name search, and the test expects its tile on the first
		// page with R.drawable.search.
		DB.write("launchers", TestContent.row("id", "1901", "eventid", "101", "appid", "3213", "moduletypeid", "67", "order_value", "0", "title", "Find", "icon", "search"));
		Activity launcher = open(LauncherUtil.getLauncher(RuntimeEnvironment.getApplication()), TCLauncher.class);
		ViewPager pager = (ViewPager) launcher.findViewById(R.id.viewerpager);
		List<String> titles = new ArrayList<String>();
		// Expected titles, read with the order argument order_value +0, which is the order the
		// grid is expected to follow.
		for (TCObject l : DB.getListFromDb("launchers", "eventid", "101", "order_value +0"))
			titles.add(l.get("title"));

		GridView first = shownGrid(pager);
		// The page size is whatever the first grid shows; the next check requires at least two
		// pages, because fewer titles than one page would leave nothing to page through.
		int perPage = first.getChildCount();
		assertTrue(perPage > 0 && perPage < titles.size());
		assertEquals(titles.subList(0, perPage), texts(first));
		assertShowsDrawable(R.drawable.search, tile(launcher, "Find"));

		ViewGroup markers = (ViewGroup) launcher.findViewById(R.id.pager);
		// There is one marker per page, by ceiling division: 20 titles at 9 a page give (20 + 8) /
		// 9 = 3 markers.
		assertEquals((titles.size() + perPage - 1) / perPage, markers.getChildCount());
		// Jumping without animation and then settling lets the pager lay out page 1 before
		// shownGrid looks for it.
		pager.setCurrentItem(1, false);
		TestContent.settle(null);
		// Page 2 must hold the next perPage titles; this needs at least 2 * perPage titles for
		// subList to have them.
		assertEquals(titles.subList(perPage, 2 * perPage), texts(shownGrid(pager)));
		// The marker of the shown page switches to the active drawable, and the first marker goes
		// back to inactive.
		assertEquals(R.drawable.viewpager_marker_active, shadowOf(markers.getChildAt(1).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.viewpager_marker_inactive, shadowOf(markers.getChildAt(0).getBackground()).getCreatedFromResId());

		// TCLauncherV2, opened for event 101, must resolve the same named icon.
		Intent v2 = new Intent(RuntimeEnvironment.getApplication(), TCLauncherV2.class).putExtra("eventid", "101");
		assertShowsDrawable(R.drawable.search, tile(open(v2, TCLauncherV2.class), "Find"));
	}

	@Test
	public void listLauncherShowsTheTitlesAndATapOpensTheModule() {
		// Setting the app row's launcherview to list must make getLauncher pick TCLauncherList,
		// which open asserts.
		ContentValues list = new ContentValues();
		list.put("launcherview", "list");
		DB.update("app", list, "id == 3213");
		Activity launcher = open(LauncherUtil.getLauncher(RuntimeEnvironment.getApplication()), TCLauncherList.class);
		ListView rows = (ListView) launcher.findViewById(android.R.id.list);

		// In the loaded content, Quiz is the first row and Search the second.
		assertEquals("Quiz", ((TextView) rows.getChildAt(0).findViewById(R.id.text)).getText().toString());
		assertEquals("Search", ((TextView) rows.getChildAt(1).findViewById(R.id.text)).getText().toString());
		// performItemClick takes the row view, its position and its id, as a real tap would pass
		// them to the list's click listener.
		rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
		// The quiz module is expected to receive its title in capitals and the event id passed
		// through.
		Intent module = shadowOf(launcher).getNextStartedActivity();
		assertEquals(QuizActivity.class.getName(), module.getComponent().getClassName());
		assertEquals("QUIZ", module.getStringExtra("title"));
		assertEquals("101", module.getStringExtra("eventid"));

		View search = launcher.findViewById(R.id.searchbtn);
		assertTrue("the search button shows", search.isShown());
		search.performClick();
		assertEquals(SearchListAll.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

		// Without a launcher background image, an event's list launcher takes the background colour.
		DB.remove("appearance", "controlname", "launcherBackground");
		Activity event = open(new Intent(RuntimeEnvironment.getApplication(), TCLauncherListV2.class).putExtra("eventid", "101"), TCLauncherListV2.class);
		// The check compares colour values, so the background must be a ColorDrawable; an image
		// background would fail the cast.
		assertEquals(LO.getLo("launcherBackgroundColor"), ((ColorDrawable) event.findViewById(R.id.main).getBackground()).getColor());
	}

	@Test
	public void lastGridPageHoldsARowThatOnlyHasAMobileUrl() {
		// A row of module type 66 that has only a mobileurl; its tile is expected to start
		// Webview.
		DB.write("launchers", TestContent.row("id", "1999", "eventid", "101", "appid", "3213", "moduletypeid", "66", "order_value", "900", "title", "Mobile site", "mobileurl", "http://creativa.m.mobilesite.example/map"));
		Intent root = LauncherUtil.getLauncher(RuntimeEnvironment.getApplication());
		// The same check runs for both grid launchers: the root intent, and a copy of it
		// retargeted to TCLauncherV2 with the same extras.
		for (Intent grid : new Intent[] { root, new Intent(root).setClass(RuntimeEnvironment.getApplication(), TCLauncherV2.class) }) {
			// Removes the filler rows from the previous pass, so each launcher is counted from the
			// same base.
			DB.remove("launchers", "order_value", "500");
			// The launcher is opened here only to learn how many tiles one page holds.
			int perPage = shownGrid((ViewPager) TestContent.open(grid).findViewById(R.id.viewerpager)).getChildCount();
			// Counts only the rows getIntent can open; the page arithmetic below assumes that only
			// these rows get a tile.
			int usable = 0;
			for (TCObject l : DB.getListFromDb("launchers", "eventid", "101", "order_value +0"))
				if (LauncherUtil.getIntent(l, "eventid", "101") != null)
					usable++;
			// Fills the pages up to the row before the mobile-site row, which then starts a page of its own.
			for (int id = 1950; usable % perPage != 1; id++, usable++)
				DB.write("launchers", TestContent.row("id", "" + id, "eventid", "101", "appid", "3213", "moduletypeid", "67", "order_value", "500", "title", "Find " + id));

			// Example: with 9 per page and 20 usable rows, the loop adds 8 fillers until 28 % 9 ==
			// 1. The mobile-site row, last with order_value 900, then sits alone on page 28 / 9 =
			// 3. A fresh screen is opened so the fillers are included.
			Activity launcher = TestContent.open(grid);
			((ViewPager) launcher.findViewById(R.id.viewerpager)).setCurrentItem(usable / perPage, false);
			TestContent.settle(null);
			// The lone tile on the last page must start Webview.
			tile(launcher, "Mobile site").performClick();
			assertEquals(Webview.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void venueLauncherPagesAllItsLaunchersAndMarksTheShownPage() {
		// Venue 201 has five launchers; five more, one of module type 15, make ten: two pages of nine.
		for (int id = 1960; id < 1965; id++)
			DB.write("launchers", TestContent.row("id", "" + id, "venueid", "201", "eventid", "0", "appid", "3213", "moduletypeid", id == 1964 ? "15" : "23", "order_value", "" + (id - 1950), "title", "Extra " + id, "icon", "search"));
		// The venue screen takes the venue id in the id extra, not in eventid.
		Activity venue = open(new Intent(RuntimeEnvironment.getApplication(), TCLauncherResto.class).putExtra("id", "201"), TCLauncherResto.class);
		// The first page must show Extra 1960 with its named icon.
		assertShowsDrawable(R.drawable.search, tile(venue, "Extra 1960"));
		ViewPager pager = (ViewPager) venue.findViewById(R.id.viewerpager);
		ViewGroup dots = (ViewGroup) venue.findViewById(R.id.pager);
		// Ten tiles at nine a page give two dots.
		assertEquals(2, dots.getChildCount());
		// These dots are ImageViews: their drawable, not their background, marks the selected
		// page, and dot 0 starts selected.
		assertEquals(R.drawable.pager_sel_paars, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.pager_def_paars, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
		pager.setCurrentItem(1, false);
		TestContent.settle(null);
		assertEquals(R.drawable.pager_sel_paars, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.pager_def_paars, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
		// The tenth tile, Location, must lead the second page.
		assertEquals("Location", texts(shownGrid(pager)).get(0));
	}

	@Test
	public void eventPickerDownloadsTheTappedEventAndOpensItsLauncher() {
		// With this second top-level event, the root intent must target TCEventList, as open
		// asserts.
		DB.write("events", TestContent.row("id", "106", "appid", "3213", "parentid", "0", "name", "Creativa Winter Fair", "datefrom", "2031-01-10", "dateto", "2031-01-11", "order_value", "0"));
		// The count is recorded before event 101's launchers are deleted, so the final check
		// proves the tap wrote them again.
		int launchers = DB.getSize("launchers", "eventid", "101");
		DB.remove("launchers", "eventid", "101");
		Intent root = LauncherUtil.getLauncher(RuntimeEnvironment.getApplication());
		// The extra must be present and false, since a missing extra would read as the default
		// true and fail.
		assertFalse(root.getBooleanExtra("homebutton", true));
		Activity picker = open(root, TCEventList.class);
		ListView events = (ListView) picker.findViewById(android.R.id.list);

		View summit = rowWithText(events, "Creativa Summit");
		assertNotNull(rowWithText(events, "Creativa Winter Fair"));
		// getPositionForView turns the row view into its adapter position, which performItemClick
		// needs along with the item id.
		int position = events.getPositionForView(summit);
		events.performItemClick(summit, position, events.getItemIdAtPosition(position));
		Intent next = TestContent.next(picker);
		assertNotNull("a tap opens the event's launcher", next);
		assertEquals(TCLauncherV2.class.getName(), next.getComponent().getClassName());
		assertEquals("101", next.getStringExtra("eventid"));
		// The launcher intent carries an analytics path built from the event id.
		assertEquals("/event/101", next.getStringExtra("analytics"));
		// The same count as before the deletion shows that the event's launchers came back after
		// the tap.
		assertEquals(launchers, DB.getSize("launchers", "eventid", "101"));
	}

	@Test
	public void homeButtonOfAModuleOpensTheRootLauncher() {
		// Tapping Quiz gives the module intent, which is then opened itself to reach its home
		// button.
		Activity launcher = open(LauncherUtil.getLauncher(RuntimeEnvironment.getApplication()), TCLauncher.class);
		tile(launcher, "Quiz").performClick();
		Intent quiz = shadowOf(launcher).getNextStartedActivity();
		assertEquals(QuizActivity.class.getName(), quiz.getComponent().getClassName());

		Activity module = open(quiz, QuizActivity.class);
		View home = module.findViewById(R.id.homebutton);
		// A module opened from a launcher shows its home button.
		assertEquals(View.VISIBLE, home.getVisibility());
		home.performClick();
		// Home goes back to TCLauncher for the same event, with homebutton false as a root
		// launcher gets it.
		Intent root = shadowOf(module).getNextStartedActivity();
		assertEquals(TCLauncher.class.getName(), root.getComponent().getClassName());
		assertEquals("101", root.getStringExtra("eventid"));
		assertFalse(root.getBooleanExtra("homebutton", true));
	}

	@Test
	public void adBannerRotatesAndATapOpensTheAdvertisersPage() throws Exception {
		// A second ad for event 101, so the banner holds two views.
		DB.write("ad", TestContent.row("id", "1502", "eventid", "101", "image", "upload/ads/beta.png", "website", "http://promo.example/beta", "time", "3", "order_value", "0"));
		// A logged-in user with a module 64 launcher: every resume fills the launcher again.
		DB.write("launchers", TestContent.row("id", "1998", "eventid", "102", "appid", "3213", "moduletypeid", "64", "order_value", "0", "title", "Check-in"));
		// commit writes the userid before the launcher is built, so the screen sees a logged-in
		// user.
		RuntimeEnvironment.getApplication().getSharedPreferences("usermodule", 0).edit().putString("userid", "9001").commit();
		Intent root = LauncherUtil.getLauncher(RuntimeEnvironment.getApplication());
		for (Intent grid : new Intent[] { root, new Intent(root).setClass(RuntimeEnvironment.getApplication(), TCLauncherV2.class) }) {
			// The activity is built as a controller rather than through open, so it can later be
			// paused, stopped and destroyed; its class comes from the intent's component.
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(grid.getComponent().getClassName()).asSubclass(Activity.class), grid).setup();
			Activity launcher = screen.get();
			ViewGroup banner = (ViewGroup) launcher.findViewById(R.id.adcontainer);
			// The banner holds one view per ad, and only the first shows at start.
			assertEquals(2, banner.getChildCount());
			View first = banner.getChildAt(0), second = banner.getChildAt(1);
			assertEquals(View.VISIBLE, first.getVisibility());
			assertEquals(View.GONE, second.getVisibility());

			// Advances the main looper's clock: nothing has switched after 4 seconds, and the
			// second ad shows after 5.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			assertEquals(View.GONE, second.getVisibility());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(View.VISIBLE, second.getVisibility());

			// The visible ad opens its website in Webview through the url extra.
			second.performClick();
			Intent page = shadowOf(launcher).getNextStartedActivity();
			assertEquals(Webview.class.getName(), page.getComponent().getClassName());
			assertEquals("http://promo.example/beta", page.getStringExtra("url"));

			// Closed, the banner rotates no more.
			screen.pause().stop().destroy();
			// The first view is marked INVISIBLE; a rotation running after destroy would set its
			// visibility again and fail the check.
			first.setVisibility(View.INVISIBLE);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			assertEquals(View.INVISIBLE, first.getVisibility());
		}
	}

	@Test
	public void fullScreenAdLeftWithBackOpensNoScreenLater() throws Exception {
		// The quiz intent becomes the intent extra of a full-screen Advertisement, as the screen
		// the ad would go on to.
		Activity launcher = open(LauncherUtil.getLauncher(RuntimeEnvironment.getApplication()), TCLauncher.class);
		tile(launcher, "Quiz").performClick();
		Intent ad = new Intent(launcher, Advertisement.class).putExtra("intent", shadowOf(launcher).getNextStartedActivity());
		ActivityController<Advertisement> screen = Robolectric.buildActivity(Advertisement.class, ad).setup();
		// Back, then the full lifecycle down to destroy, as when the user leaves the ad.
		screen.get().onBackPressed();
		screen.pause().stop().destroy();
		// Real time passes here, not the looper clock, and settling afterwards runs anything that
		// time caused to be posted.
		Thread.sleep(16000);
		TestContent.settle(null);
		// No activity may start from the ad screen once it has been left.
		assertNull(shadowOf(screen.get()).getNextStartedActivity());
	}

	@Test
	public void searchButtonsShareTheAppOrSearchTheEvent() {
		Activity launcher = open(LauncherUtil.getLauncher(RuntimeEnvironment.getApplication()), TCLauncher.class);
		// On the root launcher the search button shares the app instead: it starts a chooser that
		// wraps an ACTION_SEND intent.
		launcher.findViewById(R.id.searchbtn).performClick();
		Intent chooser = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text must contain Creativa Events from the loaded content.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Creativa Events"));

		// An event launcher opened with eventid and analytics extras searches the event instead of
		// sharing.
		Intent v2 = new Intent(RuntimeEnvironment.getApplication(), TCLauncherV2.class).putExtra("eventid", "101").putExtra("analytics", "/event/101");
		Activity eventLauncher = open(v2, TCLauncherV2.class);
		eventLauncher.findViewById(R.id.searchbtn).performClick();
		Intent search = shadowOf(eventLauncher).getNextStartedActivity();
		assertEquals(SearchListAll.class.getName(), search.getComponent().getClassName());
		// assertArrayEquals also compares order, so the tables must come in exactly this sequence.
		assertArrayEquals(new String[] { "attendees", "exhibitors", "sessions", "speakers", "sponsors", "events", "catalog", "venues", "groups" },
				search.getStringArrayExtra("tables"));
	}

	@Test
	public void inboxTileCountsTheUsersUnreadMessagesWhenLoggedIn() {
		// The messages table is emptied, then five messages are added. Only 71 and 72 belong to
		// user 9001 and are both not deleted and unread, so the badge must read 2.
		DB.remove("messages", null, null);
		DB.add("messages", TestContent.row("id", "71", "userid", "9001", "title", "Coffee?", "deleted", "0", "read", "0"));
		DB.add("messages", TestContent.row("id", "72", "userid", "9001", "title", "Slides", "deleted", "0", "read", "0"));
		DB.add("messages", TestContent.row("id", "73", "userid", "9001", "title", "Seen", "deleted", "0", "read", "1"));
		DB.add("messages", TestContent.row("id", "74", "userid", "9001", "title", "Gone", "deleted", "1", "read", "0"));
		DB.add("messages", TestContent.row("id", "75", "userid", "9002", "title", "Not mine", "deleted", "0", "read", "0"));
		Intent root = LauncherUtil.getLauncher(RuntimeEnvironment.getApplication());
		// The root intent is built before the login is stored; the badge follows the preferences
		// as they are when the screen opens.
		RuntimeEnvironment.getApplication().getSharedPreferences("usermodule", 0).edit().putString("userid", "9001").commit();

		TextView badge = (TextView) tile(open(root, TCLauncher.class), "Messages").findViewById(R.id.number);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("2", badge.getText().toString());

		// Clearing usermodule logs the user out, and the same root intent then shows no badge.
		RuntimeEnvironment.getApplication().getSharedPreferences("usermodule", 0).edit().clear().commit();
		badge = (TextView) tile(open(root, TCLauncher.class), "Messages").findViewById(R.id.number);
		assertEquals(View.GONE, badge.getVisibility());
	}

	/**
	 * Fails early if the intent targets another class, so each caller also checks which launcher
	 * was picked.
	 */
	private static <T extends Activity> T open(Intent intent, Class<T> screen) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		TestContent.settle(null);
		return activity;
	}

	/**
	 * Compares the resource the icon's drawable was made from, so the tile must show exactly that
	 * drawable.
	 */
	private static void assertShowsDrawable(int drawable, View tile) {
		ImageView icon = (ImageView) tile.findViewById(R.id.icon);
		assertNotNull("the named icon is shown", icon.getDrawable());
		assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	/** The page the pager shows: its page whose left edge is at the pager's scroll position. */
	private static GridView shownGrid(ViewPager pager) {
		// The pages the pager keeps sit side by side, and the shown one is the child whose left
		// edge equals scrollX. With 480-pixel pages, page 1 has left 480 when scrollX is 480.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				return (GridView) pager.getChildAt(i).findViewById(R.id.grid);
		// Reached when no page edge matches the scroll position, for example before a page change
		// has settled.
		throw new AssertionError("no page shown");
	}

	/**
	 * Titles of the grid's laid-out child views, in child order.
	 */
	private static List<String> texts(GridView grid) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++)
			texts.add(((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText().toString());
		return texts;
	}

	/** The icon launcher's tile with this title on the page it shows. */
	private static View tile(Activity launcher, String title) {
		// Only the shown page is searched, so a tile on another page is not found until the pager
		// moves there.
		GridView grid = shownGrid((ViewPager) launcher.findViewById(R.id.viewerpager));
		for (int i = 0; i < grid.getChildCount(); i++)
			if (((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(title))
				return grid.getChildAt(i);
		// The message lists the titles seen, which shows when the tile sits on another page.
		throw new AssertionError("no tile " + title + " in " + texts(grid));
	}

	/**
	 * Only the list's laid-out children are searched, and rows with no R.id.text view are skipped.
	 */
	private static View rowWithText(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.text);
			if (tv != null && tv.getText().toString().equals(text))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row " + text);
	}
}
