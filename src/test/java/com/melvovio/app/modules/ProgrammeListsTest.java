/*
 * Checks the programme screens reached from launcher row 10, where SessionViewType lists one row
 * per view and each row opens a different activity; it also checks speakers and a company's
 * activities. Tests load TestContent, sometimes pass extra rows to DB to set up an edge case, open
 * a view through programme() and compare what is shown. texts() lays the window out at 480 by 4000
 * px and joins every visible text in layout order between bars. assertShown finds the expected
 * texts in that string in order, and type() writes into the first visible EditText. Navigation is
 * checked through the intents that each tap starts.
 */
package com.melvovio.app.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.TestContent;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.tcanalytics.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The programme's lists (module 10 → SessionViewType, which picks the view), speakers and company activities. */
@RunWith(RobolectricTestRunner.class)
public class ProgrammeListsTest {

	@Test
	public void byRoomStepsThroughTheRoomsAndSearches() {
		TestContent.load();
		// "By stage" opens SessionsPerLocation one room at a time, starting with Main stage. Next
		// and prev step between rooms, and the search narrows only the room shown.
		Activity rooms = programme("By stage");
		assertEquals(SessionsPerLocation.class, rooms.getClass());
		assertShown(rooms, "Main stage", "Opening keynote", "Closing panel");
		assertFalse(texts(rooms).contains("Designing for trust"));

		click(rooms, R.id.next);
		assertShown(rooms, "Room A", "Designing for trust", "Hands-on prototyping");
		assertFalse(texts(rooms).contains("Opening keynote"));
		click(rooms, R.id.searchbtn);
		type(rooms, "hands");
		assertShown(rooms, "Hands-on prototyping");
		assertFalse(texts(rooms).contains("Designing for trust"));

		click(rooms, R.id.prev);
		assertShown(rooms, "Main stage", "Opening keynote");
	}

	@Test
	public void aRoomListsOnlyItsOwnEventsSessions() {
		TestContent.load();
		// Session 316 belongs to event 102 but shares Main stage and the date with event 101's
		// sessions, so only its event id keeps it out of the room list.
		DB.add("sessions", TestContent.row("id", "316", "eventid", "102", "name", "Expo warm-up", "location", "Main stage", "date", "2030-06-12", "starttime", "08h00", "endtime", "09h00"));
		Activity rooms = programme("By stage");
		assertShown(rooms, "Main stage", "Opening keynote", "Closing panel");
		assertFalse(texts(rooms).contains("Expo warm-up"));
	}

	@Test
	public void groupedBySessionGroupWithPremiumFirstAndSearch() {
		TestContent.load();
		ContentValues premium = new ContentValues();
		premium.put("eventid", "101");
		premium.put("tablename", "session");
		premium.put("tableId", "313");
		premium.put("sortorder", "1");
		// This premium row points at session 313 with sortorder 1 and ispremium 1. It must head
		// the list under its title "Featured", with its extraline, above the day separators.
		premium.put("ispremium", "1");
		premium.put("extraline", "Bring a laptop");
		premium.put("title", "Featured");
		DB.add("premium", premium);
		// Session 317 sits in group 301 with order_value 0 and is expected above Opening keynote
		// under Thursday.
		DB.add("sessions", TestContent.row("id", "317", "eventid", "101", "sessiongroupid", "301", "name", "Coffee break", "date", "2030-06-12", "order_value", "0"));

		Activity grouped = programme("Sessions");
		assertEquals(SessionsPerSeparator.class, grouped.getClass());
		// Hands-on prototyping is expected twice, once under Featured and once under its day;
		// assertShown allows this because each search starts just after the previous match.
		assertShown(grouped, "Featured", "Hands-on prototyping", "Bring a laptop", "Thursday 12 June", "Coffee break", "Opening keynote",
				"Designing for trust", "Friday 13 June", "Hands-on prototyping", "Closing panel");
		View featured = TestContent.find(grouped.getWindow().getDecorView(), "Bring a laptop");
		// The loop climbs to the row that is a direct child of the list, because the premium
		// colour is read from the row's background and not from the text view.
		while (!(featured.getParent() instanceof AdapterView))
			featured = (View) featured.getParent();
		assertEquals(LO.getLo("premiumCellBgColor"), ((ColorDrawable) featured.getBackground()).getColor());

		click(grouped, R.id.searchbtn);
		type(grouped, "keynote");
		assertShown(grouped, "Thursday 12 June", "Opening keynote");
		// The search "keynote" drops the Featured section as well as the sessions that don't
		// match.
		assertFalse(texts(grouped).contains("Featured"));
		assertFalse(texts(grouped).contains("Closing panel"));
	}

