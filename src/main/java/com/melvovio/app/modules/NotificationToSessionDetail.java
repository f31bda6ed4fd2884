/*
 * Handles a notification tap by showing the splash layout, opening the database and starting the
 * image download. It then reads the app type from the first app row, keeping the current
 * App.typeid as the default. Type "10" opens FestivalSessionDetail and any other type opens
 * SessionDetail; the notification's id is passed on and this activity finishes.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.os.Bundle;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.tcanalytics.R;

public class NotificationToSessionDetail extends TCActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.splash);
		super.onCreate(savedInstanceState);

		DB.openDataBase();
		LO.downloadImages();
		// The notification may start the app anew: the app type comes from the stored app row.
		App.typeid = DB.getFirstObject("app").get("apptypeid", App.typeid);

		Intent intent;
		if (App.typeid.equals("10"))
			intent = new Intent(this, FestivalSessionDetail.class);
		else
			intent = new Intent(this, SessionDetail.class);
		intent.putExtra("id", getIntent().getStringExtra("id"));
		intent.putExtra("title", getString(R.string.detail));
		startActivity(intent);
		finish();
	}
}
