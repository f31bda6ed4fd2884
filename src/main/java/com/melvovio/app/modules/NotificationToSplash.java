/*
 * Runs the same startup steps as a notification entry, then always opens SessionDetail with the
 * notification's id and the fixed title "DETAIL", and finishes.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.os.Bundle;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.tcanalytics.R;

public class NotificationToSplash extends TCActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.splash);
		super.onCreate(savedInstanceState);
		
		DB.openDataBase();
		LO.downloadImages();

		Intent intent = new Intent(this, SessionDetail.class);
		intent.putExtra("id", getIntent().getStringExtra("id"));
		intent.putExtra("title", "DETAIL");
		startActivity(intent);
		finish();
	}

}
