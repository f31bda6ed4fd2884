/*
 * A search field view that inflates its layout, tints its text and hint from the LO text color,
 * and reacts to every edit. Each text change goes to a TextChangedListener if one was given;
 * otherwise it filters the adapter of the hosting ListActivity or the given ListFragment, but only
 * when that adapter is a TCListObjectAdapter. Either path sets requestfocus, which the focus
 * listener reads to pull focus back to the field once after it is lost.
 */
package com.melvovio.app.views;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;

public class SearchBar extends LinearLayout {

	public interface TextChangedListener {
		public void textChanged(CharSequence s, int count);
	}

	private EditText search;
	private ListAdapter adapter;
	private ListFragment listFragment;
	private TextChangedListener listener;
	/**
	 * Set when an edit was forwarded or filtered; cleared once focus has been handed back to the
	 * search box.
	 */
	private boolean requestfocus;

	public SearchBar(Context context) {
		super(context);
		construct();
	}

	public SearchBar(Context context, ListAdapter adapter) {
		super(context);
		this.adapter = adapter;
		construct();
	}

	public SearchBar(Context context, TextChangedListener listener) {
		super(context);
		this.listener = listener;
		construct();
	}

	public SearchBar(Context context, ListFragment fragment) {
		super(context);
		listFragment = fragment;
		construct();
	}

	public SearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		construct();
	}

	public SearchBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		construct();
	}

	public void construct() {
		LayoutInflater.from(getContext()).inflate(R.layout.search_bar, this);
		
		int textcolor = LO.getLo("textcolor");
		// The hint keeps the text color's red, green and blue but takes the alpha of 0x88, so a
		// text color of 0xFF336699 gives a hint color of 0x88336699.
		int textcoloralpha = Color.argb(Color.alpha(Color.parseColor("#88000000")), Color.red(textcolor), Color.green(textcolor), Color.blue(textcolor));

		search = (EditText) findViewById(R.id.search_box);
		search.setTextColor(textcolor);
		search.setHintTextColor(textcoloralpha);
		search.addTextChangedListener(textWatcher);
		
		UI.getColorOverlay(R.drawable.search_small_box, textcoloralpha);
	}

	public EditText getSearch() {
		return search;
	}

	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// A listener takes precedence: when one is set, no adapter filtering happens at all.
			if (listener != null) {
				requestfocus = true;
				listener.textChanged(s, count);
			}else{
				// The adapter is looked up on every text change, so a list that has set a new
				// adapter since (a re-sort) is filtered through the one it shows.
				if (getContext() instanceof ListActivity)
					adapter = ((ListActivity) getContext()).getListAdapter();
				else if (listFragment != null)
					adapter = listFragment.getListAdapter();

				// Only a TCListObjectAdapter is filtered; any other adapter, or none, leaves the
				// list unchanged and requestfocus untouched.
				if (adapter != null && adapter instanceof TCListObject.TCListObjectAdapter) {
					requestfocus = true;
					((TCListObject.TCListObjectAdapter) adapter).getFilter().filter(s);
				}
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	OnFocusChangeListener focusListener = new OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {				
			if(!hasFocus && requestfocus){
				// Posted rather than called directly, so the request runs after the current focus
				// change has finished; requestfocus is then cleared, so focus is reclaimed once
				// per edit.
				search.post(new Runnable() {
					
					@Override
					public void run() {
						search.requestFocus();
						requestfocus = false;
					}
				});
			}
		}
	};
}
