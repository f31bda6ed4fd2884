/*
 * Shows an error screen whose refresh button starts Splash again and finishes this screen, so back
 * does not return to it.
 */
package com.melvovio.app.modules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melvovio.app.Splash;
import com.melvovio.tcanalytics.R;

public class SomethingWrong extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.something_wrong);
	}
	
	public void refresh(View v) {
		startActivity(new Intent(SomethingWrong.this, Splash.class));
		finish();
	}
}