	@Test
	public void oneSessionGroupAtATimeWithPrevNext() {
		TestContent.load();
		Activity days = programme("By day");
		assertEquals(SessionsPerSessionGroup.class, days.getClass());
		assertShown(days, "Thursday 12 June", "Opening keynote", "Ada Peeters", "Designing for trust", "Bram Claes");
		assertFalse(texts(days).contains("Closing panel"));

		click(days, R.id.next);
		// The two speakers of Closing panel are joined into one text, "Ada Peeters, Bram Claes".
		assertShown(days, "Friday 13 June", "Hands-on prototyping", "Closing panel", "Ada Peeters, Bram Claes");
		assertFalse(texts(days).contains("Opening keynote"));
		// On the last session group the next button is INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, days.findViewById(R.id.next).getVisibility());

		click(days, R.id.prev);
		assertShown(days, "Thursday 12 June", "Opening keynote");
	}

	@Test
	public void byDayLeavesOutAnotherEventsHighlights() {
		TestContent.load();
		// A highlight of event 102, for session 315, must not appear in event 101's By day view.
		DB.add("premium", TestContent.row("eventid", "102", "tablename", "session", "tableId", "315", "sortorder", "1", "title", "Highlights"));
		Activity days = programme("By day");
		assertShown(days, "Thursday 12 June", "Opening keynote");
		assertFalse(texts(days).contains("Expo walk-through"));
	}

