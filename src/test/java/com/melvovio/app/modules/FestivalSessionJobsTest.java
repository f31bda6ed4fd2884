/*
 * Drives the programme screens end to end under Robolectric on the content TestContent loads. Each
 * test opens a launcher intent or an activity, acts on it through taps, long presses and dialog
 * buttons, and checks both the views and the rows written to the favorites and note tables. The
 * helpers share one pattern: find a view by its text on the window's decor view, wait with
 * TestContent.settle until it shows, then read the next started intent. Tests share one database,
 * so each test loads the content again and the @After hook empties favorites. festival() must run
 * before a launcher is opened for the festival screens to be the ones chosen.
 */
package com.melvovio.app.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.PlainTabActivity;
import com.melvovio.app.PlainTabHost;
import com.melvovio.app.PlainTabSpec;
import com.melvovio.app.TestContent;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCListObject2;
import com.melvovio.app.utils.TCObject;
import com.melvovio.tcanalytics.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Programme jobs: the festival line-up (timeline, by stage, alphabetical), a festival act and its
 * reminder, a session's detail (programme, calendar, notes), favourites, the personal programme
 * after login, and the rating forms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PlainTabHost.class, PlainTabSpec.class, PlainTabActivity.class })
public class FestivalSessionJobsTest {

	/** Leaves no favourites for the tests that come after (the database is shared). */
	@After
	public void removeFavourites() {
		// Null for both column and value removes every favourite row, not just one session's.
		DB.remove("favorites", null, null);
	}

	/** Event 101 as a festival's: app type 10, its programme launcher a line-up, no favourites. */
	private static void festival() {
		TestContent.load();
		// The in-memory App.typeid and the app row's apptypeid are both set, so code reading
		// either one sees the festival type.
		App.typeid = "10";
		ContentValues festival = new ContentValues();
		festival.put("apptypeid", "10");
		DB.update("app", festival, "id == 3213");
		ContentValues lineup = new ContentValues();
		lineup.put("displaytype", "lineup");
		DB.update("launchers", lineup, "id == 1006");
		DB.remove("favorites", null, null);
	}

	private static View screen(Activity a) {
		// Every search starts at the activity's decor view, so views in other windows, such as
		// dialogs, are not found through it.
		return a.getWindow().getDecorView();
	}

	/** Waits until the texts are on the screen. */
	private static void shows(final Activity a, final String... texts) {
		// The same checks are the condition TestContent.settle waits on. They run once more after
		// it returns, so a text that never appears fails here with that text as the message.
		TestContent.settle(new Runnable() {
			public void run() {
				for (String t : texts)
					assertNotNull(t, TestContent.find(screen(a), t));
			}
		});
		for (String t : texts)
			assertNotNull(t, TestContent.find(screen(a), t));
	}

	/**
	 * Taps the list row that shows the text, as a finger on it does; longPress for a long press.
	 * Returns whether the press was consumed (a long press not consumed is followed by a tap).
	 */
	private static boolean tapRow(Activity a, String text, boolean longPress) {
		// The text must sit inside a ListView row. The walk climbs parents until the next one is
		// the ListView, so the view it stops on is the row whose position is looked up.
		View v = TestContent.find(screen(a), text);
		assertNotNull(text, v);
		while (!(v.getParent() instanceof ListView))
			v = (View) v.getParent();
		ListView list = (ListView) v.getParent();
		int position = list.getPositionForView(v);
		if (longPress)
			return list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
		// performItemClick returns true only when an item click listener was called.
		return list.performItemClick(v, position, list.getItemIdAtPosition(position));
	}

