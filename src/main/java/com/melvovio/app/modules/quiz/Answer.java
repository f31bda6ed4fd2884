/*
 * Builds one tappable, full-width text row per answer option and reports taps back with that
 * option's id. A question adds one row per option to its container, and the listening activity
 * gets the id plus the tapped view so it can recolor that row.
 */
package com.melvovio.app.modules.quiz;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;

public class Answer {
	private String id;
	private String optiontext;
	
	public Answer(String id, String optiontext){
		this.id = id;
		this.optiontext = optiontext;
	}

	private String getId() {
		return id;
	}

	/**
	 * Margin and padding are both 8dp converted to pixels, text is 16 density-independent pixels,
	 * and both colors come from the LO lookups below.
	 */
	public View getView(Context context, final OnAnswerClickListener listener) {
		TextView tv = new TextView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = (int) Converter.convertDpToPixel(8, context);
		tv.setLayoutParams(params);
		tv.setGravity(Gravity.CENTER);
		int padding = (int) Converter.convertDpToPixel(8, context);
		tv.setPadding(padding, padding, padding, padding);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		tv.setClickable(true);
		tv.setText(optiontext);
		
		tv.setTextColor(LO.getLo("textcolorButtons"));
		tv.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
		
		tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.click(getId(), v);
			}
		});
		
		return tv;
	}
	
	public interface OnAnswerClickListener{
		public void click(String answerId, View v);
	}
}
