/*
 * Builds a group browser. A worker thread reads either the child groups of a parent or the groups
 * that contain one item, then resolves the parent's groupitems rows into list rows by their table.
 * It then posts to a Handler, which puts together the map row, premium rows and letter separators
 * for the adapter. The thread writes the fields doSort, showSeparators, hasimg, hascoordinates,
 * mapid and multiplemaps, and the handler reads them after the message arrives. Row ids encode the
 * target, "#id" for groups and "type%id" for items, and onListItemClick splits them to choose the
 * next screen.
 */
package com.melvovio.app.modules;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvovio.app.TCListActivity;
import com.melvovio.app.restoflavor.modules.Catalog;
import com.melvovio.app.restoflavor.modules.CatalogDetail;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCListSeparator;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.views.SearchBar;
import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupListNEW extends TCListActivity {

    @Override
    public void onCreate(Bundle b) {
        setContentView(R.layout.listview);
        super.onCreate(b);
        // Cancelling the loading dialog finishes the activity held in App.act, leaving the
        // background load to run unseen.
        this.loading.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                App.act.finish();
            }
        });

        // A "navbar" drawable takes precedence; the plain title background colour is the fallback.
        if (LO.getLoDrawable("navbar") != null) {
            findViewById(R.id.relsearch).setBackgroundDrawable(LO.getLoDrawable("navbar"));
        } else {
            findViewById(R.id.relsearch).setBackgroundColor(LO.getLo("titleBackgroundColor"));
        }

        ((ImageView) findViewById(R.id.searchbtn)).setImageDrawable(UI.getColorOverlay(R.drawable.icon_exhibitors, LO.getLo("navigationColor")));

        // The search button is shown only when the "showexhi" extra is true; otherwise it keeps
        // its layout visibility.
        if (getIntent().getBooleanExtra("showexhi", false)) UI.show(R.id.searchbtn);


        // Both lists are filled on the worker thread and read by the handler only after the loaded
        // message.
        listitems = new ArrayList<Object>();
        premiumitems = new ArrayList<Object>();

        new Thread(new Runnable() {

            @Override
            public void run() {
                // The id defaults to "0". If both extras are present, "groupitemsid" wins, so a
                // parentid of "5" with a groupitemsid of "9" queries with "9".
                String id = "0";
                if (getIntent().hasExtra("parentid")) {
                    id = getIntent().getStringExtra("parentid");
                }

                if (getIntent().hasExtra("groupitemsid")) {
                    id = getIntent().getStringExtra("groupitemsid");
                }

                List<TCObject> groups = new ArrayList<TCObject>();

                if (getIntent().hasExtra("parentid")) {
                    // "children" is used only in a comparison with "0", to hide the arrow on
                    // groups that have neither subgroups nor items.
                    groups = DB.getQueryFromDb("SELECT g.id, g.name, g.imageurl, g.order_value, count(gi.id) + count(gc.id) AS children FROM groups g LEFT JOIN groups gc ON gc.parentid = g.id LEFT JOIN groupitems gi ON gi.groupid = g.id WHERE g.parentid = " + DatabaseUtils.sqlEscapeString(id) + " GROUP BY g.id ORDER BY g.order_value +0 DESC, g.name COLLATE NOCASE");
                }

                if (getIntent().hasExtra("groupitemsid")) {
                    // Lists the groups that contain the item. There is no "children" column here,
                    // so every such group keeps its arrow.
                    groups = DB.getQueryFromDb("SELECT g.id, g.name, g.imageurl, g.order_value FROM groups g LEFT JOIN groupitems ON groupitems.groupid= g.id WHERE groupitems.itemid = " + DatabaseUtils.sqlEscapeString(id) + " ORDER BY g.order_value +0 DESC, g.name COLLATE NOCASE");
                }


                // Check whether any subgroup, catalog item or exhibitor in this group has an image
                if (getIntent().hasExtra("parentid")) {
                    // The escaped id fills all three %1$s slots. Image counts for subgroups,
                    // untyped catalog items and exhibitors are summed, and any non-zero total
                    // turns on placeholder images. The groupitemsid path never sets hasimg.
                    List<TCObject> result = DB.getQueryFromDb(String.format("SELECT SUM(num) AS total FROM (SELECT COUNT(groups.imageurl) AS num FROM groups WHERE parentid = %1$s AND imageurl IS NOT NULL AND imageurl != '' UNION SELECT COUNT(catalog.imageurl) AS num FROM groupitems INNER JOIN catalog ON catalog.id = groupitems.itemid WHERE  groupitems.groupid = %1$s AND imageurl IS NOT NULL AND imageurl != '' AND (type IS NULL OR type == '') UNION SELECT COUNT(exhibitors.imageurl) AS num FROM groupitems INNER JOIN exhibitors ON exhibitors.id = groupitems.itemid WHERE  groupitems.groupid = %1$s AND imageurl IS NOT NULL AND imageurl != '')", DatabaseUtils.sqlEscapeString(id)));
                    if (!result.get(0).get("total").equals("0")) hasimg = true;
                }

                // Only the first group's order_value decides. If it is non-zero, the SQL order is
                // kept; if it is "0", missing, or there are no groups, the handler sorts
                // alphabetically.
                if (groups.size() > 0 && !groups.get(0).get("order_value", "").equals("0")) {
                    doSort = false;
                } else {
                    doSort = true;
                }

                for (TCObject group : groups) {
                    boolean arrow = true;
                    // A group from the groupitemsid query has no "children" column, so it keeps
                    // arrow = true.
                    if (group.has("children") && group.get("children").equals("0")) arrow = false;
                    if (group.has("name")) {
                        // The separator is the uppercased first letter of the name, for example
                        // "apple" gives "A".
                        String newsep = group.get("name", "").substring(0, 1).toUpperCase();
                        // After a group with a non-zero order_value, later groups add no letter
                        // separators. The flag itself is recomputed after this loop.
                        if (group.has("order_value") && !group.get("order_value").equals("0")) {
                            showSeparators = false;
                        }
                        // contains uses String equality, so each letter is added once.
                        if (!listitems.contains(newsep) && showSeparators) listitems.add(newsep);
                    }
                    // The "#" prefix is how onListItemClick recognises a group row.
                    listitems.add(new TCListObject("#" + group.get("id"), group.get("name"), null, null, group.get("imageurl", ""), arrow));
                }

                // The items of the group; groupitemsid is an item's id, which lists only its groups.
                List<TCObject> items = getIntent().hasExtra("groupitemsid") ? new ArrayList<TCObject>() : DB.getListFromDb("groupitems", "groupid", id);

                // Fewer than 20 rows in total means no separators. For example, 5 groups plus 10
                // items gives 15, so false. A premium item processed below can still set the flag
                // back to true.
                if (groups.size() + items.size() < 20) {
                    showSeparators = false;
                } else {
                    showSeparators = true;
                }
                for (TCObject item : items) {
                    // A failing item, for example an id with no matching row so get(0) throws, is
                    // logged and skipped so the rest still load.
                    try {
                        addListObject(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The Handler was created with the activity on the main thread, so handleMessage
                // runs there and may touch views.
                loaded.sendEmptyMessage(0);
            }
        }).start();
    }

    private Handler loaded = new Handler() {
        public void handleMessage(Message msg) {
            getListView().setFastScrollEnabled(true);
            loading.dismiss();

            // Final row order: the optional map placeholder, then premium rows, then the regular
            // list.
            List<Object> temp = new ArrayList<Object>();
            if (hascoordinates) {
                // A plain Object marks the map row. The click handler sends any row that is
                // neither a TCListObject nor a String to the maps.
                Object mapItem = new Object();
                temp.add(0, mapItem);
            }

            temp.addAll(premiumitems);
            // The sort mixes letters with rows. For example, "A" sorts before "Apple" because "a"
            // is a prefix of "apple", so each separator lands just above its letter's rows.
            if (doSort) {
                Collections.sort(listitems, alfaSort);
            }

            if (!showSeparators) {
                // Only listitems is cleaned. Premium rows keep their TCListSeparator headers.
                listitems = clean(listitems);
            }

            temp.addAll(listitems);

            // The search bar header shifts positions by one, which is why onListItemClick reads
            // rows through l.getAdapter() rather than from these lists.
            getListView().addHeaderView(new SearchBar(GroupListNEW.this));
            setListAdapter(new TCListObject.TCListObjectAdapter(temp, hasimg ? R.drawable.l_def_exhibitors : 0));
        }
    };

    /**
     * Returns a new list without letter Strings and TCListSeparator objects; the input list is not
     * changed.
     */
    public List<Object> clean(List<Object> list) {
        List<Object> newList = new ArrayList<Object>();
        for (Object o : list) {
            if ((o instanceof String) || (o instanceof TCListSeparator)) {
            } else {
                newList.add(o);
            }
        }
        return newList;
    }

    //will listen to multiple classes of objects
    Comparator<Object> alfaSort = new Comparator<Object>() {
        @Override
        public int compare(Object object1, Object object2) {
            String s1 = "";
            String s2 = "";

            try {
                if (object1.getClass() != TCListObject.class && object1.getClass() != String.class) return -1;
                if (object2.getClass() != TCListObject.class && object2.getClass() != String.class) return 1;

                if (object1.getClass() == TCListObject.class) {
                    s1 = ((TCListObject) object1).getText();
                }
                if (object2.getClass() == TCListObject.class) {
                    s2 = ((TCListObject) object2).getText();
                }

                if (object1.getClass() == String.class) {
                    s1 = (String) object1;
                }
                if (object2.getClass() == String.class) {
                    s2 = (String) object2;
                }

                return s1.toLowerCase().compareTo(s2.toLowerCase());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
    };


    /**
     * Set by the worker thread from the first group's order_value and read in loaded.
     */
    boolean doSort;
    /**
     * Turned off for small lists and on by any premium item; when false, loaded strips every
     * separator from listitems.
     */
    private boolean showSeparators = true;
    /**
     * Set only on the parentid path; when true, the adapter receives the default exhibitor
     * drawable as its placeholder.
     */
    boolean hasimg = false;
    /**
     * listitems holds letter Strings and TCListObjects; premiumitems holds TCListSeparators and
     * TCListObjects.
     */
    List<Object> listitems, premiumitems;
    /**
     * True once exhibitors with coordinates reference two different mapids; the map row then opens
     * MapList instead of Map.
     */
    private boolean multiplemaps;
    /**
     * The mapid of the most recent exhibitor with coordinates.
     */
    private String mapid;
    private boolean hascoordinates;

    /**
     * Dispatches on the "itemtable" value and appends the matching row or rows; any table not
     * handled here adds nothing. The prefix written into each id must match what onListItemClick
     * tests for.
     */
    private void addListObject(TCObject item) {
        String table = item.get("itemtable");
        String id = item.get("itemid");
        // Base URL for the default icons of types that have no image of their own.
        String baseurl = getString(R.string.baseimgurl) + "upload/android/";

        if (table.equalsIgnoreCase("exhibitor")) {
            TCObject tco = DB.getQueryFromDb("SELECT exhibitors.id, exhibitors.name, exhibitors.imageurl, exhibitors.booth, exhibitors.x1, exhibitors.y1, exhibitors.mapid, GROUP_CONCAT(tagsv2.tag, ' ') AS tag " +
                    "FROM exhibitors " +
                    "LEFT OUTER JOIN tagsv2 " +
                    "ON tagsv2.itemid == exhibitors.id " +
                    "AND tagsv2.itemtype == 'exhibitor' " +
                    "WHERE exhibitors.id == " + DatabaseUtils.sqlEscapeString(id) + " " +
                    "GROUP BY exhibitors.id").get(0);

            // The premium lookup supplies "extraline" and the "ispremium" flag for this exhibitor.
            TCObject premium = DB.getObject("premium", "tablename == 'exhibitor' AND tableId", id);

            String booth = null;
            // The label is the location string, a space only if that string is non-empty, then the
            // booth. For example, "Booth" and "12" give "Booth 12", while an empty location gives
            // "12".
            if (tco.has("booth")) booth = getString(R.string.location) + (getString(R.string.location).length() == 0 ? "" : " ") + tco.get("booth", "");

            // Coordinates count only when both x1 and y1 are present and non-zero. This alone
            // makes loaded add the map row.
            if (!tco.get("x1", "0").equals("0") && !tco.get("y1", "0").equals("0")) {
                hascoordinates = true;
                // A mapid that differs from the previous one means the items span several maps.
                if (mapid != null && !mapid.equals(tco.get("mapid"))) multiplemaps = true;
                mapid = tco.get("mapid");
            }

            TCListObject temp = new TCListObject("exhibitor%" + id, tco.get("name", ""), booth, premium.get("extraline"), tco.get("imageurl", ""), true);
            // A premium exhibitor appears twice: once in the premium block and once in the
            // alphabetical list.
            if (premium.get("ispremium", "0").equalsIgnoreCase("1")) {
                temp.ispremium = true;
                premiumitems.add(temp);
                // The header text is the first premium row's title for this id, or "*" when it has
                // none. It is inserted at the front unless an equal separator is already there.
                TCListSeparator sep = new TCListSeparator(DB.getFirstObject("premium", "tableId", id).get("title", "*"), true);

                // Premium content forces separators on, overriding the under-20 rule set before
                // the loop.
                showSeparators = true;
                if (!premiumitems.contains(sep)) premiumitems.add(0, sep);
            }
            // An exhibitor without a name is left out of the alphabetical list, though it may
            // still be in the premium block.
            if (tco.has("name")) {
                String newsep = tco.get("name", "").substring(0, 1).toUpperCase();
                if (!listitems.contains(newsep)) listitems.add(newsep);
                listitems.add(temp);
            }
        }
        if (table.equalsIgnoreCase("catalog")) {
            TCObject tco = DB.getQueryFromDb("SELECT catalog.id, catalog.type, catalog.name, catalog.imageurl, GROUP_CONCAT(tagsv2.tag, ' ') AS tag " +
                    "FROM catalog " +
                    "LEFT OUTER JOIN tagsv2 " +
                    "ON tagsv2.itemid == catalog.id " +
                    "AND tagsv2.itemtype == 'catalog' " +
                    "WHERE catalog.id == " + DatabaseUtils.sqlEscapeString(id) + " " +
                    "GROUP BY catalog.id").get(0);
            // Catalog rows with a type are skipped, matching the image count, which only includes
            // catalog rows with an empty type.
            if (tco.has("type")) return;

            TCObject premium = DB.getObject("premium", "tablename == 'catalog' AND tableId", id);

            String img = null;
            if (tco.has("imageurl")) img = tco.get("imageurl");
            if (tco.has("name")) {
                String newsep = tco.get("name", "").substring(0, 1).toUpperCase();
                if (!listitems.contains(newsep)) listitems.add(newsep);
            }

            if (premium.get("ispremium", "0").equalsIgnoreCase("1")) {
                // Same separator handling as for exhibitors: one header per distinct title, kept
                // at the front of premiumitems.
                TCListSeparator sep = new TCListSeparator(DB.getFirstObject("premium", "tableId", id).get("title", "*"), true);

                showSeparators = true;
                if (!premiumitems.contains(sep)) premiumitems.add(0, sep);

                // Premium catalog rows carry extraline and, like the regular row, the space-joined
                // tags as search text.
                premiumitems.add(new TCListObject("catalog%" + id, premium.get("ispremium", "0").equalsIgnoreCase("1"),
                        tco.get("name", "")
                        , premium.get("extraline"), null, img).setSearch(tco.get("tag", "")));
            }
            // Every untyped catalog item gets a regular row, with the premium flag copied onto it.
            listitems.add(new TCListObject("catalog%" + id, premium.get("ispremium", "0").equalsIgnoreCase("1"),
                    tco.get("name", "")
                    , null, null, img).setSearch(tco.get("tag", "")));
        }
        // The remaining types use a default icon, replaced by the row's own image column when
        // present. Their prefixes "events", "attendees" and "venues" differ from the table names
        // and are matched as such on click.
        if (table.equals("event")) {
            TCObject tco = DB.getObject("events", "id", id);
            String img = baseurl + "i_event.png";
            if (tco.has("thumblogo")) img = tco.get("thumblogo");
            listitems.add(new TCListObject("events%" + id, tco.get("name"), "", "", img));
        }
        if (table.equals("newsitem")) {
            TCObject tco = DB.getObject("news", "id", id);
            String img = baseurl + "i_tag.png";
            if (tco.has("image")) img = tco.get("image");
            listitems.add(new TCListObject("newsitem%" + id, tco.get("title"), "", "", img));
        }
        if (table.equals("session")) {
            TCObject tco = DB.getObject("sessions", "id", id);
            String img = baseurl + "i_tag.png";
            if (tco.has("imagethumb")) img = tco.get("imagethumb");
            listitems.add(new TCListObject("session%" + id, tco.get("name"), "", "", img));
        }
        if (table.equals("attendee")) {
            TCObject tco = DB.getObject("attendees", "id", id);
            String img = baseurl + "i_attendee.png";
            // An attendee's text is "firstname name", and it always uses the default icon.
            listitems.add(new TCListObject("attendees%" + id, tco.get("firstname") + " " + tco.get("name"), "", "", img));
        }
        if (table.equals("sponsor")) {
            TCObject tco = DB.getObject("sponsors", "id", id);
            String img = baseurl + "i_sponsor.png";
            if (tco.has("image")) img = tco.get("image");
            listitems.add(new TCListObject("sponsor%" + id, tco.get("name"), "", "", img));
        }
        if (table.equals("venue")) {
            TCObject tco = DB.getObject("venues", "id", id);
            String img = baseurl + "i_venue.png";
            if (tco.has("image1")) img = tco.get("image1");
            listitems.add(new TCListObject("venues%" + id, tco.get("name"), "", "", img));
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long rowId) {
        try {
            if (l.getAdapter().getItem(position).getClass() == TCListObject.class) {
                final TCListObject tlo = (TCListObject) l.getAdapter().getItem(position);

                if (tlo.showArrow()) {
                    Intent i = null;
                    String id = tlo.getId();
                    // A group whose displaytype is set and not "list" opens Catalog. Otherwise a
                    // nested GroupListNEW is opened for that group as parent.
                    if (id.startsWith("#")) {
                        TCObject group = DB.getFirstObject("groups", "id", id.replace("#", ""));
                        if (group.has("displaytype") && !group.get("displaytype").equals("list")) {
                            i = new Intent(this, Catalog.class);
                        } else {
                            i = new Intent(this, GroupListNEW.class);
                        }
                        i.putExtra("title", tlo.getText());
                        i.putExtra("parentid", id.replace("#", ""));
                        startActivity(i);
                    } else {

                        // Splits on "%", so "exhibitor%42" gives type "exhibitor" and id "42".
                        String[] temp = id.split("%");
                        String type = temp[0];
                        id = temp[1];

                        if (type.equals("exhibitor")) i = new Intent(this, ExhibitorDetail.class);
                        if (type.equals("newsitem")) i = new Intent(this, NewsDetail.class);
                        if (type.equals("session")) i = new Intent(this, SessionDetail.class);
                        if (type.equals("catalog")) i = new Intent(this, CatalogDetail.class);
                        if (type.equals("sponsor")) i = new Intent(this, SponsorDetail.class);
                        if (type.equals("attendees")) i = new Intent(this, AttendeeDetail.class);
                        if (type.equals("venues")) i = new Intent(this, InfoVenue.class);
                        // Events also receive the id as "eventid".
                        if (type.equals("events")) i = new Intent(this, InfoEvent.class).putExtra("eventid", id);

                        // An unknown prefix matches no screen and nothing opens.
                        if (i != null) {
                            i.putExtra("title", tlo.getText());
                            i.putExtra("id", id);
                            startActivity(i);
                        }
                    }
                }
            } else if (l.getAdapter().getItem(position).getClass() != String.class) {
                    // Map row shown when items have coordinates
                    if (!multiplemaps) {
                        Intent intent = new Intent(this, Map.class);
                        if (getIntent().hasExtra("parentid")) intent.putExtra("parentid", getIntent().getStringExtra("parentid"));
                        if (getIntent().hasExtra("groupitemsid")) intent.putExtra("groupitemsid", getIntent().getStringExtra("groupitemsid"));
                        intent.putExtra("title", getIntent().getStringExtra("title"));
                        intent.putExtra("id", mapid);
                        intent.putExtra("type", "id");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, MapList.class);
                        if (getIntent().hasExtra("parentid")) intent.putExtra("parentid", getIntent().getStringExtra("parentid"));
                        if (getIntent().hasExtra("groupitemsid")) intent.putExtra("groupitemsid", getIntent().getStringExtra("groupitemsid"));
                        intent.putExtra("title", "Maps");
                        startActivity(intent);
                    }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Opens ExhibitorList with the incoming eventid. The title comes from the launcher whose
     * moduletypeid is "2".
     */
    public void search(View v) {
        Intent intent = new Intent(this, ExhibitorList.class);
        intent.putExtra("eventid", getIntent().getStringExtra("eventid"));
        intent.putExtra("title", DB.getFirstObject("launchers", "moduletypeid", "2").get("title"));
        startActivity(intent);
    }
}