	@Test
	public void theLineUpShowsTheTimelineTheStagesAndTheActsAToZ() {
		festival();
		// The class-name check makes the test fail at once if festival() did not turn this
		// launcher into the line-up.
		Intent intent = TestContent.launcherIntent("10");
		assertEquals(FestivalSession.class.getName(), intent.getComponent().getClassName());
		Activity lineup = TestContent.open(intent);
		shows(lineup, "Timeline", "Thursday 12 June", "Main stage", "Room A", "Opening keynote", "Designing for trust", "09:00", "12:00");
		// An act of the other day is absent from the first timeline view, while the alphabetical
		// tab below lists it.
		assertNull(TestContent.find(screen(lineup), "Hands-on prototyping"));

		TestContent.tap(lineup, "By stage");
		shows(lineup, "Main stage", "Thursday 12 June", "Opening keynote", "09:30 - 10:30", "Friday 13 June", "Closing panel", "16:00 - 17:00");
		View byStage = lineup.findViewById(android.R.id.tabcontent);
		// The next arrow on the by-stage tab moves the group header from one stage to the
		// following one. settle lets the change land before the header is read.
		byStage.findViewById(R.id.next).performClick();
		TestContent.settle(null);
		assertEquals("Room A", ((TextView) byStage.findViewById(R.id.group)).getText().toString());

		TestContent.tap(lineup, "Alphabetically");
		shows(lineup, "Closing panel", "Hands-on prototyping");
		ListView az = (ListView) lineup.findViewById(android.R.id.tabcontent).findViewById(android.R.id.list);
		// Joining the adapter's texts, each followed by a semicolon, checks the full sorted order
		// in one assertion.
		String order = "";
		for (int i = 0; i < az.getAdapter().getCount(); i++)
			order += ((TCListObject) az.getAdapter().getItem(i)).getText() + ";";
		assertEquals("Closing panel;Designing for trust;Hands-on prototyping;Opening keynote;", order);
		tapRow(lineup, "Opening keynote", false);
		Intent detail = TestContent.next(lineup);
		assertEquals(FestivalSessionDetail.class.getName(), detail.getComponent().getClassName());
		// The detail receives the session id as a string extra; the tapped act is session 311.
		assertEquals("311", detail.getStringExtra("id"));
	}

	/** Event 101's first day as yesterday's, its sessions from an hour before this time to an hour after. */
	@Test
	public void theTimelinesNowLineStandsAtTheTimeOfItsDayAndKeepsItsMinutesOnAScroll() {
		festival();
		// Group 301's sessions are moved to start an hour before this time yesterday and end an
		// hour after it. The table's first day is then yesterday, with the now line inside a
		// session's hours.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar at = Calendar.getInstance();
		at.add(Calendar.DATE, -1);
		at.add(Calendar.HOUR_OF_DAY, -1);
		ContentValues yesterday = new ContentValues();
		yesterday.put("startdate", format.format(at.getTime()));
		at.add(Calendar.HOUR_OF_DAY, 2);
		yesterday.put("enddate", format.format(at.getTime()));
		DB.update("sessions", yesterday, "sessiongroupid == 301");
		// The calendar goes back to the start time and is cut to the whole hour. That is the
		// origin the table is expected to count minutes from.
		at.add(Calendar.HOUR_OF_DAY, -2);
		at.set(Calendar.MINUTE, 0);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);

		FragmentActivity lineup = (FragmentActivity) TestContent.open(TestContent.launcherIntent("10"));
		shows(lineup, "Opening keynote");
		TimeLineFragment timeline = (TimeLineFragment) lineup.getSupportFragmentManager().findFragmentByTag("Timeline");
		View table = timeline.getView();
		// A fixed 480 by 800 layout gives the views real sizes, so the margin and scroll read
		// below are those of this size.
		table.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		table.layout(0, 0, 480, 800);
		View scroll = table.findViewById(R.id.twoDScrollView);
		View now = table.findViewById(R.id.timeindicator);
		// The line's place in the table is its margin plus the horizontal scroll, since the table
		// may already be scrolled.
		int shown = ((ViewGroup.MarginLayoutParams) now.getLayoutParams()).leftMargin + scroll.getScrollX();
		// Example: at 14:20 the start is 13:20 yesterday, cut to 13:00. That gives 1440 + 80 =
		// 1520 minutes, so the line should sit 1520 times 5 dp from the table's left.
		long minutes = (System.currentTimeMillis() - at.getTimeInMillis()) / 60000;
		float perMinute = Converter.convertDpToPixel(5, lineup);
		// The tolerance is one minute's width, because the clock can pass a minute boundary
		// between layout and this line.
		assertEquals(minutes * perMinute, shown, perMinute);