	@Test
	public void sessionGroupsOpenTheGroupTappedAndItsSessions() {
		TestContent.load();
		Activity groups = programme("Session groups");
		assertEquals(SessionGroupsList.class, groups.getClass());
		assertShown(groups, "Thursday 12 June", "Friday 13 June");

		TestContent.tapRow(groups, "Thursday 12 June");
		Intent open = TestContent.next(groups);
		// The tapped group's id travels as the "id" extra, and the sessions screen opened with it
		// lists only that group's sessions.
		assertEquals("301", open.getStringExtra("id"));
		Activity sessions = TestContent.open(open);
		assertShown(sessions, "Opening keynote", "Designing for trust");
		assertFalse(texts(sessions).contains("Closing panel"));

		TestContent.tapRow(sessions, "Opening keynote");
		Intent detail = TestContent.next(sessions);
		// Sessions reached through a group open FestivalSessionDetail, while the alphabetical list
		// below opens SessionDetail.
		assertEquals(FestivalSessionDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("311", detail.getStringExtra("id"));
	}

	@Test
	public void alphabeticalListOpensTheSessionTapped() {
		TestContent.load();
		Activity az = programme("Alphabetically");
		assertEquals(SessionListAll.class, az.getClass());
		assertShown(az, "Closing panel", "Designing for trust", "Hands-on prototyping", "Opening keynote");
		assertFalse(texts(az).contains("Expo walk-through"));

		TestContent.tapRow(az, "Designing for trust");
		Intent detail = TestContent.next(az);
		assertEquals(SessionDetail.class.getName(), detail.getComponent().getClassName());
		assertShown(TestContent.open(detail), "Designing for trust", "Location: Room A");
	}

	@Test
	public void aCompanysActivitiesFromItsExhibitorPage() {
		TestContent.load();
		// The metadata row ties session 312 to the company Acme Displays under the key "company";
		// that link puts the session on the company's activities list.
		ContentValues meta = new ContentValues();
		meta.put("id", "90");
		meta.put("eventid", "101");
		meta.put("table_value", "session");
		meta.put("identifier", "312");
		meta.put("key", "company");
		meta.put("value", "Acme Displays");
		DB.add("metadata", meta);

		Activity exhibitors = TestContent.open(TestContent.launcherIntent("2"));
		TestContent.tapRow(exhibitors, "Acme Displays");
		Activity acme = TestContent.open(TestContent.next(exhibitors));
		assertEquals(ExhibitorDetail.class, acme.getClass());
		TestContent.tap(acme, "Sessions");
		Activity activities = TestContent.open(TestContent.next(acme));
		assertShown(activities, "ACTIVITEITEN", "Designing for trust", "Bram Claes");
		// Opening keynote has no such metadata row, so it is absent.
		assertFalse(texts(activities).contains("Opening keynote"));

		TestContent.tapRow(activities, "Designing for trust");
		assertEquals("312", TestContent.next(activities).getStringExtra("id"));
	}

	@Test
	public void speakerButtonsListTheEventsSpeakersWithSearch() {
		TestContent.load();
		for (String view : new String[] { "By day", "Timeline" }) {
			Activity sessions = programme(view);
			// the speaker button: showexhibitors on By day, searchbtn on the timeline
			click(sessions, sessions instanceof TimeLine ? R.id.searchbtn : R.id.showexhibitors);
			Intent open = TestContent.next(sessions);
			// The view name is the assertion message, so a failure tells which of the two views
			// broke.
			assertEquals(view, SpeakerList.class.getName(), open.getComponent().getClassName());
			Activity speakers = TestContent.open(open);
			assertShown(speakers, "SPEAKERS", "Ada Peeters", "Creativa", "Bram Claes", "Leie Labs");

			type(speakers, "bram");
			assertShown(speakers, "Bram Claes");
			assertFalse(texts(speakers).contains("Ada Peeters"));
		}
	}

	@Test
	public void speakerDetailAndTheSpeakersSessions() {
		TestContent.load();
		Activity speakers = programme("Speakers");
		TestContent.tapRow(speakers, "Bram Claes");
		Activity bram = TestContent.open(TestContent.next(speakers));
		assertEquals(SpeakerDetail.class, bram.getClass());
		assertShown(bram, "Bram Claes", "Leie Labs, Researcher", "Bram studies trust in interfaces.");

		TestContent.tap(bram, "Sessions");
		Activity sessions = TestContent.open(TestContent.next(bram));
		// The sessions screen is headed by the speaker's name in capitals and lists Bram's
		// sessions under their days.
		assertShown(sessions, "BRAM CLAES", "Thursday 12 June", "Designing for trust", "Friday 13 June",
				"Hands-on prototyping", "Closing panel");
		assertFalse(texts(sessions).contains("Opening keynote"));

		// its speaker button lists the event's speakers
		click(sessions, R.id.toLeftOfSearch);
		assertShown(TestContent.open(TestContent.next(sessions)), "Ada Peeters", "Bram Claes");

		// the sessions whose speaker column holds the id as a whole entry
		DB.add("sessions", TestContent.row("id", "318", "eventid", "101", "sessiongroupid", "302", "name", "Lightning talk", "speaker", "7,32", "date", "2030-06-13", "starttime", "13h00", "endtime", "13h10"));
		Activity byId = TestContent.open(new Intent(RuntimeEnvironment.getApplication(), SessionsOfSpeaker.class).putExtra("id", "32"));
		assertShown(byId, "Lightning talk");
		assertFalse(texts(byId).contains("Opening keynote"));
	}

	@Test
	public void theTimelineDrawsALateSetOnItsDayAndItsNowLineKeepsItsMinutes() {
		TestContent.load();
		DB.add("sessions", TestContent.row("id", "317", "eventid", "101", "sessiongroupid", "301", "name", "Late set", "location", "Night stage", "date", "2030-06-13",
				"starttime", "00h30", "endtime", "01h30", "startdate", "2030-06-13 00:30:00", "enddate", "2030-06-13 01:30:00"));
		Activity views = TestContent.open(TestContent.launcherIntent("10"));
		TestContent.tapRow(views, "Timeline");
		ActivityController<TimeLine> controller = Robolectric.buildActivity(TimeLine.class, TestContent.next(views)).setup();
		TimeLine timeline = controller.get();
		// next and back before the first day's rows are built: only its three stages come, a name and a row each
		timeline.findViewById(R.id.next).performClick();
		timeline.findViewById(R.id.prev).performClick();
		TestContent.settle(null);
		assertEquals(6, ((ViewGroup) timeline.findViewById(R.id.lineupview)).getChildCount());
		assertShown(timeline, "Opening keynote", "Late set");
		// the grid starts at 09:00 on 12 June: 00:30 the next day is 930 minutes on, 10 px each
		View late = (View) TestContent.find(timeline.getWindow().getDecorView(), "Late set").getParent().getParent();
		// A row's left margin is its start in grid minutes times 10 px.
		assertEquals(9300, ((ViewGroup.MarginLayoutParams) late.getLayoutParams()).leftMargin);

		// the now line stands at this time and day, counted from 09:00 on 12 June 2030
		View scroll = timeline.findViewById(R.id.twoDScrollView);
		View now = timeline.findViewById(R.id.timeindicator);
		// Adding the scroll offset turns the line's margin into its place on the whole grid,
		// whatever the timeline scrolled to when it opened.
		int shown = ((ViewGroup.MarginLayoutParams) now.getLayoutParams()).leftMargin + scroll.getScrollX();
		Calendar clock = Calendar.getInstance();
		Calendar today = Calendar.getInstance();
		today.clear();
		today.set(clock.get(Calendar.YEAR), clock.get(Calendar.MONTH), clock.get(Calendar.DATE));
		Calendar first = Calendar.getInstance();
		first.clear();
		first.set(2030, Calendar.JUNE, 12);
		// Rounding the day difference absorbs a 23 or 25 hour day across a daylight saving change
		// in the default time zone.
		long days = Math.round((today.getTimeInMillis() - first.getTimeInMillis()) / 86400000.0);
		// 540 minutes is the grid's 09:00 start. At 10:15 on 12 June 2030 the expected spot is ((0
		// × 24 + 10) × 60 + 15 − 540) × 10 = 750 px. The delta of 10 allows the clock to tick over
		// one minute during the test.
		assertEquals(((days * 24 + clock.get(Calendar.HOUR_OF_DAY)) * 60 + clock.get(Calendar.MINUTE) - 540) * 10, shown, 10);

		// a minute passes while it is scrolled, then it scrolls back
		scroll.scrollTo(100, 0);
		assertEquals(100, scroll.getScrollX());
		timeline.updateTimeIndicator();
		TestContent.settle(null);
		scroll.scrollTo(0, 0);
		// Scrolled back to 0, the margin alone is the grid position, and it has moved on by 10 px,
		// one minute.
		assertEquals(shown + 10, ((ViewGroup.MarginLayoutParams) now.getLayoutParams()).leftMargin);

		controller.destroy();
		assertTrue("its minute timer stops", timeline.exec.isShutdown());
	}

	/** Opens the Programme launcher row and taps one of SessionViewType's rows. */
	private static Activity programme(String row) {
		// If launcher row 10 opens any screen other than SessionViewType, the test fails here,
		// before a row is tapped.
		Activity views = TestContent.open(TestContent.launcherIntent("10"));
		assertEquals(SessionViewType.class, views.getClass());
		TestContent.tapRow(views, row);
		return TestContent.open(TestContent.next(views));
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		// Settling after each click lets lists that the click rebuilt finish before the next
		// assertion.
		TestContent.settle(null);
	}

	/** Types the text into the screen's shown search box. */
	private static void type(Activity screen, String text) {
		// When no visible EditText exists, searchBox returns null and this line throws a
		// NullPointerException.
		searchBox(screen.getWindow().getDecorView()).setText(text);
		TestContent.settle(null);
	}

	private static EditText searchBox(View v) {
		// A view that is not VISIBLE ends the search in its branch, and so does any EditText. Only
		// a visible EditText is returned, so a hidden search field is never typed into.
		if (v.getVisibility() != View.VISIBLE || v instanceof EditText)
			return v instanceof EditText && v.getVisibility() == View.VISIBLE ? (EditText) v : null;
		// Children are searched depth first, so the first visible EditText in layout order is the
		// one returned.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = searchBox(((ViewGroup) v).getChildAt(i));
			if (e != null)
				return e;
		}
		return null;
	}

