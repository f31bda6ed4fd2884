/*
 * Builds a progress bar and loading text in code. On start, the dialog posts its own dismissal, so
 * it shows for one turn of the message loop and then closes. Every close goes through the
 * overridden dismiss, which calls fail. The reported flag makes sure the listener hears onError at
 * most once per dialog.
 */
package com.melvovio.app.utils.twitter;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvovio.tcanalytics.R;

import twitter4j.Twitter;

/**
 * The Twitter sign-in dialog. Twitter's OAuth sign-in service is not reachable from this build (no
 * consumer keys, no route to api.twitter.com), so the dialog shows its loading state and then
 * closes and reports onError() to the listener, as a failed sign-in page would.
 */
public class TwitterDialog extends Dialog {

	public interface OnLoginListener {
		void onLogin(Twitter t);

		void onError();
	}

	private final OnLoginListener listener;
	/**
	 * Set on the first report, so a second dismiss does not notify again; Dialog.cancel also ends
	 * in dismiss.
	 */
	private boolean reported;

	public TwitterDialog(Context context, OnLoginListener listener) {
		super(context);
		this.listener = listener;
		setTitle("Twitter");

		LinearLayout content = new LinearLayout(context);
		content.setGravity(Gravity.CENTER_VERTICAL);
		content.setPadding(20, 20, 20, 20);
		content.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText(R.string.loading);
		text.setPadding(20, 0, 0, 0);
		content.addView(text);
		setContentView(content);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Posting instead of dismissing directly lets the dialog finish showing before it closes.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				dismiss();
			}
		});
	}

	@Override
	public void dismiss() {
		super.dismiss();
		fail();
	}

	/** Reports the failed sign-in once, whether the dialog closes itself or is cancelled. */
	private void fail() {
		if (reported)
			return;
		reported = true;
		if (listener != null)
			listener.onError();
	}
}