		// a minute passes while the table is scrolled, then it scrolls back
		scroll.scrollTo(100, 0);
		timeline.updateTimeIndicator();
		TestContent.settle(null);
		scroll.scrollTo(0, 0);
		// Once scrolled back to 0, the margin alone is the position. It must be exactly one minute
		// further than before, so the update made while scrolled by 100 neither lost that scroll
		// nor counted it.
		assertEquals(shown + (int) perMinute, ((ViewGroup.MarginLayoutParams) now.getLayoutParams()).leftMargin);
	}

	@Test
	public void anActsHeartSetsAReminderWhoseNotificationOpensTheAct() throws Exception {
		festival();
		Activity lineup = TestContent.open(TestContent.launcherIntent("10"));
		shows(lineup, "Opening keynote");
		TestContent.tap(lineup, "Opening keynote");
		Activity act = TestContent.open(TestContent.next(lineup));
		shows(act, "Opening keynote", "09:30 - 10:30  Main stage", "Why small tools win.");

		// The star stores the favourite, shows the added toast and schedules one alarm. Its
		// trigger is fifteen minutes before the act's 09:30 start, the 09:15 parsed below.
		act.findViewById(R.id.star).performClick();
		assertEquals(1, DB.getSize("favorites", "sessionid", "311"));
		assertEquals(act.getString(R.string.favo_added), ShadowToast.getTextOfLatestToast());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2030-06-12 09:15").getTime(), alarms.peekNextScheduledAlarm().getTriggerAtMs());

		// the alarm goes to a receiver of the manifest, which also runs when the app is gone by then
		assertEquals(1, act.getPackageManager().queryBroadcastReceivers(shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent(), 0).size());
		// Firing delivers the alarm's broadcast. settle lets the receiver post its notification
		// before the manager is read.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		TestContent.settle(null);
		NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Opening keynote", shadowOf(n).getContentTitle().toString());
		assertEquals("Starts in 15 minutes.", shadowOf(n).getContentText().toString());
		App.typeid = ""; // the notification starts the app anew
		// The notification's intent starts a screen that forwards to the act's detail, so the
		// checked intent is the one that screen starts next.
		Intent shown = TestContent.next(TestContent.open(shadowOf(n.contentIntent).getSavedIntent()));
		assertEquals(FestivalSessionDetail.class.getName(), shown.getComponent().getClassName());
		assertEquals("311", shown.getStringExtra("id"));
	}

	@Test
	public void festivalFavouritesAreListedUnderTheirDatesAndRemovedWithTheirReminder() {
		festival();
		// Session 313 is stored directly, so it has no alarm; only the star tap on 311 schedules
		// one, hence a count of 1.
		ContentValues fav = new ContentValues();
		fav.put("sessionid", "313");
		DB.add("favorites", fav);
		Activity act = TestContent.open(new Intent(RuntimeEnvironment.getApplication(), FestivalSessionDetail.class).putExtra("id", "311"));
		act.findViewById(R.id.star).performClick();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());

		Intent intent = TestContent.launcherIntent("11");
		assertEquals(FestivalFavorites.class.getName(), intent.getComponent().getClassName());
		Activity favourites = TestContent.open(intent);
		ListView list = (ListView) favourites.findViewById(android.R.id.list);
		// Rows mix date headers, held as plain strings, with acts. Item 0 is the first day's
		// header, item 1 its one act, item 2 the next day's header.
		assertEquals("2030-06-12", list.getAdapter().getItem(0));
		assertEquals("2030-06-13", list.getAdapter().getItem(2));
		shows(favourites, "2030-06-12", "Opening keynote", "2030-06-13", "Hands-on prototyping");

		assertTrue("the long press opens the act too", tapRow(favourites, "Opening keynote", true));
		// The long press brings up a confirm dialog, and its positive button removes the
		// favourite.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestContent.settle(null);
		assertNull(TestContent.find(screen(favourites), "Opening keynote"));
		// A day's header disappears with the last act under it.
		assertNull(TestContent.find(screen(favourites), "2030-06-12"));
		shows(favourites, "Hands-on prototyping");
		assertEquals(0, DB.getSize("favorites", "sessionid", "311"));
		// Removing the favourite also cancels the reminder the star set.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void aSessionsDetailTakesItToMyProgrammeTheCalendarAndNotes() throws Exception {
		// Without festival(), this launcher leads to a list of ways to browse. Its Alphabetically
		// row opens a plain session list whose rows open SessionDetail.
		TestContent.load();
		DB.remove("favorites", null, null);
		DB.remove("note", null, null);
		Activity types = TestContent.open(TestContent.launcherIntent("10"));
		tapRow(types, "Alphabetically", false);
		Activity list = TestContent.open(TestContent.next(types));
		tapRow(list, "Opening keynote", false);
		Activity detail = TestContent.open(TestContent.next(list));
		assertEquals(SessionDetail.class, detail.getClass());
		shows(detail, "Opening keynote", "2030-06-12  09:30 till 10:30", "Location: Main stage", "Why small tools win.", "Ada Peeters");

		TestContent.tap(detail, "Add to my programme");
		// Adding stores the session's event id with the favourite, not only the session id.
		assertEquals("101", DB.getFirstObject("favorites", "sessionid", "311").get("eventid"));
		shows(detail, "Remove from my programme");

		TestContent.tap(detail, "Add to calendar");
		Intent calendar = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertEquals("Opening keynote", calendar.getStringExtra("title"));
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Begin and end are epoch milliseconds in the device's zone, so they are compared against
		// the same format parsed here.
		assertEquals(time.parse("2030-06-12 09:30").getTime(), calendar.getLongExtra("beginTime", 0));
		assertEquals(time.parse("2030-06-12 10:30").getTime(), calendar.getLongExtra("endTime", 0));
		// The read defaults to true, so false proves the extra was set to false.
		assertFalse(calendar.getBooleanExtra("allDay", true));

		TestContent.tap(detail, "Notes");
		Activity notes = TestContent.open(TestContent.next(detail));
		// filterbtn brings up the title and message fields filled below.
		notes.findViewById(R.id.filterbtn).performClick();
		((EditText) notes.findViewById(R.id.notetitle)).setText("Ask about pricing");
		((EditText) notes.findViewById(R.id.message)).setText("Small teams, small tools.");
		TestContent.tap(notes, "Save");
		TestContent.settle(null);
		shows(notes, "Ask about pricing");
		TCObject note = DB.getFirstObject("note", "title", "Ask about pricing");
		// The note is bound to the session through type sessions and typeid 311. The three fields
		// are joined so one assertion checks them all.
		assertEquals("sessions 311 Small teams, small tools.", note.get("type") + " " + note.get("typeid") + " " + note.get("text"));
	}

	@Test
	public void conferenceFavouritesAreListedAndRemoved() {
		// Without festival(), the same favourites launcher opens ConferenceBag. Two favourites are
		// stored directly.
		TestContent.load();
		DB.remove("favorites", null, null);
		for (String id : new String[] { "311", "313" }) {
			ContentValues fav = new ContentValues();
			fav.put("sessionid", id);
			DB.add("favorites", fav);
		}
		Activity favourites = TestContent.open(TestContent.launcherIntent("11"));
		assertEquals(ConferenceBag.class, favourites.getClass());
		shows(favourites, "Programme", "Opening keynote", "Hands-on prototyping");

		// The long press result is ignored here; only the dialog and the removal are checked.
		tapRow(favourites, "Opening keynote", true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestContent.settle(null);
		assertNull(TestContent.find(screen(favourites), "Opening keynote"));
		assertEquals(0, DB.getSize("favorites", "sessionid", "311"));
		tapRow(favourites, "Hands-on prototyping", false);
		// A plain tap on the remaining row opens its session by id.
		assertEquals("313", TestContent.next(favourites).getStringExtra("id"));
	}

	@Test
	public void afterALoginMyProgrammeHoldsTheServersSessionsUnderTheirDays() {
		TestContent.load();
		DB.remove("favorites", null, null);
		// One favourite exists before login. The count of three and the day map below show that
		// 311 and 313 arrive with the login while 312 is kept.
		ContentValues local = new ContentValues();
		local.put("sessionid", "312");
		DB.add("favorites", local);
		Activity login = TestContent.open(new Intent(RuntimeEnvironment.getApplication(), Login.class));
		// The form's fields are children of the container: the first takes the name, the second
		// the password.
		ViewGroup fields = (ViewGroup) login.findViewById(R.id.container);
		((EditText) fields.getChildAt(0)).setText("jan");
		((EditText) fields.getChildAt(1)).setText("summit2030");
		login.findViewById(R.id.submit).performClick();
		// The started intent is only taken to clear it. The count is checked inside settle so the
		// test waits until all three rows are stored.
		TestContent.next(login);
		TestContent.settle(new Runnable() {
			public void run() {
				assertEquals(3, DB.getSize("favorites"));
			}
		});

		Activity programme = TestContent.open(TestContent.launcherIntent("43"));
		assertEquals(PersonalProgramma.class, programme.getClass());
		ListView list = (ListView) programme.findViewById(android.R.id.list);
		Map<String, Object> day = new TreeMap<String, Object>();
		// Header rows are Strings and session rows TCListObject2. The loop keeps the latest header
		// under the key "" and maps each session id to it, then drops that key. TreeMap sorts by
		// id, so the compared string is fixed: 311 and 312 under the first day, 313 under the
		// next.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof String)
				day.put("", row);
			else
				day.put(((TCListObject2) row).id, day.get(""));
		}
		day.remove("");
		assertEquals("{sessionid:311=Thursday 12 June, sessionid:312=Thursday 12 June, sessionid:313=Friday 13 June}", day.toString());
		shows(programme, "Thursday 12 June", "Opening keynote", "Designing for trust", "Friday 13 June", "Hands-on prototyping");
	}

	@Test
	public void rateASessionOrASpeakerOpensTheFormOnItsDataSource() {
		TestContent.load();
		// Launchers 60 and 61 differ only in form id and datasource. Both must open Form with a
		// URL naming the form, the datasource, event 101 as parent and nonavbar=1.
		for (String[] rate : new String[][] { { "60", "session" }, { "61", "speaker" } }) {
			Intent intent = TestContent.launcherIntent(rate[0]);
			assertEquals(Form.class.getName(), intent.getComponent().getClassName());
			String url = intent.getStringExtra("url");
			// startsWith leaves room for parameters appended after these.
			assertTrue(url, url.startsWith("http://forms.example/form/rate?form=" + rate[0] + "&datasource=" + rate[1] + "&datasourceparent=event&datasourceparentid=101&nonavbar=1"));
			Activity form = TestContent.open(intent);
			// The WebView is the second child of the content's root view, and it must have loaded
			// exactly the intent's URL.
			ViewGroup root = (ViewGroup) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals(url, shadowOf((WebView) root.getChildAt(1)).getLastLoadedUrl());
		}
	}
}
