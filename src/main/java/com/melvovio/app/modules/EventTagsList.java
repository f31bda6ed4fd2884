/*
 * Lists the distinct tags of events whose parentid equals the intent's eventid, after an ALL
 * entry, and opens EventList filtered by the tapped tag. The search box filters the tag list by
 * text. A tap reads the item from whichever adapter is shown, filtered or not.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.melvovio.app.TCListActivity;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.List;

public class EventTagsList extends TCListActivity {

    List<Object> listitems;
    private boolean searchVisi = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.listview);
        super.onCreate(savedInstanceState);

        findViewById(R.id.searchbtn).setVisibility(View.VISIBLE);

        /* TCAnalytics */
        if (getIntent().hasExtra("analytics"))
            analytics = getIntent().getStringExtra("analytics");

        EditText filterText = (EditText) findViewById(R.id.search_box);
        filterText.addTextChangedListener(filterTextWatcher);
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

        String parentid = getIntent().getStringExtra("eventid");
        // Grouping ignores case, so "Music" and "music" produce one row, and the parent id is
        // quoted with sqlEscapeString.
        List<TCObject> list = DB.getQueryFromDb("SELECT * FROM tags LEFT JOIN events ON events.id == tags.eventid WHERE parentid == " + (parentid == null ? "NULL" : DatabaseUtils.sqlEscapeString(parentid)) + " GROUP BY tags.tag COLLATE NOCASE");

        listitems = new ArrayList<Object>();
        // The id "all" is the value EventList treats as no tag filter. The text "ALL" is what the
        // click handler compares, ignoring case, to keep the caller's title.
        listitems.add(new TCListObject("all", "ALL", null, null, null));
        for (TCObject tco : list) {
            listitems.add(new TCListObject(tco.get("tag"), tco.get("tag"), null, null, null));
        }

        setListAdapter(new TCListObject.TCListObjectAdapter(listitems, 0));
    }

    @Override
    public void onResume() {
        super.onResume();
        TCAnalytics.log(this, "/App/3213" + analytics
                + "/events/list", "1");

    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Take the item from the shown adapter, which may be filtered
        Object o = l.getAdapter().getItem(position);
        if (o.getClass() == TCListObject.class) {
            TCListObject tlo = (TCListObject) o;
            Intent i = new Intent(this, EventList.class);
            // Passes the same parent eventid on, so EventList applies the tag among the same
            // events this list was built from.
            i.putExtra("eventid", getIntent().getStringExtra("eventid"));
            //TCAnalytics
            if (getIntent() != null && getIntent().hasExtra("analytics"))
                i.putExtra("analytics", analytics);
            if (tlo.getText().equalsIgnoreCase("all"))
                i.putExtra("title", getIntent().getExtras().getString("title"));
            else
                i.putExtra("title", tlo.getText());
            // For tag rows the id and the text are both the tag, so EventList receives the tag
            // text itself.
            i.putExtra("tag", tlo.getId());
            startActivity(i);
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
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Every entry, ALL included, is kept when its text contains the typed text ignoring
            // case, and an empty query keeps every row. The cast holds because onCreate adds only
            // TCListObject items.
            if (s == null || listitems == null)
                return;

            List<TCListObject> newitems = new ArrayList<TCListObject>();
            for (int i = 0; i < listitems.size(); i++) {
                TCListObject o = (TCListObject) listitems.get(i);
                if (o.getText().toLowerCase()
                        .contains(s.toString().toLowerCase())) {
                    newitems.add(o);
                }
            }

            setListAdapter(new TCListObject.TCListObjectAdapter(newitems, R.drawable.l_def_tag));
        }
    };

    /**
     * Toggles the search panel and hides the relsearch bar while it is open. Each call also resets
     * that bar's background, using the navbar drawable if defined and the title background colour
     * otherwise.
     */
    public void search(View v) {
        EditText tv = (EditText) findViewById(R.id.search_box);
        View search = findViewById(R.id.search);
        if (searchVisi) {
            tv.setText("");
            tv.clearFocus();
            search.setVisibility(View.GONE);
            UI.show(R.id.relsearch);
            searchVisi = false;
        } else {
            tv.requestFocus();
            search.setVisibility(View.VISIBLE);
            UI.hide(R.id.search_cat);
            UI.hide(R.id.relsearch);
            searchVisi = true;
        }
        if (LO.getLoDrawable("navbar") != null) {
            findViewById(R.id.relsearch).setBackgroundDrawable(LO.getLoDrawable("navbar"));
        } else {
            findViewById(R.id.relsearch).setBackgroundColor(LO.getLo("titleBackgroundColor"));

        }

    }

}
