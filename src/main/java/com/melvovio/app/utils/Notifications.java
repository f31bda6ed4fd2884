/*
 * createNotification either posts a notification at once or, for a later time, sets an RTC_WAKEUP
 * alarm whose broadcast carries the target intent and texts to Reminder. Reminder then calls
 * createNotification again with when 0, and that call posts the notification. Both paths and
 * cancelNotification key on the same int derived from tag, so one tag maps to one alarm and one
 * notification id. message is a static hand-off of a push text to NotificationDialog.
 */
package com.melvovio.app.utils;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.melvovio.tcanalytics.R;

/**
 * Status bar notifications: push messages now, session reminders later. A reminder is an
 * alarm that broadcasts to the manifest's receiver Reminder, also when the app is no longer
 * running; it then posts the notification.
 */
public class Notifications {
	/** A push text still to be shown; the launchers show it in a NotificationDialog. */
	public static String message;

	/**
	 * Posts a notification that opens target, or, when when lies in the future, schedules it
	 * for that time. tag is the numeric id that cancelNotification takes.
	 */
	public static void createNotification(Context c, Intent target, String tag, String title, String text, int icon, long when) {
		// The same id serves as the PendingIntent request code and as the notification id, which
		// is what lets cancelNotification find both.
		int id = id(tag);
		// A time at or before now, including 0, posts the notification immediately.
		if (when > System.currentTimeMillis()) {
			Intent i = remind(c);
			i.putExtra("target", target);
			i.putExtra("tag", tag);
			i.putExtra("title", title);
			i.putExtra("text", text);
			i.putExtra("icon", icon);
			// With FLAG_UPDATE_CURRENT, scheduling the same tag again updates the extras of the
			// existing PendingIntent, and setting an alarm for that PendingIntent replaces the
			// earlier one, so each tag has at most one pending reminder.
			PendingIntent pi = PendingIntent.getBroadcast(c, id, i, PendingIntent.FLAG_UPDATE_CURRENT);
			((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, when, pi);
			return;
		}
		// The request code id keeps the tap intents of different tags apart; without it, one tag's
		// target would overwrite another's.
		PendingIntent open = PendingIntent.getActivity(c, id, target, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification n = new Notification.Builder(c).setSmallIcon(icon).setContentTitle(title)
				.setContentText(text).setTicker(text).setContentIntent(open).setAutoCancel(true).build();
		((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, n);
	}

	/** Cancels the reminder (and removes the notification) that tag was created with. */
	public static void cancelNotification(Intent target, String tag, String title, String text, int icon, long when) {
		int id = id(tag);
		// PendingIntents are matched by the intent's component and request code, not by its
		// extras, so this bare Reminder intent with the same id finds the one armed in
		// createNotification.
		PendingIntent pi = PendingIntent.getBroadcast(App.act, id, remind(App.act), PendingIntent.FLAG_UPDATE_CURRENT);
		((AlarmManager) App.act.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
		pi.cancel();
		((NotificationManager) App.act.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	private static Intent remind(Context c) {
		return new Intent(c, Reminder.class);
	}

	private static int id(String tag) {
		try {
			// "12" gives 12; a non-numeric tag such as "abc" gives "abc".hashCode(); null makes
			// parseInt throw and gives 0.
			return Integer.parseInt(tag);
		} catch (Exception e) {
			return tag == null ? 0 : tag.hashCode();
		}
	}

	/** Posts a reminder when its alarm goes off. */
	public static class Reminder extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			// when 0 is never in the future, so this call posts the notification instead of
			// scheduling it again.
			createNotification(c, (Intent) i.getParcelableExtra("target"), i.getStringExtra("tag"),
					i.getStringExtra("title"), i.getStringExtra("text"), i.getIntExtra("icon", 0), 0L);
		}
	}

	/** Shows the pending push message; it is cleared when the dialog goes. */
	public static class NotificationDialog extends Dialog {
		public NotificationDialog(Context context) {
			super(context);
			setTitle(R.string.app_name);
			TextView tv = new TextView(getContext());
			tv.setPadding(20, 20, 20, 20);
			// message is read once, at construction, so it must be set before the dialog is
			// created.
			tv.setText(message);
			setContentView(tv);
			setCanceledOnTouchOutside(true);
		}

		@Override
		public void dismiss() {
			// Cancelling, or a touch outside the dialog, also ends in dismiss, so the message is
			// cleared however the dialog goes and is not shown again.
			message = null;
			super.dismiss();
		}
	}
}
