/*
 * Robolectric tests for the venue app's home, the venue detail, the venue list and its events
 * tabs, places, find my tent and find friends, all run at a height of 1600dp. Every test first
 * calls TestContent.load(). Several then write launchers, events or ad rows before opening a
 * screen, because the screens read those tables when they open. venueApp turns the app into the
 * venue type and opens its root screen. fix sends a GPS location after letting time pass.
 * listTexts reads the visible texts in order. tapNext and pickNext tap and return the started
 * intent, and tapMap touches the map just above its centre.
 */
package com.melvovio.app.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.melvovio.app.TCLauncher;
import com.melvovio.app.TCLauncherV2;
import com.melvovio.app.TestContent;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.tcanalytics.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Venues (venue info, the venue list, the venue app's home), places, find my tent and find friends. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class VenuesPlacesTest {

	@Test
	public void venueAppHomeOpensItsModulesAndTheVenueInfoPinNavigates() {
		TestContent.load();
		Activity home = venueApp();
		// tapNext fails at once if the tap started nothing, so the class check below always has an
		// intent to read.
		Intent info = tapNext(home, "Hall info");
		assertEquals(InfoMap.class.getName(), info.getComponent().getClassName());
		Activity map = TestContent.open(info);
		View screen = map.getWindow().getDecorView();
		assertNotNull(TestContent.find(screen, "Hall with 4,000 m2 of floor space."));
		assertNotNull(TestContent.find(screen, "+32 56 00 00 03"));
		assertEquals(Intent.ACTION_DIAL, tapNext(map, "+32 56 00 00 02").getAction());
		assertEquals("http://creativa.m.mobilesite.example/facebook", tapNext(map, "Facebook").getStringExtra("url"));
		assertEquals("Ten minutes on foot from Kortrijk station.", tapNext(map, "Travel info").getStringExtra("html"));
		// The venue's pin asks before navigating, and the address opened is the hall's,
		// URL-encoded.
		assertNavigatesAfterAsking(map, (MapView) map.findViewById(R.id.mapviewtje));

		// Nine launchers fill the first page of the grid; a mobile-site row ordered last is on the second.
		int usable = 0;
		// Counts the launchers of venue 201 that LauncherUtil turns into an intent, since only
		// those fill grid cells.
		for (TCObject l : DB.getListFromDb("launchers", "venueid", "201"))
			if (LauncherUtil.getIntent(l, "venueid", "201") != null)
				usable++;
		// Writes rows with ids counting from 1950 until nine usable launchers exist. For example,
		// with four usable launchers, rows 1950 to 1954 are added.
		for (int id = 1950; usable < 9; id++, usable++)
			DB.write("launchers", TestContent.row("id", "" + id, "appid", "3213", "eventid", "0", "venueid", "201", "moduletypeid", "67", "order_value", "500", "title", "Find " + id));
		// An order_value of 900 sorts this row after the filler rows, which use 500, so it lands
		// on the grid's second page.
		DB.write("launchers", TestContent.row("id", "1999", "appid", "3213", "eventid", "0", "venueid", "201", "moduletypeid", "66", "order_value", "900", "title", "Mobile site", "mobileurl", "http://creativa.m.mobilesite.example/hall"));
		home = venueApp();
		((ViewPager) home.findViewById(R.id.viewerpager)).setCurrentItem(1, false);
		assertEquals(Webview.class.getName(), tapNext(home, "Mobile site").getComponent().getClassName());

		// With one launcher the home is the venue's own info page.
		DB.remove("launchers", null, null);
		home = venueApp();
		assertEquals(View.VISIBLE, home.findViewById(R.id.infopage).getVisibility());
		assertEquals("Expo Hall Kortrijk", ((TextView) home.findViewById(R.id.naamEvent)).getText().toString());
		assertEquals("http://creativa.m.mobilesite.example/hall", tapNext(home, "http://creativa.m.mobilesite.example/hall").getStringExtra("url"));
		assertNavigatesAfterAsking(home, (MapView) home.findViewById(R.id.mapviewtje));
	}

	@Test
	public void venueAppHomeListsEventsByPeriodRotatesAdsAndOpensAnEvent() {
		TestContent.load();
		ContentValues cv = new ContentValues();
		cv.put("appid", "3213");
		// Moving the events whose parent is 101 into app 3213 is what lets the home's Events list
		// show them.
		DB.update("events", cv, "parentid == 101");
		// Two ads for venue 201, each shown for 3 seconds, with order_value 2 and 1.
		DB.write("ad", TestContent.row("id", "1601", "venueid", "201", "image", "upload/ads/hall.png", "website", "http://promo.example/hall", "time", "3", "order_value", "2"));
		DB.write("ad", TestContent.row("id", "1602", "venueid", "201", "image", "upload/ads/buda.png", "website", "http://promo.example/buda", "time", "3", "order_value", "1"));
		Activity home = venueApp();

		ViewGroup banner = (ViewGroup) home.findViewById(R.id.adcontainer);
		assertEquals(2, banner.getChildCount());
		// At first only one ad shows and the second child is GONE.
		assertEquals(View.GONE, banner.getChildAt(1).getVisibility());
		// Four seconds is past the 3-second time, so the banner has rotated to the second child,
		// which opens the Buda site.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(View.VISIBLE, banner.getChildAt(1).getVisibility());
		banner.getChildAt(1).performClick();
		assertEquals("http://promo.example/buda", shadowOf(home).getNextStartedActivity().getStringExtra("url"));

		TestContent.tap(home, "Events");
		List<String> shown = listTexts(home.findViewById(R.id.eventlist));
		String[] order = { "Now", "Creativa Expo floor", "Permanent", "Design library", "Coming up", "Creativa Summit", "Workshop day", "Past", "Creativa Summit 2021" };
		// Each heading and event must come before the next in the list: Now, then Permanent, then
		// Coming up, then Past.
		for (int i = 1; i < order.length; i++)
			assertTrue(shown.toString(), shown.indexOf(order[i - 1]) < shown.indexOf(order[i]));
		// The same first and last index means Design library is listed only once.
		assertEquals(shown.toString(), shown.indexOf("Design library"), shown.lastIndexOf("Design library"));

		TestContent.tapRow(home, "Creativa Expo floor");
		Intent launcher = TestContent.next(home);
		// An event with its own launchers opens TCLauncherV2 with that eventid. Workshop day,
		// below, opens its InfoEvent page directly.
		assertEquals(TCLauncherV2.class.getName(), launcher.getComponent().getClassName());
		assertEquals("102", launcher.getStringExtra("eventid"));
		TestContent.tapRow(home, "Workshop day");
		Intent only = TestContent.next(home);
		assertEquals(InfoEvent.class.getName(), only.getComponent().getClassName());
		Activity info = TestContent.open(only);
		assertNotNull(TestContent.find(info.getWindow().getDecorView(), "Hands-on workshops after the summit."));
	}

	@Test
	public void venueDetailShowsContactPhotosSocialPagesHoursAndMap() {
		TestContent.load();
		ContentValues cv = new ContentValues();
		// The app row and App.typeid are set to type 5 together, and App.act is built from the
		// launcher intent, before the venue intent is made.
		cv.put("apptypeid", "5");
		DB.update("app", cv, "id == 3213");
		App.typeid = "5";
		App.act = Robolectric.buildActivity(TCLauncher.class, LauncherUtil.getLauncher(RuntimeEnvironment.getApplication())).setup().get();
		Intent intent = LauncherUtil.getIntent(DB.getObject("launchers", "id", "1201"), "appid", "3213");
		assertEquals(InfoVenue.class.getName(), intent.getComponent().getClassName());
		Activity venue = TestContent.open(intent);
		View screen = venue.getWindow().getDecorView();
		for (String text : new String[] { "Expo Hall Kortrijk", "Hall with 4,000 m2 of floor space.", "+32 56 00 00 03", "Opening hours", "Mon - Fri", "08:00 - 20:00" })
			assertNotNull(text, TestContent.find(screen, text));

		assertEquals(Intent.ACTION_DIAL, tapNext(venue, "+32 56 00 00 02").getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) tapNext(venue, "hall@creativa.example").getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		assertEquals("http://creativa.m.mobilesite.example/hall", tapNext(venue, "http://creativa.m.mobilesite.example/hall").getStringExtra("url"));
		// The picture addresses are joined with ",," in the "urls" extra.
		assertEquals("upload/venues/hall.png,,upload/venues/hall2.png,,upload/venues/hall2.png", tapNext(venue, "Show more pictures").getStringExtra("urls"));
		assertEquals("http://creativa.m.mobilesite.example/facebook", tapNext(venue, "Facebook").getStringExtra("url"));
		assertEquals("http://creativa.m.mobilesite.example/twitter", tapNext(venue, "Twitter").getStringExtra("url"));
		tapMap((MapView) venue.findViewById(R.id.mapviewtje), null);
		// A pin tap with no pan opens maps at the venue's latitude and longitude, with its name in
		// brackets and zoom 8.
		assertEquals("http://maps.google.com/maps?q=50.8183,3.263(Expo Hall Kortrijk)&z=8", shadowOf(venue).getNextStartedActivity().getDataString());
	}

	@Test
	public void venuesAreSearchedSortedByDistanceMappedAndOpened() {
		TestContent.load();
		// Budafabriek has no tags and one launcher, its info page.
		DB.remove("tags", "venueid", "202");
		DB.write("launchers", TestContent.row("id", "1203", "appid", "3213", "eventid", "0", "venueid", "202", "moduletypeid", "21", "title", "Buda info", "order_value", "1", "groupid", "0"));
		Activity venues = TestContent.open(TestContent.launcherIntent("31"));
		assertEquals(VenueList.class, venues.getClass());
		List<String> shown = listTexts(venues.findViewById(android.R.id.list));
		// Before any fix the hall is listed above Budafabriek.
		assertTrue(shown.toString(), shown.indexOf("Expo Hall Kortrijk") >= 0 && shown.indexOf("Expo Hall Kortrijk") < shown.indexOf("Budafabriek"));
		// The search bar's row opens nothing.
		ListView rows = (ListView) venues.findViewById(android.R.id.list);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		TestContent.settle(null);
		assertNull(shadowOf(venues).getNextStartedActivity());

		((EditText) venues.findViewById(R.id.search_box)).setText("buda");
		shown = listTexts(venues.findViewById(android.R.id.list));
		assertTrue(shown.toString(), shown.contains("Budafabriek") && !shown.contains("Expo Hall Kortrijk"));

		// The fix lies north of the hall: 50.8311,3.2655 against 50.8183,3.263 is about 1.42 km
		// north and 0.18 km east, which shows as "1.4km".
		fix(venues, 50.8311, 3.2655);
		venues.findViewById(R.id.showexhibitors).performClick();
		shown = listTexts(venues.findViewById(android.R.id.list));
		assertTrue(shown.toString(), shown.indexOf("Budafabriek") >= 0 && shown.indexOf("Budafabriek") < shown.indexOf("Expo Hall Kortrijk"));
		assertTrue(shown.toString(), shown.contains("1.4km"));

		// A venue with a single launcher opens InfoVenue with its id. The hall, with more
		// launchers, opens TCLauncherV2 with its venueid.
		TestContent.tapRow(venues, "Budafabriek");
		Intent buda = TestContent.next(venues);
		assertEquals(InfoVenue.class.getName(), buda.getComponent().getClassName());
		assertEquals("202", buda.getStringExtra("id"));
		TestContent.tapRow(venues, "Expo Hall Kortrijk");
		Intent hall = TestContent.next(venues);
		assertEquals(TCLauncherV2.class.getName(), hall.getComponent().getClassName());
		assertEquals("201", hall.getStringExtra("venueid"));

		TestContent.tap(venues, "Map");
		// GeoPoint takes degrees times a million, so 50831100 is 50.8311.
		tapMap((MapView) venues.findViewById(R.id.mapview), new GeoPoint(50831100, 3265500));
		assertEquals("Budafabriek", ((TextView) venues.findViewById(R.id.maphead)).getText().toString());
		Intent detail = tapNext(venues, "Budafabriek");
		assertEquals(InfoVenue.class.getName(), detail.getComponent().getClassName());
		assertEquals("202", detail.getStringExtra("id"));

		// A tag from the filter menu narrows the list; leaving before a fix stops the location updates.
		venues.onContextItemSelected(new RoboMenuItem().setTitle("Expo"));
		Intent tagged = shadowOf(venues).getNextStartedActivity();
		assertEquals("Expo", tagged.getStringExtra("tag"));
		ActivityController<VenueList> expo = Robolectric.buildActivity(VenueList.class, tagged).setup();
		shown = listTexts(expo.get().findViewById(android.R.id.list));
		assertTrue(shown.toString(), shown.contains("Expo Hall Kortrijk") && !shown.contains("Budafabriek"));
		expo.destroy();
		// After destroy, the screen's mlocListener must no longer be registered with the
		// LocationManager.
		assertFalse(locationListeners(expo.get()).contains(expo.get().mlocListener));
	}

	@Test
	public void aVenueWithOnlyAContactLauncherOpensItsContactAndWithAMobileSiteRowTooItsLauncherScreen() {
		TestContent.load();
		// With only contact launcher 1205 for venue 202, the row opens that contact screen, titled
		// in capitals.
		DB.write("launchers", TestContent.row("id", "1205", "appid", "3213", "eventid", "0", "venueid", "202", "moduletypeid", "23", "title", "Buda contact", "order_value", "2", "groupid", "0"));
		Activity venues = TestContent.open(TestContent.launcherIntent("31"));
		TestContent.tapRow(venues, "Budafabriek");
		Activity contact = TestContent.open(TestContent.next(venues));
		assertNotNull(TestContent.find(contact.getWindow().getDecorView(), "BUDA CONTACT"));
		assertNotNull(TestContent.find(contact.getWindow().getDecorView(), "+32 56 00 00 04"));

		// A second launcher with order_value 1 means the row now opens TCLauncherV2, which lists
		// both launchers.
		DB.write("launchers", TestContent.row("id", "1206", "appid", "3213", "eventid", "0", "venueid", "202", "moduletypeid", "66", "title", "Buda site", "order_value", "1", "groupid", "0", "mobileurl", "http://creativa.m.mobilesite.example/buda"));
		TestContent.tapRow(venues, "Budafabriek");
		Intent launcher = TestContent.next(venues);
		assertEquals(TCLauncherV2.class.getName(), launcher.getComponent().getClassName());
		View screen = TestContent.open(launcher).getWindow().getDecorView();
		assertNotNull(TestContent.find(screen, "Buda site"));
		assertNotNull(TestContent.find(screen, "Buda contact"));
	}

	@Test
	public void venuesWithEventsTabsOpenAnEvent() {
		TestContent.load();
		ContentValues cv = new ContentValues();
		// displaytype "+events" on launcher 1020 makes launcher 31 open VenuesEventsTabs instead
		// of VenueList.
		cv.put("displaytype", "+events");
		DB.update("launchers", cv, "id == 1020");
		cv = new ContentValues();
		cv.put("appid", "3213");
		DB.update("events", cv, "parentid == 101");
		Activity tabs = TestContent.open(TestContent.launcherIntent("31"));
		assertEquals(VenuesEventsTabs.class, tabs.getClass());
		assertTrue(listTexts(tabs.findViewById(android.R.id.list)).contains("Budafabriek"));

		TestContent.tap(tabs, "Events");
		// The Events tab hides the venue list (R.id.main) and shows its own list as the first
		// child of the content view.
		assertEquals(View.GONE, tabs.findViewById(R.id.main).getVisibility());
		List<String> shown = listTexts(((ViewGroup) tabs.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(shown.toString(), shown.indexOf("Design library"), shown.lastIndexOf("Design library"));
		assertTrue(shown.toString(), shown.indexOf("Coming up") < shown.indexOf("Creativa Summit"));
		TestContent.tapRow(tabs, "Creativa Summit");
		Intent launcher = TestContent.next(tabs);
		assertEquals(TCLauncherV2.class.getName(), launcher.getComponent().getClassName());
		assertEquals("101", launcher.getStringExtra("eventid"));

		TestContent.tap(tabs, "Venues");
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.main).getVisibility());
	}

	@Test
	public void placesAreSortedByDistanceFilteredByCategoryMappedAndNested() {
		TestContent.load();
		Activity places = TestContent.open(TestContent.launcherIntent("54"));
		assertEquals(Places.class, places.getClass());
		// Before any fix the places are listed by name.
		assertEquals(Arrays.asList("Bistro Leie", "Broel Towers", "Station Kortrijk"), listTexts(places.findViewById(android.R.id.list)));

		// The distance sort chosen before the fix stays.
		places.findViewById(R.id.dist).performClick();
		fix(places, 50.8244, 3.2640);
		// Bistro Leie, at 50.829,3.27, is about 0.51 km north and 0.42 km east of the fix, roughly
		// 0.66 km, which shows as "0.7km".
		assertEquals(Arrays.asList("Station Kortrijk", "0.0km", "Broel Towers", "0.6km", "Bistro Leie", "0.7km"), listTexts(places.findViewById(android.R.id.list)));

		TestContent.tap(places, "Map");
		tapMap((MapView) places.findViewById(R.id.mapview), new GeoPoint(50829000, 3270000));
		Intent detail = tapNext(places, "Bistro Leie");
		assertEquals(PlaceDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("901", detail.getStringExtra("id"));
		TestContent.tap(places, "List");

		// Broel Towers has places under it, so its row opens another Places screen for that level.
		Intent sub = pickNext(places, "Broel Towers");
		assertEquals(Places.class.getName(), sub.getComponent().getClassName());
		ActivityController<Places> level = Robolectric.buildActivity(Places.class, sub).setup();
		assertEquals(Arrays.asList("Broel Museum"), listTexts(level.get().findViewById(android.R.id.list)));
		level.destroy();
		// Destroying the nested level takes its listener off the shared LocationManager.
		assertFalse(locationListeners(places).contains(level.get().locationlistener));

		// A cancelled filter leaves the sorts as they were.
		shadowOf(places).receiveResult(tapNext(places, "Filter"), Activity.RESULT_CANCELED, null);
		places.findViewById(R.id.alpha).performClick();
		assertEquals(Arrays.asList("Bistro Leie", "0.7km", "Broel Towers", "0.6km", "Station Kortrijk", "0.0km"), listTexts(places.findViewById(android.R.id.list)));

		Intent filter = tapNext(places, "Filter");
		Activity choose = TestContent.open(filter);
		View sights = TestContent.find(choose.getWindow().getDecorView(), "Sights");
		((View) sights.getParent()).findViewById(R.id.checkbox).performClick();
		TestContent.tap(choose, "Done");
		shadowOf(places).receiveResult(filter, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
		assertEquals(Arrays.asList("Restaurants", "Bistro Leie", "0.7km"), listTexts(places.findViewById(android.R.id.list)));
		assertEquals(View.VISIBLE, places.findViewById(R.id.filteractive).getVisibility());
	}

	@Test
	public void placeDetailShowsPhotosNavigatesMapsAndShares() {
		TestContent.load();
		Intent intent = pickNext(TestContent.open(TestContent.launcherIntent("54")), "Bistro Leie");
		Activity place = TestContent.open(intent);
		assertNotNull(TestContent.find(place.getWindow().getDecorView(), "Lunch by the river."));
		// The "urls" extra here ends in ",,", as the ",," separator follows each picture.
		assertEquals("upload/places/bistro.png,,upload/places/bistro2.png,,", tapNext(place, "Show more pictures").getStringExtra("urls"));
		View address = TestContent.find(place.findViewById(R.id.container), "Handelskaai 1, 8500 Kortrijk");
		// The address text may not be clickable itself, so the loop climbs its parents to the
		// first view that has a click listener.
		while (!address.hasOnClickListeners())
			address = (View) address.getParent();
		address.performClick();
		// The address is URL-encoded, with space as %20 and comma as %2C.
		assertEquals("http://maps.google.com/maps?q=Handelskaai%201%2C%208500%20Kortrijk", shadowOf(place).getNextStartedActivity().getDataString());
		MapView map = (MapView) place.findViewById(R.id.mapviewtje);
		assertEquals(1, map.getOverlays().size());
		// The map is centred on the place at E6 values, that is 50.829,3.27.
		assertEquals(50829000, map.getMapCenter().getLatitudeE6());
		assertEquals(3270000, map.getMapCenter().getLongitudeE6());

		place.findViewById(R.id.thirdImgButton).performClick();
		Intent share = shadowOf(place).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Bistro Leie", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void findMyTentStoresTheSpotThenShowsDistanceAndDirection() {
		TestContent.load();
		Activity tent = TestContent.open(TestContent.launcherIntent("37"));
		assertEquals(FindMyTent.class, tent.getClass());
		// The tent button stays disabled and the find part stays GONE until a fix has arrived.
		assertFalse(tent.findViewById(R.id.tent).isEnabled());
		assertEquals(View.GONE, tent.findViewById(R.id.find).getVisibility());

		fix(tent, 50.8183, 3.2630);
		assertEquals("Location found", ShadowToast.getTextOfLatestToast());
		TestContent.tap(tent, "Save my location as my tent");
		assertEquals(View.VISIBLE, tent.findViewById(R.id.find).getVisibility());
		// The spot is saved in the "MelvoVio" preferences as text under "tentlat".
		assertEquals("50.8183", tent.getSharedPreferences("MelvoVio", 0).getString("tentlat", null));

		fix(tent, 50.8210, 3.2630);
		// The new fix is 0.0027 degrees further north at the same longitude, about 300 m. The tent
		// lies due south, so the arrow turns about 180 degrees, within 1.
		assertEquals("300 m", ((TextView) tent.findViewById(R.id.distance)).getText().toString());
		assertEquals(180, Math.abs(tent.findViewById(R.id.navarrow).getRotation()), 1);

		// A new spot replaces the tent once the user agrees.
		TestContent.tap(tent, "Save my location as my tent");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestContent.settle(null);
		assertEquals("0 m", ((TextView) tent.findViewById(R.id.distance)).getText().toString());
		// The double's text form drops the trailing zero, so 50.8210 is stored as "50.821".
		assertEquals("50.821", tent.getSharedPreferences("MelvoVio", 0).getString("tentlat", null));
	}

	@Test
	public void findFriendsWaitsForTheFacebookSignInThatNeverComes() throws Exception {
		TestContent.load();
		// The fbUsers state is copied before the screen opens and compared at the end, to show
		// nothing was written to it.
		String fbUsers = TestContent.standinState().getJSONObject("fbUsers").toString();
		Activity friends = TestContent.open(TestContent.launcherIntent("36"));
		assertEquals(FindFriends.class, friends.getClass());
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		fix(friends, 50.8183, 3.2630);
		// With no sign-in, a fix adds no friend overlays to the map.
		assertEquals(0, ((MapView) friends.findViewById(R.id.mapview)).getOverlays().size());
		loading.cancel();
		TestContent.settle(null);
		// Cancelling the loading dialog shows a "Cancelled" toast.
		assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
		assertEquals(fbUsers, TestContent.standinState().getJSONObject("fbUsers").toString());
	}

	/**
	 * Sets app 3213 to type 1 in the DB and in App.typeid together, checks that the root launcher
	 * is VenueAppTabs, and opens it. Tests call it again after changing rows so the home is
	 * rebuilt from them.
	 */
	private static Activity venueApp() {
		ContentValues cv = new ContentValues();
		cv.put("apptypeid", "1");
		DB.update("app", cv, "id == 3213");
		App.typeid = "1";
		Intent root = LauncherUtil.getLauncher(RuntimeEnvironment.getApplication());
		assertEquals(VenueAppTabs.class.getName(), root.getComponent().getClassName());
		return TestContent.open(root);
	}

	/** A tap on the venue's pin asks to navigate; yes opens the maps with its address. */
	private static void assertNavigatesAfterAsking(Activity screen, MapView map) {
		tapMap(map, null);
		// The pin tap leaves a confirmation dialog, and pressing its positive button starts maps.
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestContent.settle(null);
		assertEquals("http://maps.google.com/maps?q=Doorniksesteenweg%20216%2C%208500%20Kortrijk", shadowOf(screen).getNextStartedActivity().getDataString());
	}

	/** A location fix from the GPS, as the device reports it. */
	private static void fix(Activity screen, double lat, double lon) {
		// Builds a GPS location for the given latitude and longitude.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// later than the screen's shortest time between updates
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// The time is stamped after idling, so the fix is newer than the clock the screen has just
		// seen.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// simulateLocation passes the fix to the registered listeners, and settle then runs any
		// work they posted.
		shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		TestContent.settle(null);
	}

	/**
	 * The listeners still registered for updates with this screen's LocationManager.
	 */
	private static List<LocationListener> locationListeners(Activity screen) {
		return shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners();
	}

	private static Intent pickNext(Activity screen, String text) {
		TestContent.tapRow(screen, text);
		return TestContent.next(screen);
	}

	/** The non-empty texts shown under v, top to bottom, once the screen has settled, leaving out typed text. */
	private static List<String> listTexts(View v) {
		TestContent.settle(null);
		return texts(v);
	}

	private static List<String> texts(View v) {
		List<String> texts = new ArrayList<String>();
		// A view that is GONE or INVISIBLE is skipped along with its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return texts;
		// EditText is left out so that typed search text does not count as a listed row.
		if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().length() > 0)
			texts.add(((TextView) v).getText().toString());
		// The walk is depth first, so a parent's text comes before its children's, in
		// top-to-bottom order.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return texts;
	}

	private static Intent tapNext(Activity screen, String text) {
		TestContent.tap(screen, text);
		// Takes the next started intent from the queue, so each call reads the activity this tap
		// started.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertNotNull("nothing opened by " + text, next);
		return next;
	}

	/** Pans the map to the point (if any) and taps just above the middle, where a pin there stands. */
	private static void tapMap(MapView map, GeoPoint at) {
		// Pans the map first, so the point to tap lies at the centre.
		if (at != null)
			map.getController().animateTo(at);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			map.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, map.getWidth() / 2f, map.getHeight() / 2f - 5, 0));
		TestContent.settle(null);
	}
}
