/*
 * Builds an attendee's detail screen from the local database record named by the intent's "id"
 * extra. onCreate fills the header, an image pager and a column of action cells: function, email,
 * phone, contacts, address, conference bag, messaging and social links. Most click handlers log an
 * analytics path before acting. The loaded record and the conference bag helper are kept in
 * fields. Click handlers, the share button, onResume and onActivityResult all read those fields,
 * so they rely on onCreate having set them first.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.ConferenceBagUtil;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.DetailImageViewpagerAdapter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.UserModule;
import com.melvovio.app.views.Cell;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.List;

public class AttendeeDetail extends TCActivity {

	/**
	 * Attendee row loaded in onCreate; the click listeners and the share button read it later.
	 */
	private TCObject tco;
	/**
	 * Created near the end of onCreate; onResume refreshes its cell and onActivityResult forwards
	 * results to it.
	 */
	private ConferenceBagUtil confBagUtil;
	private String id;
	String eventid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.exhibitordetail);
		super.onCreate(savedInstanceState);
		// Set title
		UI.setTitle(getString(R.string.detail));
		findViewById(R.id.LinearLayout2)
				.setBackgroundColor(
						LO.getLo("titleBackgroundColor"));

		((TextView) findViewById(R.id.name)).setTextColor(LO
				.getLo("titleFontColor"));
		((TextView) findViewById(R.id.location)).setTextColor(LO
				.getLo("titleFontColor"));
		((TextView) findViewById(R.id.country)).setTextColor(LO
				.getLo("titleFontColor"));
		// Get ids
		Bundle extras = getIntent().getExtras();
		// The whole screen is built only when the intent carries an "id" extra.
		if (extras.containsKey("id")) {
			id = extras.getString("id");
			// Escape quotes for use inside SQL string literals
			String safeId = id == null ? null : id.replace("'", "''");
			if (getIntent().hasExtra("analytics"))
				analytics = getIntent().getStringExtra("analytics");
			// The raw id is used here, for the conference bag and in the analytics paths; only the
			// two hand-built query strings below use safeId. For example, 7'1 becomes 7''1 there.
			tco = DB.getObject("attendees", "id", id);

			// The share button is shown only when socialshare holds rows for the first launcher
			// whose moduletypeid is 14.
			TCObject launcher = DB.getFirstObject("launchers", "moduletypeid",
					"14");
			int sscount = DB.getSize("socialshare", "launcherid",
					launcher.get("id"));
			if (sscount > 0)
				UI.show(R.id.thirdImgButton);

			ImageView sbi = (ImageView) findViewById(R.id.thirdImgButton);
			sbi.setImageDrawable(UI.getColorOverlay(
					R.drawable.icon_share,
					LO.getLo("navigationColor")));
			eventid = tco.get("eventid");

			// GENERAL INFO
			// General Name
			UI.setText(R.id.name,
					tco.get("firstname") + " " + tco.get("name"), false);
			TextView name = (TextView) findViewById(R.id.name);
			name.setTextSize(17);

			// Tints the search icon by multiplying it with the navigation colour and fixes its
			// bounds at 30 by 30 pixels.
			Drawable d = getResources().getDrawable(R.drawable.search_small);
			d.setColorFilter(LO.getLo("navigationColor"),
					PorterDuff.Mode.MULTIPLY);
			d.setBounds(0, 0, 30, 30);
			((ImageView) findViewById(R.id.searchbtn))
					.setImageDrawable(d);

			// Sub title
			String sub = "";

			// The subtitle is the company when present, otherwise an empty string.
			if (tco.has("company"))
				sub += tco.get("company") + "";

			UI.setText(R.id.location, sub, false);
			((TextView) findViewById(R.id.location)).setTextSize(15);

			// Set icon
			ImageView icon = ((ImageView) findViewById(R.id.icon));
			icon.setImageResource(R.drawable.icon_attendee);
			icon.setBackgroundResource(R.drawable.attendee_icon_background);

			UI.hide(R.id.sepInfo);
			UI.hide(R.id.sepCont);
			UI.hide(R.id.when);
			UI.hide(R.id.info);

			if (tco.has("description"))
				UI.addCell(tco.get("description"), null, 0);
			else
				UI.hide(R.id.sepInfo);

			// The main imageurl comes first, then every image value from metavalues in query
			// order; the pager is hidden when the list ends up empty.
			List<String> images = new ArrayList<String>();
			// Add default image
			if (tco.has("imageurl"))
				images.add(tco.get("imageurl"));

			// Add media to imageviewer
			List<TCObject> metastrings = DB
					.getQueryFromDb("SELECT value FROM metavalues WHERE type == 'image' AND  parentType == 'attendees' AND parentId == '"
							+ safeId + "'");

			for (TCObject meta : metastrings) {
				images.add(meta.get("value"));
			}

			ViewPager vp = (ViewPager) findViewById(R.id.viewerpager);
			vp.setAdapter(new DetailImageViewpagerAdapter(this, images,
					(LinearLayout) findViewById(R.id.pager)));
			if (images.size() == 0)
				vp.setVisibility(View.GONE);

			// CONTACT INFO
			// Country
			if (tco.has("country"))
				UI.show(R.id.country);
			// The country text is set even when the view stays hidden, and defaults to an empty
			// string.
			UI.setText(R.id.country, tco.get("country", ""));

			// The function cell is added with no click listener, whether or not the field exists.
			Cell c = UI.addCell(tco.get("function"), null, UI
					.getColorOverlay(R.drawable.icon_function,
							LO.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());

			// Email
			c = UI.addCell2(tco.get("email"), new View.OnClickListener() {
				public void onClick(View v) {
					TCAnalytics.log(
							AttendeeDetail.this,
							"/App/3213" + analytics
									+ "/attendees/detail/" + tco.get("id")
									+ "/email", "5");
					Actions.doMail(tco.get("email"));
				}
			}, UI.getColorOverlay(R.drawable.icon_email,
					LO.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());

			// LinkedIn
			if (tco.has("linkedin")) {
				c = UI.addCell(getString(R.string.linkedinprofile),
						new View.OnClickListener() {
							public void onClick(View v) {
								Actions.openWebview(tco.get("linkedin"));
							}
						}, UI.getColorOverlay(
								R.drawable.icon_linkedin,
								LO.getLo("actionImageOverlayColor")));
				c.setBackgroundDrawable(UI.getBackground());
			}

			// Call
			if (tco.has("phonenr")) {
				c = UI.addCell2(tco.get("phonenr"), new View.OnClickListener() {
					public void onClick(View v) {
						TCAnalytics.log(
								AttendeeDetail.this,
								"/App/3213" + analytics
										+ "/attendees/detail/" + tco.get("id")
										+ "/call", "5");
						Actions.doCall(tco.get("phonenr"));
					}
				}, UI.getColorOverlay(R.drawable.icon_tel,
						LO.getLo("actionImageOverlayColor")));
				c.setBackgroundDrawable(UI.getBackground());
			}

			// The contacts cell is always added. Email and address default to empty strings, but
			// phonenr is passed as returned by get.
			c = UI.addCell(getString(R.string.add_to_contacts),
					new View.OnClickListener() {
						public void onClick(View v) {
							TCAnalytics
									.log(AttendeeDetail.this,
											"/App/3213"
													+ analytics
													+ "/attendees/detail/"
													+ tco.get("id")
													+ "/addtocontacts",
											"5");

							Actions.addToContacts(tco.get("firstname") + " "
									+ tco.get("name"), tco.get("phonenr"),
									tco.get("email", ""),
									tco.get("address", ""));

						}
					}, UI.getColorOverlay(R.drawable.icon_contacts,
							LO.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());

			// Add address
			if (tco.has("address")) {
				c = UI.addCell(tco.get("address"), new View.OnClickListener() {
					public void onClick(View v) {
						TCAnalytics.log(
								AttendeeDetail.this,
								"/App/3213" + analytics
										+ "/attendees/detail/" + tco.get("id")
										+ "/travelinfo", "2");
						Actions.doNavigate(tco.get("address"));
					}
				},
						UI.getColorOverlay(R.drawable.icon_navigate_white,
								LO.getLo("actionImageOverlayColor")));
				c.setBackgroundDrawable(UI.getBackground());
			}

			// Add conference bag
			confBagUtil = new ConferenceBagUtil(this,
					ConferenceBagUtil.Type.attendee, id, eventid, null,
					analytics);
			confBagUtil.addCell();

			// Messaging needs at least one launcher with moduletypeid 64, a logged-in user, and
			// allowmessaging equal to "1". A missing flag defaults to "0" and so hides the cell.
			int messageCount = DB.getSize("launchers", "moduletypeid", "64");
			if (messageCount > 0 && UserModule.isLoggedIn(this)
					&& tco.get("allowmessaging", "0").equals("1")) {
				// The cell title comes from the first launcher with moduletypeid 65, falling back
				// to "Messages".
				c = UI.addCell(DB.getFirstObject("launchers", "moduletypeid",
						"65").get("title", "Messages"), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(AttendeeDetail.this,
								SendMessage.class);
						i.putExtra("title", tco.get("firstname", "") + " "
								+ tco.get("name", ""));
						i.putExtra("attendeeid", tco.get("id"));
						startActivity(i);
					}
				}, UI.getColorOverlay(R.drawable.icon_chat,
						LO.getLo("actionImageOverlayColor")));
				c.setBackgroundDrawable(UI.getBackground());
			}

			List<TCObject> socmedia = DB
					.getQueryFromDb("SELECT * FROM metadata WHERE table_value == 'attendees' AND identifier == '"
							+ safeId + "'");

			// Entries with an empty value are skipped. The key is capitalised for the label, so
			// "twitter" becomes "Twitter". Only a key equal to facebook (any case) gets the
			// Facebook icon; every other key gets the Twitter icon.
			for (final TCObject media : socmedia) {
				if (!media.get("value", "").equals("")) {
					final String key = media.get("key").substring(0, 1)
							.toUpperCase()
							+ media.get("key").substring(1);
					int iconRes;
					if (media.get("key").equalsIgnoreCase("facebook"))
						iconRes = R.drawable.sesfb;
					else
						iconRes = R.drawable.sestwit;

					Cell mediacel = UI.addCell(key, new View.OnClickListener() {
						public void onClick(View v) {
							TCAnalytics.log(AttendeeDetail.this,
									"/App/3213" + analytics
											+ "/attendees/detail/"
											+ tco.get("id") + "/"
											+ media.get("key"), "2");
							Actions.openWebview(media.get("value"), key);
						}
					}, UI.getColorOverlay(iconRes,
							LO.getLo("actionImageOverlayColor")));
					mediacel.setBackgroundDrawable(UI.getBackground());
				}
			}

			UI.AddMetaData("attendees", id);
		}
	}

	/**
	 * Shares the attendee's full name as plain text through the system chooser.
	 */
	public void thirdButtonClick(View v) {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_TEXT,
				tco.get("firstname") + " " + tco.get("name"));
		startActivity(Intent.createChooser(sharingIntent,
				"Complete action using:"));
	}

	/**
	 * Logs a page view on every resume, not only the first, then refreshes the conference bag
	 * cell.
	 */
	public void onResume() {
		TCAnalytics.log(this, "/App/3213" + analytics
				+ "/attendees/detail/" + id, "2");
		confBagUtil.updateCell();
		super.onResume();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Passes the result to the conference bag helper before the base class handles it.
		confBagUtil.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
