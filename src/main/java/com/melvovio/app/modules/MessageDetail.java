/*
 * Chooses between two kinds of message by whether the intent carries an "id". Without one, only
 * the intent's "text" is shown and message stays null. With one, the messages row supplies the
 * title and text and, if present, the sender, which makes the reply button visible and is read
 * again by reply.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

/**
 * One message of the inbox. A push message comes as its text; a personal message as its id in
 * the messages table, with the sender's name as title. Only a personal message can be answered:
 * reply opens SendMessage to the sender.
 */
public class MessageDetail extends TCActivity {
	String id;
	TCObject message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_message_detail);
		super.onCreate(savedInstanceState);

		if (getIntent().hasExtra("analytics"))
			analytics = getIntent().getStringExtra("analytics");

		TextView name = (TextView) findViewById(R.id.name);
		name.setBackgroundColor(LO.getLo("titleBackgroundColor"));
		name.setTextColor(LO.getLo("titleFontColor"));
		UI.setColor(R.id.text, 1);

		id = getIntent().getStringExtra("id");
		if (id == null) {
			// push message: its text only
			name.setVisibility(View.GONE);
			UI.setText(R.id.text, getIntent().getStringExtra("text"), false);
			return;
		}

		message = DB.getFirstObject("messages", "id", id);
		if (message.has("title"))
			name.setText(message.get("title"));
		else
			name.setVisibility(View.GONE);
		UI.setText(R.id.text, message.get("description"), false);

		// This is the only place the reply button is made visible; reply depends on message having
		// been loaded here.
		if (message.has("senderattendeeid")) {
			Button reply = (Button) findViewById(R.id.replybtn);
			reply.setVisibility(View.VISIBLE);
			reply.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
			reply.setTextColor(LO.getLo("textcolorButtons"));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Push messages are logged under "push" because they have no id.
		TCAnalytics.log(this, "/App/3213" + analytics + "/messages/detail/" + (id == null ? "push" : id), "2");
	}

	/** The reply button: a new message to the sender, titled with the sender's name. */
	public void reply(View v) {
		Intent i = new Intent(this, SendMessage.class);
		// The title passed on is this screen's own "title" extra, not a value read from the
		// message.
		i.putExtra("title", getIntent().getStringExtra("title"));
		i.putExtra("attendeeid", message.get("senderattendeeid"));
		startActivity(i);
	}
}
