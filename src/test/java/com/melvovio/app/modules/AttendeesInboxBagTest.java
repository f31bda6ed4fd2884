/*
 * Exercises the attendee, inbox, conference bag, notes, artist and sponsor screens against the
 * event that TestContent loads, opened mostly through TestContent.launcherIntent and
 * TestContent.open. Each test loads content, adds or removes local rows, then drives the screens
 * with helpers that find views by text, tap rows and type into fields. Because the screens fill
 * themselves in the background, the helpers wait with TestContent.settle until a list or toast
 * shows the expected state. Rows are compared as one "|"-joined string built by rows. Tests that
 * read Server's recorded state reset it first, so only their own requests count.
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
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.PlainTabActivity;
import com.melvovio.app.PlainTabHost;
import com.melvovio.app.PlainTabSpec;
import com.melvovio.app.TCLauncher;
import com.melvovio.app.TestContent;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.tcanalytics.R;

import java.net.URL;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Attendees and their card, messages and the inbox, the conference bag, notes, artists and sponsors. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PlainTabHost.class, PlainTabSpec.class, PlainTabActivity.class })
public class AttendeesInboxBagTest {

	/** The device's own tables go back to empty: other tests open the bag, the notes and the inbox too. */
	@After
	public void emptyTheLocalTables() {
		// Removing with a null selection clears each whole table.
		for (String table : new String[] { "conferencebag", "note", "messages", "push" })
			DB.remove(table, null, null);
	}

	@Test
	public void attendeesAreListedByNameCompanyAndCountryPremiumFirstAndSearched() {
		TestContent.load();
		// The launcher row for module type 14 gives this list screen, which is opened and settled.
		final ListActivity list = (ListActivity) TestContent.open(TestContent.launcherIntent("14"));
		// Headers and rows alternate: the premium attendee appears first under its header, then
		// letter headers, each followed by its attendees; the premium attendee appears in both
		// places.
		shows(list, "Featured|Lies Maes / Leie Labs|J|Jan Janssens / Creativa|L|Lies Maes / Leie Labs|T|Tom Wouters / Beta Print");
		tapRow(list, "Lies Maes");
		// The intent the row tap started is collected and opened as the card screen.
		Activity card = TestContent.open(TestContent.next(list));
		assertEquals("Lies Maes", ((TextView) card.findViewById(R.id.name)).getText().toString());
		assertEquals("Leie Labs", ((TextView) card.findViewById(R.id.location)).getText().toString());

		// Re-sorting by company keeps the premium block and regroups the rest under company
		// headers.
		order(list, "Company");
		shows(list, "Featured|Lies Maes / Leie Labs|Beta Print|Tom Wouters / Beta Print|Creativa|Jan Janssens / Creativa|Leie Labs|Lies Maes / Leie Labs");
		order(list, "Country");
		// Ordering by country shows rows without the " / " part, because those items have no first
		// subline.
		shows(list, "Featured|Lies Maes / Leie Labs|Belgium|Jan Janssens|Tom Wouters|Netherlands|Lies Maes");
		// The term appears in none of the shown row texts yet keeps one attendee, so the search
		// covers more than those texts; the premium block drops out too.
		type(list, "design");
		shows(list, "Belgium|Jan Janssens");
	}

	@Test
	public void theSearchFiltersTheListShownAfterAReSort() {
		TestContent.load();
		ListActivity list = (ListActivity) TestContent.open(TestContent.launcherIntent("14"));
		// Typed before the re-sort: the expected rows show that the re-sort brings back the full
		// list, and only the next search filters the re-sorted one.
		type(list, "jan");
		order(list, "Company");
		shows(list, "Featured|Lies Maes / Leie Labs|Beta Print|Tom Wouters / Beta Print|Creativa|Jan Janssens / Creativa|Leie Labs|Lies Maes / Leie Labs");
		type(list, "tom");
		shows(list, "Beta Print|Tom Wouters / Beta Print");
	}

	@Test
	public void theListKeepsToItsEventTakesANamelessAttendeeAndATapOnItsSearchRowAndItsFilterComesBack() {
		TestContent.load();
		// A row with no first name shows as " Vermeulen" with a leading space, so first and last
		// name are joined even when the first is missing.
		DB.write("attendees", TestContent.row("id", "404", "eventid", "101", "name", "Vermeulen"));
		// These event 102 rows, including a premium entry, must stay out of event 101's list.
		DB.write("attendees", TestContent.row("id", "491", "eventid", "102", "firstname", "Piet", "name", "Peeters"));
		DB.write("premium", TestContent.row("id", "91", "eventid", "102", "tablename", "attendees", "tableId", "491", "order_value", "2"));
		ListActivity list = (ListActivity) TestContent.open(TestContent.launcherIntent("14"));
		String all = "Featured|Lies Maes / Leie Labs| Vermeulen|J|Jan Janssens / Creativa|L|Lies Maes / Leie Labs|T|Tom Wouters / Beta Print";
		shows(list, all);
		// Position 0 is the premium header, and tapping it must start nothing.
		list.getListView().performItemClick(list.getListView().getChildAt(0), 0, 0);
		assertNull(shadowOf(list).getNextStartedActivity());

		// The screen's own search box: a narrower search, one that matches nothing, then none.
		EditText box = (EditText) list.findViewById(R.id.search_box);
		box.setText("jan");
		shows(list, "Jan Janssens / Creativa");
		box.setText("jzz");
		// A search with no match shows the empty container; clearing the text hides it again and
		// brings back every row.
		assertEquals(View.VISIBLE, list.findViewById(R.id.emptycontainer).getVisibility());
		box.setText("");
		shows(list, all);
		assertEquals(View.GONE, list.findViewById(R.id.emptycontainer).getVisibility());
	}

	@Test
	public void theAttendeeCardMailsCallsLinksAddsSharesNavigatesAndBags() {
		TestContent.load();
		DB.remove("conferencebag", null, null);
		ContentValues share = new ContentValues();
		share.put("launcherid", "1008");
		DB.add("socialshare", share);
		RuntimeEnvironment.getApplication().getSharedPreferences("MelvoVio", 0).edit().putString("email", "me@example.org").commit();
		Activity card = card("Jan Janssens");
		assertEquals("Belgium", ((TextView) card.findViewById(R.id.country)).getText().toString());
		// Opening the card must also record a page hit on attendee 401's detail path at Server.
		hit("/App/3213/attendees/detail/401");

		TestContent.tap(card, "jan@creativa.example");
		// Mail goes through a chooser, so the address is read from the wrapped intent.
		assertEquals("jan@creativa.example", inner(shadowOf(card).getNextStartedActivity()).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		TestContent.tap(card, "+32 470 00 00 01");
		// A tap on the phone number opens the dialler with a tel: URI.
		assertEquals("tel:+32 470 00 00 01", dial(card));
		TestContent.tap(card, "LinkedIn profile");
		// Links open an app screen that takes the address as a "url" extra, not as a view intent.
		assertEquals("http://creativa.m.mobilesite.example/in/jan", shadowOf(card).getNextStartedActivity().getStringExtra("url"));
		TestContent.tap(card, "Add to contacts");
		Intent contact = shadowOf(card).getNextStartedActivity();
		assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
		assertEquals("Jan Janssens", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("+32 470 00 00 01", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		TestContent.tap(card, "Doorniksesteenweg 216, 8500 Kortrijk");
		// The address is URL-encoded into a maps query, with spaces as %20 and the comma as %2C.
		assertEquals("http://maps.google.com/maps?q=Doorniksesteenweg%20216%2C%208500%20Kortrijk", shadowOf(card).getNextStartedActivity().getDataString());
		card.findViewById(R.id.thirdImgButton).performClick();
		assertEquals("Jan Janssens", inner(shadowOf(card).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT));

		// Here the tap adds the attendee directly, with no dialog.
		TestContent.tap(card, "Add to conference bag");
		assertNotNull(TestContent.find(card.getWindow().getDecorView(), "Remove from conference bag"));
		// Exactly one bag row for attendee 401, so the tap did not add a duplicate.
		assertEquals(1, DB.getSize("conferencebag", "tablename == 'attendees' AND tableId", "401"));
	}

	@Test
	public void aMessageReachesTheOtherUsersInboxAndAnEmptyOneIsRefused() throws Exception {
		TestContent.load();
		// Clears Server's recorded messages, so the later check sees only this test's send.
		resetStandin();
		DB.remove("messages", null, null);
		DB.remove("push", null, null);
		ContentValues messaging = new ContentValues();
		messaging.put("id", "1090");
		messaging.put("moduletypeid", "64");
		DB.add("launchers", messaging);
		// The sender is user 9002; the recorded JSON below shows the message addressed to 9001.
		signIn("9002");
		Activity card = card("Jan Janssens");
		TestContent.tap(card, "Messages");
		Intent write = TestContent.next(card);
		assertEquals("Jan Janssens", write.getStringExtra("title"));
		final Activity send = TestContent.open(write);

		// Sending with empty fields shows the failure toast and keeps the screen open.
		send.findViewById(R.id.sendbtn).performClick();
		toast(R.string.message_failed);
		assertFalse(send.isFinishing());
		((EditText) send.findViewById(R.id.titlemes)).setText("Lunch");
		((EditText) send.findViewById(R.id.send)).setText("Noon at Bistro Leie?");
		send.findViewById(R.id.sendbtn).performClick();
		toast(R.string.message_sent);
		assertTrue(send.isFinishing());
		JSONArray sent = TestContent.standinState().getJSONArray("messages");
		// The check expects these three keys next to each other and in this order in the
		// serialized JSON.
		assertTrue(sent.toString(), sent.toString().contains("\"recipientuserid\":\"9001\",\"title\":\"Lunch\",\"description\":\"Noon at Bistro Leie?\""));

		// Switching the stored user to the recipient makes the inbox load that user's messages,
		// including the one just sent.
		signIn("9001");
		Activity inbox = TestContent.open(TestContent.launcherIntent("65"));
		shows((ListView) inbox.findViewById(R.id.lvall), "Lies Maes / Lunch|Lies Maes / Coffee?");
	}

	@Test
	public void theInboxBehindItsLoginShowsPushesAndMessagesAndAnswersOne() throws Exception {
		TestContent.load();
		resetStandin();
		inboxContent();
		ContentValues gated = new ContentValues();
		gated.put("usermodule", "1");
		// Setting usermodule on launcher 1038 makes its Messages tile open a login dialog first.
		DB.update("launchers", gated, "id == 1038");
		Activity launcher = Robolectric.buildActivity(TCLauncher.class, new Intent(RuntimeEnvironment.getApplication(), TCLauncher.class).putExtra("eventid", "101")).setup().get();
		TestContent.settle(null);
		TestContent.tap(launcher, "Messages");
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.login)).setText("jan");
		((EditText) login.findViewById(R.id.password)).setText("summit2030");
		login.findViewById(R.id.submit).performClick();
		// After the login the launcher starts the inbox; the intent is kept so the inbox can be
		// reopened at the end.
		Intent open = TestContent.next(launcher);
		Activity inbox = TestContent.open(open);
		shows((ListView) inbox.findViewById(R.id.lvall), "Doors open at 9:00|Lies Maes / Coffee?");
		// Two unread entries: the local push and one message from Server.
		assertNotNull(TestContent.find(inbox.getWindow().getDecorView(), "Unread (2)"));

		tapRow(inbox, "Lies Maes");
		Intent detail = TestContent.next(inbox);
		assertEquals("Lies Maes", detail.getStringExtra("title"));
		Activity message = TestContent.open(detail);
		assertNotNull(TestContent.find(message.getWindow().getDecorView(), "Coffee?"));
		assertNotNull(TestContent.find(message.getWindow().getDecorView(), "Shall we meet at the Acme booth at 11:00?"));
		message.findViewById(R.id.replybtn).performClick();
		Intent reply = TestContent.next(message);
		assertEquals(SendMessage.class.getName(), reply.getComponent().getClassName());
		// The reply is addressed to the sender's attendee id, taken from the message.
		assertEquals("402", reply.getStringExtra("attendeeid"));
		// The inbox reopened after the message was read shows one fewer unread.
		assertNotNull(TestContent.find(TestContent.open(open).getWindow().getDecorView(), "Unread (1)"));
	}

	@Test
	public void inboxMessagesAreMarkedUnreadAndDeletedOnTheServerToo() throws Exception {
		TestContent.load();
		resetStandin();
		inboxContent();
		signIn("9001");
		Activity inbox = TestContent.open(TestContent.launcherIntent("65"));
		shows((ListView) inbox.findViewById(R.id.lvall), "Doors open at 9:00|Lies Maes / Coffee?");
		tapRow(inbox, "Doors open at 9:00");
		// Tapping a push opens a screen that receives the push text as its "text" extra.
		assertEquals("Doors open at 9:00", TestContent.next(inbox).getStringExtra("text"));

		// This button makes the rows' checkboxes usable, and check then ticks one.
		inbox.findViewById(R.id.showexhibitors).performClick();
		check(inbox, "Doors open at 9:00");
		// Scrolled out and back, a checked row's view shows another message unchecked, and its own checked.
		ListView all = (ListView) inbox.findViewById(R.id.lvall);
		View doors = row(inbox, "Doors open at 9:00");
		int at = all.getPositionForView(doors);
		// Tests view recycling: with two rows, the checked row's view is passed as convertView for
		// the other position (1 - at), and its checkbox must come back unchecked; rebinding it to
		// its own position must check it again.
		CheckBox box = (CheckBox) all.getAdapter().getView(1 - at, doors, all).findViewById(R.id.checkbox);
		assertFalse(box.isChecked());
		assertTrue(((CheckBox) all.getAdapter().getView(at, doors, all).findViewById(R.id.checkbox)).isChecked());
		((ViewGroup) inbox.findViewById(R.id.actionbuttons)).getChildAt(1).performClick();
		assertNotNull(TestContent.find(inbox.getWindow().getDecorView(), "Unread (2)"));
		check(inbox, "Lies Maes");
		((ViewGroup) inbox.findViewById(R.id.actionbuttons)).getChildAt(0).performClick();
		shows((ListView) inbox.findViewById(R.id.lvall), "Doors open at 9:00");
		// The deletion reaches Server in the background, so the recorded messages are polled until
		// the deleted one is gone, then asserted once more.
		TestContent.settle(new Runnable() {
			public void run() {
				try {
					assertFalse(TestContent.standinState().getJSONArray("messages").toString().contains("Coffee?"));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		});
		assertFalse(TestContent.standinState().getJSONArray("messages").toString().contains("Coffee?"));
	}

	@Test
	public void theConferenceBagAsksForTheMailListsPerKindRemovesAndSends() {
		TestContent.load();
		DB.remove("conferencebag", null, null);
		ContentValues session = new ContentValues();
		session.put("tablename", "sessions");
		session.put("tableId", "311");
		session.put("eventid", "101");
		// With a session already in the bag, the tap below opens a dialog; its positive button
		// leads to an e-mail prompt.
		DB.add("conferencebag", session);
		Activity card = card("Jan Janssens");
		TestContent.tap(card, "Add to conference bag");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent ask = TestContent.next(card);
		Activity email = TestContent.open(ask);
		// An address without @ is refused with a toast, and the prompt stays open.
		type(email, "jan-at-example.org");
		TestContent.tap(email, "OK");
		toast(R.string.invalidemail);
		assertFalse(email.isFinishing());
		type(email, "jan@example.org");
		TestContent.tap(email, "OK");
		assertTrue(email.isFinishing());
		// The prompt's result is handed back to the card directly, because it was built as a
		// separate activity.
		shadowOf(card).receiveResult(ask, shadowOf(email).getResultCode(), null);
		assertNotNull(TestContent.find(card.getWindow().getDecorView(), "Remove from conference bag"));

		Activity bag = TestContent.open(TestContent.launcherIntent("42"));
		assertNotNull(TestContent.find(bag.getWindow().getDecorView(), "Attendees"));
		assertEquals("Jan Janssens / Creativa", rows((ListView) bag.findViewById(R.id.lvattendees)));
		ListView sessions = (ListView) bag.findViewById(R.id.lvsessions);
		shows(sessions, "Opening keynote / 09h30 - 10h30");
		View row = row(bag, "Opening keynote");
		// A long press on the session row, then the dialog's positive button, removes the session
		// from the bag.
		sessions.getOnItemLongClickListener().onItemLongClick(sessions, row, sessions.getPositionForView(row), 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shows(sessions, "");

		bag.findViewById(R.id.send).performClick();
		Activity confirm = TestContent.open(TestContent.next(bag));
		TestContent.tap(confirm, "OK");
		// Confirming mails the bag to the address entered earlier; the removed session must not
		// appear in the text.
		Intent mail = inner(shadowOf(confirm).getNextStartedActivity());
		assertEquals("jan@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(text, text.contains("Jan Janssens") && !text.contains("Opening keynote"));
	}

	@Test
	public void notesAreWrittenEditedMailedAndDeleted() {
		TestContent.load();
		DB.remove("note", null, null);
		ListActivity notes = (ListActivity) TestContent.open(TestContent.launcherIntent("35"));
		notes.findViewById(R.id.filterbtn).performClick();
		// A note without a title is not saved; the table stays empty.
		write(notes, "", "Ask about LED walls");
		assertEquals(0, DB.getSize("note"));
		write(notes, "Acme", "Ask about LED walls");
		shows(notes, "Acme");

		tapRow(notes, "Acme");
		// Tapping a note loads its text into the editor; after saving, only the new title shows,
		// so the save updated the note rather than adding one.
		assertEquals("Ask about LED walls", ((EditText) notes.findViewById(R.id.message)).getText().toString());
		write(notes, "Acme booth", "Ask about LED walls and prices");
		shows(notes, "Acme booth");
		notes.findViewById(R.id.showexhibitors).performClick();
		// The edited note is mailed through a chooser with its title and new text.
		String text = inner(shadowOf(notes).getNextStartedActivity()).getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(text, text.contains("Acme booth") && text.contains("Ask about LED walls and prices"));

		check(notes, "Acme booth");
		// With the note checked, this button deletes it from both the list and the table.
		notes.findViewById(R.id.searchbtn).performClick();
		assertEquals("", rows(notes.getListView()));
		assertEquals(0, DB.getSize("note"));
	}

	@Test
	public void notesOfAnExhibitorASessionAndASponsor() {
		TestContent.load();
		DB.remove("note", null, null);
		Activity exhibitors = TestContent.open(TestContent.launcherIntent("2"));
		tapRow(exhibitors, "Acme Displays");
		Activity acme = TestContent.open(TestContent.next(exhibitors));
		TestContent.tap(acme, "Notes");
		// Notes opened from the exhibitor screen are linked to it; the general list below shows
		// that note with the exhibitor's name as its subline.
		ListActivity acmeNotes = (ListActivity) TestContent.open(TestContent.next(acme));
		acmeNotes.findViewById(R.id.filterbtn).performClick();
		write(acmeNotes, "Booth", "LED walls");
		shows(acmeNotes, "Booth");

		ListActivity notes = (ListActivity) TestContent.open(TestContent.launcherIntent("35"));
		pick(notes, "Programme", "Opening keynote");
		write(notes, "Keynote", "Small tools win");
		pick(notes, "Sponsors", "Leie Labs");
		write(notes, "Research", "Ask about trust");
		// Each note shows as title / linked item, with the most recently written note first.
		shows(notes, "Research / Leie Labs|Keynote / Opening keynote|Booth / Acme Displays");
	}

	@Test
	public void artistsAreListedSearchedAndOpenWithCallAndSocialLinks() {
		TestContent.load();
		ListActivity artists = (ListActivity) TestContent.open(TestContent.launcherIntent("18"));
		shows(artists, "Leie Strings|Brass Kortrijk|Ada & the Tools|Noord");
		// The search button comes first, so the first shown field that type fills is the search
		// box.
		artists.findViewById(R.id.searchbtn).performClick();
		type(artists, "no");
		shows(artists, "Noord");
		tapRow(artists, "Noord");
		Activity noord = TestContent.open(TestContent.next(artists));
		assertNotNull(TestContent.find(noord.getWindow().getDecorView(), "Electronic duo from Kortrijk."));
		TestContent.tap(noord, "+32 470 00 00 09");
		assertEquals("tel:+32 470 00 00 09", dial(noord));
		TestContent.tap(noord, "facebook");
		assertEquals("http://creativa.m.mobilesite.example/facebook/noord", shadowOf(noord).getNextStartedActivity().getStringExtra("url"));
		TestContent.tap(noord, "twitter");
		assertEquals("http://creativa.m.mobilesite.example/twitter/noord", shadowOf(noord).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void sponsorsAreGroupedSearchedAndOpenWithSiteMailAndCall() {
		TestContent.load();
		ListActivity sponsors = (ListActivity) TestContent.open(TestContent.launcherIntent("19"));
		// Group headers are plain strings in the adapter, so rows shows them as they are.
		shows(sponsors, "GOLD|Acme Displays|SILVER|Leie Labs");
		// Searching by a group name keeps that group's header and its sponsors.
		type(sponsors, "gold");
		shows(sponsors, "GOLD|Acme Displays");
		// Position 0 is a group header, and tapping it must start nothing.
		sponsors.getListView().performItemClick(sponsors.getListView().getChildAt(0), 0, 0);
		assertNull(shadowOf(sponsors).getNextStartedActivity());
		tapRow(sponsors, "Acme Displays");
		Activity acme = TestContent.open(TestContent.next(sponsors));
		TestContent.tap(acme, "http://creativa.m.mobilesite.example/acme");
		assertEquals("http://creativa.m.mobilesite.example/acme", shadowOf(acme).getNextStartedActivity().getStringExtra("url"));
		TestContent.tap(acme, "sponsoring@acme.example");
		assertEquals("sponsoring@acme.example", inner(shadowOf(acme).getNextStartedActivity()).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		TestContent.tap(acme, "+32 56 11 11 12");
		assertEquals("tel:+32 56 11 11 12", dial(acme));

		// Without groups: one list, searched by tag too.
		DB.remove("sponsorgroups", null, null);
		ListActivity flat = (ListActivity) TestContent.open(TestContent.launcherIntent("19"));
		shows(flat, "Acme Displays|Leie Labs");
		type(flat, "gold");
		shows(flat, "Acme Displays");
	}

	// ---------------------------------------------------------------------------------------------

	/** The rows a list shows: headers as they are, items as "text / first subline". */
	private static String rows(ListView lv) {
		StringBuilder b = new StringBuilder();
		ListAdapter a = lv.getAdapter();
		// A null adapter gives an empty string, so a list that has not been filled yet compares as
		// "".
		for (int i = 0; a != null && i < a.getCount(); i++) {
			Object o = a.getItem(i);
			if (o instanceof TCListObject)
				o = ((TCListObject) o).getText() + (((TCListObject) o).getSub1() == null ? "" : " / " + ((TCListObject) o).getSub1());
			if (o != null)
				b.append(b.length() > 0 ? "|" : "").append(o);
		}
		return b.toString();
	}

	private static String rows(ListActivity a) {
		return rows(a.getListView());
	}

	/** Waits until the list shows these rows (its work runs in the background), then checks them. */
	private static void shows(final ListView lv, final String expected) {
		// Polls until the rows match or about ten seconds pass, then asserts once more so that a
		// timeout fails with the actual difference.
		TestContent.settle(new Runnable() {
			public void run() {
				assertEquals(expected, rows(lv));
			}
		});
		assertEquals(expected, rows(lv));
	}

	private static void shows(ListActivity a, String expected) {
		shows(a.getListView(), expected);
	}

	/** The list row on the screen that shows this text. */
	private static View row(Activity a, String text) {
		View v = TestContent.find(a.getWindow().getDecorView(), text);
		if (v == null)
			throw new AssertionError("no row " + text);
		// Climbs to the direct child of the list; a text outside any list ends in a
		// ClassCastException at the view root.
		while (!(v.getParent() instanceof AbsListView))
			v = (View) v.getParent();
		return v;
	}

	/** Taps the list row that shows this text. */
	private static void tapRow(Activity a, String text) {
		View v = row(a, text);
		AbsListView lv = (AbsListView) v.getParent();
		int p = lv.getPositionForView(v);
		lv.performItemClick(v, p, lv.getItemIdAtPosition(p));
		// Settles after the tap, so posted work and started activities are in place when the
		// caller checks them.
		TestContent.settle(null);
	}

	/** Ticks the checkbox of the list row that shows this text. */
	private static void check(Activity a, String text) {
		// Settles first so the rows exist before the text is looked up.
		TestContent.settle(null);
		row(a, text).findViewById(R.id.checkbox).performClick();
	}

	/** Types into the first shown text field. */
	private static void type(Activity a, String text) {
		TestContent.settle(null);
		EditText field = field(a.getWindow().getDecorView());
		assertNotNull("no text field", field);
		field.setText(text);
	}

	private static EditText field(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof EditText)
			return (EditText) v;
		// Depth first: the first visible EditText in child order is used; field runs twice on the
		// matching child, once to test it and once to return it.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (field(((ViewGroup) v).getChildAt(i)) != null)
				return field(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** Picks an order from the attendee list's order menu. */
	private static void order(ListActivity list, String order) {
		list.findViewById(R.id.filterbtn).performClick();
		TestContent.settle(null);
		// The order choices are in the list of the latest dialog; a text that is not there leaves
		// v null and the climb throws NullPointerException.
		View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		View v = TestContent.find(menu, order);
		while (!(v.getParent() instanceof AbsListView))
			v = (View) v.getParent();
		AbsListView lv = (AbsListView) v.getParent();
		// The id passed is 0, so this works only if the menu's click handling goes by position.
		lv.performItemClick(v, lv.getPositionForView(v), 0);
	}

	/** From the attendee list of module 14, the card of this attendee. */
	private static Activity card(String name) {
		Activity list = TestContent.open(TestContent.launcherIntent("14"));
		TestContent.settle(null);
		tapRow(list, name);
		return TestContent.open(TestContent.next(list));
	}

	/** The intent a chooser offers. */
	private static Intent inner(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser's EXTRA_INTENT holds the wrapped intent.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static String dial(Activity a) {
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		return dial.getDataString();
	}

	private static void toast(final int text) {
		TestContent.settle(new Runnable() {
			public void run() {
				assertEquals(RuntimeEnvironment.getApplication().getString(text), ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(RuntimeEnvironment.getApplication().getString(text), ShadowToast.getTextOfLatestToast());
	}

	private static void signIn(String userid) {
		// The messaging screens in these tests act as the user stored under "userid" in the
		// "usermodule" preferences.
		RuntimeEnvironment.getApplication().getSharedPreferences("usermodule", 0).edit().putString("userid", userid).commit();
	}

	/** The stand-in's messages back to its content's; the device's inbox holds one unread push. */
	private static void inboxContent() {
		DB.remove("messages", null, null);
		DB.remove("push", null, null);
		ContentValues push = new ContentValues();
		push.put("id", "1");
		push.put("message", "Doors open at 9:00");
		push.put("read", "0");
		DB.write("push", push);
	}

	/** Waits for the analytics stand-in to have a page hit on this path. */
	private static void hit(final String path) {
		// An array holder lets the Runnable set the flag; once a hit has been seen it stays true
		// in later rounds.
		final boolean[] seen = new boolean[1];
		TestContent.settle(new Runnable() {
			public void run() {
				try {
					JSONArray hits = TestContent.standinState().getJSONArray("hits");
					for (int i = 0; i < hits.length(); i++)
						seen[0] |= path.equals(hits.getJSONObject(i).optString("path"));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				if (!seen[0])
					throw new AssertionError();
			}
		});
		assertTrue("no page hit " + path, seen[0]);
	}

	private static void resetStandin() throws Exception {
		// Opening the stream is enough to send the request; the response body is not read.
		new URL("http://127.0.0.1/standin/reset").openStream().close();
	}

	/** In the notes editor: a new note for an item picked in NotesType (module, then item). */
	private static void pick(Activity notes, String module, String item) {
		notes.findViewById(R.id.filterbtn).performClick();
		notes.findViewById(R.id.notetype).performClick();
		Intent ask = TestContent.next(notes);
		Activity picker = TestContent.open(ask);
		tapRow(picker, module);
		tapRow(picker, item);
		// The picker's result code and data are handed back to the notes screen directly, and it
		// then shows the picked item in its note type field.
		shadowOf(notes).receiveResult(ask, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(item, ((EditText) notes.findViewById(R.id.notetype)).getText().toString());
	}

	private static void write(Activity notes, String title, String text) {
		((EditText) notes.findViewById(R.id.notetitle)).setText(title);
		((EditText) notes.findViewById(R.id.message)).setText(text);
		// Saves with the fields as set; callers check whether the note was stored.
		notes.findViewById(R.id.savebtn).performClick();
	}
}
