/*
 * Shows the sessions of one session group for an event, one group at a time, with prev and next
 * buttons stepping through the groups, a slide-in search box that filters by name, and a button
 * that opens the speaker list. showSessions reloads the groups, optionally limited by a "tag"
 * extra, and puts a synthetic premium group first when the event has premium sessions. It then
 * fills the shared sessions list and binds a SessionAdapter to it. selectedGroup indexes into
 * groups and is changed only by next and prev, each followed by a reload. The text watcher
 * rebuilds the adapter from sessions, so it relies on showSessions having filled that list.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.melvovio.app.TCListActivity;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SessionsPerSessionGroup extends TCListActivity {
	
	/**
	 * Reloaded on every showSessions call, so index 0 is the premium group whenever the event has
	 * premium sessions.
	 */
	List<TCObject> groups;
	/**
	 * Rows of the selected group before premium substitution; replaced by the filter result when
	 * the search text changes.
	 */
	List<Object> list;
	/**
	 * Rows actually bound to the list: the premium rows for the premium group, otherwise each
	 * group session or its joined premium row.
	 */
	List<Object> sessions;
	
	private boolean searchVisi = false;
	/**
	 * Index into groups; starts at the first group and is moved only by next and prev.
	 */
	private int selectedGroup = 0;

	private EditText filterText = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.sessionoverview);
		super.onCreate(savedInstanceState);
		// The analytics extra is forwarded to the speaker list and to session detail, and it is
		// part of the screen path logged on resume.
		if (getIntent().hasExtra("analytics")) {
			analytics = getIntent().getStringExtra("analytics");
		}
		
		showSessions();
		
		// Both toolbar icons are tinted with the navigation color and sized to 30 by 30 pixels.
		findViewById(R.id.searchbtn).setVisibility(View.VISIBLE);
		Drawable searchIcon = getResources().getDrawable(R.drawable.search_small);
		searchIcon.setColorFilter(LO.getLo("navigationColor"), PorterDuff.Mode.MULTIPLY);
		searchIcon.setBounds(0, 0, 30, 30);
		((ImageView)findViewById(R.id.searchbtn)).setImageDrawable(searchIcon);
		
		findViewById(R.id.showexhibitors).setVisibility(View.VISIBLE);
		Drawable speakerIcon = getResources().getDrawable(R.drawable.icon_speaker_small);
		speakerIcon.setColorFilter(LO.getLo("navigationColor"), PorterDuff.Mode.MULTIPLY);
		speakerIcon.setBounds(0, 0, 30, 30);
		((ImageView)findViewById(R.id.showexhibitors)).setImageDrawable(speakerIcon);
		
		findViewById(R.id.prevnext).setBackgroundColor(LO.getLo("separatorTextColor"));
		UI.setTextColor(R.id.group, LO.getLo("sessionHeaderTextColor"));
		UI.getColorOverlay(R.drawable.arrow_next_white, LO.getLo("sessionHeaderTextColor"));
		UI.getColorOverlay(R.drawable.arrow_prev_white, LO.getLo("sessionHeaderTextColor"));
		findViewById(R.id.prevnext).setBackgroundColor(LO.getLo("sessionHeaderColor"));
		
		// The same watcher is detached again in onDestroy.
		filterText = (EditText)findViewById(R.id.search_box);
		filterText.addTextChangedListener(filterTextWatcher);
	}

	@Override
	public void onResume() {
		//re-tint the speaker icon when coming back to this screen
		Drawable speakerIcon = getResources().getDrawable(R.drawable.icon_speaker_small);
		speakerIcon.setColorFilter(LO.getLo("navigationColor"), PorterDuff.Mode.MULTIPLY);
		speakerIcon.setBounds(0, 0, 30, 30);
		((ImageView)findViewById(R.id.showexhibitors)).setImageDrawable(speakerIcon);
    	super.onResume();
    	// The logged path embeds the analytics value, e.g. an analytics of "42" gives
    	// "/App/321342/sessions/list".
    	TCAnalytics.log(this, "/App/3213"+analytics+"/sessions/list", "1");
	}
	
	//opens the speaker list
	public void switchexhisessions(View v){
		// Passes the same event id on, and the analytics extra only when this screen received one.
		Intent intent = new Intent(SessionsPerSessionGroup.this, SpeakerList.class);		
		intent.putExtra("title", this.getString(R.string.speakers));
		intent.putExtra("eventid", getIntent().getStringExtra("eventid"));
		if (getIntent().hasExtra("analytics")) {
			intent.putExtra("analytics", analytics);
		}
		startActivity(intent);
	}
	
	private void showSessions(){
		try {
			// Without a "tag" extra all groups of the event are loaded; with one, only groups that
			// have a matching row in tags. Single quotes are doubled so the values stay inside the
			// SQL string literals.
			String tag = "";
			Bundle b = getIntent().getExtras(); 
			if (b != null && b.containsKey("tag"))
				tag = b.getString("tag");

			if (tag.equals(""))
				groups = DB.getListFromDb("sessiongroups", "eventid", getIntent().getStringExtra("eventid"), "order_value +0 DESC");
			else
				groups = DB.getQueryFromDb("SELECT sessiongroups.* FROM sessiongroups JOIN tags ON sessiongroups.id == tags.sessiongroupid WHERE tags.tag == '"+tag.replace("'", "''")+"' AND sessiongroups.eventid == '"+String.valueOf(getIntent().getStringExtra("eventid")).replace("'", "''") + "' ORDER BY order_value +0 DESC");

			// temp collects the raw rows of the selected group, while sessions collects the rows
			// handed to the adapter.
			List<Object> temp = new ArrayList<Object>();
			sessions = new ArrayList<Object>();
			
			// Any premium session of the event adds the extra group. Its name comes from the first
			// premium row's title, and it has no "id".
			List<TCObject> premiums = DB.getQueryFromDb("SELECT * FROM premium INNER JOIN sessions ON premium.tableId == sessions.id WHERE tablename == 'session' AND sessions.eventid == ?", getIntent().getStringExtra("eventid"));
			// From here on index 0 refers to the premium group, so every database group moves up
			// by one position.
			if (premiums.size() > 0) {
				TCObject prem = new TCObject();
				prem.vars.put("name", premiums.get(0).get("title"));
				groups.add(0, prem);
				// The premium rows are shown only while the premium group is selected.
				if (selectedGroup == 0)
					temp.addAll(premiums);
				
				for (Object pr : temp) {
					if (pr instanceof TCObject) {
						((TCObject)pr).vars.put("ispremium", "0");
						sessions.add(pr);
					}
				}
			}

			// temp is still empty when there are no premiums or another group is selected; the
			// selected group's sessions are then loaded by its id, ordered by date, start time and
			// end time.
			if (temp.size() == 0)
				temp.addAll(DB.getListFromDb("sessions", "sessiongroupid", groups.get(selectedGroup).get("id"), "date, starttime, endtime"));

			// At either end of groups the matching arrow becomes invisible, so the buttons cannot
			// step selectedGroup outside the list.
			if (selectedGroup == 0)
				findViewById(R.id.prev).setVisibility(View.INVISIBLE);
			else
				UI.show(R.id.prev);
			if (selectedGroup == groups.size() - 1)
				findViewById(R.id.next).setVisibility(View.INVISIBLE);
			else
				UI.show(R.id.next);

			// With a single group both arrows are hidden rather than left invisible.
			if (groups.size() == 1) {
				UI.hide(R.id.prev);
				UI.hide(R.id.next);
			}

			UI.setText(R.id.group, groups.get(selectedGroup).get("name"), false);

			list = temp;

			// Skipped when the premium group has already filled sessions. Otherwise each session
			// is replaced by its joined premium row when one exists, so the premium data is what
			// gets shown.
			if (selectedGroup != 0 || sessions.size() <= 0)
				
				for (Object sessionobj : temp) {
					TCObject session = (TCObject)sessionobj;
					// got a session
					List<TCObject> premium = DB.getQueryFromDb("SELECT * FROM premium INNER JOIN sessions ON premium.tableId == sessions.id WHERE tablename == 'session' AND sessions.id == '" + session.get("id") + "' ORDER BY starttime, endtime");
					if (premium.size() > 0)
						sessions.add(premium.get(0));
					else
						sessions.add(session);
				}
			setListAdapter(new SessionAdapter(sessions, getListView(), R.drawable.icon));

			// Reapplies the current search text to the new group, so the filter carries over while
			// paging with the box open.
			if (searchVisi)
				filterTextWatcher.onTextChanged(filterText.getText().toString(), 0, 0, 0);

		} catch (Exception e) {
			// Any failure, for example groups.get on an empty groups list, leaves the previous
			// adapter in place and only prints the stack trace.
			e.printStackTrace();
		}
	}
	
	public void next(View v) {
		selectedGroup++;
		showSessions();
	}

	public void prev(View v) {
		selectedGroup--;
		showSessions();
	}
	
	/**
	 * Toggles the search box: it slides 100 pixels down into place or back up over 200 ms, and
	 * setFillAfter keeps the end position. Hiding leaves the typed text as it is.
	 */
	public void search(View v) {
		TextView tv = (TextView)findViewById(R.id.search_box);
		if (searchVisi) {
			TranslateAnimation slide = new TranslateAnimation(0, 0, 0, -100);
			slide.setDuration(200);
			slide.setFillAfter(true);

			tv.startAnimation(slide);
			tv.setVisibility(View.GONE);
			searchVisi = false;
		} else {
			TranslateAnimation slide = new TranslateAnimation(0, 0, -100, 0);
			slide.setDuration(200);
			slide.setFillAfter(true);

			tv.startAnimation(slide);
			tv.setVisibility(View.VISIBLE);
			searchVisi = true;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Only session rows with a name open the detail screen; description-only rows and
		// separator rows ignore taps.
		Object o =  l.getAdapter().getItem(position);
		if (o.getClass() == TCObject.class) {
			TCObject to = (TCObject)o;
			if (to.get("name") != null) {
				Intent intent = new Intent(SessionsPerSessionGroup.this, SessionDetail.class);
				Bundle b = new Bundle();
				if (getIntent().hasExtra("analytics")) {
					b.putString("analytics", analytics);
				}
				b.putString("id", to.get("id"));
				b.putString("title", getResources().getString(R.string.detail));
				intent.putExtras(b);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		filterText.removeTextChangedListener(filterTextWatcher);
	}

	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence text, int start, int before,
				int count) {
			// Keeps the sessions rows whose name contains the typed text, ignoring case, so "key"
			// matches "Keynote". An empty text keeps every named row, and rows without a name are
			// dropped.
			if (text != null && sessions != null) {
				list = new ArrayList<Object>();
				for (int i = 0; i < sessions.size(); i++) {
					Object o = sessions.get(i);
					if (o.getClass() == TCObject.class) {
						TCObject s = (TCObject) sessions.get(i);
						if (s.vars.containsKey("name")) {
							if (s.get("name").toLowerCase().contains(text.toString().toLowerCase())) {
								list.add(s);
							}
						}
					}
				}
				if (list == null)
					for (Object o : sessions) {
						if (o.getClass() == TCObject.class) {
							TCObject to = (TCObject) o;
							list.add(to);
						}
					}

				// Rebinding also builds a new section index from the filtered rows.
				setListAdapter(new SessionAdapter(list, getListView(), R.drawable.icon));
			}
		}
	};
	
	/**
	 * Renders TCObject rows as session cells and String rows as separators, and indexes the list
	 * by the first character of each name.
	 */
	public static class SessionAdapter extends ArrayAdapter<Object> implements
			SectionIndexer {
		/**
		 * Maps a first character to the lowest position whose name starts with it.
		 */
		private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
		private LayoutInflater mInflater;
		private String[] sections;

		public SessionAdapter(List<Object> list, ListView listView,
				int defaultResource) {
			super(App.act, 0, list);
			mInflater = LayoutInflater.from(App.act);
			
			// Walking from the end lets earlier positions overwrite later ones: with "Alpha" at 0
			// and "Apple" at 3, A is stored as 3 first and then as 0.
			for (int i = list.size() - 1; i >= 0; i--) {
				Object o = list.get(i);
				if (o.getClass() == TCObject.class){
					String element = ((TCObject)o).get("name");
					if (element != null && !element.equals(""))
					alphaIndexer.put(element.substring(0, 1), i);
				}
			}

			Set<String> keys = alphaIndexer.keySet();

			ArrayList<String> keyList = new ArrayList<String>();
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				String key = it.next();
				keyList.add(key);
			}

			// Sections are the distinct first characters in sorted order, so section i resolves
			// through alphaIndexer to the first row for sections[i].
			Collections.sort(keyList);

			sections = new String[keyList.size()];
			keyList.toArray(sections);

			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;

			Object o = getItem(position);
			if (o.getClass() == TCObject.class) {
				Holder holder;
				TCObject tlo = (TCObject) getItem(position);

				// A new cell is inflated and tinted on each call.
				view = mInflater.inflate(R.layout.cell_session, null);

				holder = new Holder();

				holder.text = (TextView) view.findViewById(R.id.text);
				holder.sub1 = (TextView) view.findViewById(R.id.sub1);
				holder.sub2 = (TextView) view.findViewById(R.id.sub2);
				holder.t1 = (TextView) view.findViewById(R.id.t1);
				holder.t2 = (TextView) view.findViewById(R.id.t2);

				Drawable tinted = App.act.getResources().getDrawable(R.drawable.sessiontijdcel);
				tinted.setColorFilter(LO.getLo("sessionDateCellColor"), PorterDuff.Mode.MULTIPLY);
				view.findViewById(R.id.sessiontijdcel).setBackgroundDrawable(tinted);

				tinted = App.act.getResources().getDrawable(R.drawable.seperator_agendacell);
				tinted.setColorFilter(LO.getLo("sessionDateCellTextColor"), PorterDuff.Mode.MULTIPLY);
				((ImageView)view.findViewById(R.id.seperator_agendacell)).setImageDrawable(tinted);

				UI.setFont(holder.text);
				UI.setFont(holder.sub1);
				UI.setFont(holder.sub2);
				UI.setFont(holder.t1);
				UI.setFont(holder.t2);

				try{
					String extraline = tlo.get("extraline");
					// Rows whose ispremium is "1" get the premium text and background colors; a
					// missing value is read as "0".
					if (tlo.get("ispremium", "0").equals("1")) {
						holder.text.setTextColor(LO.getLo("premiumCellTextColor"));
						holder.sub1.setTextColor(LO.getLo("premiumCellTextColor"));
						holder.sub2.setTextColor(LO.getLo("premiumCellTextColor"));
						view.setBackgroundColor(LO.getLo("premiumCellBgColor"));
					}

					if (extraline != null) {
						holder.sub2.setVisibility(View.VISIBLE);
						holder.sub2.setText(extraline);
					}

					// A row without a name shows only its description, with the arrow and the time
					// cell hidden.
					if (tlo.get("name") == null) {
						holder.text.setVisibility(View.GONE);
						holder.sub1.setText(tlo.get("description"));
						view.findViewById(R.id.arrow).setVisibility(View.GONE);
						view.findViewById(R.id.sessiontijdcel).setVisibility(View.GONE);
					} else {
						holder.text.setText(Converter.unicodeToString(tlo.get("name")));
						
						// Speaker names are joined with ", " after every name but the last, so "A"
						// and "B" give "A, B". With no speakers, the title is padded down and the
						// subtitle line is hidden.
						List<TCObject> speakers = DB.getQueryFromDb("SELECT name FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid WHERE speaker_session.sessionid == '" + tlo.get("id") + "';");
						if (speakers.size() > 0) {
							String sub1 = "";
							for (TCObject speaker : speakers) {
								sub1 += speaker.get("name");
								if (!speaker.equals(speakers.get(speakers.size() - 1)))
									sub1 += ", ";
							}
							holder.sub1.setText(sub1);
						} else {
							holder.text.setPadding(0, 6, 0, 0);
							holder.sub1.setVisibility(View.GONE);
						}
						
						// Equal start and end times, including both missing, hide the end time
						// while keeping its space.
						if (tlo.get("starttime", "").equals(tlo.get("endtime", "")))
							holder.t2.setVisibility(View.INVISIBLE);

						// Times have "h" replaced by ":", so "09h30" shows as "09:30".
						holder.t1.setText(tlo.get("starttime").replace("h", ":"));
						holder.t1.setTextColor(LO.getLo("sessionDateCellTextColor"));
						holder.t2.setText(tlo.get("endtime").replace("h", ":"));
						holder.t2.setTextColor(LO.getLo("sessionDateCellTextColor"));
					}
				} catch (Exception e) {
					// Errors while filling a cell are only logged, and the partly filled view is
					// still returned.
					Log.d("MelvoVio", "CRASH class: "
							+ (view.getTag() == null ? null : view.getTag().getClass()));
				}
			} else if (o.getClass() == String.class) {
				// String items become separator rows, with their TextView kept as the view tag.
				view = mInflater.inflate(R.layout.separator, null);
				TextView tv = (TextView) view.findViewById(R.id.text);
				view.setTag(tv);
				tv.setText((String) o);
			} else {
				Log.d("MelvoVio", "Unknown type in TCListObjectAdapter");
				// Any other item type gets an empty View, so the list still receives a row.
				view = new View(App.act);
			}
			return view;
		}

		public int getPositionForSection(int section) {
			String letter = sections[section];

			// section must be a valid index into sections.
			return alphaIndexer.get(letter);
		}

		public int getSectionForPosition(int position) {
			Log.v("getSectionForPosition", "called");
			return 0;
		}

		public Object[] getSections() {
			return sections;
		}

		private static class Holder {
			TextView text;
			TextView sub1;
			TextView sub2;
			
			TextView t1;
			TextView t2;
		}
	
	}
}
