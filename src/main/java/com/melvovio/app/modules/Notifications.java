package com.melvovio.app.modules;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.UserModule;
import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Notifications extends TCActivity implements TabHost.OnTabChangeListener{
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.listview_notifications);
		super.onCreate(savedInstanceState);

		UI.getColorOverlay(R.drawable.icon_delete, LO.getLo("navigationColor"));
		UI.getColorOverlay(R.drawable.icon_unread, LO.getLo("navigationColor"));
		
		((ImageView)findViewById(R.id.searchbtn)).setImageDrawable(UI.getColorOverlay(R.drawable.icon_notes_nav, LO.getLo("navigationColor")));
		((ImageView)findViewById(R.id.showexhibitors)).setImageDrawable(UI.getColorOverlay(R.drawable.icon_notes_nav, LO.getLo("navigationColor")));
		
		UI.show(R.id.showexhibitors);
		
		View actions = findViewById(R.id.innercontainer);
		actions.setBackgroundColor(LO.getLo("titleBackgroundColor"));
		if(LO.getLoDrawable("navbar")!=null)actions.setBackgroundDrawable(LO.getLoDrawable("navbar"));


		// These must be assigned here, because onResume runs after onCreate and sets adapters on
		// both lists.
		all = ((ListView)findViewById(R.id.lvall));
		unread = ((ListView)findViewById(R.id.lvunread));
		
		findViewById(R.id.sep).setBackgroundColor(LO.getLo("topTabBackgroundcolorHigh"));

		// onPostExecute calls onResume, which reads tabHost. setuptabs runs synchronously below,
		// so tabHost is set before the task can finish.
		new RetrieveMessages().execute();
		
		setuptabs();
	}
	
	public void setuptabs(){
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setOnTabChangedListener(this);
		tabHost.setup();
		
		tabHost.addTab(newTab(getString(R.string.inbox), R.id.all));
		tabHost.addTab(newTab(getString(R.string.unread), R.id.unread));
		
        TabWidget tabWidget = tabHost.getTabWidget();
        int tabChildrenCount = tabWidget.getChildCount();
        for( int i = 0; i < tabChildrenCount; i++ )
        {
        	View currentView = tabWidget.getChildAt(i);
        	LinearLayout.LayoutParams currentLayout = (LinearLayout.LayoutParams)currentView.getLayoutParams();
        	currentLayout.setMargins(5, 0, 5, 0);
        }
        tabWidget.requestLayout();
		// Applies the normal and highlight tab styling once at start. The guard keeps
		// getCurrentTabView from running with no tabs.
		if(tabHost.getTabWidget().getTabCount() > 0)onTabChanged(tabHost.getCurrentTabTag());
	}
	
	List<String> ids;
	int layout;
	ListView all,unread;
	TCListObjectAdapter allAdapter, unreadAdapter;
	@Override
	public void onResume() {
		super.onResume();
		
		List<TCObject> pushes = DB.getListFromDb("push");
		List<TCListObject> list = new ArrayList<TCListObject>();
		for(TCObject push : pushes)list.add(
			new TCListObject("push:"+push.get("id"),
				push.get("message"),
				null,
				null, 
				null)
		);
		
		if(UserModule.isLoggedIn(this)){
			// The +0 makes SQLite sort numerically rather than as text, so id 10 sorts after 9.
			// "read +0 ASC" lists unread messages (0) before read ones (1).
			List<TCObject> messages = DB.getListFromDb("messages", "deleted == '0' AND userid", UserModule.getUserId(this), "read +0 ASC, id +0 DESC");
			for(TCObject message : messages){
				TCObject attendee = DB.getFirstObject("attendees", "id", message.get("senderattendeeid"));
				String name = "";
				if(attendee.has("firstname")) name = attendee.get("firstname")+" "+attendee.get("name");
				
				list.add(
					new TCListObject("messages:"+message.get("id"), 
						name,
						message.get("title"),
						null, 
						null)
				);
			}
		}
		allAdapter = new TCListObjectAdapter(list,0);
		// layout survives across onResume, so rebuilt adapters stay in checkbox mode while
		// selecting.
		if(layout!=0)allAdapter.setLayout(layout);
		
		all.setAdapter(allAdapter);
		all.setOnItemClickListener(listener);
		
		// Pushes are not filtered by user. Only messages require a login.
		List<TCObject> unreadPushes = DB.getListFromDb("push", "read", "0");
		List<TCListObject> unreadList = new ArrayList<TCListObject>();
		for(TCObject push : unreadPushes)unreadList.add(
			new TCListObject("push:"+push.get("id"), 
				push.get("message"),
				null,
				null, 
				null)
		);
		
		if(UserModule.isLoggedIn(this)){
			// The user id is quoted into the clause by hand because the final value argument is
			// bound to the trailing "read" column.
			List<TCObject> unreadMessages = DB.getListFromDb("messages", "deleted == '0' AND userid == "+sqlLiteral(UserModule.getUserId(this))+" AND read", "0", "id +0 DESC");
			for(TCObject message : unreadMessages){
				TCObject attendee = DB.getFirstObject("attendees", "id", message.get("senderattendeeid"));
				String name = "";
				if(attendee.has("firstname")) name = attendee.get("firstname")+" "+attendee.get("name");
				
				unreadList.add(
					new TCListObject("messages:"+message.get("id"), 
						name,
						message.get("title"),
						null, 
						null
					)
				);
			}
		}
		
		unreadAdapter = new TCListObjectAdapter(unreadList,0);
		if(layout!=0)unreadAdapter.setLayout(layout);
		
		unread.setAdapter(unreadAdapter);
		unread.setOnItemClickListener(listener);
		
		int len = tabHost.getTabWidget().getTabCount();
		
		for (int i = 0; i < len; i++) {
			View tab = tabHost.getTabWidget().getChildTabViewAt(i);            
			TextView title = ((TextView) tab.findViewById(R.id.title));
			
			// Matching with contains lets an existing count suffix be replaced, so "Unread (3)"
			// becomes "Unread (5)".
			if(title.getText().toString().contains(getString(R.string.unread)))title.setText(getString(R.string.unread)+" ("+unreadList.size()+")");
		}
	}

    /**
     * Fills the shape and then strokes it, both in the given color, using copies of the drawable's
     * own paint.
     */
    private class TabDrawable extends ShapeDrawable {

        private final Paint fillpaint, strokepaint;

        public TabDrawable(Shape s, int fill) {
            super(s);
            fillpaint = new Paint(this.getPaint());
            fillpaint.setColor(fill);
            strokepaint = new Paint(fillpaint);
            strokepaint.setStyle(Paint.Style.STROKE);
        }

        @Override
        protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
            shape.draw(canvas, fillpaint);
            shape.draw(canvas, strokepaint);
        }
    }
    
    public void onTabChanged(String tabId) {
		int len = tabHost.getTabWidget().getTabCount();
		
		for (int i = 0; i < len; i++) {
			View tab = tabHost.getTabWidget().getChildTabViewAt(i);            
						
			// The eight radii are x/y pairs for top-left, top-right, bottom-right and bottom-left.
			// This gives 15px rounded top corners and square bottom corners.
			RoundRectShape bg = new RoundRectShape(new float[] { 15, 15, 15, 15, 0, 0, 0, 0}, null, null);
			ShapeDrawable drawable = new TabDrawable(bg, LO.getLo("topTabBackgroundcolor"));
			tab.setBackgroundDrawable(drawable);
			((TextView) tab.findViewById(R.id.title)).setTextColor(LO.getLo("topTabTextColor"));
		}
				
		View current = tabHost.getCurrentTabView();
		
		RoundRectShape bg = new RoundRectShape(new float[] { 15, 15, 15, 15, 0, 0, 0, 0}, null, null);
		ShapeDrawable drawable = new TabDrawable(bg, LO.getLo("topTabBackgroundcolorHigh"));
		current.setBackgroundDrawable(drawable);
		
		((TextView) current.findViewById(R.id.title)).setTextColor(LO.getLo("topTabTextColorHigh"));
	}
    
    private TabHost tabHost;
    
    public TabHost.TabSpec newTab(String text, int content){
    	View view = getLayoutInflater().inflate(R.layout.tab_layout, null);
    	
    	TextView tv = (TextView)view.findViewById(R.id.title);
    	tv.setText(text);
    	
    	// The tab tag is its display text, and that text is what onTabChanged receives.
    	TabHost.TabSpec tabSpec = tabHost.newTabSpec(text);
    	tabSpec.setIndicator(view);
    	tabSpec.setContent(content);
    	
    	return tabSpec;
    }
	
	public void switchexhisessions(View v){
		UI.hide(R.id.showexhibitors);
		UI.show(R.id.searchbtn);
		
		ids = new ArrayList<String>();

		layout = R.layout.cell_tcobject_checkbox;
		// Re-setting the adapter drops rows already inflated with the previous layout. Without it,
		// getView would keep reusing them, since it checks only the tag and not the layout.
		allAdapter.setLayout(layout);
		all.setAdapter(allAdapter);
		unreadAdapter.setLayout(layout);
		unread.setAdapter(unreadAdapter);

		show();
	}
	public void search(View v){
		UI.show(R.id.showexhibitors);
		UI.hide(R.id.searchbtn);
		
		layout = R.layout.cell_tcobject;
		allAdapter.setLayout(layout);
		all.setAdapter(allAdapter);
		unreadAdapter.setLayout(layout);
		unread.setAdapter(unreadAdapter);

		hide();
	}
	public void show(){
		View actionbutton = findViewById(R.id.actionbuttons);
		
		TranslateAnimation in = new TranslateAnimation(0, 0, Converter.convertDpToPixel(70, this), 0);
		in.setDuration(300);
		actionbutton.setVisibility(View.VISIBLE);
		actionbutton.startAnimation(in);
	}
	public void hide(){
		View actionbutton = findViewById(R.id.actionbuttons);
		
		TranslateAnimation out = new TranslateAnimation(0, 0, 0, Converter.convertDpToPixel(70, this));
		out.setDuration(300);
		actionbutton.startAnimation(out);
		actionbutton.setVisibility(View.GONE);
	}
	public void trash(View v){
		String messageids = "";
		for(String id:ids){
			// Ids are "type:id" keys built when the lists are filled. type is "push" or "messages"
			// and is also the table name. A key without a colon throws at index 1.
			String type = id.split(":")[0];
			String typeid = id.split(":")[1];

			// Pushes are deleted locally. Messages are only flagged deleted=1, and their ids are
			// reported to the server.
			if(type.equals("push"))DB.remove(type,"id", typeid);
			else {
				ContentValues cv = new ContentValues();
				cv.put("deleted", "1");

				DB.update("messages", cv, "id == "+sqlLiteral(typeid));
				
				int length = messageids.length();
				// This builds a comma-separated list, for example "4,7,9", with no leading comma.
				if(type.equals("messages"))messageids += (length>0?",":"")+typeid;
			}
		}
		
		// The selection is cleared before onResume rebuilds both lists, so no checkbox state
		// points at rows that are gone.
		ids = new ArrayList<String>();
		onResume();
		
		// The server call runs on its own thread, and only when at least one message was trashed.
		if(messageids.length()>0)new RemoveMessages(messageids, UserModule.getUserId(Notifications.this)).start();
	}
	public void unread(View v){
		for(String id:ids){
			String type = id.split(":")[0];
			String typeid = id.split(":")[1];

			ContentValues cv = new ContentValues();
			cv.put("read", "0");
			
			// The type prefix selects the table, so the same update marks both pushes and messages
			// as unread.
			DB.update(type, cv, "id == "+sqlLiteral(typeid));
		}
		
		ids = new ArrayList<String>();
		onResume();
	}
	
	/**
	 * Wraps the value as an SQL string literal and doubles any single quote, so it's becomes
	 * 'it''s'. The value passes through String.valueOf, so null becomes the text 'null'.
	 */
	private static String sqlLiteral(String value){
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
	
	private class RemoveMessages extends Thread{
		String userid, messageids;
		
		public RemoveMessages(String messageids, String userid) {
			this.userid = userid;
			this.messageids = messageids;
		}
		@Override
		public void run() {
			List<NameValuePair> postparams = new ArrayList<NameValuePair>();
			postparams.add(new BasicNameValuePair("messageids", messageids));
			postparams.add(new BasicNameValuePair("userid", userid));
			
			Internet.request("removeMessages", postparams);
			
			super.run();
		}
	}
	
	private class TCListObjectAdapter extends ArrayAdapter {
		private int
			textcolor = LO.getLo("textcolor"),
			layout = R.layout.cell_tcobject;
		
		private LayoutInflater mInflater;
		private List<Object> items = new ArrayList<Object>();
		private List<Object> filtered = new ArrayList<Object>();
				
		public TCListObjectAdapter(List list , int p) {
			super(App.act, 0, list);
			
			items.addAll(list);
			filtered.addAll(list);
			mInflater = LayoutInflater.from(App.act);
		}

		public void setLayout(int layout){
			this.layout = layout;
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			View view;
			Object o = filtered.get(position);
			if (o.getClass() == TCListObject.class) {
				final TCListObject tlo = (TCListObject) o;

				// A recycled row is reused only if it is tagged "tlo". Separator rows are tagged
				// "sep" and are always inflated fresh, so they are never bound as messages.
				if (convertView == null || convertView.getTag() == null || !convertView.getTag().equals("tlo")) {
					convertView = mInflater.inflate(this.layout, null);

					UI.setFont((TextView)convertView.findViewById(R.id.text));
					UI.setFont((TextView)convertView.findViewById(R.id.sub1));
					UI.setFont((TextView)convertView.findViewById(R.id.sub2));
					
					convertView.setTag("tlo");
				}
				
				class Holder {
					TextView text, sub1, sub2;
					ImageView icon, arrow;
				}
				Holder holder = new Holder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.sub1 = (TextView) convertView.findViewById(R.id.sub1);
				holder.sub2 = (TextView) convertView.findViewById(R.id.sub2);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);

				holder.text.setTextColor(textcolor);
				holder.sub1.setTextColor(textcolor);

				try {
					if(tlo.getText()==null)holder.text.setVisibility(View.GONE);
					else holder.text.setText(Converter.unicodeToString (Html.fromHtml(tlo.getText()).toString()));
					
					String type = tlo.getId().split(":")[0];
					String id = tlo.getId().split(":")[1];
					// A row is bold only when its record has read == "0". A missing read column
					// counts as read.
					if(DB.getObject(type,"id",id).get("read","1").equals("0"))holder.text.setTypeface(Typeface.DEFAULT_BOLD);
					else holder.text.setTypeface(Typeface.DEFAULT);
					
					if(tlo.getSub1()!=null){
						holder.sub1.setText(tlo.getSub1());
						holder.sub1.setVisibility(View.VISIBLE);
					} else {
						holder.sub1.setVisibility(View.GONE);
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.text.getLayoutParams();
						lp.setMargins(10, 15, 10, 15);
						holder.text.setLayoutParams(lp);
					}

					holder.sub2.setVisibility(View.GONE);
					holder.icon.setVisibility(View.GONE);
					
					if (!tlo.showArrow()) {
						holder.arrow.setVisibility(View.GONE);
					} else {
						holder.arrow.setVisibility(View.VISIBLE);
					}
					
					if(layout==R.layout.cell_tcobject_checkbox){
						CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
						// A recycled row shows whether this row's own key is selected.
						checkbox.setOnCheckedChangeListener(null);
						checkbox.setChecked(ids.contains(tlo.getId()));
						checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								// ids is only created in switchexhisessions, which is also the
								// only place that selects the checkbox layout, so ids exists here.
								// ArrayList.remove drops the first matching key.
								if(isChecked)ids.add(tlo.getId());
								else ids.remove(tlo.getId());
							}
						});
					}
					
					view = convertView;
				} catch (Exception e) {
					e.printStackTrace();
					view = new View(getContext());
				}
			} else if (o.getClass() == String.class) {
				
				convertView = mInflater.inflate(R.layout.separator, null);
				TextView tv = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag("sep");

				UI.setFont(tv);

				tv.setBackgroundColor(LO.getLo("seperatorBackgroundColor"));
				tv.setTextColor(LO.getLo("separatorTextColor"));

				tv.setText((String) o);

				view = convertView;
			} else
				view = new View(App.act);

			return view;
		}
	}

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long itemId) {
			// Both adapters hold only TCListObject items, so this cast holds.
			TCListObject tlo = (TCListObject) parent.getItemAtPosition(position);
			
			String type = tlo.getId().split(":")[0];
			String id = tlo.getId().split(":")[1];

			ContentValues cv = new ContentValues();
			cv.put("read", "1");
			
			// The item is marked read before the detail screen opens, so it appears unbolded on
			// return.
			DB.update(type, cv, "id == "+sqlLiteral(id));
			
			if(type.equals("push")){
				Intent intent = new Intent(Notifications.this, MessageDetail.class);
				intent.putExtra("title", getString(R.string.detail));
				intent.putExtra("text", tlo.getText());
				startActivity(intent);
			} else if(type.equals("messages")){
				Intent intent = new Intent(Notifications.this, MessageDetail.class);
				intent.putExtra("id", id);
				
				TCObject tco = DB.getObject("attendees", "id", DB.getFirstObject("messages", "id", id).get("senderattendeeid"));	
				// Missing name parts become empty strings rather than "null".
				String name = tco.get("firstname", "")+" "+tco.get("name", "");
				intent.putExtra("title", name);
				startActivity(intent);
			}
			
		}
	};
	
	
	 private class RetrieveMessages extends AsyncTask<Void, Void, Void> {
		    
		    protected Void doInBackground(Void... params) {
		    	sync(getBaseContext());			    	
		        return null;
		    }

		    protected void onPostExecute(Void result) {
		        super.onPostExecute(result);	
		        // Runs on the UI thread after sync and rebuilds both lists from the database.
		        onResume();
		    }     
		}
	 
	 /**
	  * Only ids not already stored are inserted. Existing rows keep their local read and deleted
	  * flags. A bad response or message stops the loop, but rows inserted before it stay.
	  */
	 public static void sync(Context context){
			List<NameValuePair> postparams = new ArrayList<NameValuePair>();
			postparams.add(new BasicNameValuePair("appid", "YOUR_APP_ID"));
			postparams.add(new BasicNameValuePair("userid", UserModule.getUserId(context)));
				
	    	String response = Internet.request("getMessages", postparams);
 		 
	    	try {
	    		JSONArray ja = new JSONObject(response).getJSONArray("messages");
	    		
	    		int len = ja.length();
	    		for(int i = 0; i < len; i++){
	    			JSONObject message = ja.getJSONObject(i);
	    			
	    			// If not exists, add to DB
	    			if(DB.getSize("messages", "id", message.getString("id"))==0){
	    				ContentValues cv = new ContentValues();
	    				cv.put("id", message.getString("id"));
	    				cv.put("senderuserid", message.getString("senderuserid"));
	    				cv.put("recipientuserid", message.getString("recipientuserid"));
	    				cv.put("title", message.getString("title"));
	    				cv.put("description", message.getString("description"));
	    				cv.put("senderattendeeid", message.getString("senderattendeeid"));
	    				// New rows are stored under the local user id, because the queries in
	    				// onResume filter on userid.
	    				cv.put("userid", UserModule.getUserId(context));
	    				// New messages start not deleted and unread, matching the filters in
	    				// onResume.
	    				cv.put("deleted", "0");	    				
	    				cv.put("read", "0");	    				
	    				
	    				DB.add("messages", cv);
	    			}
	    		}
	    	} catch(Exception e){
	    		e.printStackTrace();
	    	}
	 }
}
