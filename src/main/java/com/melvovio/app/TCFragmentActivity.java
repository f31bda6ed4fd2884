/*
 * Prepares shared app state and themed chrome for fragment-based screens. onCreate stores the
 * instance in App.act, opens the database if none is open, applies the language, builds a loading
 * dialog, shows the home button and applies the font to the content view. onResume restyles the
 * background and navbar from LO and takes the title from the intent. confhandler shows a sync
 * toast for every message it receives.
 */
package com.melvovio.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;

import java.util.List;

public class TCFragmentActivity extends FragmentActivity {
	protected List<CountDownTimer> timers;
	protected String analytics = "";
	protected ProgressDialog loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.act = this;

		
		// The database opens only when DB reports no connection, so it is shared across
		// activities.
		if (DB.isNull())
			DB.openDataBase(this);

		TCApplication.updatelanguage(this);
		if (!"3213".equals("")) {
			loading = new ProgressDialog(App.act);
			loading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			loading.setMessage(getString(R.string.loading));
		}
		// With a default of true, only an explicit false homebutton extra hides the button.
		if (getIntent().getBooleanExtra("homebutton",true)) {
			UI.show(R.id.homebutton);
			UI.getColorOverlay(R.drawable.home_arrow,
					LO.getLo("navigationColor"));
		}
		final ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);
		UI.setFont(parent);
	}

	public void home(View v) {
		startActivity(LauncherUtil.getLauncher());
	}

	public Handler confhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The toast shows for every message, whatever its what or data.
			Toast.makeText(App.act, "Conference bag synced!", Toast.LENGTH_SHORT).show();
			super.handleMessage(msg);
		}
	};

	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
	}

	@Override
	public void onResume() {
		super.onResume();
		App.act = this;

		try {
			findViewById(android.R.id.content).setBackgroundColor(LO.getLo("backgroundColor"));
		} catch (final Exception e) {
		}
		try {
			// The exception from a layout without R.id.title is ignored, so title handling below
			// still runs.
			findViewById(R.id.title).setBackgroundDrawable(LO.getLoDrawable("navbar"));
		} catch (final Exception e) {
		}

		final Bundle b = getIntent().getExtras();

		if (b != null && b.containsKey("title")) {
			try {
				UI.setTitle(b.getString("title"));
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		// This covers the cases the check above skips, falling back to the title "img".
		if(b == null || !b.containsKey("title")) {
			UI.setTitle("img");
		}

	}
}
