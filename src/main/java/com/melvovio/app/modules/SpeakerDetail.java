/*
 * Builds a speaker's page from one speakers row. It shows the header text, an optional photo, an
 * optional description cell, a sessions cell when speaker_session rows exist for the speaker, and
 * the metadata cells. The sessions cell passes speakerid and the event id to SessionsPerSeparator,
 * with the speaker's name as the title.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.views.Cell;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

/**
 * Detail page for one speaker, chosen by the "id" extra: photo, name, company and function,
 * description, metadata cells and a cell to the speaker's sessions (SessionsPerSeparator in its
 * speaker mode, over speaker_session).
 */
public class SpeakerDetail extends TCActivity {

	private String id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.speaker_detail);
		super.onCreate(savedInstanceState);

		id = getIntent().getStringExtra("id");
		if (getIntent().hasExtra("analytics"))
			analytics = getIntent().getStringExtra("analytics");
		// Declared final so the click listener below can read it after onCreate returns.
		final TCObject tco = DB.getObject("speakers", "id", id);

		findViewById(R.id.header).setBackgroundColor(LO.getLo("titleBackgroundColor"));
		UI.setText(R.id.name, tco.get("name", ""));
		UI.setTextColor(R.id.name, LO.getLo("titleFontColor"));
		// Company comes before function: "C" and "F" give "C, F", only "F" gives "F", and neither
		// gives an empty line.
		String sub = tco.get("company", "");
		if (tco.has("function"))
			sub += (sub.length() > 0 ? ", " : "") + tco.get("function");
		UI.setText(R.id.company, sub, false);
		UI.setTextColor(R.id.company, LO.getLo("titleFontColor"));

		// Without an image url the icon view is hidden instead of being left blank.
		if (tco.has("imageurl"))
			new FastImageLoader().DisplayImage(tco.get("imageurl"), (ImageView) findViewById(R.id.icon));
		else
			UI.hide(R.id.icon);

		if (tco.has("description"))
			UI.addCell(tco.get("description"), null, 0);

		// The cell is added only when at least one speaker_session row links a session to this
		// speaker.
		if (DB.getSize("speaker_session", "speakerid", id) > 0) {
			Cell c = UI.addCell(getString(R.string.showsessions), new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(SpeakerDetail.this, SessionsPerSeparator.class);
					// Passed on only when this screen received an analytics extra.
					if (getIntent().hasExtra("analytics"))
						intent.putExtra("analytics", analytics);
					intent.putExtra("title", tco.get("name", ""));
					intent.putExtra("eventid", tco.get("eventid"));
					intent.putExtra("speakerid", id);
					startActivity(intent);
				}
			}, UI.getColorOverlay(R.drawable.icon_session, LO.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}

		UI.AddMetaData("speaker", id);
	}

	@Override
	public void onResume() {
		super.onResume();
		TCAnalytics.log(this, "/App/3213" + analytics + "/speakers/detail/" + id, "2");
	}
}
