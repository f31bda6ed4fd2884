/*
 * Draws a horizontally scrolling lineup for one session group of an event: an hour scale on top, a
 * labelled row of session cells per location that has sessions, and a line marking the current
 * time. onCreate loads colours and groups, then showSessions builds the scale and starts a
 * SetupLocationsTask, which builds rows in the background, attaches them in onPostExecute and
 * places the time line with its one-minute timer. All positions use 10 pixels per minute from
 * first, the group's first hour. onScrollChanged keeps scale, line and labels in step, and prev
 * and next rebuild for the neighbouring group.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.views.ObservableScrollView;
import com.melvovio.app.views.ScrollViewListener;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TimeLine extends TCActivity implements ScrollViewListener {

	// Colors
	int navigationColor, backgroundColor, seperatorBackgroundColor,
			separatorTextColor, sessionHeaderTextColor, timelineBorderColor,
			timelineTextColor, timelineColor, currentLineupTime,
			titleBackgroundColor;

	/**
	 * Index into sessionGroups of the group shown; prev and next keep it between 0 and size - 1.
	 */
	private int selectedGroup = 0;
	List<TCObject> sessionGroups;
	LayoutInflater li;
	ScheduledExecutorService exec;
	SetupLocationsTask task;
	final int MIN_IN_PIXELS = 10; // 1 minute = 10 pixels
	/**
	 * Location labels, scrolled against the lineup in onScrollChanged so their text stays at the
	 * left edge.
	 */
	List<View> staticViews;
	/**
	 * True until the first scroll event after a build; reset sets it again so that event defers
	 * the label scrolling.
	 */
	boolean first = true;
	/**
	 * The time line's offset in pixels from the start of the lineup, before the scroll is
	 * subtracted.
	 */
	int margin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.festival_session);
		super.onCreate(savedInstanceState);

		// Colours load first because showSessions and the task read them.
		initLo();

		// Without the selectedgroup extra the first group shows. With no groups, or an index past
		// the end, get throws inside showSessions and the catch leaves the screen empty.
		selectedGroup = getIntent().getIntExtra("selectedgroup", 0);
		sessionGroups = DB.getListFromDb("sessiongroups", "eventid",
				getIntent().getStringExtra("eventid"),
				"order_value +0 DESC, name");

		try {
			showSessions();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void initLo() {
		navigationColor = LO.getLo("navigationColor");
		backgroundColor = LO.getLo("backgroundColor");
		sessionHeaderTextColor = LO.getLo("sessionHeaderTextColor");
		titleBackgroundColor = LO.getLo("titleBackgroundColor");
		separatorTextColor = LO.getLo("separatorTextColor");
		seperatorBackgroundColor = LO.getLo("seperatorBackgroundColor");
		timelineBorderColor = LO.getLo("timelineBorderColor");
		timelineColor = LO.getLo("timelineColor");
		timelineTextColor = LO.getLo("timelineTextColor");
		currentLineupTime = LO.getLo("currentLineupTime");
	}

	/**
	 * Opens the speaker list for the same event.
	 */
	public void search(View v) {
		Intent intent = new Intent(this, SpeakerList.class);
		intent.putExtra("title", getString(R.string.speakers));
		intent.putExtra("eventid", getIntent().getStringExtra("eventid"));
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title bar shows only when App.typeid is not "10", and the speaker button also needs
		// at least one stored speaker.
		if (!App.typeid.equals("10")) {
			TCAnalytics.log(this, "/App/3213/sessions", "2");
			UI.show(R.id.titlewrap);
			if (DB.getSize("speakers") > 0) {
				((ImageView) findViewById(R.id.searchbtn))
						.setImageDrawable(UI.getColorOverlay(
								R.drawable.icon_speaker, navigationColor));
				UI.show(R.id.searchbtn);
			}
		}
	}

	public void showSessions() {

		String groupid = sessionGroups.get(selectedGroup).get("id", false);
		// A null or empty location comes back as one distinct row, which the task handles
		// separately.
		List<TCObject> locations = DB
				.getQueryFromDb("SELECT DISTINCT location FROM sessions WHERE sessiongroupid = '"
						+ groupid + "' ORDER BY location COLLATE NOCASE;");

		List<TCObject> sessions = DB
				.getQueryFromDb("SELECT * FROM sessions WHERE sessiongroupid = '"
						+ groupid + "' ORDER BY startdate, enddate;");
		// The task adds to this list off the UI thread while onScrollChanged iterates it.
		staticViews = new CopyOnWriteArrayList<View>();

		// With no sessions in the group nothing is drawn and no task starts.
		if (sessions.size() != 0) {

			li = getLayoutInflater();

			LinearLayout lineupview = (LinearLayout) findViewById(R.id.lineupview);
			LinearLayout timereference = (LinearLayout) findViewById(R.id.timereference);
			RelativeLayout prevnext = (RelativeLayout) findViewById(R.id.prevnext);
			ObservableScrollView scrollview = (ObservableScrollView) findViewById(R.id.twoDScrollView);
			ImageView prev = (ImageView) findViewById(R.id.prev);
			ImageView next = (ImageView) findViewById(R.id.next);
			TextView group = (TextView) findViewById(R.id.group);
			final View timeindicator = findViewById(R.id.timeindicator);
			View main = findViewById(R.id.main);

			// A lineupBackground drawable wins over the plain background colour.
			if (LO.getLoDrawable("lineupBackground") != null)
				main.setBackgroundDrawable(LO.getLoDrawable("lineupBackground"));
			else
				main.setBackgroundColor(backgroundColor);

			RelativeLayout.LayoutParams paramsinit = (RelativeLayout.LayoutParams) timeindicator
					.getLayoutParams();
			paramsinit.setMargins(-10, 0, 0, 0);
			timeindicator.setLayoutParams(paramsinit);

			scrollview.setScrollViewListener(this);
			// Posting queues the scroll reset so the newly shown group starts at its left edge.
			scrollview.post(new Runnable() {

				@Override
				public void run() {
					scrollview.scrollTo(0, 0);
				}
			});

			// SETUP NAVIGATION
			group.setText(sessionGroups.get(selectedGroup).get("name", false));
			group.setTextColor(sessionHeaderTextColor);
			// A single group hides the prev/next bar entirely.
			if (sessionGroups.size() == 1)
				prevnext.setVisibility(View.GONE);
			else
				prevnext.setBackgroundColor(titleBackgroundColor);

			// An arrow at either end is drawn half transparent (128 of 255); prev and next still
			// accept the tap and clamp the index.
			if (selectedGroup == 0)
				prev.setAlpha(128);
			else
				prev.setAlpha(255);

			if (selectedGroup == sessionGroups.size() - 1)
				next.setAlpha(128);
			else
				next.setAlpha(255);

			// SETUP TIME REFERENCE
			int first, last;

			// Find the earliest
			first = Converter
					.timeToInt(sessions.get(0).get("starttime", false));
			// Rounds down to the hour: a start of 585 minutes (09:45) becomes 540 (09:00).
			first = first - (first % 60);
			String datefirst = sessions.get(0).get("date", false);

			// Find the latest
			last = Converter.timeToInt(sessions.get(sessions.size() - 1).get(
					"endtime", false));
			// Rounds down, then adds an hour: 1030 (17:10) gives 1080 (18:00), and an end right on
			// the hour, such as 1020, still gains a whole hour.
			last = last - (last % 60) + 60;
			String datelast = sessions.get(sessions.size() - 1).get("date",
					false);

			// A group spanning two dates pushes last a day on: an end of 120 (02:00) on the next
			// date gives 1560.
			if (!datefirst.equals(datelast)) {
				last = 1440 + last;
			}

			for (int i = first; i <= last; i += 60) {
				int time = i; // wrap times past midnight

				// So 1500 is labelled as 60, that is 01:00.
				if (time >= 1440)
					time = time - 1440;

				TextView tv = new TextView(this);
				// Each hour takes a 150-pixel label plus three 150-pixel separators, 600 pixels,
				// which equals 60 minutes at MIN_IN_PIXELS; changing either width would misalign
				// the scale and the cells.
				tv.setLayoutParams(new ViewGroup.LayoutParams(150,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				tv.setText(Converter.intToTime(time));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				tv.setTextColor(android.graphics.Color.BLACK);
				timereference.addView(tv);

				// 3 time separators after the hour label, 15 min each
				for (int j = 0; j < 3; j++) {
					View v = li.inflate(R.layout.time_sep, null);
					v.setLayoutParams(new ViewGroup.LayoutParams(150,
							ViewGroup.LayoutParams.MATCH_PARENT));
					timereference.addView(v);
				}
			}

			// SETUP LOCATIONS + SESSIONS
			// A build still running for the previous group is cancelled, so its rows are not
			// added under this one.
			if (task != null)
				task.cancel(true);
			// first and datefirst go to the task so cells and the time line share the scale's
			// origin.
			task = new SetupLocationsTask(locations, lineupview, groupid, first, last,
					datefirst, timeindicator, scrollview);
			task.execute();
		}
	}

	/**
	 * Builds a label and a row of session cells for each location in the background, keeps them in
	 * views, and on the UI thread attaches them and positions the time line.
	 */
	private class SetupLocationsTask extends AsyncTask<Void, View, Void> {
		List<TCObject> locations;
		ViewGroup lineupview;
		String groupid, datefirst;
		int first, width;
		View timeindicator;
		ObservableScrollView scrollview;
		RelativeLayout.LayoutParams params;
		/**
		 * Filled by doInBackground, attached in this order by onPostExecute.
		 */
		List<View> views = new ArrayList<View>();

		public SetupLocationsTask(List<TCObject> locations,
				ViewGroup lineupview, String groupid, int first, int last,
				String datefirst, View timeindicator, ObservableScrollView scrollview) {
			this.locations = locations;
			this.lineupview = lineupview;
			this.groupid = groupid;
			this.first = first;
			// Below, when the span at 10 pixels a minute is narrower than the screen, labels get
			// the screen width; 09:00 to 12:00 is 1800 pixels, wider than a 1080-pixel screen, so
			// there they match the parent.
			this.datefirst = datefirst;
			// check if the lineuptimeline is too short then make it the size of
			// the screen
			if (((last - first) * MIN_IN_PIXELS) < getWindowManager()
					.getDefaultDisplay().getWidth())
				width = getWindowManager().getDefaultDisplay().getWidth();
			else
				width = ViewGroup.LayoutParams.MATCH_PARENT;
			this.timeindicator = timeindicator;
			this.scrollview = scrollview;
			UI.show(R.id.titloader);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// for each location
			for (TCObject location : locations) {

				// select all session for groupid and the location
				String query;
				String[] args;
				if (location.has("location")) {
					// Both values are bound as parameters, so location names containing quotes
					// still match.
					query = "SELECT * FROM sessions WHERE location = ? AND sessiongroupid = ? ORDER BY startdate, starttime;";
					args = new String[] { location.get("location", false), groupid };
				} else {
					query = "SELECT * FROM sessions WHERE (location is null OR location = '') AND sessiongroupid = ? ORDER BY startdate, starttime;";
					args = new String[] { groupid };
				}

				Cursor sessionsfromlocations = DB.getDatabase().rawQuery(query,
						args);

				// check locations has sessions, if not then skip the "location"
				// separator"
				if (sessionsfromlocations.getCount() > 0) {

					// STATIC LOCATION SEPERATOR FILL WITH DATA
					TextView tv = new TextView(TimeLine.this);
					tv.setLayoutParams(new LinearLayout.LayoutParams(width,
							ViewGroup.LayoutParams.WRAP_CONTENT, 16f));

					String locationname = location.get("location",
							"Unknown Location");
					// Keeps the text after the first space: "1 Main Stage" becomes "Main Stage",
					// and a name without a space stays whole because indexOf gives -1.
					locationname = locationname.substring(locationname
							.indexOf(" ") + 1, locationname.length());
					tv.setText(locationname);
					tv.setTextSize(20f);
					tv.setPadding(10, 5, 5, 5);
					tv.setTypeface(Typeface.DEFAULT_BOLD);
					tv.setTextColor(separatorTextColor);
					tv.setBackgroundColor(seperatorBackgroundColor);
					views.add(tv);
					// The label also goes into staticViews so scrolling can hold it in place.
					staticViews.add(tv);
				}

				// SETUP SESSIONS
				View seps = li.inflate(R.layout.stage_sep, null);
				// seps is inflated for every location, but it joins views only when the cursor has
				// rows.
				seps.findViewById(R.id.top).setBackgroundColor(
						timelineBorderColor);
				seps.findViewById(R.id.bot).setBackgroundColor(
						timelineBorderColor);
				RelativeLayout rl = (RelativeLayout) seps
						.findViewById(R.id.container);

				// Column indexes are looked up once per cursor and reused for each row.
				final int idIndex = sessionsfromlocations
						.getColumnIndex("id");
				final int dateIndex = sessionsfromlocations
						.getColumnIndex("date");
				final int nameIndex = sessionsfromlocations
						.getColumnIndex("name");
				final int starttimeIndex = sessionsfromlocations
						.getColumnIndex("starttime");
				final int endtimeIndex = sessionsfromlocations
						.getColumnIndex("endtime");

				if (sessionsfromlocations.moveToFirst()) {
					// The group's first date, where first lies, is the reference; sessions on
					// another date are shifted one day right.
					String date = datefirst;

					do {
						final String id = sessionsfromlocations
								.getString(idIndex);
						String name = sessionsfromlocations
								.getString(nameIndex);
						String startTime = sessionsfromlocations
								.getString(starttimeIndex);
						String endTime = sessionsfromlocations
								.getString(endtimeIndex);

						// INFLATE VIEW
						View v = li.inflate(R.layout.cell_festivalsession, null);
						v.findViewById(R.id.left).setBackgroundColor(
								timelineBorderColor);
						v.findViewById(R.id.right).setBackgroundColor(
								timelineBorderColor);
						TextView tv = (TextView) v.findViewById(R.id.name);
						tv.setText(name);
						tv.setEllipsize(TextUtils.TruncateAt.END);
						tv.setTextColor(timelineTextColor);

						// HANDLE CLICK --> GOTO SESSION DETAIL
						v.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent;
								// The detail screen depends on App.typeid; both receive the
								// session id and a title.
								if (App.typeid.equals("10"))
									intent = new Intent(TimeLine.this,
											FestivalSessionDetail.class);
								else
									intent = new Intent(TimeLine.this,
											SessionDetail.class);

								Bundle b = new Bundle();
								b.putString("id", id);
								b.putString("title",
										getString(R.string.detail));
								intent.putExtras(b);
								startActivity(intent);
							}
						});

						// SETUP LAYOUT PARAMS
						int starttime = Converter.timeToInt(startTime);
						int endtime = Converter.timeToInt(endTime);
						// A session that crosses midnight, 23:00 to 01:00, is 1380 to 60, so (60 +
						// 1440 - 1380) * 10 = 1200 pixels wide.
						int w;

						// crossing midnight
						if (endtime < starttime)
							w = ((endtime + 1440) - starttime) * MIN_IN_PIXELS;
						else
							w = (endtime - starttime) * MIN_IN_PIXELS;

						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								w,
								(int) Converter.convertDpToPixel(80, TimeLine.this));

						v.findViewById(R.id.cellbg).setBackgroundColor(
								timelineColor);

						// Offset from the scale's start: a 10:30 start (630) with first at 540
						// sits 900 pixels in.
						int marginLeft = (starttime - first) * MIN_IN_PIXELS;
						// Any date other than datefirst counts as the next day, matching the
						// scale's span of at most two dates.
						if (!date.equals(sessionsfromlocations
								.getString(dateIndex)))
							marginLeft += 14400; // shift cell to the next day (+24h)

						// SET PARAMS TO VIEW AND ADD TO SESSIONROW
						lp.setMargins(marginLeft, 0, 0, 0);
						v.setLayoutParams(lp);
						rl.addView(v);

					} while (sessionsfromlocations.moveToNext());
					// The row goes in after its label, so each location reads label, then cells.
					views.add(seps);
				}
				sessionsfromlocations.close();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(View... values) {
			lineupview.addView(values[0]);
			super.onProgressUpdate(values);
		}

		/**
		 * Fills params, which onPostExecute applies right after this call.
		 */
		public void setupTimeIndicator(View timeindicator, int first,
				final ObservableScrollView scrollview) {
			timeindicator.setBackgroundColor(currentLineupTime);
			params = (RelativeLayout.LayoutParams) timeindicator
					.getLayoutParams();

			Calendar c = Calendar.getInstance();
			int minutes = c.get(Calendar.MINUTE);
			int hours = c.get(Calendar.HOUR_OF_DAY);
			// Each day from the group's first date to today adds 24 hours, so a group of
			// another day puts the indicator off its timeline.
			SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
			try {
				// Days between today and datefirst are counted at midnight and rounded, so a 23-
				// or 25-hour daylight-saving day still counts as one; if a date fails to parse,
				// today's hours stay unchanged.
				hours += 24 * Math.round((day.parse(day.format(c.getTime())).getTime() - day.parse(datefirst).getTime()) / 86400000.0);
			} catch (ParseException e) {
			}

			// At 14:20 on datefirst with first at 540: (860 - 540) * 10 = 3200 pixels.
			margin = (((hours * 60) + minutes) - first) * MIN_IN_PIXELS;
			params.setMargins(margin, 0, 0, 0);
			// Scrolls only when the line lies beyond half a screen, then centres it: with a
			// 1080-pixel screen that is 3200 - 540 = 2660.
			if (margin - getWindowManager().getDefaultDisplay().getWidth() / 2 > 0) {
				scrollview.post(new Runnable() {

					@Override
					public void run() {
						scrollview.scrollTo(
								margin
										- getWindowManager().getDefaultDisplay()
												.getWidth() / 2, 0);
					}
				});
			}

			// Shutting down the previous executor keeps a single timer running across group
			// switches.
			if (exec != null)
				exec.shutdown();

			exec = Executors.newSingleThreadScheduledExecutor();
			// The first move comes one minute after setup, then once a minute.
			exec.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					updateTimeIndicator();
				}
			}, 1000 * 60, 1000 * 60, TimeUnit.MILLISECONDS);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Attached here on the UI thread, in the order they were built.
			for (View v : views)
				lineupview.addView(v);

			setupTimeIndicator(timeindicator, first, scrollview);
			timeindicator.setLayoutParams(params);
			UI.hide(R.id.titloader);
		}
	}

	@Override
	protected void onDestroy() {
		// The indicator's timer stops with the screen.
		if (exec != null)
			exec.shutdown();
		super.onDestroy();
	}

	public void updateTimeIndicator() {
		// The timer thread may not touch views, so each one-minute move of 10 pixels is posted to
		// the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View timeind = findViewById(R.id.timeindicator);
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) timeind.getLayoutParams();
				// margin moves too, so a later scroll keeps the minutes added here.
				margin += MIN_IN_PIXELS;
				param.setMargins(param.leftMargin + MIN_IN_PIXELS, 0, 0, 0);
				timeind.setLayoutParams(param);
			}
		});
	}

	public void next(View v) {
		selectedGroup++;
		// Stepping past the end restores the index and rebuilds nothing: with 3 groups, next at
		// index 2 goes to 3 and back to 2.
		if (selectedGroup >= sessionGroups.size())
			selectedGroup = sessionGroups.size() - 1;
		else {
			reset();
			showSessions();
		}
	}

	public void prev(View v) {
		selectedGroup--;
		if (selectedGroup < 0)
			selectedGroup = 0;
		else {
			reset();
			showSessions();
		}
	}

	public void reset() {
		first = true;
		// Clearing the scale and rows before showSessions keeps the new group's views from
		// stacking under the old ones.
		ViewGroup timereference = (ViewGroup) findViewById(R.id.timereference);
		ViewGroup lineupview = (ViewGroup) findViewById(R.id.lineupview);
		timereference.removeAllViews();
		lineupview.removeAllViews();
	}

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
			int oldx, int oldy) {
		final View timeref = findViewById(R.id.timereference);
		final View timeind = findViewById(R.id.timeindicator);
		// The hour scale follows the lineup's horizontal scroll.
		timeref.scrollTo(x, 0);

		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) timeind
				.getLayoutParams();
		// The time line sits at its time offset minus the scroll, so it stays over the same
		// minute.
		param.setMargins(margin - x, 0, 0, 0);
		timeind.setLayoutParams(param);
		timeind.scrollTo(x, 0);

		if (!first) {
			for (View view : staticViews) {
				// Scrolling a label's content by -x cancels the outer scroll, so its text stays at
				// the visible left edge.
				view.scrollTo(-x, 0);
			}

		} else {
			for (final View view : staticViews) {
				// On the first event after a build, the labels are scrolled through post, queued
				// behind work already waiting on the UI thread.
				view.post(new Runnable() {
					@Override
					public void run() {
						view.scrollTo(-x, 0);

					}
				});
			}
			first = false;
		}
	}

}
