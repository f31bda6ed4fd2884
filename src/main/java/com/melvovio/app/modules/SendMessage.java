/*
 * Collects a subject and a message typed by the user and posts them on a background task to the
 * sendMessage request, together with the sender's user id and the recipient id from the intent.
 * send starts a SendTask, which shows a blocking progress dialog while the request runs. On an
 * "ok" answer the task logs the send, shows a toast and closes the screen. Any other answer shows
 * a failure toast. attendeeid and the analytics path are read in onCreate and reused by onResume
 * and the task.
 */
package com.melvovio.app.modules;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.UserModule;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Writes a message to an attendee: subject, message and a send button. The title extra is the
 * recipient's name, attendeeid the recipient. The gateway answers "ok" when the message is stored.
 */
public class SendMessage extends TCActivity {
	/**
	 * Set once in onCreate and read by both analytics paths and by the task, so it must be filled
	 * before send can run.
	 */
	String attendeeid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout goes in before super.onCreate, the same order every screen here uses.
		setContentView(R.layout.layout_send_message);
		super.onCreate(savedInstanceState);

		attendeeid = getIntent().getStringExtra("attendeeid");
		if (getIntent().hasExtra("analytics"))
			analytics = getIntent().getStringExtra("analytics");

		UI.setColor(R.id.titlemes, 1);
		UI.setColor(R.id.send, 1);

		Button sendbtn = (Button) findViewById(R.id.sendbtn);
		sendbtn.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
		sendbtn.setTextColor(LO.getLo("textcolorButtons"));
	}

	@Override
	public void onResume() {
		super.onResume();
		TCAnalytics.log(this, "/App/3213" + analytics + "/messages/send/" + attendeeid, "2");
	}

	/** The send button (sendbtn). The gateway checks the message; it refuses an empty one. */
	public void send(View v) {
		// Both fields are read at click time and handed to the task, so edits made while the
		// request runs do not change what is sent.
		String subject = ((EditText) findViewById(R.id.titlemes)).getText().toString();
		String message = ((EditText) findViewById(R.id.send)).getText().toString();

		new SendTask(subject, message).execute();
	}

	private class SendTask extends AsyncTask<Void, Void, String> {
		String subject, message;
		ProgressDialog dialog;

		SendTask(String subject, String message) {
			this.subject = subject;
			this.message = message;
		}

		@Override
		protected void onPreExecute() {
			// The last argument, false, makes the dialog not cancelable, so send cannot be tapped
			// again while the request is under way.
			dialog = ProgressDialog.show(App.act, null, getString(R.string.send_message_ellips), true, false);
		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> postparams = new ArrayList<NameValuePair>();
			postparams.add(new BasicNameValuePair("senderid", UserModule.getUserId(SendMessage.this)));
			postparams.add(new BasicNameValuePair("attendeeid", attendeeid));
			postparams.add(new BasicNameValuePair("subject", subject));
			postparams.add(new BasicNameValuePair("message", message));

			return Internet.request("sendMessage", postparams, SendMessage.this);
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog.isShowing())
				dialog.dismiss();

			// Surrounding whitespace is ignored, so an answer of "ok" followed by a newline still
			// counts as sent.
			if ("ok".equals(result.trim())) {
				// This uses the same path as onResume, with a different second argument, and marks
				// the completed send.
				TCAnalytics.log(SendMessage.this, "/App/3213" + analytics + "/messages/send/" + attendeeid, "5");
				Toast.makeText(SendMessage.this, R.string.message_sent, Toast.LENGTH_LONG).show();
				finish();
			} else {
				// The form stays filled in, so the user can try again.
				Toast.makeText(SendMessage.this, R.string.message_failed, Toast.LENGTH_LONG).show();
			}
		}
	}
}
