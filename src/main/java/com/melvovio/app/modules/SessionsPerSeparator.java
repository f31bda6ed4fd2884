/*
 * Shows an event's sessions as one list in which String entries are section headings and TCObject
 * entries are session rows. setupList reads groups and sessions from the local database,
 * optionally narrowed to one speaker. It places premium sessions first, under a heading taken from
 * the first premium row's title, then adds each non-empty group under its name. The list field is
 * the unfiltered source that the search watcher filters into a new adapter on each keystroke.
 * Tapping a session opens its detail screen, and other buttons open the speaker list or a filter
 * screen whose result rebuilds the list.
 */
package com.melvovio.app.modules;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.TCListActivity;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.FilterActivity;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.List;

public class SessionsPerSeparator extends TCListActivity{
	
	/**
	 * Mixed list built by setupList, holding String headings and TCObject sessions in display
	 * order; the search filter reads it but never changes it.
	 */
	List<Object> list;
	/**
	 * Speaker id from the launching intent, or null for the whole event; it switches each query
	 * below between a speaker variant and an event variant.
	 */
	String speakerid;
	/**
	 * Selection last returned by the filter screen; it is sent back to that screen as the checked
	 * set so earlier choices stay selected.
	 */
	ArrayList<String> checkeditems = new ArrayList<String>();
	
