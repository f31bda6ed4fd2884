/*
 * Inflates twitter_post and keeps the counter and the send button in step with the text through
 * count, which runs after every text change. post sends from a plain thread, and the result comes
 * back through a Handler on the main looper. Success dismisses the dialog. Failure shows the
 * nointernet toast and runs count again, which enables send again while the text is still valid.
 */
package com.melvovio.app.utils.twitter;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.tcanalytics.R;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;

/**
 * A box to write a tweet (or a reply to replyTo, which may be null) with the characters left and a
 * send button. Sending posts through twitter.updateStatus on a background thread; the dialog closes
 * when the tweet is posted and stays open with the text when it fails.
 */
public class TwitterPostDialog extends Dialog {
	/**
	 * The limit is counted in chars of the text, and the counter shows negative numbers once the
	 * text is longer.
	 */
	static final int MAX = 140;

	private final Twitter twitter;
	private final Status replyTo;
	private EditText tweet;
	private TextView numchars;
	private View send;

	public TwitterPostDialog(Context context, Twitter twitter, Status replyTo, String initialText) {
		super(context);
		this.twitter = twitter;
		this.replyTo = replyTo;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twitter_post);

		tweet = (EditText) findViewById(R.id.tweet);
		numchars = (TextView) findViewById(R.id.numchars);
		send = findViewById(R.id.send);

		tweet.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				count();
			}
		});
		if (initialText != null && initialText.length() > 0) {
			// A trailing space is added so typing continues after the given text, and the cursor
			// is moved to the end.
			tweet.setText(initialText + " ");
			tweet.setSelection(tweet.getText().length());
		}
		// Called directly because setText, and with it the watcher, only runs when initialText is
		// non-empty.
		count();

		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				post();
			}
		});
	}

	private void count() {
		int left = MAX - tweet.getText().length();
		numchars.setText(String.valueOf(left));
		// Send needs 0 or more characters left and some non-blank text. For example, 141
		// characters give -1 and a disabled button.
		send.setEnabled(left >= 0 && tweet.getText().toString().trim().length() > 0);
	}

	private void post() {
		final String text = tweet.getText().toString().trim();
		// The button state alone does not stop a call with invalid text, so the same limits are
		// checked on the trimmed text. With a null twitter a click does nothing.
		if (twitter == null || text.length() == 0 || text.length() > MAX)
			return;
		// The button is disabled while the request runs so a second tap cannot post twice. On
		// failure, count enables it again.
		send.setEnabled(false);
		final Handler ui = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				boolean ok;
				try {
					StatusUpdate update = new StatusUpdate(text);
					// Marks the tweet as a reply to that status id; when replyTo is null it is a
					// plain tweet.
					if (replyTo != null)
						update.setInReplyToStatusId(replyTo.getId());
					twitter.updateStatus(update);
					ok = true;
				} catch (Exception e) {
					e.printStackTrace();
					ok = false;
				}
				// Copied into a final variable so the UI runnable can read it.
				final boolean posted = ok;
				ui.post(new Runnable() {
					public void run() {
						if (posted) {
							dismiss();
						} else {
							Toast.makeText(getContext(), R.string.nointernet, Toast.LENGTH_LONG).show();
							count();
						}
					}
				});
			}
		}).start();
	}
}
