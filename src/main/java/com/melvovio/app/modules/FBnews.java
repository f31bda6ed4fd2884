/*
 * Sets up a list screen on the tweets layout, with text filtering and fast scrolling turned on.
 */
package com.melvovio.app.modules;

import android.app.ListActivity;
import android.os.Bundle;

import com.melvovio.tcanalytics.R;

public class FBnews extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.tweets);

		super.onCreate(savedInstanceState);


		// Lets typed keys filter the list's rows.
		getListView().setTextFilterEnabled(true);
		getListView().setFastScrollEnabled(true);
	}

	final Runnable mUpdateResults = new Runnable() {
		public void run() {

		}

	};

}
