/*
 * Loads one sessions row and builds its screen from top to bottom. First come the header texts,
 * then an image pager fed by the session image plus its image metavalues, then a stack of cells
 * added in order through UI.addCell. The personal programme cell adds or removes a favorites row
 * and relabels itself through isFavorite, progText and updateProgCell. confBagUtil is created in
 * onCreate and is later called from onResume and onActivityResult, so both rely on onCreate having
 * run.
 */
package com.melvovio.app.modules;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.ConferenceBagUtil;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.DetailImageViewpagerAdapter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.views.Cell;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail page for one session, chosen by the "id" extra (PersonalProgramma sends it as
 * "sessionid:<id>"). Header with name, time and location, image pager, then the action cells:
 * description, speakers, personal programme, calendar, notes, conference bag and metadata.
 */
public class SessionDetail extends TCActivity {

	/**
	 * The bare session id, with any prefix already stripped. Every query, extra and analytics path
	 * on this screen uses this form.
	 */
	private String id;
	private TCObject tco;
	private Cell progCell;
	private ConferenceBagUtil confBagUtil;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.programdetail);
		super.onCreate(savedInstanceState);

		id = getIntent().getStringExtra("id");
		// "sessionid:42" becomes "42"
		if (id != null && id.contains(":"))
			id = id.substring(id.lastIndexOf(':') + 1);
		if (getIntent().hasExtra("analytics"))
			analytics = getIntent().getStringExtra("analytics");

		// Read once. All later cells and listeners use this snapshot instead of querying the row
		// again.
		tco = DB.getObject("sessions", "id", id);

		// HEADER
		findViewById(R.id.header).setBackgroundColor(LO.getLo("titleBackgroundColor"));
		UI.setText(R.id.name, tco.get("name", ""));
		UI.setTextColor(R.id.name, LO.getLo("titleFontColor"));

		// "2030-06-12  09:30 till 10:30"; equal times show only the start
		String time = tco.get("date", "");
		// Example: an empty date with a start of 09h30 gives "  09:30", which trim turns into
		// "09:30" before display.
		if (tco.has("starttime")) {
			time += "  " + tco.get("starttime").replace("h", ":");
			if (tco.has("endtime") && !tco.get("endtime").equals(tco.get("starttime")))
				time += " " + getString(R.string.till) + " " + tco.get("endtime").replace("h", ":");
		}
		UI.setText(R.id.time, time.trim(), false);
		UI.setTextColor(R.id.time, LO.getLo("titleFontColor"));

		if (tco.has("location"))
			UI.setText(R.id.location, getString(R.string.location_ses) + " " + tco.get("location"), false);
		else
			UI.hide(R.id.location);
		UI.setTextColor(R.id.location, LO.getLo("titleFontColor"));

		// IMAGES: the session's imageurl first, then its metavalues images
		List<String> images = new ArrayList<String>();
		if (tco.has("imageurl"))
			images.add(tco.get("imageurl"));
		// Metavalue images come after the session's own image, in the order the query returns
		// them, since the query has no ORDER BY.
		List<TCObject> metastrings = DB.getQueryFromDb("SELECT value FROM metavalues WHERE type == 'image' AND parentType == 'session' AND parentId == ?", String.valueOf(id));
		for (TCObject meta : metastrings)
			images.add(meta.get("value"));
		ViewPager vp = (ViewPager) findViewById(R.id.viewerpager);
		vp.setAdapter(new DetailImageViewpagerAdapter(this, images, (LinearLayout) findViewById(R.id.pager)));
		// With no images the pager is removed from the layout and takes no space.
		if (images.size() == 0)
			vp.setVisibility(View.GONE);

		// DESCRIPTION
		if (tco.has("description"))
			UI.addCell(tco.get("description"), null, 0);

		// SPEAKERS, names joined by ", "
		List<TCObject> speakers = DB.getQueryFromDb("SELECT speakers.name FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid WHERE speaker_session.sessionid == ? "
				+ "ORDER BY speakers.order_value +0 DESC, speakers.name", String.valueOf(id));
		// No speakers means no cell. Otherwise the names A and B read "A, B".
		if (speakers.size() > 0) {
			String names = "";
			for (TCObject speaker : speakers)
				names += (names.length() > 0 ? ", " : "") + speaker.get("name", "");
			Cell c = UI.addCell(names, new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(SessionDetail.this, SpeakerList.class);
					// The analytics extra is passed on only when this screen received one.
					if (getIntent().hasExtra("analytics"))
						intent.putExtra("analytics", analytics);
					intent.putExtra("title", getString(R.string.speakers));
					intent.putExtra("eventid", tco.get("eventid"));
					// The stripped id is sent, not the raw "id" extra.
					intent.putExtra("sessionid", id);
					startActivity(intent);
				}
			}, UI.getColorOverlay(R.drawable.icon_speaker, LO.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}

		// PERSONAL PROGRAMME (table favorites)
		progCell = UI.addCell(progText(), new View.OnClickListener() {
			public void onClick(View v) {
				// Checked at click time, so repeated taps alternate between adding and removing
				// the favorite.
				if (isFavorite()) {
					DB.remove("favorites", "sessionid", id);
					TCAnalytics.log(SessionDetail.this, "/App/3213" + analytics + "/sessions/detail/" + id + "/removepersprog", "5");
				} else {
					ContentValues cv = new ContentValues();
					// eventid falls back to an empty string, so the row gets a value even when the
					// session has no eventid.
					cv.put("sessionid", id);
					cv.put("eventid", tco.get("eventid", ""));
					DB.add("favorites", cv);
					TCAnalytics.log(SessionDetail.this, "/App/3213" + analytics + "/sessions/detail/" + id + "/addtopersprog", "5");
					Toast.makeText(SessionDetail.this, R.string.addedtopersprog, Toast.LENGTH_SHORT).show();
				}
				// The label is rebuilt from the favorites table after the change rather than from
				// a local flag.
				updateProgCell();
			}
		}, UI.getColorOverlay(R.drawable.icon_persprog, LO.getLo("actionImageOverlayColor")));
		progCell.setBackgroundDrawable(UI.getBackground());

		// CALENDAR
		if (tco.has("date")) {
			Cell c = UI.addCell(getString(R.string.addtocalendar), new View.OnClickListener() {
				public void onClick(View v) {
					TCAnalytics.log(SessionDetail.this, "/App/3213" + analytics + "/sessions/detail/" + id + "/addtocalendar", "5");
					// startdate and enddate each fall back to the plain date, so a session with
					// only a date still passes a value for both ends.
					Actions.addToCalander(tco.get("startdate", tco.get("date")), tco.get("enddate", tco.get("date")), tco.get("name", ""), tco.get("description", ""), tco.get("location", ""));
				}
			}, UI.getColorOverlay(R.drawable.icon_hours, LO.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}

		// NOTES, only when the app has a notes module (35); Notes keeps them per type/typeid
		if (DB.getSize("launchers", "moduletypeid", "35") > 0) {
			Cell c = UI.addCell(getString(R.string.notes), new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(SessionDetail.this, Notes.class);
					intent.putExtra("title", getString(R.string.notes));
					intent.putExtra("eventid", tco.get("eventid"));
					intent.putExtra("type", "sessions");
					intent.putExtra("typeid", id);
					startActivity(intent);
				}
			}, UI.getColorOverlay(R.drawable.icon_notes, LO.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}

		// CONFERENCE BAG
		confBagUtil = new ConferenceBagUtil(this, ConferenceBagUtil.Type.session, id, tco.get("eventid"), null, analytics);
		confBagUtil.addCell();

		UI.AddMetaData("session", id);
	}

	/**
	 * Any favorites row for this id counts, so even duplicate rows read as a single favorite.
	 */
	private boolean isFavorite() {
		return DB.getSize("favorites", "sessionid", id) > 0;
	}

	private String progText() {
		return getString(isFavorite() ? R.string.removepersprog : R.string.addtopersprog);
	}

	private void updateProgCell() {
		((TextView) progCell.findViewById(R.id.text)).setText(progText());
	}

	@Override
	public void onResume() {
		super.onResume();
		TCAnalytics.log(this, "/App/3213" + analytics + "/sessions/detail/" + id, "2");
		// The programme and the bag may have changed on another screen.
		updateProgCell();
		// Depends on confBagUtil having been created in onCreate.
		confBagUtil.updateCell();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to the bag helper first, whatever its request code, and then to the
		// superclass.
		confBagUtil.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