	/** Asserts the texts are shown in this order. */
	private static void assertShown(Activity screen, String... shown) {
		String all = texts(screen);
		int from = 0;
		for (String s : shown) {
			// The bars make each match a whole text, so "Ada Peeters" does not match inside "Ada
			// Peeters, Bram Claes".
			int at = all.indexOf("|" + s + "|", from);
			assertTrue("not shown (in order): " + s + " in " + all, at >= 0);
			// The next search starts one past the match's leading bar. The next text may begin at
			// the shared closing bar, but it must still come later.
			from = at + 1;
		}
	}

	/** The shown texts of the screen, in layout order, each between bars. */
	private static String texts(Activity screen) {
		// Measuring and laying out the window makes list views build their rows; a height of 4000
		// px lets long lists show every row.
		screen.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		screen.getWindow().getDecorView().layout(0, 0, 480, 4000);
		// The leading bar gives the first text a bar on both sides, as assertShown's search needs.
		StringBuilder b = new StringBuilder("|");
		collect(screen.getWindow().getDecorView(), b);
		return b.toString();
	}

	private static void collect(View v, StringBuilder b) {
		// Hidden and gone subtrees are skipped, so a room or group that is not on screen adds no
		// text.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// EditText is left out so a typed query never counts as a shown text, and empty texts add
		// no empty pair of bars.
		if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().length() > 0)
			b.append(((TextView) v).getText()).append('|');
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			collect(((ViewGroup) v).getChildAt(i), b);
	}
}
