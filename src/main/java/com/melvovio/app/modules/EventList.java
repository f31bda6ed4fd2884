/*
 * Builds a list of events from the local database for app 3213, split into today's, permanent,
 * upcoming and past sections, each led by a header string. The list is narrowed by parent event or
 * app and by an optional tag passed in the intent. showEvents runs once from onCreate and fills
 * listitems, the full list that the search watcher filters from and restores to. Tapping an event
 * stores its id in eventid, then LoadDataTask fetches that event into the database off the main
 * thread. When it finishes, startNextActivity opens either a launcher screen or the event's single
 * launcher, but only if the loading dialog is still showing.
 */
package com.melvovio.app.modules;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvovio.app.TCLauncherListV2;
import com.melvovio.app.TCLauncherV2;
import com.melvovio.app.TCListActivity;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.views.SearchBar;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EventList extends TCListActivity {

    Activity act;
    private boolean searchVisi = false;
    private Drawable defaultIcon;
    /**
     * Starts as the intent's eventid and is then overwritten with the tapped event's id.
     * LoadDataTask and startNextActivity both read it, so it must be set before the task starts.
     */
    String eventid;
    List<Object> listitems;
    /**
     * Each holds the index in listitems of a section's header string, for the jump methods. A
     * section with no events leaves its value at 0, so jumping to it scrolls to the top.
     */
    int posnow = 0;
    int posperm = 0;
    int posfutur = 0;
    int pospast = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DB.getObject("app", "id", "3213");

        setContentView(R.layout.listview);
        super.onCreate(savedInstanceState);
        act = this;

        /* TC analytics */
        if (getIntent().hasExtra("analytics"))
            analytics = getIntent().getStringExtra("analytics");

        eventid = getIntent().getStringExtra("eventid");
        // Tints the search icon with the layout's navigation colour.
        Drawable search = getResources().getDrawable(R.drawable.search_small);
        search.setColorFilter(LO.getLo("navigationColor"), PorterDuff.Mode.MULTIPLY);
        ((ImageView) findViewById(R.id.searchbtn)).setImageDrawable(search);

        EditText filterText = (EditText) findViewById(R.id.search_box);
        filterText.addTextChangedListener(filterTextWatcher);
        // Shows the soft keyboard when the search box gains focus and hides it when focus leaves,
        // so clearing focus in search() also closes the keyboard.
        filterText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });


        showEvents();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs this screen under a path extended with the analytics extra passed in by the caller.
        TCAnalytics.log(this, "/App/3213" + analytics
                + "/events/list", "1");
    }

    @SuppressWarnings("unchecked")
    private void showEvents() {
        listitems = new ArrayList<Object>();
        // Builds today's date as yyyy-MM-dd. Date.getYear counts from 1900 and getMonth from 0, so
        // month index 2 becomes "03" and day 5 becomes "05". The zero padding keeps the string
        // comparisons in the queries below in date order.
        Date d = new Date();
        String dnow = (1900 + d.getYear()) + "-";
        if ((d.getMonth() + 1) < 10) {
            dnow += "0";
        }
        dnow += (d.getMonth() + 1) + "-";
        if (d.getDate() < 10) {
            dnow += "0";
        }
        dnow += d.getDate();


        String where = "";
        // Filter per event
        if (getIntent().hasExtra("eventid")) {
            String parentid = getIntent().getStringExtra("eventid");
            where = " AND events.parentid == "
                    + (parentid == null ? "NULL" : DatabaseUtils.sqlEscapeString(parentid));
        }

        if (where.equals("")) {// if there is no event id child (subevents)
            // show only events in this app
            where = " AND events.appid == 3213";
        }

        // A tag chosen in EventTagsList (or a launcher's tag) keeps only the events carrying it;
        // "all" keeps every event.
        String tag = getIntent().getStringExtra("tag");
        // A single placeholder value is bound only when a tag filter is added; the empty array
        // leaves queries without placeholders.
        String[] args = new String[0];
        if (tag != null && !tag.equals("all")) {
            where += " AND events.id IN (SELECT eventid FROM tags WHERE tag == ? COLLATE NOCASE)";
            args = new String[]{tag};
        }

        // Events whose range includes today, with both ends inclusive, permanent ones (datefrom
        // 1970-01-01) left to their own section. "+0" makes order_value sort as a number rather
        // than as text.
        List<TCObject> now = DB.getQueryFromDb("select * from events where datefrom <= '" + dnow + "' AND dateto >= '" + dnow + "' AND datefrom != '1970-01-01'" + where + " ORDER BY order_value +0 DESC, datefrom ASC, dateto ASC", args);

        // Upcoming events need no exclusion of permanent ones, because a datefrom of 1970-01-01 is
        // never later than today.
        List<TCObject> futur = DB.getQueryFromDb("select * from events where datefrom > '" + dnow + "'" + where + " ORDER BY order_value +0 DESC, datefrom ASC", args);

        // Past events are ordered newest first within the same order_value, by start and then end
        // date.
        List<TCObject> past = DB.getQueryFromDb("select * from events where dateto < '" + dnow + "' AND datefrom != '1970-01-01'" + where + " ORDER BY order_value +0 DESC, datefrom DESC, dateto DESC", args);

        // Permanent events are ordered only by order_value.
        List<TCObject> ongoing = DB.getQueryFromDb("select * from events where datefrom == '1970-01-01'" + where + " ORDER BY order_value +0 DESC", args);

        // Sections are appended in the order now, permanent, upcoming, past, which differs from
        // the query order. Each header string goes in before its events, so the stored position is
        // the header's index.
        if (now.size() > 0) {
            listitems.add(getString(R.string.eventsnow));
            posnow = listitems.size() - 1;
            for (TCObject tco : now) {
                // Each row keeps the event id for the tap handler and shows the date range as its
                // subtitle. An empty eventlogo falls back to the default event icon.
                listitems.add(new TCListObject(
                        tco.get("id"),
                        tco.get("name"),
                        Converter.datesToString(tco.get("datefrom"), tco.get("dateto")), "", "", tco.get("eventlogo", ""), R.drawable.l_def_events));
            }
        }

        if (ongoing.size() > 0) {
            listitems.add(getString(R.string.permanentevents));
            posperm = listitems.size() - 1;
            for (TCObject tco : ongoing) {
                // Permanent events show a fixed "permanent" label instead of a date range.
                listitems.add(new TCListObject(
                        tco.get("id"),
                        tco.get("name"), getString(R.string.permanent), "", "", tco.get("eventlogo", ""), R.drawable.l_def_events));
            }
        }

        if (futur.size() > 0) {
            listitems.add(getString(R.string.futurevents));
            posfutur = listitems.size() - 1;
            for (TCObject tco : futur) {
                listitems.add(new TCListObject(
                        tco.get("id"),
                        tco.get("name"),
                        Converter.datesToString(tco.get("datefrom"), tco.get("dateto")), "", "", tco.get("eventlogo", ""), R.drawable.l_def_events));
            }
        }

        boolean showpast = true;

        // A displaytype extra containing "-past" hides the past section, although the past rows
        // are still queried.
        if (getIntent().hasExtra("displaytype")) {
            if (getIntent().getStringExtra("displaytype").contains("-past")) {
                showpast = false;
            }
        }

        if (showpast && past.size() > 0) {
            listitems.add(getString(R.string.pastevents));
            pospast = listitems.size() - 1;
            for (TCObject tco : past) {
                listitems.add(new TCListObject(
                        tco.get("id"),
                        tco.get("name"),
                        Converter.datesToString(tco.get("datefrom"), tco.get("dateto")), "", "", tco.get("eventlogo", ""), R.drawable.l_def_events));
            }
        }


        defaultIcon = getResources().getDrawable(R.drawable.l_def_events);
        defaultIcon.setColorFilter(LO.getLo("actionImageOverlayColor"),
                PorterDuff.Mode.MULTIPLY);
        // The search bar is added as a list header before the adapter is set, which older ListView
        // versions require.
        getListView().addHeaderView(new SearchBar(this));
        setListAdapter(new TCListObject.TCListObjectAdapter(listitems, R.drawable.l_def_events, false));

    }

    /**
     * Scrolls to the header index that showEvents stored for today's section; permanent and futur
     * do the same for their sections.
     */
    public void now(View v) {
        getListView().setSelection(posnow);
    }

    public void permanent(View v) {
        getListView().setSelection(posperm);
    }

    public void futur(View v) {
        getListView().setSelection(posfutur);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Object o = l.getAdapter().getItem(position);
        // Header rows are Strings and the search bar row has no item; both do nothing on tap.
        if (o != null && o.getClass() == TCListObject.class) {
            TCListObject tlo = (TCListObject) o;
            eventid = tlo.getId();

            // Loading runs as an AsyncTask, so the network request and image downloads stay off
            // the main thread.
            new LoadDataTask().execute();
        }
    }

    public class LoadDataTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog = new ProgressDialog(App.act);

        @Override
        protected void onPreExecute() {
            // The arguments are context, title (the app row's name), message, indeterminate false
            // and cancelable true, so the user can dismiss the dialog with back while loading.
            dialog = ProgressDialog.show(act, DB.getObject("app", "id", "3213").get("name"), getString(R.string.loading), false, true);
        }

        @Override
        protected Void doInBackground(Void... args) {
			/* Building Parameters */
            List<NameValuePair> postparams = new ArrayList<NameValuePair>();
            // Sends app id, event id, package name and language to the getEvent request. The
            // response is then written to the database for rows matching this eventid.
            postparams.add(new BasicNameValuePair("appid", "3213"));
            postparams.add(new BasicNameValuePair("eventid", eventid));
            postparams.add(new BasicNameValuePair("bundleid", App.act.getPackageName()));
            postparams.add(new BasicNameValuePair("lang", User.getLanguage(EventList.this)));

			/* Requesting data */
            DB.jsonToDB(Internet.request("getEvent", postparams), "eventid == " + eventid);


            //Map images download

            List<TCObject> maps = DB.getListFromDb("map", "eventid", eventid);
            // Each map row of the event names up to four images, and each image field is handed to
            // FastImageLoader.downloadIfNotExists.
            for (TCObject to : maps) {
                FastImageLoader fil = new FastImageLoader();
                fil.downloadIfNotExists(to.get("image1"));
                fil.downloadIfNotExists(to.get("image2"));
                fil.downloadIfNotExists(to.get("image3"));
                fil.downloadIfNotExists(to.get("image4"));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
			/* Sync over, remove the loading dialog, resume the application */
            if (dialog.isShowing()) {
                // The next screen opens only while the dialog is still showing. If the user
                // cancelled it with back during loading, the data still reaches the database but
                // no activity starts.
                dialog.dismiss();

                startNextActivity();

            }
        }

    }

    private void startNextActivity() {
        Intent i;
        /* If there's more than one launcher for this event
             * go to the launcher, otherwise just start that one live
             * activity
             */
        if (DB.getSize("launchers", "eventid", eventid) > 1) {
            // With more than one launcher, the app's launcherview value "list" picks the list
            // launcher screen; any other value picks the other launcher screen. Both get the
            // eventid and the analytics path extended with /event/<id>.
            if (DB.getFirstObject("app", "id", "3213").equals("launcherview", "list"))
                i = new Intent(App.act, TCLauncherListV2.class);
            else
                i = new Intent(App.act, TCLauncherV2.class);

            i.putExtra("eventid", eventid);

			/* TCAnalytics */
            i.putExtra("analytics", analytics + "/event/" + eventid);
            act.startActivity(i);
        } else {
            // With one launcher or fewer, the first launcher row is turned into an intent. When
            // LauncherUtil.getIntent returns null, nothing is started.
            TCObject tco = DB.getFirstObject("launchers", "eventid", eventid);
            i = LauncherUtil.getIntent(tco);
			/* TCAnalytics */
            if (i != null) {
                i.putExtra("analytics", analytics + "/event/" + eventid);
                i.putExtra("eventid", eventid);
                i.putExtra("title", tco.get("title"));
                act.startActivity(i);
            }
        }

    }

    private TextWatcher filterTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence str, int start, int before,
                                  int count) {

            // Filtering makes two passes over listitems. The first keeps every header and each
            // event whose text contains the query, ignoring case. The second drops any header not
            // directly followed by an event.
            if (str.length() != 0) {
                List<Object> buffer = new ArrayList<Object>();
                List<Object> newlist = new ArrayList<Object>();

                for (Object listitem : listitems) {
                    if (listitem.getClass() == TCListObject.class) {
                        TCListObject tlo = (TCListObject) listitem;
                        String name = tlo.getText();
                        if (name.toLowerCase().contains(str.toString().toLowerCase()))
                            buffer.add(listitem);
                    } else
                        buffer.add(listitem);

                }
                // Example: [Now, A, Future, B] with a query matching only B gives a buffer of
                // [Now, Future, B]. Now is followed by a header and is dropped, so newlist is
                // [Future, B]. A header at the end of the buffer is also dropped, because i + 1 <
                // len fails.
                int len = buffer.size();
                for (int i = 0; i < len; i++) {
                    Object item = buffer.get(i);
                    if (item.getClass() == TCListObject.class) {
                        newlist.add(item);
                    } else {
                        if (i + 1 < len) {
                            Object nextitem = buffer.get(i + 1);
                            if (nextitem.getClass() == TCListObject.class)
                                newlist.add(item);
                        }
                    }
                }
                setListAdapter(new TCListObject.TCListObjectAdapter(newlist, R.drawable.l_def_events));
            } else {
                // An empty query restores the full list built by showEvents.
                setListAdapter(new TCListObject.TCListObjectAdapter(listitems, R.drawable.l_def_events));
            }
        }
    };

    /**
     * Toggles the search panel. Closing clears the text, which fires the watcher and restores the
     * full list, and clears focus, which hides the keyboard.
     */
    public void search(View v) {
        EditText tv = (EditText) findViewById(R.id.search_box);
        View search = findViewById(R.id.search);
        if (searchVisi) {
            tv.setText("");
            tv.clearFocus();
            search.setVisibility(View.GONE);
            searchVisi = false;
        } else {
            tv.requestFocus();
            search.setVisibility(View.VISIBLE);
            UI.hide(R.id.search_cat);
            searchVisi = true;
        }

    }

    /**
     * Back first closes an open search panel and only leaves the screen once the panel is closed.
     */
    public void onBackPressed() {
        if (searchVisi)
            search(null);
        else
            super.onBackPressed();
    }
}
