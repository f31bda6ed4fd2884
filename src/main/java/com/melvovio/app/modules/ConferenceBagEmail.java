/*
 * Asks for the user's email address, stores it in the MelvoVio preferences and reports success to
 * the caller. onCreate builds one input field registered under "email" in fields and prefills it
 * with any stored address. If an address is already stored and the overwrite extra is not true, it
 * returns RESULT_OK at once. submit checks the entry, saves and logs it, runs the optional static
 * callback and closes.
 */
package com.melvovio.app.modules;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class ConferenceBagEmail extends TCActivity {
	ViewGroup container;
	HashMap<String, EditText> fields = new HashMap<String, EditText>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.conference_bag_layout);
		super.onCreate(savedInstanceState);
		
		UI.setTextColor(R.id.description, LO.getLo("textcolor"));
		
		container = (ViewGroup)findViewById(R.id.container);
		
		addTextField(getString(R.string.your_email), "email");
		
		SharedPreferences pref = getSharedPreferences("MelvoVio", 0);
		String email = pref.getString("email", "");
		
		if(!email.equals("")){
			if(!getIntent().getBooleanExtra("overwrite", false)){
				// finish() only schedules closing, so the rest of onCreate still runs before the
				// activity goes away.
				setResult(RESULT_OK);
				finish();
			}
		}
		
		fields.get("email").setText(email);
		
		Button submitbutton = ((Button)findViewById(R.id.submit));
		submitbutton.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
		submitbutton.setText(android.R.string.ok);
		submitbutton.setTextColor(LO.getLo("textcolorButtons"));
		
	}
	
	/**
	 * The name is the key that onCreate and submit use to find the field, so the email field must
	 * be added under "email" before it is read.
	 */
	public void addTextField(String hint, String name){
		EditText fet = new FormEditText(this, hint);
		container.addView(fet);
		fields.put(name, fet);
	}
	
	public void submit(View v){
		SharedPreferences pref = getSharedPreferences("MelvoVio", 0);
		
		EditText email = fields.get("email");
		
		// The only check is for an @ sign: "a@b" is saved, while "ab" shows the invalid-email
		// toast and keeps the screen open.
		if(email.getText().toString().contains("@")){
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("email", email.getText().toString());
			
			TCAnalytics.log(this, "/email", email.getText().toString());
	
			editor.commit();
			
			// If the callback throws, setResult is skipped and the caller gets the default
			// cancelled result, even though the address was saved and the activity still finishes.
			try {
				// Optional callback set by the caller before starting this activity
				if(m != null) m.invoke(a);
				setResult(RESULT_OK);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			
			finish();
		}else{
			Toast.makeText(App.act, App.act.getString(R.string.invalidemail), Toast.LENGTH_LONG).show();
		}
	}
	
	private class FormEditText extends EditText{

		public FormEditText(Context context, String hint) {
			super(context);
			
			setHint(hint);
			
			// Fields are full width and 40dp tall; the bottom margin of 20 is in pixels.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)Converter.convertDpToPixel(40, context));
			lp.setMargins(0, 0, 0, 20);
			setLayoutParams(lp);
			
			setTextColor(LO.getLo("textcolor"));
			
			// Both gradient colors are 0, which is fully transparent, so only the 2dp light grey
			// border shows.
			GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0,0});
			bg.setStroke((int)Converter.convertDpToPixel(2, context), Color.parseColor("#e3e3e3"));
			setBackgroundDrawable(bg);
		}
		
	}
	
	/**
	 * Invoked with no arguments on a, so it must take no parameters; both stay null unless the
	 * caller sets them before starting this activity.
	 */
	public static Method m;
	public static Activity a;
}
