/*
 * Shows the sessions of one event for one location at a time, with previous and next buttons, a
 * name search, and links to the speaker list and to session detail. onCreate loads the distinct
 * locations for the "eventid" extra. showSessions then builds sessions for
 * locations[selectedlocation], with a group-name String placed before each run of TCObject rows,
 * and keeps that list in allSessions. next and prev move selectedlocation and rebuild the list.
 * The text watcher builds a filtered sessions list from allSessions and installs a new adapter.
 * onListItemClick indexes sessions, so it reads the list behind the current adapter.
 */
package com.melvovio.app.modules;

import android.content.Intent;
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

public class SessionsPerLocation extends TCListActivity {

    List<TCObject> locations;
    List<Object> sessions;
    // unfiltered sessions of the current location, source for the search filter
    List<Object> allSessions;

    /**
     * Tracks whether search_box is slid into view; search flips it.
     */
    private boolean searchVisi = false;
    /**
     * This index into locations stays in range only because showSessions hides prev on the first
     * location and next on the last.
     */
    private int selectedlocation = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.sessionoverview);
        super.onCreate(savedInstanceState);

        // When the extra is present, analytics holds the path segment used in the log call and
        // forwarded to the screens this one starts.
        if (getIntent().hasExtra("analytics"))  analytics = getIntent().getStringExtra("analytics");

        // quotes are doubled so the id cannot break out of the SQL literal
        String eventId = String.valueOf(getIntent().getStringExtra("eventid")).replace("'", "''");
        // DISTINCT gives one row per location value. With no rows, locations.get in showSessions
        // throws, and its catch leaves the list without an adapter.
        locations = DB.getQueryFromDb("SELECT DISTINCT location FROM sessions WHERE eventid == '" + eventId + "'");

        showSessions();

        ImageView searchbtn = (ImageView) findViewById(R.id.searchbtn);
        searchbtn.setImageDrawable(UI.getColorOverlay(R.drawable.search_small, LO.getLo("navigationColor")));

        UI.hide(R.id.search);

        findViewById(R.id.prevnext).setBackgroundColor(LO.getLo("sessionHeaderColor"));
        ((TextView) findViewById(R.id.group)).setTextColor(LO.getLo("sessionHeaderTextColor"));

        filterText = (EditText)findViewById(R.id.search_box);
        filterText.addTextChangedListener(filterTextWatcher);

        UI.getColorOverlay(R.drawable.arrow_next_white, LO.getLo("sessionHeaderTextColor"));
        UI.getColorOverlay(R.drawable.arrow_prev_white, LO.getLo("sessionHeaderTextColor"));

        // The speaker button is shown only when the intent has no viewtype extra and the speakers
        // table has rows.
        if(!getIntent().hasExtra("viewtype")){
            if (DB.getSize("speakers") > 0) {
                ImageView speaker = (ImageView)findViewById(R.id.toLeftOfSearch);
                Drawable drawable = UI.getColorOverlay(R.drawable.icon_speaker, LO.getLo("navigationColor"));
                speaker.setImageDrawable(drawable);
                UI.show(R.id.toLeftOfSearch);
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // The analytics segment is inserted into the logged screen path, so without the extra the
        // path carries whatever analytics already held.
        TCAnalytics.log(this, "/App/3213" + analytics + "/sessions/list", "1");
    }

    /**
     * Opens SpeakerList for the same event, and passes analytics on only when this screen received
     * it.
     */
    public void showlist(View v){
        Intent intent = new Intent(SessionsPerLocation.this, SpeakerList.class);
        if (getIntent().hasExtra("analytics")) intent.putExtra("analytics", analytics);
        intent.putExtra("title", getString(R.string.speakers));
        intent.putExtra("eventid", getIntent().getStringExtra("eventid"));
        startActivity(intent);
    }

    private void showSessions() {
        try {
            // INVISIBLE keeps the button's space in the header. With a single location, both prev
            // and next are hidden.
            if (selectedlocation == 0) findViewById(R.id.prev).setVisibility(View.INVISIBLE);
            else UI.show(R.id.prev);

            if (selectedlocation == locations.size() - 1) findViewById(R.id.next).setVisibility(View.INVISIBLE);
            else UI.show(R.id.next);

            final String location = locations.get(selectedlocation).get("location", "");
            ((TextView) findViewById(R.id.group)).setText(location);

            sessions = new ArrayList<Object>();

            // The location is put inline with its quotes doubled, while the event id is bound as a
            // parameter. order_value +0 makes the descending sort numeric, and date and starttime
            // then order the sessions within it.
            List<TCObject> temp = DB.getQueryFromDb("SELECT sessions.*, sessiongroups.name AS groupname FROM sessions LEFT JOIN sessiongroups on sessiongroupid = sessiongroups.id WHERE sessions.location = '"+location.replace("'", "''")+"' AND sessions.eventid == ? ORDER BY sessions.order_value +0 DESC, sessions.date, sessions.starttime;", getIntent().getStringExtra("eventid"));

            // A header is added whenever the group name differs from the previous one, ignoring
            // case. Because prevgroup starts as "", a leading run of ungrouped sessions gets no
            // header. Non-adjacent runs each get a header: groups A, B, A give three headers.
            String prevgroup = "";
            for(final TCObject tco : temp) {
                if (!tco.get("groupname", "").equalsIgnoreCase(prevgroup)) {
                    prevgroup = tco.get("groupname", "");
                    sessions.add(prevgroup);
                }
                sessions.add(tco);
            }
            // allSessions refers to the same list object. The filter assigns a new list to
            // sessions, so allSessions keeps the unfiltered rows.
            allSessions = sessions;

            setListAdapter(new SessionAdapter(sessions, getListView(), 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * There is no bounds check here; the call depends on next being hidden on the last location.
     */
    public void next(View v) {
        selectedlocation++;
        showSessions();
    }

    public void prev(View v) {
        selectedlocation--;
        showSessions();
    }

    /**
     * Each call slides search_box 100 pixels over 200 ms, upward as it hides and downward as it
     * shows. setFillAfter keeps the animation's end position.
     */
    public void search(View v) {
        TextView tv = (TextView) findViewById(R.id.search_box);
        if (searchVisi) {
            // goUp

            TranslateAnimation slide = new TranslateAnimation(0, 0, 0, -100);
            slide.setDuration(200);
            slide.setFillAfter(true);
            tv.startAnimation(slide);

            tv.setVisibility(View.GONE);

            searchVisi = false;
        } else {
            // goDown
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
        // The position can land on a group-name String, which the class check skips.
        Object o = sessions.get(position);

        if (o.getClass() == TCObject.class) {
            final TCObject to = (TCObject) o;
            if (to.get("name") != null) {
                Intent intent = new Intent(this, SessionDetail.class);
                Bundle b = new Bundle();
                if (getIntent().hasExtra("analytics")) b.putString("analytics", analytics);
                b.putString("id", to.get("id"));
                b.putString("title", getResources().getString(R.string.detail));
                intent.putExtras(b);
                startActivity(intent);
            }
        }
    }

    // Custom adapter for session cells
    public static class SessionAdapter extends ArrayAdapter<Object> implements SectionIndexer {

        private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
        private String[] sections;
        private LayoutInflater mInflater;

        public SessionAdapter(List<Object> list, ListView listView, int defaultResource) {
            super(App.act, 0, list);

            mInflater = LayoutInflater.from(App.act);

            // This builds the same lowest-position-per-first-letter index as the speaker adapter,
            // with separator Strings ignored.
            for (int i = list.size() - 1; i >= 0; i--) {
                Object o = list.get(i);

                if (o.getClass() == TCObject.class) {
                    String element = ((TCObject) o).get("name");

                    if (element != null && !element.equals(""))
                        alphaIndexer.put(element.substring(0, 1), i);
                }
            }

            Set<String> sectionLetters = alphaIndexer.keySet();
            ArrayList<String> sectionList = new ArrayList<String>();
            for (Iterator<String> it = sectionLetters.iterator(); it.hasNext(); ) {
                String o = it.next();
                sectionList.add(o);
            }

            Collections.sort(sectionList);

            sections = new String[sectionList.size()];
            sectionList.toArray(sections);
        }

        private static class Holder {
            TextView text;
            TextView sub1;
            TextView t1;
            TextView t2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            Object o = getItem(position);

            if (o.getClass() == TCObject.class) {
                final TCObject tlo = (TCObject) getItem(position);

                view = mInflater.inflate(R.layout.cell_session, null);

                Holder holder = new Holder();
                holder.text = (TextView) view.findViewById(R.id.text);
                holder.sub1 = (TextView) view.findViewById(R.id.sub1);
                holder.t1 = (TextView) view.findViewById(R.id.t1);
                holder.t2 = (TextView) view.findViewById(R.id.t2);

                // Both overlays are built anew for every row from the LO.getLo colour values.
                view.findViewById(R.id.sessiontijdcel).setBackgroundDrawable(UI.getColorOverlay(R.drawable.sessiontijdcel, LO.getLo("sessionDateCellColor")));
                ((ImageView)view.findViewById(R.id.seperator_agendacell)).setImageDrawable(UI.getColorOverlay(R.drawable.seperator_agendacell, LO.getLo("sessionDateCellTextColor")));

                try {
                    if (tlo.get("name") == null) {
                        holder.text.setVisibility(View.GONE);
                        holder.sub1.setText(tlo.get("description"));

                        view.findViewById(R.id.arrow).setVisibility(View.GONE);
                        view.findViewById(R.id.sessiontijdcel).setVisibility(View.GONE);
                    } else {
                        holder.text.setText(Converter.unicodeToString(tlo.get("name")));
                        // Named rows here never show the sub1 line.
                        holder.sub1.setVisibility(View.GONE);

                        // Equal start and end times mark a point-in-time entry, and missing times
                        // count as equal because both default to "". Such a row swaps its
                        // separator image for l_info and leaves t1 and t2 unset.
                        if(tlo.get("starttime", "").equals(tlo.get("endtime", ""))){
                            ((ImageView) view.findViewById(R.id.seperator_agendacell)).setImageResource(R.drawable.l_info);
                        } else {
                            holder.t1.setText(tlo.get("starttime").replace("h", ":"));
                            holder.t1.setTextColor(LO.getLo("sessionDateCellTextColor"));
                            holder.t2.setText(tlo.get("endtime").replace("h", ":"));
                            holder.t2.setTextColor(LO.getLo("sessionDateCellTextColor"));
                        }
                    }
                } catch (Exception e) {
                    Log.d("MelvoVio", "CRASH class: " + (view.getTag() == null ? null : view.getTag().getClass()));
                }
            } else if (o.getClass() == String.class) {
                view = mInflater.inflate(R.layout.separator, null);

                TextView tv = (TextView)view.findViewById(R.id.text);
                // Group headers take their colours from the seperatorBackgroundColor and
                // separatorTextColor values.
                tv.setBackgroundColor(LO.getLo("seperatorBackgroundColor"));
                tv.setTextColor(LO.getLo("separatorTextColor"));
                view.setTag(tv);
                tv.setText((String) o);

            } else {
                Log.d("MelvoVio", "Unknown type in TCListObjectAdapter");
                view = new View(App.act);
            }

            return view;
        }

        @Override
        public int getPositionForSection(int section) {
            String letter = sections[section];
            return alphaIndexer.get(letter);
        }

        @Override
        public int getSectionForPosition(int position) {
            Log.v("getSectionForPosition", "called");
            return 0;
        }

        @Override
        public Object[] getSections() {
            return sections;
        }
    }


    /**
     * Only onTextChanged acts, on every keystroke.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Only named TCObject rows whose name contains the typed text, ignoring case, are
            // kept. Group headers are always dropped. For example, typing "key" keeps "Keynote"
            // but loses its header. Empty text keeps every named row.
            if (s != null) {
                if (sessions != null) {
                    // The filter starts from allSessions, so each keystroke filters the full
                    // location list rather than the previous result.
                    List<Object> source = allSessions != null ? allSessions : sessions;
                    sessions = new ArrayList<Object>();
                    for (int i = 0; i < source.size(); i++) {
                        Object o = source.get(i);
                        if (o.getClass() == TCObject.class) {
                            TCObject s2 = (TCObject) source.get(i);
                            // Rows without a name key, such as description-only rows, never pass
                            // the filter.
                            if (s2.vars.containsKey("name")) {
                                String name = s2.get("name");
                                if (name.toLowerCase().contains(s.toString().toLowerCase())) {
                                    sessions.add(s2);
                                }
                            }
                        }
                    }

                    if (sessions == null) {
                        for(Object o : sessions){
                            if (o.getClass() == TCObject.class) {
                                TCObject to = (TCObject)o;
                                sessions.add(to);
                            }
                        }
                    }

                    // The new adapter rebuilds the letter index from the filtered rows.
                    setListAdapter(new SessionAdapter(sessions, getListView(), R.drawable.icon));
                }
            }
        }
    };

    /**
     * Set in onCreate, so onDestroy can detach filterTextWatcher from it.
     */
    private EditText filterText = null;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        filterText.removeTextChangedListener(filterTextWatcher);
    }
}
