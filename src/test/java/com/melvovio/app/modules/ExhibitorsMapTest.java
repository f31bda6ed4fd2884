/*
 * Covers the exhibitor list, the tabs, categories and brands, the detail page and the floor plan
 * under Robolectric. The screen height is raised to 1200dp so that every list row is laid out as a
 * child the helpers can read. Tests load the shared content, adjust rows through DB, open screens
 * and read them back through rows and cells. These helpers join the visible texts with "|", so a
 * single string comparison checks both content and order. A plan tap goes through shown, which
 * maps a point of the map's own image to screen pixels. tapPlan then sends a down and an up there,
 * and settles.
 */
package com.melvovio.app.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.app.Splash;
import com.melvovio.app.Start;
import com.melvovio.app.TestContent;
import com.melvovio.app.utils.DB;
import com.melvovio.tcanalytics.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.Server;

/** Exhibitors: the list, the categories and brands, the detail, and the floor plan. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ExhibitorsMapTest {

	@Test
	public void theExhibitorListPutsThePremiumFirstUnderLettersAndSearchesAsYouType() {
		TestContent.load();
		// With order_value 0 this exhibitor is listed under the Featured header and again under
		// its letter, as the expected string shows.
		ContentValues first = new ContentValues();
		first.put("order_value", "0");
		DB.update("exhibitors", first, "id == '331'");
		// A name that starts with an accented lowercase letter must sort under A, ahead of the
		// other A entry.
		DB.write("exhibitors", TestContent.row("id", "335", "eventid", "101", "name", "à la carte Studio", "order_value", "0"));
		Activity list = TestContent.open(TestContent.launcherIntent("2"));
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		// Headers and rows alternate in one string, so a wrong letter grouping or sort order
		// changes it.
		assertEquals("Featured|Acme Displays|A|à la carte Studio|Acme Displays|B|Beta Print|C|Canvas & Co|D|Delta Lights", rows(lv));

		((EditText) lv.findViewById(R.id.search_box)).setText("print");
		TestContent.settle(null);
		// After filtering, only the matching row and its letter header remain.
		assertEquals("B|Beta Print", rows(lv));
		tapRow(list, "Beta Print");
		Intent detail = TestContent.next(list);
		assertEquals(ExhibitorDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("332", detail.getStringExtra("id"));
		// dispatchKeyEvent returning false means the screen does not consume the volume key.
		assertFalse("a volume key is left to the system", list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void theExhibitorTabsOpenWithoutExtrasAndLeaveAVolumeKeyToTheSystem() {
		TestContent.load();
		// The tabs open with no extras at all and must still list every exhibitor, with no header
		// rows.
		Activity tabs = TestContent.open(new Intent(RuntimeEnvironment.getApplication(), ExhibitorTabs.class));
		assertEquals("Acme Displays|Beta Print|Canvas & Co|Delta Lights", rows((ListView) tabs.findViewById(R.id.list)));
		assertFalse(tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void aCategoryListsItsExhibitorsAndAnExhibitorItsCategoriesAndBrands() {
		TestContent.load();
		Activity cats = TestContent.open(TestContent.launcherIntent("3"));
		assertEquals("Hardware|Print", rows((ListView) cats.findViewById(android.R.id.list)));
		tapRow(cats, "Hardware");
		Activity list = TestContent.open(TestContent.next(cats));
		assertEquals("Acme Displays|Delta Lights", rows((ListView) list.findViewById(android.R.id.list)));

		tapRow(list, "Acme Displays");
		Activity detail = TestContent.open(TestContent.next(list));
		// Categories opens the exhibitor's own categories, and the brand cell opens that brand's
		// exhibitors. Both taps are made on the detail screen.
		TestContent.tap(detail, "Categories");
		Activity own = TestContent.open(TestContent.next(detail));
		assertEquals("Hardware", rows((ListView) own.findViewById(android.R.id.list)));
		TestContent.tap(detail, "Lumen");
		Activity brand = TestContent.open(TestContent.next(detail));
		assertEquals("Acme Displays|Delta Lights", rows((ListView) brand.findViewById(android.R.id.list)));
	}

	@Test
	public void theDetailShowsTheExhibitorAndCallsMailsBrowsesNavigatesNotesBagsAndShowsThePlan() {
		TestContent.load();
		ContentValues address = new ContentValues();
		// An address makes the address cell appear, and its tap builds the maps query checked
		// below.
		address.put("address", "Doorniksesteenweg 216, 8500 Kortrijk");
		DB.update("exhibitors", address, "id == '331'");
		// The bag starts empty so that the button reads "Add to conference bag".
		DB.remove("conferencebag", null, null);
		// An email is stored in the app's preferences before the detail opens.
		RuntimeEnvironment.getApplication().getSharedPreferences("MelvoVio", 0).edit().putString("email", "jan@creativa.example").commit();
		Activity list = TestContent.open(TestContent.launcherIntent("2"));
		tapRow(list, "Canvas & Co");
		Activity bare = TestContent.open(TestContent.next(list));
		assertEquals("Canvas & Co", ((TextView) bare.findViewById(R.id.name)).getText().toString());
		// An exhibitor with no location shows an empty location text, and only its description,
		// Notes and bag cells.
		assertEquals("", ((TextView) bare.findViewById(R.id.location)).getText().toString());
		assertEquals("Hand-made bags.|Notes|Add to conference bag", cells(bare));

		tapRow(list, "Acme Displays");
		Activity detail = TestContent.open(TestContent.next(list));
		assertEquals("Location A12", ((TextView) detail.findViewById(R.id.location)).getText().toString());
		// cells counts only visible cells, so this string proves both which contact cells appear
		// and their order.
		assertEquals("Large LED walls.|+32 56 11 11 11|hello@acme.example|http://creativa.m.mobilesite.example/acme|Doorniksesteenweg 216, 8500 Kortrijk|Show on floorplan|Categories|Lumen|Notes|Add to conference bag", cells(detail));

		TestContent.tap(detail, "+32 56 11 11 11");
		assertEquals("tel:+32 56 11 11 11", TestContent.next(detail).getDataString());
		TestContent.tap(detail, "hello@acme.example");
		// The mail tap starts a chooser, and the mail intent itself is its EXTRA_INTENT, with the
		// address as the first EXTRA_EMAIL entry.
		Intent mail = TestContent.next(detail).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("hello@acme.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		TestContent.tap(detail, "http://creativa.m.mobilesite.example/acme");
		assertEquals("http://creativa.m.mobilesite.example/acme", TestContent.next(detail).getStringExtra("url"));
		TestContent.tap(detail, "Doorniksesteenweg 216, 8500 Kortrijk");
		// The address goes into the query URL-encoded: spaces become %20 and the comma becomes
		// %2C.
		assertEquals("http://maps.google.com/maps?q=Doorniksesteenweg%20216%2C%208500%20Kortrijk", TestContent.next(detail).getDataString());
		TestContent.tap(detail, "Notes");
		Intent notes = TestContent.next(detail);
		assertEquals(Notes.class.getName() + " exhibitors 331", notes.getComponent().getClassName() + " " + notes.getStringExtra("type") + " " + notes.getStringExtra("typeid"));
		TestContent.tap(detail, "Add to conference bag");
		TestContent.settle(null);
		// Adding stores the table name and the exhibitor's id as tableId, and the button then
		// offers removal.
		assertEquals("331", DB.getObject("conferencebag", "tablename", "exhibitors").get("tableId"));
		assertNotNull(TestContent.find(detail.getWindow().getDecorView(), "Remove from conference bag"));
		DB.remove("conferencebag", null, null); // the shared database: other tests' bag stays empty

		TestContent.tap(detail, "Show on floorplan");
		Intent plan = TestContent.next(detail);
		// The floor plan tap opens Map with map id 341.
		assertEquals(Map.class.getName() + " 341", plan.getComponent().getClassName() + " " + plan.getStringExtra("id"));
		// Opening that intent must mark the exhibitor, and the marker name ends with " >".
		assertEquals("Acme Displays >", ((TextView) TestContent.open(plan).findViewById(R.id.markername)).getText().toString());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void showOnFloorplanMarksTheExhibitorOnAPhoneSizeScreen() {
		TestContent.load();
		Activity list = TestContent.open(TestContent.launcherIntent("2"));
		tapRow(list, "Beta Print");
		Activity detail = TestContent.open(TestContent.next(list));
		TestContent.tap(detail, "Show on floorplan");
		assertEquals("Beta Print >", ((TextView) TestContent.open(TestContent.next(detail)).findViewById(R.id.markername)).getText().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theFloorPlanFromTheStartShowsBoothsRoomsSearchCategoriesAndSubMaps() throws Exception {
		// This runs first, before any plan image is decoded in native graphics mode.
		Start.warmUpImageDecoding();
		// The start (Splash), then the launcher's floor plan row.
		Server.start();
		DB.openDataBase(RuntimeEnvironment.getApplication());
		// The server and the database are set up before Splash. Its started intent is read off so
		// that the start completes before the launcher rows are used.
		TestContent.next(Robolectric.buildActivity(Splash.class).setup().get());
		// Sessions on the plan without a location, or without a place on it.
		DB.write("sessions", TestContent.row("id", "391", "eventid", "101", "sessiongroupid", "301", "name", "Open studio", "date", "2030-06-12", "mapid", "341", "xpos", "200", "ypos", "700"));
		DB.write("sessions", TestContent.row("id", "392", "eventid", "101", "sessiongroupid", "301", "name", "Closing drinks", "date", "2030-06-13", "mapid", "341"));
		Activity plan = TestContent.open(TestContent.launcherIntent("5"));
		// A hidden nomap view means the plan loaded.
		assertEquals(View.GONE, plan.findViewById(R.id.nomap).getVisibility());

		// Coordinates are in the plan image's own pixels; tapPlan converts them to the screen.
		tapPlan(plan, 210, 140);
		assertEquals("Acme Displays >", ((TextView) plan.findViewById(R.id.markername)).getText().toString());
		TestContent.tap(plan, "Acme Displays >");
		assertEquals("331", TestContent.next(plan).getStringExtra("id"));

		tapPlan(plan, 620, 180);
		ListView room = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// The room dialog lists its sessions under date headers.
		assertEquals("June 12, 2030|Designing for trust|June 13, 2030|Hands-on prototyping", rows(room));
		tapRow(room, "Designing for trust");
		Intent session = TestContent.next(plan);
		assertEquals(SessionDetail.class.getName() + " 312", session.getComponent().getClassName() + " " + session.getStringExtra("id"));
		tapPlan(plan, 200, 700);
		// The session with a position but no location shows an empty location in its dialog.
		assertEquals("", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.location)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();

		// The search button reveals the search box, and results come under an Exhibitors header.
		plan.findViewById(R.id.searchbtn).performClick();
		EditText search = (EditText) plan.findViewById(R.id.search_box);
		search.setText("print");
		TestContent.settle(null);
		ListView found = (ListView) plan.findViewById(android.R.id.list);
		assertEquals("Exhibitors|Beta Print", rows(found));
		tapRow(found, "Beta Print");
		assertEquals("Beta Print >", ((TextView) plan.findViewById(R.id.markername)).getText().toString());

		// A category: its exhibitors' booths are marked, here Acme's alone.
		plan.findViewById(R.id.searchbtn).performClick();
		search.setText("hardware");
		TestContent.settle(null);
		tapRow(found, "Hardware");
		TestContent.settle(null);
		ViewGroup markers = (ViewGroup) plan.findViewById(R.id.markerscontainer);
		assertEquals(1, markers.getChildCount());
		ImageView marker = (ImageView) markers.getChildAt(0);
		// The only marker's centre must lie within 2 pixels of where the booth's image point is
		// shown.
		float[] acme = shown(plan, 200, 150);
		assertEquals(acme[0], ((RelativeLayout.LayoutParams) marker.getLayoutParams()).leftMargin + marker.getWidth() / 2, 2);

		tapPlan(plan, 850, 600);
		// The main looper runs two seconds ahead so that work the tap posts with a delay runs
		// before next is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent sub = TestContent.next(plan);
		assertEquals("342 Hall 2", sub.getStringExtra("id") + " " + sub.getStringExtra("title"));
		Activity hall = TestContent.open(sub);
		tapPlan(hall, 100, 80);
		assertEquals("Delta Lights >", ((TextView) hall.findViewById(R.id.markername)).getText().toString());

		// An id without a type is the parent of the plan shown.
		Activity child = TestContent.open(new Intent(RuntimeEnvironment.getApplication(), Map.class).putExtra("id", "341"));
		assertEquals(View.GONE, child.findViewById(R.id.nomap).getVisibility());
		// The child plan must show the sub-map's label in upper case.
		assertNotNull(TestContent.find(child.getWindow().getDecorView(), "HALL 2"));
	}

	/** Where the point (x, y) of the plan's own image (of width and height in the map row) is shown. */
	private static float[] shown(Activity plan, float x, float y) {
		// Each call reads the image and its matrix as they are now, so a zoom or scroll between
		// taps is taken into account.
		ImageView img = (ImageView) plan.findViewById(R.id.floorplan);
		String id = plan.getIntent().getStringExtra("id");
		// The plan is decoded smaller than its own size; the matrix maps the decoded pixels.
		float f = img.getDrawable().getIntrinsicHeight() / Float.parseFloat(DB.getObject("map", "id", id == null ? "341" : id).get("height"));
		float[] p = { x * f, y * f };
		img.getImageMatrix().mapPoints(p);
		return p;
	}

	/** A tap on the plan where it shows the point (x, y) of its own image. */
	private static void tapPlan(Activity plan, float x, float y) {
		float[] p = shown(plan, x, y);
		View img = plan.findViewById(R.id.floorplan);
		long t = SystemClock.uptimeMillis();
		// Down and up share the same point and down time, with the up 50 ms later, so the view
		// gets a tap and not a drag.
		img.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		img.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
		TestContent.settle(null);
	}

	/** A tap on the list's last shown row with this text. */
	private static void tapRow(Activity screen, String text) {
		tapRow((ListView) screen.findViewById(android.R.id.list), text);
	}

	private static void tapRow(ListView lv, String text) {
		// The search runs from the last child, so when the text shows twice the later row is
		// tapped. For example, a featured exhibitor is tapped in its letter section and not under
		// Featured.
		for (int i = lv.getChildCount() - 1; i >= 0; i--)
			if (TestContent.find(lv.getChildAt(i), text) != null) {
				// The adapter position is the first visible position plus the child index.
				lv.performItemClick(lv.getChildAt(i), lv.getFirstVisiblePosition() + i, 0);
				return;
			}
		// A missing row fails the test at once, instead of a later check failing for no visible
		// reason.
		throw new AssertionError("no row " + text);
	}

	/** The texts of the list's shown rows, headers included. */
	private static String rows(ListView lv) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++) {
			// Only a visible view with id text counts, so rows without one are skipped.
			TextView t = (TextView) lv.getChildAt(i).findViewById(R.id.text);
			if (t != null && t.getVisibility() == View.VISIBLE)
				s.append(s.length() > 0 ? "|" : "").append(t.getText());
		}
		return s.toString();
	}

	/** The texts of the detail's cells. */
	private static String cells(Activity detail) {
		StringBuilder s = new StringBuilder();
		ViewGroup c = (ViewGroup) detail.findViewById(R.id.container);
		for (int i = 0; i < c.getChildCount(); i++) {
			TextView t = firstText(c.getChildAt(i));
			// The visibility checked is the cell's, not its text's, so a hidden cell is skipped
			// even if its text is visible.
			if (t != null && c.getChildAt(i).getVisibility() == View.VISIBLE)
				s.append(s.length() > 0 ? "|" : "").append(t.getText());
		}
		return s.toString();
	}

	/**
	 * The search is depth-first and returns the first TextView found, or null when the tree has
	 * none.
	 */
	private static TextView firstText(View v) {
		if (v instanceof TextView)
			return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = firstText(((ViewGroup) v).getChildAt(i));
			if (t != null)
				return t;
		}
		return null;
	}
}
