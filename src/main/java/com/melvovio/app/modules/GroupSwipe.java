/*
 * Shows groups as swipeable pages, and tapping a page opens another GroupSwipe with that page's id
 * as parent. onCreate chooses the pages: top-level groups when no parentid is given, otherwise
 * that parent's child groups. When the first child's displaytype is "list", it switches to
 * GroupList instead. With no children, it falls back to catalog items found through a cataloggroup
 * of the same name, then to a web view for a matching catalog row, and otherwise finishes. The
 * pager adapter reads pageItems and aantalpages, both set once in onCreate.
 */
package com.melvovio.app.modules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.TCObject;
import com.melvovio.tcanalytics.R;

import java.util.List;

public class GroupSwipe extends TCActivity {

	private ViewPager awesomePager;
    private ViewPagerAdapter awesomeAdapter;
    private List<TCObject> pageItems;
    private int aantalpages = 0;
    private Activity activity;
    
	@Override
	public void onCreate(Bundle b) {
		setContentView(R.layout.viewpagerswipe);
		super.onCreate(b);
				
				// The header and the "pager" view are hidden; pages are shown in "viewerpager".
				findViewById(R.id.header).setVisibility(View.GONE);
				findViewById(R.id.pager).setVisibility(View.GONE);
		
		String parentId = getIntent().getStringExtra("parentid");
			
		if(getIntent().hasExtra("parentid")) {
			pageItems = DB.getListFromDb("groups", "parentid", parentId);
			
			if(pageItems.size()>0) {
				// Only the first child's displaytype decides how the whole level is shown.
				if(pageItems.get(0).get("displaytype").equalsIgnoreCase("list")) {
					// The screen finishes and GroupList is started in its place, passing the same
					// parentid.
					finish();
					Intent i = new Intent(this, GroupList.class);
					i.putExtra("parentid", parentId);
					startActivity(i);
				}
			}else{
				TCObject group = DB.getObject("groups", "id", getIntent().getStringExtra("parentid"));
				
				// With no child groups, catalog items are looked up through the cataloggroup whose
				// name matches this group's name; an id that no group has matches none.
				List<TCObject> catalogItems = DB.getListFromDb("catalog", "cataloggroupid", DB.getObject("cataloggroups", "name", group.get("name")).get("id"));
				// Catalog pages are used only when the group exists and at least one catalog item
				// was found.
				if(group.has("id") && catalogItems.size() > 0){
					pageItems = catalogItems;
				}else{
					if(!group.has("id")){
						// No group has this id: a catalog row whose id equals parentid (a tapped
						// catalog item page) has its imageurl opened in a web view.
						TCObject catalogObject = DB.getObject("catalog", "id", getIntent().getStringExtra("parentid"));
						if(catalogObject.has("id")){
							finish();
							Intent i = new Intent(this, Webview.class);
							i.putExtra("url", catalogObject.get("imageurl"));
							startActivity(i);
						}else{
							finish();
						}
					}else{
						finish();
					}
				}
			}
		}else{
			pageItems = DB.getListFromDb("groups", "parentid", "0");
		}
		
		activity = this;
		// The page count is fixed here, and the adapter is never told of later changes.
		aantalpages = pageItems.size();
		
		awesomeAdapter = new ViewPagerAdapter();
		awesomePager = (ViewPager) findViewById(R.id.viewerpager);
		awesomePager.setAdapter(awesomeAdapter);
		// A negative margin overlaps neighbouring pages by 120 pixels, so their edges show beside
		// the current page.
		awesomePager.setPageMargin(-120);
		
	}
	
	private class ViewPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return aantalpages;
        }
       
        @Override
        public Object instantiateItem(View collection, int position) {
           
            
            ViewPager viewPager = (ViewPager) collection;

            View view = activity.getLayoutInflater().inflate(R.layout.program,
    				null);
    		
    		((LinearLayout) view
    				.findViewById(R.id.linmain)).setGravity(Gravity.CENTER_HORIZONTAL);
            
            // A tap passes this row's id as the new parentid. For a catalog page, that id leads
            // the next screen into its catalog-row branch.
            final TCObject tco = pageItems.get(position);
            
            view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final Intent i;
					i = new Intent(GroupSwipe.this, GroupSwipe.class);
					i.putExtra("parentid", tco.get("id"));
					startActivity(i);
					
					
				}
			});
    		((TextView) view.findViewById(R.id.name)).setText(tco.get("name"));
                               
    		// The inflated view is both added to the pager and returned as the page key, which
    		// isViewFromObject matches by identity.
    		viewPager.addView(view);
            return view;
	    }
        
        @Override
        public void destroyItem(View collection, int position, Object view) {
            // Removes the same view that instantiateItem added for this page.
            ViewPager viewPager = (ViewPager) collection;
            View _view = (View) view;
            viewPager.removeView(_view);
        }
 
        @Override
        public void finishUpdate(View view) {}
 
        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {}
 
        @Override
        public Parcelable saveState() {
            // No pager state is saved, so restoreState has nothing to restore.
            return null;
        }
 
        @Override
        public void startUpdate(View view) {}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			View _view = (View) object;
            return view == _view;
		}
    }

}
