/*
 * Lists every row of the languages table and lets the user pick one. A tap stores the row's
 * displayed language text under "language" in the "MelvoVio" preferences. It then asks
 * TCApplication to update the language and starts Splash again.
 */
package com.melvovio.app.modules;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.melvovio.app.Splash;
import com.melvovio.app.TCApplication;
import com.melvovio.app.TCListActivity;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.List;

public class Settings extends TCListActivity {

	Activity act;
	String eventid;
	List<TCObject> listitems;
	private boolean searchVisi = false;
	private Drawable defaultIcon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.listview);
		super.onCreate(savedInstanceState);

		eventid = getIntent().getStringExtra("eventid");
		
		showLanguages();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void showLanguages(){
		listitems = DB.getListFromDb("languages");
		// Each entry keeps the language id and shows its language text; the remaining fields are
		// null.
		List<TCListObject> tlist = new ArrayList<TCListObject>();
		for (TCObject langs : listitems)
			tlist.add(new TCListObject(langs.get("id"), langs.get("language"), null, null, null));
		
		setListAdapter(new TCListObject.TCListObjectAdapter(tlist, 0, false));	
	
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Object o = l.getItemAtPosition(position);
		if (o instanceof TCListObject) {
			Intent i = new Intent(Settings.this, Splash.class);
			SharedPreferences pref = getSharedPreferences("MelvoVio", 0);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("language", ((TCListObject)o).getText());
			// commit writes synchronously, so the value is stored before updatelanguage runs and
			// Splash starts.
			edit.commit();

			TCApplication.updatelanguage(Settings.this);

			startActivity(i);
		}
	}
}
