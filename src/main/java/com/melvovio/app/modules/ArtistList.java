/*
 * Shows the artists from the local database as a list that can be tapped and filtered. onCreate
 * loads the rows, wraps them as list items and installs the adapter. The text watcher filters that
 * adapter on every edit of the search box. Tapping a row opens ArtistDetail with the row's id, and
 * search() shows or hides the search bar along with the soft keyboard.
 */
package com.melvovio.app.modules;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvovio.app.TCListActivity;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.List;

public class ArtistList extends TCListActivity{
	/**
	 * Assumes the list adapter is the TCListObjectAdapter set in onCreate. Each change re-runs its
	 * filter with the whole current text, so clearing the box brings back every row.
	 */
	TextWatcher textWatcher = new TextWatcher(){

		@Override
		public void afterTextChanged(Editable s) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			TCListObject.TCListObjectAdapter adapter = (TCListObject.TCListObjectAdapter) getListAdapter();
			adapter.getFilter().filter(s);			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.listview);
		super.onCreate(savedInstanceState);
		
		((ImageView)findViewById(R.id.searchbtn)).setImageDrawable(UI.getColorOverlay(R.drawable.search_small, LO.getLo("navigationColor")));
		UI.show(R.id.searchbtn);
		
		((EditText)findViewById(R.id.search_box)).addTextChangedListener(textWatcher);
		// The +0 makes SQLite compare order_value as a number, so 10 sorts above 9 in descending
		// order rather than below it as text would; ties fall back to name.
		List<TCObject> artists = DB.getListFromDb("artists", "appid", "3213","order_value +0 DESC, name");
		List<TCListObject> items = new ArrayList<TCListObject>();
		
		// Thumbnails are all or nothing. If any artist has an imageurl, every row gets its
		// imagethumb or an empty string; otherwise every row gets null. With three artists and one
		// image, all three rows take the image path.
		boolean hasimg=false;
		
		for(TCObject tco : artists){
			if(tco.has("imageurl"))
				hasimg = true;
		}
		
		for(TCObject artist : artists){
			TCListObject lo = new TCListObject(artist.get("id"),artist.get("name"), null, null,
					(hasimg?artist.get("imagethumb", "") : null));
			items.add(lo);
		}
		UI.getColorOverlay(R.drawable.l_attendees, LO.getLo("placeholderOverlayColor"));
		setListAdapter(new TCListObject.TCListObjectAdapter(items, R.drawable.l_attendees));
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Reads the item from the adapter rather than from the loaded list, so the position
		// matches the filtered rows.
		final TCListObject tlo = (TCListObject) l.getAdapter().getItem(position);
		Intent intent = new Intent(this,ArtistDetail.class);
		intent.putExtra("title", getString(R.string.detail));
		intent.putExtra("id", tlo.getId());
		startActivity(intent);
	}
	
	public void search(View v){
		final EditText et = (EditText) findViewById(R.id.search_box);
		final View search = findViewById(R.id.search);
		
		if(search.getVisibility()==View.VISIBLE){
			et.setText("");
			et.clearFocus();
			search.setVisibility(View.GONE);
			
			// The 200 ms delay lets the keyboard call run after the visibility and focus changes
			// above.
			et.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					InputMethodManager keyboard = (InputMethodManager)
					getSystemService(Context.INPUT_METHOD_SERVICE);
				
					keyboard.hideSoftInputFromWindow(et.getWindowToken(), 0);
				}
			}, 200);
		} else {
			et.requestFocus();
			search.setVisibility(View.VISIBLE);
			
			et.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					InputMethodManager keyboard = (InputMethodManager)
			         getSystemService(Context.INPUT_METHOD_SERVICE);
			
					keyboard.showSoftInput(et, 0);					
				}
			}, 200);
		}		
	}
}
