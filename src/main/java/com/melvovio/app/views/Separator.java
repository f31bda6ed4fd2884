/*
 * A titled separator row: it inflates a layout holding one TextView, applies the UI font and the
 * LO background and text colors to it, and shows the given text.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.Creativa3213.R;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.UI;

public class Separator extends LinearLayout{

	private TextView tv;
	
	public Separator(Context context) {
		super(context);
		construct();
	}
	
	public Separator(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The first attribute of the separator styleable supplies the title; when it is null or
		// empty, nothing is inflated, so the view has no children and tv stays null.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.separator);
		String title = a.getString(0);
		
		if(title!=null && !title.equals("")){
			construct();
			tv.setText(title);
		}
	}
	
	/**
	 * Takes its context from App.act instead of a caller-supplied one.
	 */
	public Separator(String text) {
		super(App.act);
		construct();
		tv.setText(text);
	}
	
	public void setText(String text){
		tv.setText(text);
	}
	
	private void construct(){
		LayoutInflater.from(getContext()).inflate(com.melvovio.tcanalytics.R.layout.separator, this);
		tv = (TextView) findViewById(com.melvovio.tcanalytics.R.id.text);
		UI.setFont(tv);
		
		tv.setBackgroundColor(LO.getLo("seperatorBackgroundColor"));
		tv.setTextColor(LO.getLo("separatorTextColor"));
	}
}
