/*
 * Shows a full-screen image for 15 seconds and then opens the activity carried in the intent
 * extra. skip does the same at once.
 */
package com.melvovio.app.modules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.tcanalytics.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Advertisement extends Activity {

	ScheduledExecutorService exec;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.advertisment);
		super.onCreate(savedInstanceState);

		Intent intent = getIntent().getParcelableExtra("intent");
		String imgurl = LO.getLoUrl("launcherBackground");
		int delay = Integer.parseInt("15");

		FastImageLoader fil = new FastImageLoader();
		fil.DisplayImage(imgurl, (ImageView) findViewById(R.id.icon));

		exec = Executors.newSingleThreadScheduledExecutor();
		exec.schedule(new Runnable() {

			@Override
			public void run() {
				startActivity(intent);
				finish();
			}
		}, delay, TimeUnit.SECONDS);

	}

	@Override
	protected void onDestroy() {
		// shutdownNow cancels the pending launch, so leaving the screen early does not open the
		// next activity later.
		exec.shutdownNow();
		super.onDestroy();
	}

	public void skip(View v) {
		// Cancelling first stops the timer from starting the target a second time after the skip.
		exec.shutdownNow();
		Intent intent = getIntent().getParcelableExtra("intent");
		startActivity(intent);
		finish();
	}
}