	/**
	 * Wraps the value in single quotes and doubles inner quotes, so O'Neil becomes 'O''Neil';
	 * String.valueOf turns a null value into the text null before quoting.
	 */
	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.listview);
		super.onCreate(savedInstanceState);
		
		// The inherited analytics segment is replaced only when the intent carries one; it feeds
		// the log path in onResume and is forwarded to the detail and speaker screens.
		if(getIntent().hasExtra("analytics")) analytics = getIntent().getStringExtra("analytics");
		((ImageView)findViewById(R.id.searchbtn)).setImageDrawable( UI.getColorOverlay(R.drawable.search_small, LO.getLo("navigationColor")));
		UI.show(R.id.searchbtn);
		
		speakerid = getIntent().hasExtra("speakerid") ? getIntent().getStringExtra("speakerid") : null;
		
		//Filtering
		EditText filterText = (EditText) findViewById(R.id.search_box);
		// The watcher reads the list field, which setupList assigns right after this line.
		filterText.addTextChangedListener(filterTextWatcher);
		
		setupList();
	}
	
	public void setupList(){
		// Groups are ordered by numeric order_value, highest first (+0 makes SQLite compare
		// numbers), then by name ignoring case; this fixes the order of sections below.
		List<TCObject> groups = DB.getListFromDb("sessiongroups", "eventid", getIntent().getStringExtra("eventid"), "order_value +0 DESC, name COLLATE NOCASE"	);
		
		// A new list on each call, so a rebuild after filtering replaces the old rows instead of
		// appending to them.
		list = new ArrayList<Object>();
		
		String where = "";
		
		List<TCObject> premiumsessions;
		
		// With a speaker, premium sessions are those linked to that speaker in speaker_session;
		// otherwise they are those of the intent's event. Both sort by premium sortorder, highest
		// first, then by date and times.
		if(speakerid!=null){
			premiumsessions = DB.getQueryFromDb("SELECT * FROM premium INNER JOIN sessions ON premium.tableId == sessions.id " +
				"WHERE tablename == 'session' " +
				"AND sessions.id IN (SELECT sessionid FROM speaker_session WHERE speakerid == "+quote(speakerid)+") "+ where +
				" ORDER BY premium.sortorder +0 DESC, date ASC, starttime, endtime");
		}else{
			premiumsessions = DB.getQueryFromDb("SELECT * FROM premium INNER JOIN sessions ON premium.tableId == sessions.id " +
			"WHERE tablename == 'session' " +
			"AND sessions.eventid == "+quote(getIntent().getStringExtra("eventid"))+" "+ where +
			" ORDER BY premium.sortorder +0 DESC, date ASC, starttime, endtime");
		}
		
		
		//Add the premium sessions first
		if(premiumsessions.size() > 0){
			// The premium block's heading is the title column of its first row, so the block and
			// heading appear only when at least one premium session exists.
			list.add(premiumsessions.get(0).get("title"));
			list.addAll(premiumsessions);
		}
		
		for(TCObject group : groups)
		{
			List<TCObject> sessions;
			if(speakerid!=null){
				// Left join from speaker_session, but the condition on sessions.sessiongroupid
				// keeps only links whose session row exists in this group.
				sessions = DB.getQueryFromDb("SELECT * FROM speaker_session LEFT JOIN sessions ON sessions.id == speaker_session.sessionid WHERE sessions.sessiongroupid == "+quote(group.get("id"))+" AND " +
						"speaker_session.speakerid == "+quote(speakerid)+" "+ where +" " +
						"ORDER BY order_value +0 DESC, date ASC, starttime, endtime, name COLLATE NOCASE");
			}else{
				sessions = DB.getQueryFromDb("SELECT * FROM sessions WHERE sessiongroupid == "+quote(group.get("id"))+" "+ where +" " +
						"ORDER BY order_value +0 DESC, date ASC, starttime, endtime, name COLLATE NOCASE");
			}
			
			
			// Empty groups get no heading. A group without a name still adds its sessions, which
			// then sit under the previous heading.
			if(sessions.size()>0){
				if(group.has("name"))
					list.add(group.get("name"));
				// One premium lookup per session: a premium session is added as its joined premium
				// row, so the adapter can style it. Such a session can therefore appear both in
				// the premium block and in its group.
				for(TCObject session : sessions){
					//Is wether this session is premium or not
					List<TCObject> premium = DB.getQueryFromDb("SELECT * FROM premium INNER JOIN sessions ON premium.tableId == sessions.id " +
							"WHERE tablename == 'session' " +
							"AND sessions.id == "+quote(session.get("id"))+" ORDER BY date ASC, starttime, endtime, name COLLATE NOCASE");
					if(premium.size() > 0)
						list.add(premium.get(0));
					else
						list.add(session);
				}
			}
		}
		
		// An empty result swaps the list for the empty-state message; the empty adapter is still
		// set below.
		if(list.size()==0){
			UI.hide(android.R.id.list);
			UI.show(R.id.emptycontainer);
			UI.setText(R.id.empty, R.string.noitems);
		}
		
		
		SessionAdapter adapter = new SessionAdapter(list, R.drawable.icon);
		setListAdapter(adapter);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// The speaker shortcut appears only when no viewtype extra was given and the speakers
		// table has at least one row.
		if(!getIntent().hasExtra("viewtype") && DB.getSize("speakers")>0){
			((ImageView)findViewById(R.id.toLeftOfSearch)).setImageDrawable( UI.getColorOverlay(R.drawable.icon_speaker_small, LO.getLo("navigationColor")));
			UI.show(R.id.toLeftOfSearch);
		}
		
		// With analytics set to 42 the logged path is /App/APP_ID42/sessions/list.
		TCAnalytics.log(this, "/App/APP_ID" + analytics + "/sessions/list", "1");
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, int position,long id) {
		Object clicked =  listView.getAdapter().getItem(position); 
		
		// Only session rows open a detail screen; headings are Strings and are ignored. The check
		// compares exact classes.
		if(clicked.getClass()==TCObject.class){
			TCObject tco = (TCObject) clicked;
			Intent intent = new Intent(this, SessionDetail.class);
			Bundle b = new Bundle();
			if(getIntent().hasExtra("analytics")) b.putString("analytics", analytics);
			b.putString("id", tco.get("id"));
			b.putString("title", getResources().getString(R.string.detail));
			intent.putExtras(b);
			startActivity(intent);
		}
	}
	
	/**
	 * Toggles between the search box and the normal title bar. Closing clears the text, which
	 * fires the watcher with empty text and so restores the full list.
	 */
	public void search(View v) {
		EditText tv = (EditText)findViewById(R.id.search_box);
		View search = findViewById(R.id.search);
		if(search.getVisibility() == View.VISIBLE){
			tv.setText("");
			tv.clearFocus();
			search.setVisibility(View.GONE);
			UI.show(R.id.relsearch);
		} else {
			tv.requestFocus();
			search.setVisibility(View.VISIBLE);
			UI.hide(R.id.relsearch);
		}
		
		// The title bar background is the theme's navbar drawable when one exists, otherwise the
		// plain title colour.
		if (LO.getLoDrawable("navbar") != null) {
			findViewById(R.id.relsearch).setBackgroundDrawable(LO.getLoDrawable("navbar"));
		} else {
			findViewById(R.id.relsearch).setBackgroundColor(LO.getLo("titleBackgroundColor"));
		}
	}
	
	@Override
	public void onBackPressed() {
		View search = findViewById(R.id.search);
		if(search.getVisibility() == View.VISIBLE){
			// Back first closes an open search box, and only a later press leaves the screen; the
			// new View just fills the parameter, since search never reads it.
			search(new View(SessionsPerSeparator.this));
		} else {
			super.onBackPressed();
		}
	}
	
	private TextWatcher filterTextWatcher = new TextWatcher() {
		 public void onTextChanged(CharSequence s, int start, int before,
                 int count) {
			 
			 // Empty text shows the full unfiltered list again.
			 if(s.length() != 0){
				 List<Object> buffer = new ArrayList<Object>();
				 List<Object> newlist = new ArrayList<Object>();
					
				 // First pass keeps every heading, plus only the sessions whose name contains the
				 // typed text, ignoring case.
				 for (Object listitem : list)
				 {
					 if(listitem.getClass() != TCObject.class)
					 {
						 buffer.add(listitem);
						 continue;
					 }
					
					 String name = ((TCObject)listitem).get("name");
					
					 String sN = s.toString();
		
					 if(name.toLowerCase().contains(sN.toLowerCase()))
					 {
						 buffer.add(listitem);
					 }
				 }
				
				 //Drop separators that are not followed by any matching item.
				 int len = buffer.size();
				 // Second pass keeps a heading only when a session directly follows it. For
				 // example, [A, s1, B, C, s2] gives [A, s1, C, s2], and a heading in last place is
				 // always dropped.
				 for(int i = 0; i < len; i++)
				 {
					 Object item = buffer.get(i);
					 if(item.getClass()==TCObject.class)
						 newlist.add(item);
					 else
					 {
						 if(i+1<len)
						 {
							 Object nextitem = buffer.get(i+1);
							 if(nextitem.getClass()==TCObject.class)
								 newlist.add(item);
						 }
					 }
				 }
				
				 // A new adapter on each keystroke; list stays intact, so deleting characters
				 // widens the result again.
				 setListAdapter(new SessionAdapter(newlist, R.drawable.l_def_events));
				 
			} else {
				setListAdapter(new SessionAdapter(list, R.drawable.l_def_events));
			}
			 
			
         }

         public void beforeTextChanged(CharSequence s, int start, int count,
                 int after) { }

         public void afterTextChanged(Editable s) { }
     };
	
	public void showlist(View v){
		Intent intent = new Intent(this, SpeakerList.class);
		if(getIntent().hasExtra("analytics")) intent.putExtra("analytics", analytics);
		intent.putExtra("title", getString(R.string.speakers));
		intent.putExtra("eventid", getIntent().getStringExtra("eventid"));
		startActivity(intent);
	}
	
	/**
	 * Gathers distinct session dates, from all sessions or only the speaker's, plus the event's
	 * group names, then opens the filter screen for a result.
	 */
	public void thirdButtonClick(View v) {
		ArrayList<String> dates = new ArrayList<String>();
		List<TCObject> tcdates; 
		if(speakerid == null)
			tcdates = DB.getQueryFromDb("SELECT DISTINCT date FROM sessions ORDER BY date");
		else
			tcdates = DB.getQueryFromDb("SELECT DISTINCT sessions.date FROM speaker_session LEFT JOIN sessions ON sessions.id == speaker_session.sessionid " +
				"WHERE speaker_session.speakerid == "+quote(speakerid)+" ORDER BY date");
		for(TCObject object : tcdates) {
			dates.add(object.get("date"));
		}
		
		
		ArrayList<String> sessiongroups = new ArrayList<String>();
		
		// Group names follow the same numeric order_value order as setupList, but without the name
		// tiebreak.
		List<TCObject> groups = DB.getListFromDb("sessiongroups", "eventid",getIntent().getStringExtra("eventid"), "order_value +0 DESC"	);
		for(TCObject group: groups)
		{
			sessiongroups.add(group.get("name"));
		}
		
		
		ArrayList<String> locations = new ArrayList<String>();
		List<TCObject> locs; 
		if(speakerid == null)
			locs = DB.getQueryFromDb("SELECT DISTINCT location FROM sessions ORDER BY date");
		else
			locs = DB.getQueryFromDb("SELECT DISTINCT sessions.location FROM speaker_session LEFT JOIN sessions ON sessions.id == speaker_session.sessionid " +
				"WHERE speaker_session.speakerid == "+quote(speakerid)+" ORDER BY date");
		for(TCObject object : locs) {
			locations.add(object.get("location"));
		}
		
		Intent intent = new Intent(this, FilterActivity.class); 
		intent.putStringArrayListExtra("Dates", dates);
		intent.putStringArrayListExtra("Groups", sessiongroups);	
		intent.putStringArrayListExtra(FilterActivity.CHECKED, checkeditems);
		startActivityForResult(intent, FilterActivity.REQUEST_CODE);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only a confirmed result from the filter screen stores the new selection and rebuilds the
	    // list; cancelling keeps the previous selection.
	    if (requestCode == FilterActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
	    	checkeditems = data.getStringArrayListExtra(FilterActivity.RESULTS);
	    	setupList();
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Builds each row anew: a session cell for a TCObject, a heading cell for a String, and an
	 * empty View for anything else. convertView is never reused.
	 */
	public static class SessionAdapter extends ArrayAdapter<Object> {
		private LayoutInflater mInflater;

		public SessionAdapter(List<Object> list, int defaultResource) {
			// Context and inflater come from the activity held in App.act.
			super(App.act, 0, list);
			mInflater = LayoutInflater.from(App.act);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			Object o = getItem(position);
				
			if(o.getClass()==TCObject.class)
			{
				TCObject tlo = (TCObject) getItem(position);
				view = mInflater.inflate(R.layout.cell_session, null);
				
				Holder holder = new Holder();
				holder.text = (TextView) view.findViewById(R.id.text);
				holder.sub1 = (TextView) view.findViewById(R.id.sub1);
				holder.sub2 = (TextView) view.findViewById(R.id.sub2);
				holder.t1 = (TextView) view.findViewById(R.id.t1);
				holder.t2 = (TextView) view.findViewById(R.id.t2);
				
				
				View sessionTijdCell = view.findViewById(R.id.sessiontijdcel);
				Drawable bd = UI.getColorOverlay(R.drawable.sessiontijdcel, LO.getLo("sessionDateCellColor"));
				sessionTijdCell.setBackgroundDrawable(bd);
				
				ImageView imageView =(ImageView) view.findViewById(R.id.seperator_agendacell);
				imageView.setImageDrawable(UI.getColorOverlay(R.drawable.seperator_agendacell, LO.getLo("sessionDateCellTextColor")));
				
				try
				{
					holder.text.setTextColor(LO.getLo("textcolor"));
					view.setBackgroundColor(LO.getLo("backgroundColor"));
					String extraline = tlo.get("extraline");
					// A row is premium when its ispremium column is 1, with 0 assumed when the
					// column is absent; premium colours override those set just above.
					if(tlo.get("ispremium", "0").equals("1"))
					{
						holder.text.setTextColor(LO.getLo("premiumCellTextColor"));
						holder.sub1.setTextColor(LO.getLo("premiumCellTextColor"));
						holder.sub2.setTextColor(LO.getLo("premiumCellTextColor"));
						view.setBackgroundColor(LO.getLo("premiumCellBgColor"));
					}
					if(extraline != null)
					{
						holder.sub2.setVisibility(View.VISIBLE);
						holder.sub2.setText(extraline);
					}
					// The name is parsed as HTML, so markup in it is rendered rather than shown as
					// text.
					holder.text.setText(Html.fromHtml(tlo.get("name")));
					
					
					List<TCObject> speakers = DB.getQueryFromDb("SELECT name FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid WHERE speaker_session.sessionid == "+quote(tlo.get("id"))+";");
					
					if(speakers.size()>0){
						String sub1 = "";
						// Joins speaker names with a comma and a space, adding none after the last
						// one: Ann and Bo give "Ann, Bo".
						for(TCObject speaker : speakers){
							sub1 += speaker.get("name");
							if(!speaker.equals(speakers.get(speakers.size()-1)))
								sub1 += ", ";
						}
						holder.sub1.setText(sub1);
					} else {
						holder.sub1.setVisibility(View.GONE);
					}
					
					
					// Times stored with h as the separator are shown with a colon, so 9h30 becomes
					// 9:30.
					holder.t1.setText(tlo.get("starttime").replace("h", ":"));
					holder.t1.setTextColor(LO.getLo("sessionDateCellTextColor"));
					holder.t2.setText(tlo.get("endtime").replace("h", ":"));
					holder.t2.setTextColor(LO.getLo("sessionDateCellTextColor"));
					
					// Equal start and end times hide the end time but keep its space, so the cell
					// layout stays aligned.
					if(tlo.get("starttime").equals(tlo.get("endtime")))
						holder.t2.setVisibility(View.INVISIBLE);
				}
				catch(Exception e)
				{
					Log.d("MelvoVio", "CRASH class: "+ (view.getTag() == null ? null : view.getTag().getClass()));
				}
			}
			else if(o.getClass() == String.class)
			{
				// Heading rows use the separator layout and the theme's separator colours, with
				// the String itself as the text.
				view = mInflater.inflate(R.layout.separator, null);
				TextView tv = (TextView) view.findViewById(R.id.text);
				tv.setBackgroundColor(LO.getLo("seperatorBackgroundColor"));
				tv.setTextColor(LO.getLo("separatorTextColor"));
				
				view.setTag(tv);
				tv.setText((String)o);
			}
			else
			{
				Log.d("MelvoVio", "Unknown type in TCListObjectAdapter");
				view = new View(App.act);
			}
			return view;
		}
		
		/**
		 * Groups the session cell's five text views during a single getView call.
		 */
		private static class Holder {
			TextView text;
			TextView sub1;
			TextView sub2;
			TextView t1;
			TextView t2;
		}
	}
	
}
