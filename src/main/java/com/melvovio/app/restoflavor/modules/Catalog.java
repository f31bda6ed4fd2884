/*
 * Shows the children of one group read from the local database as a swipeable pager, a list or a
 * thumbnail grid. onCreate picks the parent group from the intent extras, collects its subgroups
 * and its linked items into content, tags each with a table name and sorts them with orderSort.
 * The group's displaytype, or a non-empty intent extra, chooses the view that is built from
 * content. Taps route by the table tag to a detail screen or to a nested Catalog for a subgroup,
 * passing on the analytics path that onResume logs.
 */
package com.melvovio.app.restoflavor.modules;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.ExhibitorDetail;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCListObject2;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.views.SearchBar;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class Catalog extends TCActivity implements ViewPager.OnPageChangeListener {

    /**
     * Compares order_value as strings, so "10" sorts before "9" because '1' is less than '9'.
     * Missing values count as "0", and equal order values fall back to comparing names. onCreate
     * sorts with orderSort, not this comparator.
     */
    public static Comparator<TCObject> sort = new Comparator<TCObject>() {
        public int compare(TCObject object1, TCObject object2) {
            int res = object1.get("order_value", "0").compareTo(object2.get("order_value", "0"));
            if(res == 0){
                res = object1.get("name", "0").compareTo(object2.get("name", "0"));
            }
            return res;
        }
    };

    /**
     * Builds one page per item in a fresh view each time and does not reuse it; destroyItem takes
     * the page out of the pager again.
     */
    private class CatalogViewpageAdapter extends PagerAdapter {

        List<TCObject> items;
        LayoutInflater inflater;
        FastImageLoader imageLoader = new FastImageLoader();
        /**
         * Either "menu" or "team", as passed by showSlider; only "team" changes where a tapped
         * catalog item opens.
         */
        String displaytype;

        public CatalogViewpageAdapter(List<TCObject> items, String type) {
            this.items = items;
            this.displaytype = type;
            inflater = getLayoutInflater();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return items.get(position).get("name");
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {

            // Inflated without a parent, because instantiateItem adds the view to the pager itself
            // below.
            View view = inflater.inflate(R.layout.cell_catalog_viepager, null);
            final TCObject to = items.get(position);

            TextView tv = (TextView)view.findViewById(R.id.text);
            String name = "";
            // Parts are concatenated as prefix, name, price, unit. For example, "A", "Soup",
            // "4.50" and "l" give "A Soup 4.50 l".
            if(to.has("prefix")){
                name += to.get("prefix") + " ";
            }
            if (to.has("name")){
                name += to.get("name");
            }
            // A missing price defaults to "0.00" and is left out, so only a priced item shows a
            // price.
            if(!to.get("price", "0.00").equals("0.00")){
                name += " " + to.get("price") + " ";
            }
            if(to.has("unit")){
                name += to.get("unit");
            }

            // fromHtml decodes entities and tags in the text, and toString drops the styling, so
            // the title is plain text.
            tv.setText(Html.fromHtml(name).toString());
            UI.setFont(tv);

            final ImageView iv = (ImageView) view.findViewById(R.id.image);
            
            String img = to.get("imageurl", "");
            // Relative image paths are prefixed with the baseimgurl string resource, while
            // absolute http or https URLs are used as they are.
            final String s = img.startsWith("http")?img:getString(R.string.baseimgurl) + to.get("imageurl", "");
            
            // The load is posted so that the image view's size is read after layout, and the
            // loader gets real target dimensions.
            iv.post(new Runnable() {
				@Override
				public void run() {
					int height = iv.getHeight();
					int width = iv.getWidth();

					imageLoader.DisplayImage(s, iv, height, width);
				}
			});
            
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent;
                    // The table tag comes from onCreate: "group" for subgroups, or the item's
                    // table name for linked items.
                    String table = to.get("table");
                    
                    
                    // The team layout only changes where catalog items open. Exhibitors open their
                    // own detail screen, and groups still open a nested Catalog.
                    if(table.equalsIgnoreCase("catalog") && displaytype.equals("team")){
                        intent = new Intent(Catalog.this, TeamDetail.class);
                        intent.putExtra("title", "Detail");
                    } else if(table.equalsIgnoreCase("catalog")){
                        intent = new Intent(Catalog.this, CatalogDetail.class);
                        intent.putExtra("title", "Detail");
                    } else if(table.equalsIgnoreCase("exhibitors")) {
                        intent = new Intent(Catalog.this, ExhibitorDetail.class);
                        intent.putExtra("title", getString(R.string.detail));
                    } else {
                        // A group with neither items nor subgroups opens nothing, so the tap is
                        // ignored.
                        if ( DB.getSize("groupitems", "groupid", to.get("id")) + DB.getSize("groups", "parentid", to.get("id")) == 0)
                    		return;
                        
                        intent = new Intent(Catalog.this, Catalog.class);
                        intent.putExtra("title", to.get("name"));
                        // Adds this group to the activity's analytics path, for example
                        // "/group/12", and the nested Catalog receives the longer path through its
                        // extra.
                        analytics += "/group/" + to.get("id");
                    }
                    intent.putExtra("analytics", analytics);
                    intent.putExtra("id", to.get("id"));
                    startActivity(intent);
                }
            });

            collection.addView(view);
            
            return view;
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == ((View) object);
        }

        @Override
        public void finishUpdate(View view) {
        }

        @Override
        public void restoreState(Parcelable p, ClassLoader c) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null saves no pager state, so pages are rebuilt from content each time.
            return null;
        }

        @Override
        public void startUpdate(View view) {
        }

    }

    /**
     * Subgroups first, then linked items, all sorted by orderSort; every display mode and the text
     * filter read this one list.
     */
    List<TCObject> content;
    boolean lastchild = false;


    @Override
    public void onResume() {
        super.onResume();
        // Logs a view of this catalog level each time the screen comes back to the front, under
        // the analytics path received in onCreate.
        TCAnalytics.log(this, "/App/APP_ID" + analytics + "/catalog/list", "1");
    }

    /**
     * Tracks whether the search box is shown; search toggles it.
     */
    boolean searchVisi = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout is set before the superclass onCreate runs, so its views exist by the time
        // that code runs.
        setContentView(R.layout.resto_catalog);
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra("analytics"))
            analytics = getIntent().getStringExtra("analytics");

        TCObject parent;
        // The parent group is looked up by the id extra first, then by the parentid extra, and
        // otherwise the root group with parentid "0" is used.
        if (getIntent().hasExtra("id")) {
            String id = getIntent().getStringExtra("id");
            parent = DB.getObject("groups", "id", id);
        } else if (getIntent().hasExtra("parentid")) {
            String groupid = getIntent().getStringExtra("parentid");
            parent = DB.getObject("groups", "id", groupid);
        } else {
            parent = DB.getObject("groups", "parentid", "0");
        }

        // The group's displaytype defaults to "list", and a non-empty intent extra overrides it.
        String type = parent.get("displaytype", "list");
        // An empty displaytype extra is ignored, so the group's own setting, or "list", stays in
        // force.
        if (getIntent().hasExtra("displaytype") && getIntent().getStringExtra("displaytype").length() > 0)
            type = getIntent().getStringExtra("displaytype");

        String parentid = parent.get("id");
        content = DB.getListFromDb("groups", "parentid", parentid);
        // Subgroups are tagged "group", so a tap falls through to the nested Catalog branch.
        for (int i = 0, len = content.size(); i < len; i++)
            content.get(i).vars.put("table", "group");

        List<TCObject> tmpcontent = DB.getListFromDb("groupitems", "groupid", parentid);

        for (TCObject tcObject : tmpcontent) {
            String itemtable = tcObject.get("itemtable");
            // exception for exhibitors
            if (itemtable.equals("exhibitor"))
                itemtable = "exhibitors";

            // Each group item is only a link; the real record is fetched from the table named by
            // itemtable using itemid.
            TCObject tmp = DB.getObject(itemtable, "id", tcObject.get("itemid"));
            tmp.vars.put("table", itemtable);
            content.add(tmp);
        }

        // orderSort puts higher order_value first, then items without one, then ties by name.
        Collections.sort(content, orderSort);

        // "menu" and "slider" give the same pager, "team" gives the pager with team detail
        // routing, and any other type builds no view.
        if (type.equals("menu") || type.equals("slider")) {
            showSlider("menu");
        } else if (type.equals("list")) {
        	showMenu("list");
		} else if (type.equals("thumbs")) {
            showThumbs();
        } else if (type.equals("team")) {
        	showSlider("team");
		}

    }

    @SuppressLint("UseSparseArrays")
	public void showMenu(final String displaytype) {
    	
        List<Object> tclo = new ArrayList<Object>();
        
        boolean hasImg = false;
        
        for (TCObject item : content) {
            
        	String name = "";
        	if(item.has("prefix"))
        		name += item.get("prefix") + " ";
        	
        	if(item.has("name"))
        		name += item.get("name");
        	
        	// The price is shown only when it is present and not "0.00"; "null" is just the marker
        	// for a missing value.
        	if(!item.get("price", "null").equals("null") && !item.get("price", "").equals("0.00"))
        		name += " " + item.get("price") + " ";
        	
        	if(item.has("unit"))
        		name += item.get("unit");
        	
        	// If any row has an image, the adapter gets a placeholder icon; with none it gets 0
        	// and no placeholder.
        	if(item.has("imagethumb") || item.has("imageurl"))
        		hasImg = true;
        	
         	// The full image URL is preferred, and the thumbnail is used only when no imageurl
         	// exists.
         	tclo.add(new TCListObject(item.get("id") + ":" +  item.get("table"), name, null, null, item.get("imageurl", item.get("imagethumb", ""))));
        }
        
        TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(tclo, hasImg ? R.drawable.icon_categories_black : 0);
        
        ListView lv = (ListView) findViewById(R.id.list);
        // The header is added before setAdapter, which older Android versions require; it takes
        // list position 0.
        lv.addHeaderView(new SearchBar(this, adapter));
        lv.setAdapter(adapter);
        lv.setVisibility(View.VISIBLE);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				TCListObject to = (TCListObject) parent.getItemAtPosition(position);
				// The search bar header row has no item.
				if(to == null)
					return;
				
                Intent intent;
                
                // Splits "id:table" back apart; for example, "12:catalog" yields table "catalog"
                // and id "12".
                String table = to.getId().split(":")[1];
            	String id = to.getId().split(":")[0];
                if(table.equalsIgnoreCase("catalog") && displaytype.equals("team")){
                    intent = new Intent(Catalog.this, TeamDetail.class);
                    intent.putExtra("title", "Detail");
                }
                
                if(table.equalsIgnoreCase("catalog")){
                    intent = new Intent(Catalog.this, CatalogDetail.class);
                    intent.putExtra("title", "Detail");
                } else if(table.equalsIgnoreCase("exhibitors")) {
                    // Exhibitors open their own detail screen, as in the thumbs view.
                    intent = new Intent(Catalog.this, ExhibitorDetail.class);
                    intent.putExtra("title", getString(R.string.detail));
                } else {
                    // Empty groups are not opened, just as in the pager and the grid.
                    if ( DB.getSize("groupitems", "groupid", id) + DB.getSize("groups", "parentid", id) == 0)
                		return;
                    
                    intent = new Intent(Catalog.this, Catalog.class);
                    intent.putExtra("title", to.getText());
                    // Extends this activity's analytics path before it is passed to the nested
                    // Catalog.
                    analytics += "/group/" + id;
                }
                intent.putExtra("analytics", analytics);
                intent.putExtra("id", id);
                startActivity(intent);
			}
		});
	}

	/**
	 * Shows or hides the search bar; hiding it also clears the typed text and takes focus away, so
	 * no filter is left behind.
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

            searchVisi = true;
        }

    }

	/**
	 * Shows the pager with one marker dot per item under it; the first dot starts active because
	 * the pager opens on page 0.
	 */
	public void showSlider(final String type) {
        findViewById(R.id.vpcontainer).setVisibility(View.VISIBLE);

        
        ViewPager vp = (ViewPager) findViewById(R.id.vp);
        CatalogViewpageAdapter adapter = new CatalogViewpageAdapter(content, type);
        vp.setAdapter(adapter);
        // onPageSelected moves the active marker as the user swipes.
        vp.setOnPageChangeListener(this);

        LinearLayout markers = (LinearLayout) findViewById(R.id.markers);
        for (int i = 0, len = content.size(); i < len; i++) {
            ImageView iv = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The margins are in pixels, not density-independent units.
            lp.leftMargin = 2;
            lp.rightMargin = 2;
            iv.setLayoutParams(lp);
            iv.setBackgroundDrawable(getResources().getDrawable((i == 0) ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));

            markers.addView(iv);
        }

    }

    /**
     * Grid adapter that shows one square thumbnail per item; it works on its own copy of the list
     * passed in.
     */
    private class ThumbsAdapter extends BaseAdapter {

        int width;
        List<TCObject> list;
        FastImageLoader imageLoader = new FastImageLoader();

        public ThumbsAdapter(List<TCObject> list) {

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Four columns less 12 pixels for spacing; a 1080-pixel-wide screen gives 1080 / 4 -
            // 12 = 258.
            width = (metrics.widthPixels / 4) - 12;

            List<TCObject> newList = new ArrayList<TCObject>();
            for (TCObject i : list)
                newList.add(i);

            this.list = newList;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Each item's id must parse as a long, or this throws NumberFormatException.
            return Long.parseLong(list.get(position).get("id"));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout linearLayout;

            ImageView view;
            // A new cell is a padded bordered frame around a width by width image, and a recycled
            // cell reuses its first child as the image.
            if (convertView == null) {
                linearLayout = new LinearLayout(Catalog.this);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
                linearLayout.setLayoutParams(lp);
                linearLayout.setBackgroundResource(R.drawable.resto_stroke_thumbs);
                linearLayout.setPadding(3, 3, 3, 3);

                view = new ImageView(Catalog.this);
                linearLayout.addView(view);
                view.setLayoutParams(new LinearLayout.LayoutParams(width, width));
            } else {
                linearLayout = (LinearLayout) convertView;
                view = (ImageView) linearLayout.getChildAt(0);
            }

            TCObject item = list.get(position);

            // The thumbnail is preferred here, and the target size removes 3 pixels of padding on
            // each side; for example, 258 - 6 = 252.
            imageLoader.DisplayImage(item.get("imagethumb", item.get("imageurl", "")), view, width - 6, width - 6);

            return linearLayout;
        }

    }

    public void showThumbs() {

        // An empty group shows the empty-state panel with a photo placeholder instead of the grid.
        if (0 == content.size()) {
            UI.show(R.id.empty);
            ((ImageView) findViewById(R.id.emptyicon)).setImageResource(R.drawable.photo_default);
            ((TextView) findViewById(R.id.emptytitle)).setText("No Photos");
            ((TextView) findViewById(R.id.emptysub)).setText("This photo set contains no photos.");
        } else {
            GridView grid = (GridView) findViewById(R.id.grid);
            grid.setVisibility(View.VISIBLE);
            grid.setAdapter(new ThumbsAdapter(content));
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The adapter returns TCObject items, so the table tag set in onCreate is
                    // available here.
                    TCObject to = (TCObject) parent.getAdapter().getItem(position);

                    Intent intent;
                    
                    String table = to.get("table");
                    if(table.equalsIgnoreCase("catalog")){
                        intent = new Intent(Catalog.this, CatalogDetail.class);
                        intent.putExtra("title", "Detail");
                    } else if(table.equalsIgnoreCase("exhibitors")) {
		        		intent = new Intent(Catalog.this, ExhibitorDetail.class);
		    			if(getIntent().hasExtra("analytics"))
		    				intent.putExtra("analytics", analytics);
		    			intent.putExtra("title", getString(R.string.detail));
		    		} else {
                        // Empty groups are ignored here too.
                        if ( DB.getSize("groupitems", "groupid", to.get("id")) + DB.getSize("groups", "parentid", to.get("id")) == 0)
                    		return;
                        
                        intent = new Intent(Catalog.this, Catalog.class);
                        intent.putExtra("title", to.get("name"));
                        analytics += "/group/" + to.get("id");
                    }
                    intent.putExtra("analytics", analytics);
                    intent.putExtra("id", to.get("id"));
                    startActivity(intent);
                }

            });
        }

    }

    /**
     * Sorts in descending order of order_value: for 5 against 3, order2.compareTo(order1) =
     * 3.compareTo(5) is negative, so 5 comes first. An item with an order_value comes before one
     * without, and ties compare names case-insensitively. A non-numeric order_value throws
     * NumberFormatException.
     */
    public Comparator<TCObject> orderSort = new Comparator<TCObject>() {

        public int compare(TCObject object1obj, TCObject object2obj) {

            // if order is equal, sort by name
            if (object1obj.has("order_value") && object2obj.has("order_value")) {
                Integer order1 = Integer.valueOf(object1obj.get("order_value"));
                Integer order2 = Integer.valueOf(object2obj.get("order_value"));

                if (!order1.equals(order2))
                    return order2.compareTo(order1);
            }

            // only 1 object has order_value
            if (object1obj.has("order_value") && !object2obj.has("order_value"))
                return -1;
            if (!object1obj.has("order_value") && object2obj.has("order_value"))
                return 1;

            // equal order_value or neither has one
            return object1obj.get("name", "").compareToIgnoreCase(object2obj.get("name", ""));
        }
    };

    /**
     * Filters content by name as text changes and replaces the list's adapter with single-line
     * rows for the matches.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @SuppressLint("UseSparseArrays")
        public void onTextChanged(CharSequence text, int start, int before,
                                  int count) {
            // Skips filtering when there is no text or the list has not been loaded yet.
            if (text != null && content != null) {
                List<TCListObject2> newitems = new ArrayList<TCListObject2>();
                for (TCObject item : content) {
                    // The match is a case-insensitive substring test; for example, "sou" matches
                    // "Soup".
                    if (item.get("name").toLowerCase().contains(text.toString().toLowerCase())) {
                        HashMap<Integer, String> map = new HashMap<Integer, String>();
                        map.put(R.id.text, item.get("name"));
                        // These rows carry only the plain id and name, not the "id:table" id used
                        // by showMenu.
                        newitems.add(new TCListObject2(item.get("id"), map, R.layout.resto_cell_singleline, 0, null, true));
                    }
                }

                ListView lv = (ListView) findViewById(R.id.list);
                lv.setAdapter(new TCListObject2.TCListObjectAdapter2(newitems));
            }

        }
    };

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    /**
     * Makes the marker at the selected position active and every other marker inactive, keeping
     * the dots in step with the page shown.
     */
    @Override
    public void onPageSelected(int position) {

        LinearLayout markers = (LinearLayout) findViewById(R.id.markers);
        for (int i = 0, len = markers.getChildCount(); i < len; i++) {
            ImageView iv = (ImageView) markers.getChildAt(i);
            iv.setBackgroundDrawable(getResources().getDrawable((i != position) ? R.drawable.viewpager_marker_inactive : R.drawable.viewpager_marker_active));
        }

    }
}
