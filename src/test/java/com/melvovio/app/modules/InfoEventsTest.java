/*
 * Checks the info screens and event lists under Robolectric on TestContent's data. Each test opens
 * a screen from a launcher intent or from one launcher row, taps texts found on the window, and
 * checks the intent each tap starts. rowIntent sets the app type in both the app row and
 * App.typeid, builds the root launcher as App.act, and turns one launchers row into the intent
 * that row would fire. listTexts reads a screen's rows by walking the list's view tree depth
 * first, so the order checks rely on every row being laid out.
 */
package com.melvovio.app.modules;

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
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.melvovio.app.TCLauncher;
import com.melvovio.app.TCLauncherV2;
import com.melvovio.app.TestContent;
import com.melvovio.app.modules.business.Contact;
import com.melvovio.app.modules.business.Info;
import com.melvovio.app.modules.business.Location;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Info pages (app, event, business) and the event lists with their tags. A tall screen shows every list row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class InfoEventsTest {

	@Test
	public void appInfoNavigatesCallsBrowsesAndMails() {
		TestContent.load();
		// App type 5 with launcher row 1301 gives the app's info page.
		Intent intent = rowIntent("5", "1301");
		assertEquals(InfoApp.class.getName(), intent.getComponent().getClassName());
		Activity info = TestContent.open(intent);
		assertNotNull(TestContent.find(info.getWindow().getDecorView(), "Creativa organises design and technology events in Flanders."));

		// The address tap builds a maps query with the address URL-encoded: spaces become %20 and
		// the comma %2C.
		assertEquals("http://maps.google.com/maps?q=Doorniksesteenweg%20216%2C%208500%20Kortrijk", tapNext(info, "Doorniksesteenweg 216, 8500 Kortrijk").getDataString());
		assertDial("+32 56 00 00 00", tapNext(info, "+32 56 00 00 00"));
		// Web links are passed as a url extra, not as the intent's data.
		assertEquals("http://creativa.m.mobilesite.example/", tapNext(info, "http://creativa.m.mobilesite.example/").getStringExtra("url"));
		assertMail("info@creativa.example", tapNext(info, "info@creativa.example"));
	}

	@Test
	public void eventInfoShowsTheEventWithItsIconsAndActs() {
		TestContent.load();
		Activity info = TestContent.open(TestContent.launcherIntent("21"));
		View screen = info.getWindow().getDecorView();
		assertEquals(InfoEvent.class, info.getClass());
		assertNotNull(TestContent.find(screen, "Creativa Summit"));
		assertNotNull(TestContent.find(screen, "Three days of talks, workshops and an expo on design and technology."));
		assertNotNull(TestContent.find(screen, "09:00 - 18:00"));
		assertNotNull(TestContent.find(screen, "09:00 - 17:00"));
		// Each action's left compound drawable must have non-empty bounds, meaning it was given a
		// size. The failure message names the view's resource entry.
		for (int id : new int[] { R.id.action, R.id.telefoon, R.id.email, R.id.ticket, R.id.lbltravinfo, R.id.website }) {
			Drawable icon = ((TextView) info.findViewById(id)).getCompoundDrawables()[0];
			assertFalse(info.getResources().getResourceEntryName(id), icon.getBounds().isEmpty());
		}

		TextView address = (TextView) info.findViewById(R.id.action);
		// The address view holds more than the address, so only containment is checked and its
		// full text is what gets tapped.
		assertTrue(address.getText().toString(), address.getText().toString().contains("Doorniksesteenweg 216, 8500 Kortrijk"));
		assertEquals("http://maps.google.com/maps?q=Doorniksesteenweg%20216%2C%208500%20Kortrijk", tapNext(info, address.getText().toString()).getDataString());
		// Travel info opens as a page whose text is the html extra.
		assertEquals("Ten minutes on foot from Kortrijk station.", tapNext(info, "Getting there").getStringExtra("html"));
		assertEquals("http://creativa.m.mobilesite.example/tickets", tapNext(info, "Buy tickets").getStringExtra("url"));
		assertDial("+32 56 00 00 01", tapNext(info, "+32 56 00 00 01"));
		assertMail("summit@creativa.example", tapNext(info, "summit@creativa.example"));
		assertEquals("http://creativa.m.mobilesite.example/summit", tapNext(info, "Website").getStringExtra("url"));
		Intent calendar = tapNext(info, "Add to calendar");
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertEquals("Creativa Summit", calendar.getStringExtra("title"));
		assertEquals("Doorniksesteenweg 216, 8500 Kortrijk", calendar.getStringExtra("eventLocation"));
		// This link opens with its label passed as the title next to the url.
		Intent meta = tapNext(info, "Summit site");
		assertEquals("http://creativa.m.mobilesite.example/summit", meta.getStringExtra("url"));
		assertEquals("Summit site", meta.getStringExtra("title"));
	}

	@Test
	public void festivalEventInfoListsTheEventMetadata() {
		TestContent.load();
		// With the festival type the event info lists the event's metadata, so a row with a secure
		// link is added to the content's own.
		App.typeid = "10";
		DB.write("metadata", TestContent.row("id", "5", "appid", "3213", "eventid", "101", "table_value", "event", "identifier", "101", "key", "Tickets", "value", "https://creativa.m.mobilesite.example/tickets"));
		Activity info = TestContent.open(TestContent.launcherIntent("21"));
		// A plain value opens in Webview as html.
		Intent page = pickNext(info, "Dress code");
		assertEquals(Webview.class.getName(), page.getComponent().getClassName());
		assertEquals("Smart casual", page.getStringExtra("html"));
		// A secure link opens the page itself.
		assertEquals("https://creativa.m.mobilesite.example/tickets", pickNext(info, "Tickets").getStringExtra("url"));
	}

	@Test
	public void businessInfoContactAndLocation() {
		TestContent.load();
		// App type 4: row 1201 gives Info, 1202 Contact, 1013 Location.
		Intent intent = rowIntent("4", "1201");
		assertEquals(Info.class.getName(), intent.getComponent().getClassName());
		Activity info = TestContent.open(intent);
		assertNotNull(TestContent.find(info.getWindow().getDecorView(), "Hall with 4,000 m2 of floor space."));
		assertEquals("http://creativa.m.mobilesite.example/hall", tapNext(info, "Website").getStringExtra("url"));
		assertMail("hall@creativa.example", tapNext(info, "hall@creativa.example"));

		intent = rowIntent("4", "1202");
		assertEquals(Contact.class.getName(), intent.getComponent().getClassName());
		Activity contact = TestContent.open(intent);
		assertNotNull(TestContent.find(contact.getWindow().getDecorView(), "+32 56 00 00 03"));
		assertEquals("http://maps.google.com/maps?q=Doorniksesteenweg%20216%2C%208500%20Kortrijk", tapNext(contact, "Doorniksesteenweg 216, 8500 Kortrijk").getDataString());
		assertDial("+32 56 00 00 02", tapNext(contact, "+32 56 00 00 02"));
		assertMail("hall@creativa.example", tapNext(contact, "hall@creativa.example"));
		assertEquals("http://creativa.m.mobilesite.example/hall", tapNext(contact, "Website").getStringExtra("url"));

		intent = rowIntent("4", "1013");
		assertEquals(Location.class.getName(), intent.getComponent().getClassName());
		Activity location = TestContent.open(intent);
		assertTrue(((TextView) location.findViewById(R.id.text)).getText().toString().startsWith("Expo Hall Kortrijk"));
		MapView map = (MapView) location.findViewById(R.id.mapview);
		// A down and an up at the same point, 5 px above the map's centre, make a tap. The map
		// answers it with a maps intent carrying the location's coordinates, name and zoom 8.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			map.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, map.getWidth() / 2f, map.getHeight() / 2f - 5, 0));
		assertEquals("http://maps.google.com/maps?q=50.8183,3.263(Expo Hall Kortrijk)&z=8", shadowOf(location).getNextStartedActivity().getDataString());
		// searchbtn on this screen opens the travel text as html.
		location.findViewById(R.id.searchbtn).performClick();
		assertEquals("Ten minutes on foot from Kortrijk station.", shadowOf(location).getNextStartedActivity().getStringExtra("html"));
	}

	@Test
	public void sideEventsAreListedNowPermanentComingAndPastAndSearched() {
		TestContent.load();
		Activity list = TestContent.open(TestContent.launcherIntent("26"));
		assertEquals(EventList.class, list.getClass());
		List<String> shown = listTexts(list);
		String[] order = { "Now", "Creativa Expo floor", "Permanent", "Design library", "Coming up", "Workshop day", "Past", "Creativa Summit 2021" };
		// Each text must come before the next, so headers and their events interleave in the order
		// now, permanent, coming up, past.
		for (int i = 1; i < order.length; i++)
			assertTrue(shown.toString(), shown.indexOf(order[i - 1]) < shown.indexOf(order[i]));
		// Equal first and last index means the permanent event is shown once, not again under
		// another section.
		assertEquals(shown.toString(), shown.indexOf("Design library"), shown.lastIndexOf("Design library"));
		// The title without a year must not be listed; only its past edition with the year is.
		assertFalse(shown.contains("Creativa Summit"));
		// The search bar's row opens nothing.
		ListView rows = ((EventList) list).getListView();
		// The check comes after settle, so a start that arrives late would also be caught.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		TestContent.settle(null);
		assertNull(shadowOf(list).getNextStartedActivity());

		((EditText) ((EventList) list).getListView().findViewById(R.id.search_box)).setText("2021");
		TestContent.settle(null);
		shown = listTexts(list);
		assertTrue(shown.toString(), shown.contains("Creativa Summit 2021"));
		assertFalse(shown.toString(), shown.contains("Creativa Expo floor") || shown.contains("Workshop day") || shown.contains("Design library"));
	}

	@Test
	public void openingAnEventDownloadsItAndOpensItsLauncher() {
		TestContent.load();
		// Event 102's launchers are removed first, so the two rows counted after the tap can only
		// have been stored by opening the event.
		DB.remove("launchers", "eventid", "102");
		Activity list = TestContent.open(TestContent.launcherIntent("26"));
		TestContent.tapRow(list, "Creativa Expo floor");
		Intent launcher = TestContent.next(list);
		assertEquals(TCLauncherV2.class.getName(), launcher.getComponent().getClassName());
		assertEquals("102", launcher.getStringExtra("eventid"));
		assertEquals(2, DB.getSize("launchers", "eventid", "102"));

		TestContent.tapRow(list, "Workshop day");
		// This event opens its info page directly, with its id and title as extras, instead of a
		// launcher.
		Intent only = TestContent.next(list);
		assertEquals(InfoEvent.class.getName(), only.getComponent().getClassName());
		assertEquals("104", only.getStringExtra("eventid"));
		assertEquals("Workshop day", only.getStringExtra("title"));
	}

	@Test
	public void aTagNarrowsTheEvents() {
		TestContent.load();
		Activity tags = TestContent.open(TestContent.launcherIntent("30"));
		assertEquals(EventTagsList.class, tags.getClass());
		assertTrue(listTexts(tags).containsAll(Arrays.asList("ALL", "Expo", "Culture", "Workshops")));

		// A tag row opens an event list limited to events carrying that tag.
		List<String> expo = listTexts(TestContent.open(pickNext(tags, "Expo")));
		assertTrue(expo.toString(), expo.contains("Creativa Expo floor") && expo.contains("Creativa Summit 2021"));
		assertFalse(expo.toString(), expo.contains("Design library") || expo.contains("Workshop day"));

		// ALL opens the list with no tag filter.
		List<String> all = listTexts(TestContent.open(pickNext(tags, "ALL")));
		assertTrue(all.toString(), all.containsAll(Arrays.asList("Creativa Expo floor", "Design library", "Workshop day", "Creativa Summit 2021")));
	}

	/** The intent a tap on this launcher row fires in the root launcher of an app of this type. */
	private static Intent rowIntent(String apptypeid, String rowid) {
		ContentValues cv = new ContentValues();
		cv.put("apptypeid", apptypeid);
		// The app row and App.typeid are set to the same type so LauncherUtil sees a single type.
		DB.update("app", cv, "id == 3213");
		App.typeid = apptypeid;
		Intent root = LauncherUtil.getLauncher(RuntimeEnvironment.getApplication());
		// The root launcher is built and set up as App.act before the row's intent is made. The
		// returned intent is only built, never started.
		App.act = Robolectric.buildActivity(TCLauncher.class, root).setup().get();
		// The root intent carries either venueid or appid, and the row's intent gets the same key
		// and value.
		String type = root.hasExtra("venueid") ? "venueid" : "appid";
		return LauncherUtil.getIntent(DB.getObject("launchers", "id", rowid), type, root.getStringExtra(type));
	}

	private static Intent tapNext(Activity screen, String text) {
		TestContent.tap(screen, text);
		// The intent is read from the shadow's started activities, so a tap that starts nothing
		// fails with the tapped text.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertNotNull("nothing opened by " + text, next);
		return next;
	}

	private static void assertDial(String number, Intent dial) {
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The number is compared with the scheme-specific part of the dial intent's data.
		assertEquals(number, dial.getData().getSchemeSpecificPart());
	}

	private static void assertMail(String to, Intent chooser) {
		// The tap starts a chooser; the send intent inside it carries the recipient.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { to }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	private static Intent pickNext(Activity screen, String text) {
		// Unlike tapNext, this taps a list row through TestContent.tapRow and reads the next
		// intent through TestContent.next.
		TestContent.tapRow(screen, text);
		return TestContent.next(screen);
	}

	/** The texts the screen's list shows, top to bottom. */
	private static List<String> listTexts(Activity screen) {
		List<String> texts = new ArrayList<String>();
		collect(screen.findViewById(android.R.id.list), texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		// Invisible and gone views are skipped along with their children, so hidden rows do not
		// count.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// EditText is a TextView holding typed input, so the search box's text is left out.
		if (v instanceof TextView && !(v instanceof EditText))
			texts.add(((TextView) v).getText().toString());
		// Children are visited in index order, depth first, which follows the rows from top to
		// bottom.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			collect(((ViewGroup) v).getChildAt(i), texts);
	}
}
