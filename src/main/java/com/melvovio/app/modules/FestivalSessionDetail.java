/*
 * Shows one session, read from the sessions table by the "id" extra, and keeps its favourite state
 * in the favorites table. onCreate fills the views once and adds one clickable cell per metadata
 * row. onResume checks again whether a favorites row exists and redraws the heart. A tap on the
 * heart runs toggleFavorite, which changes the favorites row and the reminder together and then
 * flips the cached flag, so the flag matches the table after either step.
 */
package com.melvovio.app.modules;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Notifications;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.views.Cell;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Festival page of one session (artist act), chosen by the "id" extra: image, name, time and
 * stage, description and social cells. The heart in the navigation bar adds the session to the
 * favourites and schedules a reminder 15 minutes before its start; FestivalFavorites cancels that
 * reminder with the same arguments.
 */
public class FestivalSessionDetail extends TCActivity {

	/**
	 * Session id from the intent; it is the key for the sessions, metadata and favorites lookups
	 * and is part of every analytics path.
	 */
	private String id;
	private TCObject session;
	/**
	 * Cached favourite state; set from the favorites table in onResume and flipped only after
	 * toggleFavorite has changed the table.
	 */
	private boolean favorite;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.artistdetail);
		super.onCreate(savedInstanceState);

		id = getIntent().getStringExtra("id");
		if (getIntent().hasExtra("analytics"))
			analytics = getIntent().getStringExtra("analytics");
		session = DB.getFirstObject("sessions", "id", id);

		UI.setText(R.id.name, session.get("name", ""));
		TextView n = (TextView) findViewById(R.id.name);
		// Keeps the RGB bits of the configured colour and puts 221 into the alpha byte, which is
		// about 87% opaque (221/255).
		n.setBackgroundColor((LO.getLo("titleBackgroundColor") & 0xFFFFFF) | (221 << 24)); // the colour, a little transparent
		n.setTextColor(LO.getLo("titleFontColor"));

		if (session.has("imageurl"))
			new FastImageLoader().DisplayImage(session.get("imageurl"), (ImageView) findViewById(R.id.icon));
		else
			findViewById(R.id.icon).setVisibility(View.GONE);

		// "09:30 - 10:30  Main stage"
		String time = session.get("starttime", "").replace("h", ":") + " - " + session.get("endtime", "").replace("h", ":");
		// The stage, when present, follows the times after two spaces.
		if (session.has("location"))
			time += "  " + session.get("location");
		UI.setText(R.id.time, time, false);
		UI.setTextColor(R.id.time, LO.getLo("textcolor"));

		UI.setText(R.id.description, session.get("description", ""));
		UI.setTextColor(R.id.description, LO.getLo("textcolor"));

		List<TCObject> metadata = DB.getQueryFromDb("SELECT * FROM metadata WHERE identifier = ? AND table_value = 'session'", String.valueOf(id));
		for (final TCObject metadat : metadata) {
			String key = metadat.get("key", "");
			// 0 means the key is not one of the four known ones; the cell then gets no icon (null)
			// instead of a tinted drawable.
			int drawable = 0;
			if (key.equalsIgnoreCase("facebook")) drawable = R.drawable.sesfb;
			if (key.equalsIgnoreCase("twitter")) drawable = R.drawable.sestwit;
			if (key.equalsIgnoreCase("website")) drawable = R.drawable.sesweb;
			if (key.equalsIgnoreCase("youtube")) drawable = R.drawable.sesyt;

			Cell c = UI.addCell(key, new View.OnClickListener() {
				public void onClick(View v) {
					TCAnalytics.log(FestivalSessionDetail.this, "/App/3213" + analytics + "/sessions/detail/" + id + "/" + metadat.get("key"), "2");
					// A value that does not start with "http" is only logged, and nothing opens.
					if (metadat.get("value", "").startsWith("http")) Actions.openWebview(metadat.get("value"), metadat.get("key"));
				}
			}, drawable == 0 ? null : UI.getColorOverlay(drawable, LO.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}

		UI.AddMetaData("session", id);

		UI.show(R.id.star);
		findViewById(R.id.star).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleFavorite();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		TCAnalytics.log(this, "/App/3213" + analytics + "/sessions/detail/" + id, "2");
		// Re-read: FestivalFavorites may have removed it meanwhile.
		favorite = DB.getSize("favorites", "sessionid", id) > 0;
		showHeart();
	}

	/**
	 * Shows heart_add while the session is a favourite and heart_remove otherwise.
	 */
	private void showHeart() {
		((ImageView) findViewById(R.id.star)).setImageResource(favorite ? R.drawable.heart_add : R.drawable.heart_remove);
	}

	private void toggleFavorite() {
		// Same target, tag, texts, icon and time as FestivalFavorites' cancelNotification.
		Intent intent = new Intent(this, NotificationToSessionDetail.class);
		intent.putExtra("title", getString(R.string.detail));
		intent.putExtra("id", id);

		// when stays 0 if the start cannot be parsed; 0 is never later than now, so no reminder is
		// created, while removal still calls cancelNotification with it.
		long when = 0;
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss").parse(session.get("startdate")));
			// Moves the start back 15 minutes: a start of 20:00:00 gives a reminder at 19:45:00 on
			// the same day, in the device's time zone.
			calendar.add(Calendar.MINUTE, -15);
			when = calendar.getTimeInMillis();
		} catch (Exception e) {
			// No readable start: no reminder.
		}

		if (favorite) {
			DB.remove("favorites", "sessionid", id);
			Notifications.cancelNotification(intent, id, session.get("name"), "Starts in 15 minutes.", R.drawable.icon, when);
			TCAnalytics.log(this, "/App/3213" + analytics + "/sessions/detail/" + id + "/removefavorite", "5");
		} else {
			ContentValues cv = new ContentValues();
			cv.put("sessionid", id);
			cv.put("eventid", session.get("eventid", ""));
			DB.add("favorites", cv);
			// Only a reminder still to come is scheduled; a past time would post it now.
			if (when > System.currentTimeMillis())
				Notifications.createNotification(this, intent, id, session.get("name"), "Starts in 15 minutes.", R.drawable.icon, when);
			TCAnalytics.log(this, "/App/3213" + analytics + "/sessions/detail/" + id + "/addfavorite", "5");
			Toast.makeText(this, R.string.favo_added, Toast.LENGTH_SHORT).show();
		}
		// Flipped only after the table change, so it matches the stored state again.
		favorite = !favorite;
		showHeart();
	}
}
