/*
 * Shows one session group of an event as a horizontal timeline grid: one row per location, with
 * each session a cell whose left margin and width come from its start and its length at five dp
 * per minute, under a row of hour labels and with a line marking the current time. The prev and
 * next buttons change the selected group and call setupTable, which cancels a running
 * setupTableTask and starts a new one. That task queries the group in onPreExecute and
 * doInBackground and hands each built view to the UI thread as a ViewHelper; onProgressUpdate
 * clears the grid, adds a row or adds an item to a row, depending on which fields the ViewHelper
 * has set. When the task finishes, setupTimeIndicator places the current-time line and starts a
 * one-minute timer that moves it. onScrollChanged keeps the hour labels, that line and the
 * location headers in step with the grid's horizontal scroll.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.views.ObservableScrollView;
import com.melvovio.app.views.ScrollViewListener;
import com.melvovio.tcanalytics.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TimeLineFragment extends Fragment implements ScrollViewListener{
	
	private ObservableScrollView scrollview;
	private String eventid;
	/**
	 * The cell last opened and its session id; onResume uses both to refresh that cell's favorite
	 * marker when the fragment resumes.
	 */
	private View lastClicked;
	/**
	 * The current table build; setupTable cancels it if it is still running before replacing it.
	 */
	private setupTableTask task;
	/**
	 * Runs the one-minute indicator timer; it is replaced on each setupTimeIndicator call and shut
	 * down in onDestroy.
	 */
	private ScheduledExecutorService exec; 
	/**
	 * Pixel offset of the current-time line from the grid's start, before scrolling;
	 * onScrollChanged and updateTimeIndicator subtract the scroll from it.
	 */
	private int timeMargin;
	/**
	 * Location headers of the latest table build, which onScrollChanged scrolls by the negative of
	 * the grid's scroll.
	 */
	private List<View> staticViews;
	private View rootView;
	/**
	 * Horizontal scale of the grid: an hour is 60 * 5 = 300dp, the width of one hour of label
	 * cells.
	 */
	private final int DP_PER_MINUTE = 5;
	private String lastClickedId;
	/**
	 * Index into sessionGroups of the group shown; the buttons keep it between 0 and size - 1.
	 */
	private int selectedgroup = 0;
	private List<TCObject> sessionGroups;
	/**
	 * Set when onCreateView reuses the kept view, so onActivityCreated does not wire the buttons
	 * or build the table again.
	 */
	private boolean retained;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The inflated view is kept across view recreation. While it still has its old parent,
		// it has to be detached before it is returned, or adding it again fails.
		if(rootView == null) {
			eventid = getArguments().getString("eventid");
			rootView =inflater.inflate(R.layout.festival_table, container, false);
		} else {
			retained = true;
			if(rootView.getParent() != null)
				((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(!retained) {
			scrollview=(ObservableScrollView)rootView.findViewById(R.id.twoDScrollView);
			scrollview.setScrollViewListener(this);
			
			// Groups of this event, ordered by order_value as a number (the +0 makes it numeric),
			// highest first, then by name.
			sessionGroups = DB.getListFromDb("sessiongroups", "eventid", eventid, "order_value +0 DESC, name");
			
			View prevnext = rootView.findViewById(R.id.prevnext);
			
			// With exactly one group the prev/next bar is hidden, since there is nothing to switch
			// to.
			if(sessionGroups.size() == 1)
				prevnext.setVisibility(View.GONE);
			else
				prevnext.setBackgroundColor(LO.getLo("titleBackgroundColor"));
			
			ImageView prev = (ImageView) rootView.findViewById(R.id.prev);
			ImageView next = (ImageView) rootView.findViewById(R.id.next);
			
			prev.setOnClickListener(prevClick);
			next.setOnClickListener(nextClick);
			
			setupTable(selectedgroup);
		}
	}
	
	OnClickListener prevClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Stepping below the first group clamps back to 0 without rebuilding; otherwise the
			// previous group is loaded.
			selectedgroup--;
			if(selectedgroup < 0)
				selectedgroup = 0;
			else
				setupTable(selectedgroup);
		}
	};
	
	OnClickListener nextClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Stepping past the last group clamps back to the last index without rebuilding;
			// otherwise the next group is loaded.
			selectedgroup++;
			if(selectedgroup >= sessionGroups.size())
				selectedgroup = sessionGroups.size()-1;
			else
				setupTable(selectedgroup);
		}
	};
	
	public void setupTable(int selectedgroup) {
		// Only a task in RUNNING state is cancelled; any other task is simply replaced.
		if(task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
		}
		task = new setupTableTask(selectedgroup);
		task.execute();
	}
	
	/**
	 * True until the first onScrollChanged call, which posts its header scrolls instead of
	 * applying them at once.
	 */
	private boolean isReset = true;
	
	@Override
	public void onResume() {
		super.onResume();
		// Checks the favorites table again for the session last opened, so its marker reflects the
		// current count.
		if(lastClicked != null) {
			if(DB.getSize("favorites","sessionid", lastClickedId) > 0) {
				lastClicked.findViewById(R.id.favorite).setVisibility(View.VISIBLE);
            } else {
            	lastClicked.findViewById(R.id.favorite).setVisibility(View.GONE);
            }
		}
	}
	
	/**
	 * Sets the time indicator to the current time
	 * @param start is the start of the event
	 */
	public void setupTimeIndicator(Calendar start) {
		
		final View timeind = rootView.findViewById(R.id.timeindicator);
		timeind.setBackgroundColor(LO.getLo("currentLineupTime"));
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timeind.getLayoutParams();
		
		Calendar now = Calendar.getInstance();
		
		// The minutes from start to now, dates included. Start is already floored to the hour, so
		// at 19:30 with a grid starting at 18:00 the same day the margin is 90 * 5 = 450dp, and
		// at 00:30 with a grid starting at 22:00 the day before it is 150 * 5 = 750dp.
		long minutes = (now.getTimeInMillis() - start.getTimeInMillis()) / 60000;
		timeMargin = (int) Converter
				.convertDpToPixel(minutes*DP_PER_MINUTE, getActivity());
		
		params.setMargins(timeMargin, 0, 0, 0);
		
		// If the line lies more than half a display width from the left, the grid is scrolled to
		// center it; e.g. a 1500px margin on a 1080px wide display scrolls to 1500 - 540 = 960.
		if(timeMargin - getActivity().getWindowManager().getDefaultDisplay().getWidth()/2 > 0) {
			scrollview.post(new Runnable() {
				
				@Override
				public void run() {
					scrollview.scrollTo(timeMargin-getActivity().getWindowManager().getDefaultDisplay().getWidth()/2,0);
					
				}
			});
		}
		
		// Only one timer runs: a previous executor is shut down before a new one is made.
		if(exec != null) {
			exec.shutdown();
		}
		
		exec = Executors.newSingleThreadScheduledExecutor();
		
		// First tick after one minute, then one every minute, each moving the line by
		// DP_PER_MINUTE.
		exec.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				updateTimeIndicator();
			}
		},60000, 60000, TimeUnit.MILLISECONDS);
	}
	
	public void updateTimeIndicator() {
		// The timer calls in from the executor's thread, so the view changes are run on the UI
		// thread.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				View timeind = rootView.findViewById(R.id.timeindicator);
				RelativeLayout.LayoutParams param = ((RelativeLayout.LayoutParams)timeind.getLayoutParams());
				
				// timeMargin is the unscrolled offset; the indicator stays shifted by the scroll.
				timeMargin += (int) Converter
						.convertDpToPixel(DP_PER_MINUTE, getActivity());
				
				param.setMargins(timeMargin - scrollview.getScrollX(), 0, 0, 0);
				
				timeind.setLayoutParams(param);
				
			}
		});
		
	}

	/**
	 * Iterates through all the sessions of a session group and lays them out in the table
	 */
	private class setupTableTask extends AsyncTask<Void, TimeLineFragment.ViewHelper, Void> {

		/**
		 * Row holding the group's earliest start and latest end, read in onPreExecute.
		 */
		TCObject extrema;
		String groupid;
		/**
		 * Distinct locations of the group in case-insensitive order; each becomes one row.
		 */
		List<TCObject> locations;
		/**
		 * Containers for the location rows and for the hour labels, changed only in
		 * onProgressUpdate.
		 */
		private ViewGroup host;
		private ViewGroup timeref;
		/**
		 * Grid start, floored to the hour in doInBackground and passed to setupTimeIndicator.
		 */
		private Calendar start;
		private int selectedgroup;
		private List<View> headers;
		
		public setupTableTask(int selectedgroup) {
			this.selectedgroup = selectedgroup;
			// This runs on the UI thread before any new header is published, so headers from the
			// previous group stop being counter-scrolled. Each task adds only to its own list,
			// which onScrollChanged may iterate while the task adds to it.
			staticViews = headers = new CopyOnWriteArrayList<View>();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Each newly loaded group starts scrolled to the left edge.
			scrollview.post(new Runnable() {
				@Override
				public void run() {
					scrollview.scrollTo(0, 0);
				}
			});
			
			groupid = sessionGroups.get(selectedgroup).get("id", false);
			
			String query = "SELECT DISTINCT location FROM sessions WHERE sessiongroupid = '"+ groupid +"' ORDER BY location COLLATE NOCASE;";
			locations = DB.getQueryFromDb(query);
			
			String query2 = "SELECT MIN(startdate) AS start, MAX(enddate) AS end FROM sessions WHERE sessiongroupid = '"+ groupid +"'";
		    extrema = DB.getQueryFromDb(query2).get(0);
		    
		    TextView group = (TextView)rootView.findViewById(R.id.group);
		    group.setText(sessionGroups.get(selectedgroup).get("name", false));
		    group.setTextColor(LO.getLo("sessionHeaderTextColor"));
		    
		    ImageView prev = (ImageView) rootView.findViewById(R.id.prev);
			ImageView next = (ImageView) rootView.findViewById(R.id.next);
		    
			// The button at either end of the group list is drawn half transparent (alpha 128 of
			// 255).
			if(selectedgroup == 0)
				prev.setAlpha(128);
			else
				prev.setAlpha(255);
			
			if(selectedgroup == sessionGroups.size()-1)
				next.setAlpha(128);
			else
				next.setAlpha(255);
		}
		
		@Override
		protected Void doInBackground(Void... param) {
			host = (ViewGroup)rootView.findViewById(R.id.host);
			timeref = (ViewGroup)rootView.findViewById(R.id.timereference);
			
			// A ViewHelper with neither row nor item is the clear message; published first, it
			// empties both containers before any new view arrives, since progress updates are
			// delivered in order.
			publishProgress(new ViewHelper());

			LayoutInflater inflater = LayoutInflater.from(getActivity());

			int cellheight = (int) Converter
					.convertDpToPixel(60, getActivity());

			 // Get the start of the earliest session
		    start = Calendar.getInstance();
		    
			// Get the end of the latest session
		    Calendar end = Calendar.getInstance();

			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");

			// Generate time labels
			try {
				// If parsing fails, the exception is printed, start and end keep the current time
				// and no hour labels are added.
				Date startD = formatter.parse(extrema.get("start"));
				Date endD = formatter.parse(extrema.get("end"));

				start.setTime(startD);
				end.setTime(endD);

				int starthour = start.get(Calendar.HOUR_OF_DAY);
				int endhour = end.get(Calendar.HOUR_OF_DAY);
				int endminute = end.get(Calendar.MINUTE);
				
				// An end hour below the start hour means the group runs past midnight, so it is
				// counted on into the next day.
				if(endhour < starthour)	endhour += 24;
				
				int width = 75;
				width = (int) Converter.convertDpToPixel(width, getActivity());
				
				// One label per hour from the start hour to the end hour, plus one more when the
				// end is not on the hour; e.g. 18:20 to 01:15 gives starthour 18 and endhour 25,
				// so i runs 18 to 26 and the labels read 18:00 to 23:00 and 00:00 to 02:00.
				for (int i = starthour; i <= ((endminute > 0) ? endhour + 1 : endhour); i++) {
					TextView tv = new TextView(getActivity());
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							width, LayoutParams.WRAP_CONTENT);
					tv.setLayoutParams(params);

					int hour = (i > 23) ? i - 24 : i;
					tv.setText((hour < 10 ? "0" + hour : hour + "") + ":00");
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					tv.setTextColor(Color.BLACK);
					
					publishProgress(new ViewHelper(timeref,tv));

					// Three 75dp separators follow each 75dp label, so one hour spans 300dp,
					// matching 60 minutes at DP_PER_MINUTE.
					for (int j = 0; j < 3; j++) {
						View sep = inflater.inflate(R.layout.time_sep,null);
						sep.setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));
						publishProgress(new ViewHelper(timeref,sep));
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			start.add(Calendar.MINUTE,-start.get(Calendar.MINUTE));
			Date startDate = start.getTime();
			String starttime = formatter.format(startDate);
			
			// The end is rounded up to the next full hour when it has minutes, matching the last
			// label: 01:15 becomes 02:00.
			if(end.get(Calendar.MINUTE) > 0) {
				end.add(Calendar.MINUTE, -end.get(Calendar.MINUTE));
				end.add(Calendar.HOUR_OF_DAY, 1);
			}
		    
			Date endDate = end.getTime();
			String endtime = formatter.format(endDate);
			
			for (TCObject location : locations) {
				LinearLayout row = new LinearLayout(getActivity());

				// Query for all sessions belonging to this location
				String query;
				// Per session: diff is its length in minutes, offset the minutes from the grid
				// start to its start, and lastoffset the minutes from its end to the grid end;
				// favorite counts joined favorites rows, so it is 0 when there are none. Sessions
				// without a location share one row, selected by the else branch.
				if (location.has("location")) {
					query = "SELECT sessions.id, sessions.name, "
								+ "COUNT(favorites.sessionid) AS favorite, "
								+ "((STRFTIME('%s', sessions.enddate) - STRFTIME('%s', sessions.startdate)) / 60) AS diff, "
								+ "((STRFTIME('%s', sessions.startdate) - STRFTIME('%s', '"+starttime+"')) / 60) AS offset, "
								+ "((STRFTIME('%s', '"+endtime+"') - STRFTIME('%s', sessions.enddate)) / 60) AS lastoffset "
							+ "FROM sessions "
							+ "LEFT OUTER JOIN favorites ON sessions.id = favorites.sessionid "
							+ "WHERE location = " + DatabaseUtils.sqlEscapeString(location.get("location", false)) + " AND sessiongroupid = '" + groupid + "' "
							+ "GROUP BY sessions.id "
							+ "ORDER BY startdate, starttime;";
				} else {
					query = "SELECT sessions.id, sessions.name, "
								+ "COUNT(favorites.sessionid) AS favorite, "
								+ "((STRFTIME('%s', sessions.enddate) - STRFTIME('%s', sessions.startdate)) / 60) AS diff, "
								+ "((STRFTIME('%s', sessions.startdate) - STRFTIME('%s', '"+starttime+"')) / 60) AS offset, "
								+ "((STRFTIME('%s', '"+endtime+"') - STRFTIME('%s', sessions.enddate)) / 60) AS lastoffset "
							+ "FROM sessions "
							+ "LEFT OUTER JOIN favorites ON sessions.id = favorites.sessionid "
							+ "WHERE (location is null OR location = '') AND sessiongroupid = '" + groupid + "'"
							+ "GROUP BY sessions.id "
							+ "ORDER BY startdate, starttime;";
				}
				
	            Cursor result = DB.getDatabase().rawQuery(query, null);

				// The header and the line under it are added only for a location that has
				// sessions, and the header is recorded for counter-scrolling.
				if (result.getCount() > 0) {
					// Create location
					TextView tv = new TextView(getActivity());
					LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 16);
					tv.setLayoutParams(params);
					
					String locationname = location.get("location", "Unknown Location");
					tv.setText(locationname);
					tv.setTextSize(20);
					tv.setPadding(10, 5, 5, 5);
					tv.setTypeface(Typeface.DEFAULT_BOLD);
					tv.setTextColor(LO.getLo("separatorTextColor"));
					tv.setBackgroundColor(LO.getLo("seperatorBackgroundColor"));
					
					View line = new View(getActivity());
					line.setBackgroundColor(LO.getLo("timelineBorderColor"));
					line.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) Converter
							.convertDpToPixel(2, getActivity())));
					
					publishProgress(new ViewHelper(host,tv));
					publishProgress(new ViewHelper(host,line));
					
					headers.add(tv);
				}
				// The row message is published before its cells, so the row is already in host
				// when cells are added to it.
				publishProgress(new ViewHelper(row));

				// Where the previous cell ended, in minutes from the grid start.
				int totalOffset = 0;
				int idIndex = result.getColumnIndex("id");
				int nameIndex = result.getColumnIndex("name");
				int diffIndex = result.getColumnIndex("diff");
				int offsetIndex = result.getColumnIndex("offset");
				int lastOffsetIndex = result.getColumnIndex("lastoffset");
				int favoriteIndex = result.getColumnIndex("favorite");

				if (result.moveToFirst()) {
					do {
						int width = result.getInt(diffIndex);
						int offset = result.getInt(offsetIndex);
						LinearLayout.LayoutParams params;

						// Calculate relative margin
						int marginleft = offset - totalOffset;

						params = new LinearLayout.LayoutParams((int) Converter
								.convertDpToPixel(width * DP_PER_MINUTE,
										getActivity()), cellheight);
						params.setMargins((int) Converter
								.convertDpToPixel(marginleft * DP_PER_MINUTE,
										getActivity()), 0, 0, 0);
						
						// Update last offset without margins
						totalOffset = width + offset; 

						View cell = inflater.inflate(R.layout.cell_festivalsession, null);

						cell.findViewById(R.id.cellbg).setBackgroundColor(LO.getLo("timelineColor"));

						// A cell directly following the previous one gets its left edge in the
						// cell colour, so no border shows between them; otherwise the edge uses
						// the border colour.
						if (marginleft == 0)
							cell.findViewById(R.id.left).setBackgroundColor(LO.getLo("timelineColor"));
						else 
							cell.findViewById(R.id.left).setBackgroundColor(LO.getLo("timelineBorderColor"));
						
						// The right edge gets the cell colour only when the session ends exactly
						// at the grid end.
						if(result.getInt(lastOffsetIndex) == 0)
							cell.findViewById(R.id.right).setBackgroundColor(LO.getLo("timelineColor"));
						else
							cell.findViewById(R.id.right).setBackgroundColor(LO.getLo("timelineBorderColor"));

						cell.setLayoutParams(params);
						
						if(result.getInt(favoriteIndex) != 0)
							cell.findViewById(R.id.favorite).setVisibility(View.VISIBLE);
						
						TextView tv = (TextView)cell.findViewById(R.id.name);
						tv.setText(Html.fromHtml(result.getString(nameIndex)));
						tv.setEllipsize(TextUtils.TruncateAt.END);
						tv.setTextColor(LO.getLo("timelineTextColor"));

						final String id = result.getString(idIndex);
						// Records the cell and id for onResume, then opens the detail screen with
						// the id; FestivalSessionDetail is used when App.typeid is "10",
						// SessionDetail otherwise.
						cell.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								lastClicked = view;
								lastClickedId = id;

								Intent intent;
								if(App.typeid.equals("10")) {
									intent = new Intent(getActivity(), FestivalSessionDetail.class);
								} else {
									intent = new Intent(getActivity(), SessionDetail.class);
								}

								Bundle b = new Bundle();
								b.putString("id", id);
								b.putString("title", getString(R.string.detail));
								intent.putExtras(b);

								startActivity(intent);
							}
						});
						
						publishProgress(new ViewHelper(row,cell));
					} while (result.moveToNext());
					
					// Closes the location's block with a line under its row; a location with no
					// sessions gets neither line nor header, only its empty row.
					View line = new View(getActivity());
					line.setBackgroundColor(LO.getLo("timelineBorderColor"));
					line.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) Converter
							.convertDpToPixel(2, getActivity())));
					publishProgress(new ViewHelper(host,line));
				}
				result.close();
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(ViewHelper... values) {
			ViewHelper helper = values[0];
			// Dispatches on which ViewHelper fields are set: neither clears, row only adds a row
			// to host, row and item add the item to that row.
			if(helper.doClear()) {
				host.removeAllViews();
				timeref.removeAllViews();
			} else if(helper.isRow()) {
				host.addView(helper.row);
			} else {
				helper.row.addView(helper.item);
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			// The line is placed only after the grid is built, from the floored start so it lines
			// up with the hour labels; a cancelled task never reaches onPostExecute.
			setupTimeIndicator(start);
			super.onPostExecute(result);
		}

	}
	
	@Override
	public void onDestroy() {
		// The indicator's timer and a table still loading stop with the fragment.
		if(exec != null)
			exec.shutdown();
		if(task != null)
			task.cancel(true);
		super.onDestroy();
	}
	
	/**
	 * One message from setupTableTask to the UI thread; which of row and item are null decides its
	 * kind, as read by isRow and doClear.
	 */
	public class ViewHelper {
		public ViewGroup row;
		public View item;
		
		public ViewHelper() { }
		public ViewHelper(ViewGroup row) { this.row = row; }
		public ViewHelper(ViewGroup row, boolean clear) { this.row = row; }
		public ViewHelper(ViewGroup row, View item) {this.row = row;this.item = item;}
		
		public boolean isRow() { return item == null && row != null; }
		
		public boolean doClear() { return item == null && row == null; }
	}

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
		View timeref = rootView.findViewById(R.id.timereference);
		View timeind = rootView.findViewById(R.id.timeindicator);

		// The hour labels scroll with the grid so each stays above its time.
		timeref.scrollTo(x, 0);
		
		RelativeLayout.LayoutParams param = ((RelativeLayout.LayoutParams)timeind.getLayoutParams());
		// Keeps the line at its time while the grid scrolls: with a 450px margin and a 200px
		// scroll it sits 250px from the left.
		param.setMargins(timeMargin-x, 0, 0, 0);
		timeind.setLayoutParams(param);
		timeind.scrollTo(x, 0);
		
		// On the first call the header scrolls are posted to each view's queue; later calls apply
		// them at once. Scrolling each header by -x undoes the grid's horizontal scroll for it.
		if(isReset) {
			
			for(final View view : staticViews) {
				view.post(new Runnable() {

					@Override
					public void run() {
						view.scrollTo(-x, 0);
					}
				});
			}
			isReset = false;
		} else {
			for(final View view : staticViews) {
				view.scrollTo(-x, 0);
			}
		}

	}
}
