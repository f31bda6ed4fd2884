/*
 * Builds intents for the app's Webview screen and for the phone's mail, dialer, maps, contacts and
 * calendar apps, and starts each one from App.act through start. App.act must hold a live activity
 * before any of these runs, since every intent is started from it. The calendar path reads its
 * date strings through parseDay, which falls back to a given default instead of failing.
 */
package com.melvovio.app.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Spanned;

import com.melvovio.app.modules.Webview;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Starts the app's own webview and the phone's mail, dialer, maps, contacts and calendar from
 * App.act. Arguments may be null.
 */
public class Actions {

	public static void openWebview(String url) {
		openWebview(url, null);
	}

	/** Nothing opens without a url; the title, when given, names the screen. */
	public static void openWebview(String url, String title) {
		if (url == null)
			return;
		Intent i = new Intent(App.act, Webview.class);
		i.putExtra("url", url);
		if (title != null)
			i.putExtra("title", title);
		start(i);
	}

	public static void doMail(String to) {
		doMail(to, null);
	}

	public static void doMail(String to, Spanned body) {
		Intent i = new Intent(Intent.ACTION_SEND);
		// The type depends only on the body: a null body gives message/rfc822, and any body, even
		// an empty one, gives text/html.
		i.setType(body == null ? "message/rfc822" : "text/html");
		if (to != null && to.length() > 0)
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		if (body != null)
			i.putExtra(Intent.EXTRA_TEXT, body);
		// Wrapped in a chooser so the user picks the sending app each time; the null title leaves
		// the chooser's default heading.
		start(Intent.createChooser(i, null));
	}

	public static void doCall(String number) {
		// ACTION_DIAL only opens the dialer with the number filled in and places no call; a null
		// number gives "tel:" and an empty dialer.
		start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (number == null ? "" : number.trim()))));
	}

	public static void doNavigate(String address) {
		// The address is URL-encoded as the q parameter so spaces and commas survive; a null
		// address sends an empty query.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q="
				+ Uri.encode(address == null ? "" : address))));
	}

	public static void addToContacts(String name, String phone, String email, String address) {
		Intent i = new Intent(ContactsContract.Intents.Insert.ACTION);
		i.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		i.putExtra(ContactsContract.Intents.Insert.NAME, name);
		i.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
		i.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
		i.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
		start(i);
	}

	/**
	 * A calendar event from from to to: "yyyy-MM-dd HH:mm" times (seconds may follow) give a timed
	 * event, ended at its start by a missing or unreadable to; "yyyy-MM-dd" dates an all-day one,
	 * ended on its first day by a missing or unreadable to.
	 */
	public static void addToCalander(String from, String to, String title, String desc, String location) {
		// Ten characters or fewer counts as a date only: a yyyy-MM-dd value (10 characters) is
		// all-day, a yyyy-MM-dd HH:mm value (16) is timed, and a null from is all-day.
		boolean allDay = from == null || from.trim().length() <= 10;
		// A null or unreadable from starts the event now.
		long begin = parseDay(from, System.currentTimeMillis(), allDay);
		// All-day ends get one day added so the to day is included: from and to on the same day
		// span 24 hours, while a timed event with no readable to has zero length.
		long end = parseDay(to, begin, allDay) + (allDay ? 24L * 60 * 60 * 1000 : 0);

		Intent i = new Intent(Intent.ACTION_EDIT);
		i.setType("vnd.android.cursor.item/event");
		i.putExtra("beginTime", begin);
		i.putExtra("endTime", end);
		i.putExtra("allDay", allDay);
		i.putExtra("title", title);
		i.putExtra("description", desc);
		i.putExtra("eventLocation", location);
		start(i);
	}

	private static long parseDay(String date, long def, boolean allDay) {
		if (date == null)
			return def;
		try {
			// The pattern follows from's length, not to's, so a date-only to with a timed from
			// fails to parse and the end falls back to the begin; parse reads only a leading
			// match, so trailing seconds are ignored.
			Date d = new SimpleDateFormat(allDay ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm").parse(date);
			return d.getTime();
		} catch (ParseException e) {
			return def;
		}
	}

	/**
	 * Every action goes through here: when no installed app handles the intent, the exception is
	 * only logged and nothing is shown.
	 */
	private static void start(Intent i) {
		try {
			App.act.startActivity(i);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
