/*
 * A list screen where the user ticks string items grouped under headings, and whose ticked strings
 * are returned as the activity result. Each intent extra other than CHECKED and "title" becomes
 * one group: a heading row, left out when the key is "null", followed by that extra's strings.
 * checkeditems is the shared state: row checkboxes add and remove entries, the toggle view clears
 * or fills it, updateCheck relabels the toggle from it, and onBackPressed returns it under
 * RESULTS.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.melvovio.app.TCListActivity;
import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.List;

public class FilterActivity extends TCListActivity {

	public static String CHECKED = "checked", RESULTS = "results";
	public static int REQUEST_CODE = 5623;

	/**
	 * Selected strings. The field is replaced wholesale by the CHECKED extra and by the toggle, so
	 * row listeners read it at click time rather than keeping their own copy.
	 */
	ArrayList<String> checkeditems = new ArrayList<String>();
	TextView check;
	/**
	 * Holds String rows and Separator headings mixed in display order; getView tells them apart by
	 * exact class.
	 */
	List<Object> filteritems = new ArrayList<Object>();

	private class Separator {
		String string;

		public Separator(String string) {
			this.string = string;
		}

		@Override
		public String toString() {
			return string;
		}
		
	}
	
	private class FilterAdapter extends ArrayAdapter {
		LayoutInflater li;

		public FilterAdapter(Context context, List objects) {
			super(context, 0, objects);
			li = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			final Object text = getItem(position);
			// Only an exact String is a checkbox row; any other item is cast to Separator.
			if (text.getClass() == String.class) {
				v = li.inflate(R.layout.cell_filter_layout, null);
				final TextView textview = (TextView) v.findViewById(R.id.text);
				CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkbox);
				final String textstr = (String) text;
				textview.setText(textstr);
				// The checkbox is ticked before its listener is attached, so restoring state does
				// not re-add the string.
				if (checkeditems.contains(text)) {
					checkbox.setChecked(true);
				}
				
				checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked && !checkeditems.contains(textstr)) {
							checkeditems.add(textstr);
						} else {
							// List.remove drops only the first matching entry.
							checkeditems.remove(textstr);
						}
						updateCheck();
					}
				});
				
			} else {
				 Separator sep = (Separator) text;
				 TextView sepv = new TextView(getContext());
                 sepv.setPadding(3, 3, 3, 3);
                 sepv.setBackgroundColor(LO.getLo("seperatorBackgroundColor"));
                 sepv.setTextColor(LO.getLo("separatorTextColor"));
                 sepv.setText(sep.toString());
                 sepv.setTypeface(Typeface.DEFAULT_BOLD);
                 sepv.setTextSize(16);
                 v = sepv; 
			}
			return v;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.listview);
		super.onCreate(savedInstanceState);

		GradientDrawable d = new GradientDrawable(Orientation.BL_TR, new int[] { Color.TRANSPARENT, Color.TRANSPARENT });
		d.setCornerRadius(15);
		d.setStroke(4, LO.getLo("navigationColor"));

		UI.show(R.id.titlebutton);
		TextView tb = ((TextView) findViewById(R.id.titlebutton));
		tb.setTextColor(LO.getLo("navigationColor"));
		tb.setText(R.string.done);
		tb.setBackgroundDrawable(d);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			List<String> keys = new ArrayList<String>(extras.keySet());
			// Groups appear in the key set's iteration order.
			for (String k : keys) {
				if(!k.equals(CHECKED) && !k.equals("title")){
					if(!k.equals("null")){
						filteritems.add(new Separator(k));
					}
					// Every such key must hold a string list, because addAll throws on null.
					filteritems.addAll(getIntent().getStringArrayListExtra(k));
				}
			}
		}

		if (getIntent().hasExtra(CHECKED)) {
			checkeditems = getIntent().getStringArrayListExtra(CHECKED);
		}
		
		findViewById(R.id.bottombuttoncontainer).setVisibility(View.VISIBLE);
		
		check = new TextView(this);
		LinearLayout.LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		check.setLayoutParams(params);
		check.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		check.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		check.setTypeface(Typeface.DEFAULT_BOLD);
		check.setTextColor(Color.BLACK);
		check.setPadding(15, 15, 15, 15);
		UI.setFont(check);
		check.setOnClickListener(checklistener);
		ViewGroup vg = (ViewGroup) findViewById(R.id.itemscontainer);
		vg.addView(check);
		// Must run after check exists; with an empty selection the label reads check_all.
		updateCheck();
		
		setListAdapter(new FilterAdapter(this, filteritems));
	}

	View.OnClickListener checklistener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v instanceof TextView) {
				// Every click starts from an empty selection. If the label read check_all, all
				// String items are added. Otherwise the list stays empty. For example, with three
				// items ticked, the label reads uncheck_all, so the click clears them and the
				// label flips to check_all.
				checkeditems = new ArrayList<String>();
					if(((TextView)v).getText().equals(getString(R.string.check_all))){
						for (Object o:filteritems) {
							if(o instanceof String)
							checkeditems.add((String)o);
						}
						
					}
				updateCheck();
				// A fresh adapter rebuilds every row so the checkboxes match the new list.
				setListAdapter(new FilterAdapter(FilterActivity.this,filteritems));
			}
		}
	};
	
	public void updateCheck() {
		// Any single ticked item is enough to offer unticking all.
		if (checkeditems.size() > 0) {
			check.setText(R.string.uncheck_all);
		} else {
			check.setText(R.string.check_all);
		}
	}

	public void titleButtonClicked(View view) {
		// Done shares the back path, so both return the current selection.
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		Intent i = new Intent();
		// The result must be set before super.onBackPressed finishes the activity, or the caller
		// would not receive it.
		i.putStringArrayListExtra(RESULTS, checkeditems);
		setResult(RESULT_OK, i);
		super.onBackPressed();
	};

}
