/*
 * Shows one event's detail screen, reading the event named by the "eventid" intent extra, its
 * venue and its schedule rows from the local database. onCreate loads these three once, sorts the
 * schedule by date and adds one row per entry. It then shows or hides each action row (calendar,
 * ticket, navigation, travel info, phone, email, website) depending on which fields are present,
 * and links each visible row to an Actions call and an analytics log. onResume and save read the
 * oEvent and oEventVenue fields that onCreate sets, so they rely on onCreate having run first.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCListObject2;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class InfoEvent extends TCActivity {
	/**
	 * Loaded once in onCreate; the click listeners read these fields later, when a row is tapped.
	 */
	TCObject oEvent;
	TCObject oEventVenue;
	/**
	 * Suffix inserted after "/App/3213" in most logged paths; it stays empty when the intent has
	 * no "analytics" extra.
	 */
	String analytics = "";

	List<TCObject> schedule;
	/**
	 * Set on every onResume from the count of favorites rows for this event.
	 */
	boolean favorite;

	/**
	 * Parses each object's "date" as "yyyy-MM-dd HH:mm:ss" on every comparison and orders earlier
	 * dates first, so "2020-05-01 09:00:00" sorts before "2020-05-01 14:30:00". If either date
	 * fails to parse, the pair compares as equal (0).
	 */
	private Comparator<TCObject> sortByTime = new Comparator<TCObject>() {
		@Override
		public int compare(TCObject object1, TCObject object2) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");

			try {
				Date date1 = sdf.parse(object1.get("date"));
				Date date2 = sdf.parse(object2.get("date"));
				if(date1.after(date2)) return 1;
				if(date1.before(date2)) return -1;
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return 0;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.infoevent);
		super.onCreate(savedInstanceState);

		if(getIntent().hasExtra("analytics")) analytics = getIntent().getStringExtra("analytics");

		UI.setColor(R.id.website, 1);
		UI.setColor(R.id.address, 1);
		UI.setColor(R.id.action, 1);
		UI.setColor(R.id.telefoon, 1);
		UI.setColor(R.id.description, 1);
		UI.setColor(R.id.ticket, 1);
		UI.setColor(R.id.lbltravinfo, 1);
		UI.setColor(R.id.email, 1);
		UI.setColor(R.id.naamEvent, 1);
		UI.setColor(R.id.fromtoDate, 1);
		UI.setColor(R.id.abouttap, 1);
		UI.setColor(R.id.addtocalendar, 1);

		findViewById(R.id.sepline1).setBackgroundColor(LO.getLo("cellSeparator"));
		findViewById(R.id.sepline2).setBackgroundColor(LO.getLo("cellSeparator"));
		findViewById(R.id.sepline3).setBackgroundColor(LO.getLo("cellSeparator"));
		findViewById(R.id.sepline4).setBackgroundColor(LO.getLo("cellSeparator"));
		findViewById(R.id.sepline5).setBackgroundColor(LO.getLo("cellSeparator"));

		UI.getColorOverlay(R.drawable.l_events, LO.getLo("actionImageOverlayColor"));

		LinearLayout ll = (LinearLayout) findViewById(R.id.container2);

		String eventid = getIntent().getStringExtra("eventid");
		// The event is looked up by the extra's id, and the venue by that event's "venueid". The
		// next lines call oEvent.get at once, so a matching event row is assumed.
		oEvent = DB.getObject("events", "id", eventid);
		oEventVenue = DB.getObject("venues", "id", oEvent.get("venueid"));
		schedule = DB.getListFromDb("schedules", "eventid", oEvent.get("id"));
		// Sorts the list in place, so the schedule rows built below appear in time order.
		Collections.sort(schedule, sortByTime);

		// The calendar action appears only when both dates exist and the start date is not the
		// epoch date "1970-01-01", which this check treats as no date.
		if(oEvent.has("datefrom") && oEvent.has("dateto") && !oEvent.get("datefrom").equals("1970-01-01")) {
			((ImageView)findViewById(R.id.save)).setImageDrawable(UI.getColorOverlay(R.drawable.icon_persprog, LO.getLo("navigationColor"))); 
			UI.show(R.id.actionaddtocalendar);
			UI.show(R.id.sepCall);
			findViewById(R.id.actionaddtocalendar).setBackgroundDrawable(UI.getBackground());
			findViewById(R.id.actionaddtocalendar).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {save(null);}
			});
		}
		UI.setText(R.id.naamEvent, oEvent.get("name"));

		UI.setText(R.id.fromtoDate, Converter.datesToString(oEvent.get("datefrom"), oEvent.get("dateto")));

		if(!oEvent.has("description")) {
			UI.hide(R.id.sepDescrip);
			UI.hide(R.id.description);
		}

		UI.setText(R.id.description, oEvent.get("description"));

		UI.setText(R.id.naamEvent, oEvent.get("name"));
		UI.setText(R.id.fromtoDate, Converter.datesToString(oEvent.get("datefrom"), oEvent.get("dateto")));

		if(!oEvent.has("description")) {
			UI.hide(R.id.sepDescrip);
			UI.hide(R.id.description);
		}

		UI.setText(R.id.description, oEvent.get("description"));

		// The hours header is added only when at least one schedule entry exists.
		if(schedule.size() > 0) {
			UI.addSep2(getString(R.string.sepHours));
		}

		for (int i = 0; i < schedule.size(); i++) {
			TCObject tco = schedule.get(i);
			Date d;
			try {
				// If parsing fails, the current time is used instead. The entry's date is then
				// still shown unless it is one of the two zero-date strings checked below.
				d = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss").parse(tco.get("date"));
			} catch (ParseException e) {
				d = new Date();
				e.printStackTrace();
			}
			String monthday = "";
			// For those zero-date strings the date part stays empty, so the row shows only the
			// key. For example, key "Opening" with "2020-05-01 09:00:00" reads "Opening " followed
			// by the date in the device's short format.
			if(!tco.get("date", "").equals("1970-01-01 00:00:00") && !tco.get("date", "").equals("0000-00-00 00:00:00")) {
				monthday = DateFormat.getDateFormat(this).format(d);
			}
			String date = tco.get("key") + " " + monthday;
			String caption = tco.get("caption");

			// Each row is a horizontal layout: the label has weight 2 and the right-aligned
			// caption weight 1, so the label gets two thirds of the width.
			LinearLayout llayout = new LinearLayout(this);
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llayout.setLayoutParams(lparams);
			int sidePadding = (int)Converter.convertDpToPixel(20f, this);
			int top = (int)Converter.convertDpToPixel(10f, this);
			// All four sides use the 10dp value.
			llayout.setPadding(top,top,top,top);

			TextView tv = new TextView(App.act);
			tv.setTextAppearance(App.act, R.style.boldText);
			tv.setTextColor(LO.getLo("textcolor"));
			tv.setText(date);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.weight = 2;
			tv.setLayoutParams(lp);
			llayout.addView(tv);

			TextView tv2 = new TextView(App.act);
			tv2.setTextAppearance(App.act, R.style.normalText);
			tv2.setTextColor(LO.getLo("textcolor"));
			tv2.setText(caption);
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp2.weight = 1;
			tv2.setLayoutParams(lp2);
			tv2.setGravity(Gravity.RIGHT);
			llayout.addView(tv2);

			// Only odd indexes get the tinted background, so stripes alternate starting from the
			// second row.
			if (i%2==1) llayout.setBackgroundColor(Color.parseColor("#22e3e3e3"));

			UI.setFont(llayout);
			ll.addView(llayout);
		}

		// When the venue has a name, it goes on its own line above the address.
		if(oEventVenue.has("address")) {
			String address = "";

			if(oEventVenue.has("name")) {
				address += oEventVenue.get("name") + "\n";
			}

			address += oEventVenue.get("address");

			// strip a leading separator left by an empty first address part
			if(address.startsWith(", ")) {
				address = address.substring(2);
			}

			UI.setText(R.id.action, address);
			((TextView)findViewById(R.id.action)).setCompoundDrawables(UI.getColorOverlay(R.drawable.icon_navigate_white, LO.getLo("actionImageOverlayColor")), null, null, null);
		}
		UI.setText(R.id.telefoon, oEvent.get("phonenr"));
		((TextView)findViewById(R.id.telefoon)).setCompoundDrawables(UI.getColorOverlay(R.drawable.icon_tel, LO.getLo("actionImageOverlayColor")), null, null, null);
		UI.setText(R.id.email, oEvent.get("email"));
		((TextView)findViewById(R.id.email)).setCompoundDrawables(UI.getColorOverlay(R.drawable.icon_email, LO.getLo("actionImageOverlayColor")), null, null, null);

		// The icon view's layout size is passed to the loader as the bounds for the image. A
		// missing "eventlogo" is passed as "".
		int maxheight = findViewById(R.id.icon).getLayoutParams().height;
		int maxwidth = findViewById(R.id.icon).getLayoutParams().width;
		new FastImageLoader().DisplayImage(oEvent.get("eventlogo",""), (ImageView)findViewById(R.id.icon), maxheight, maxwidth);


		// A null ticket link hides both the ticket row and its separator. Otherwise tapping the
		// row opens the link in the web view.
		if(oEvent.get("ticketlink") == null) {
			findViewById(R.id.tick).setVisibility(View.GONE);
			findViewById(R.id.sepTicket).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.tick).setBackgroundDrawable(UI.getBackground());
			((TextView) findViewById(R.id.ticket)).setText(R.string.buyticket);
			((TextView) findViewById(R.id.ticket)).setCompoundDrawables(UI.getColorOverlay(R.drawable.icon_ticket, LO.getLo("actionImageOverlayColor")), null, null, null);
			RelativeLayout lstNavigeer = (RelativeLayout) findViewById(R.id.tick);
			lstNavigeer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Actions.openWebview(oEvent.get("ticketlink"));
				}
			});
		}

		// These about-tap views are always hidden on this screen.
		UI.hide(R.id.sepAboutTap);
		UI.hide(R.id.abouttap);
		UI.hide(R.id.aboutTap);

		// Without a venue address the navigation row, the address view and their separator are
		// hidden. With one, the plain address container is hidden instead, and tapping navigate
		// passes the address to Actions.doNavigate.
		if(oEventVenue.get("address") == null) {
			findViewById(R.id.navigate).setVisibility(View.GONE);
			findViewById(R.id.address).setVisibility(View.GONE);
			findViewById(R.id.sepNav).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.contadress).setVisibility(View.GONE);
			final RelativeLayout lstNavigeer = (RelativeLayout) findViewById(R.id.navigate);
			lstNavigeer.setBackgroundDrawable(UI.getBackground());
			lstNavigeer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TCAnalytics.log(InfoEvent.this, "/App/3213" + analytics + "/eventinfo/travelinfo", "2");
					Actions.doNavigate(oEventVenue.get("address"));
				}
			});
		}
		// The literal string "null" counts as missing, just like a real null.
		if(oEventVenue.get("travelinfo") == null || oEventVenue.get("travelinfo").equals("null")) {
			findViewById(R.id.travinfo).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.travinfo).setBackgroundDrawable(UI.getBackground());
			((TextView) findViewById(R.id.lbltravinfo)).setCompoundDrawables(UI.getColorOverlay(R.drawable.icon_info, LO.getLo("actionImageOverlayColor")), null, null, null);

			findViewById(R.id.travinfo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unlike the other logs, this path does not include the analytics suffix.
					TCAnalytics.log(InfoEvent.this, "/App/3213/eventinfo/travelinfo", "2");
					Intent i = new Intent(App.act, Webview.class);

					// If this returns null, the tap does nothing and no web view is started.
					String travinfo = oEventVenue.get("travelinfo", false);
					if(travinfo != null) {
						// The travel info is decoded twice: the first pass turns escaped entities
						// back into markup text, the second strips that markup. For example,
						// "&lt;b&gt;Bus&lt;/b&gt;" becomes "<b>Bus</b>" and then "Bus".
						travinfo = Html.fromHtml(Html.fromHtml(travinfo).toString()).toString();


						i.putExtra("html", travinfo);
						i.putExtra("title", getString(R.string.sepTravelInfo));
						startActivity(i);

					}
				}
			});
		}

		// Counts the visible contact rows (phone, email, website). The shared contact separator is
		// hidden when none of them is shown.
		int showSepCont = 0;
		if(oEvent.get("phonenr") == null) {
			findViewById(R.id.telephonecontainer).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.actionphone).setBackgroundDrawable(UI.getBackground());
			showSepCont++;
			RelativeLayout lstCall = (RelativeLayout) findViewById(R.id.actionphone);
			lstCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TCAnalytics.log(InfoEvent.this, "/App/3213" + analytics + "/eventinfo/call", "5");
					Actions.doCall(oEvent.get("phonenr"));
				}
			});
		}

		if(oEvent.get("email") == null) {
			findViewById(R.id.emailcontainer).setVisibility(View.GONE);
		}
		else {
			showSepCont++;
			findViewById(R.id.sendmail).setBackgroundDrawable(UI.getBackground());
			RelativeLayout lstMail = (RelativeLayout) findViewById(R.id.sendmail);
			lstMail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TCAnalytics.log(InfoEvent.this, "/App/3213" + analytics + "/eventinfo/email", "5");
					Actions.doMail(oEvent.get("email"));
				}
			});
		}

		if(oEvent.get("website") == null) {
			findViewById(R.id.showwebsite).setVisibility(View.GONE);
		}
		else {
			showSepCont++;
			findViewById(R.id.showwebsite).setBackgroundDrawable(UI.getBackground());
			RelativeLayout lstMail = (RelativeLayout) findViewById(R.id.showwebsite);
			((TextView)findViewById(R.id.website)).setCompoundDrawables(UI.getColorOverlay(R.drawable.icon_website, LO.getLo("actionImageOverlayColor")), null, null, null);
			lstMail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TCAnalytics.log(InfoEvent.this, "/App/3213" + analytics + "/eventinfo/website", "2");
					Actions.openWebview(oEvent.get("website"));
				}
			});
		}

		if(showSepCont==0) findViewById(R.id.sepCont).setVisibility(View.GONE);

		// When App.typeid equals "10", the header and scroller are replaced by a list built from
		// the metadata rows where appid is '3213' and table_value is 'event'.
		if(App.typeid.equals("10")) {
			findViewById(R.id.header).setVisibility(View.GONE);
			findViewById(R.id.scroller).setVisibility(View.GONE);
			UI.show(R.id.fakelistviewitems);

			List<TCObject> metadata = DB.getQueryFromDb("SELECT * FROM metadata WHERE appid = '3213' AND table_value = 'event'");

			final List<TCListObject2> listData = new ArrayList<TCListObject2>();

			for (TCObject tco : metadata) {
				TCListObject2 tlo = new TCListObject2();
				tlo.id = tco.get("id");
				// The key may contain HTML, so it is reduced to plain text for the cell.
				tlo.setField(R.id.text, Html.fromHtml(tco.get("key")).toString());
				tlo.setField(R.id.sub1, null);
				tlo.setField(R.id.sub2, null);
				tlo.img = "";
				tlo.celLayout = R.layout.cell_tcobject;
				listData.add(tlo);
			}

			TCListObject2.TCListObjectAdapter2 adapter = new TCListObject2.TCListObjectAdapter2(listData);
			adapter.setTextColor(LO.getLo("textcolor"));
			((ListView)findViewById(R.id.list)).setAdapter(adapter);
			((ListView) findViewById(R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					// The row is fetched again by the id stored at the clicked position, so the
					// click uses the value in the database at tap time.
					TCObject value = DB.getFirstObject("metadata", "id", listData.get(i).id);

					//check for url
					if(value.get("value", false).length() > 7 && (value.get("value").startsWith("http://") || value.get("value").startsWith("https://"))) {
						Actions.openWebview(value.get("value"), Html.fromHtml(value.get("key")).toString());
					} else {
						// Any other value is shown as HTML, with each newline turned into "<br/>"
						// so its line breaks survive.
						Intent i2 = new Intent(InfoEvent.this, Webview.class);
						i2.putExtra("html", value.get("value", false).replaceAll("\n", "<br/>"));
						// Masking with 0xFFFFFF drops the alpha byte, so a colour int 0xFF336699
						// becomes "#336699" for the CSS.
						i2.putExtra("style", "<style type=\"text/css\"> body { color: " + String.format("#%06X", 0xFFFFFF & LO.getLo("textcolor")) + "; background: " + String.format("#%06X", 0xFFFFFF & LO.getLo("backgroundColor")) + ";}</style>");
						i2.putExtra("title", value.get("key"));
						startActivity(i2);
					}
				}
			});
		}

		UI.AddMetaData("event", oEvent.get("id"));
	}

	@Override
	public void onResume() {
		// The star is shown only when "parentid" is present and not "0"; a missing value defaults
		// to "0".
		if(!oEvent.get("parentid", "0").equals("0")) {
			UI.show(R.id.star);
		}

		// Because this check runs after the show above, it wins: the star is hidden when more than
		// one launchers row points at this event.
		if (getIntent().hasExtra("eventid") && DB.getSize("launchers", "eventid", getIntent().getStringExtra("eventid")) > 1)
			UI.hide(R.id.star);

		// The heart icon is chosen again on every resume from the favorites count, so it reflects
		// changes made while the screen was away.
		if (DB.getSize("favorites", "eventid", oEvent.get("id")) == 0) {
			favorite = false;
			((ImageView) findViewById(R.id.star)).setImageResource(R.drawable.heart_remove);
		} else {
			favorite = true;
			((ImageView) findViewById(R.id.star)).setImageResource(R.drawable.heart_add);
		}
		super.onResume();
		// Logs a page view on every resume, not only on first creation.
		TCAnalytics.log(InfoEvent.this, "/App/3213" + analytics+ "/eventinfo", "2");
	}

	/**
	 * The calendar row calls this with a null view, and the view is not used. The dates are passed
	 * as stored, while the name, description and venue address default to "" when missing.
	 */
	public void save(View v) {
		TCAnalytics.log(this, "/App/3213" + analytics+ "/eventinfo/addtocalender", "5");
		Actions.addToCalander(oEvent.get("datefrom"), oEvent.get("dateto"), oEvent.get("name", ""), oEvent.get("description", ""), oEventVenue.get("address", ""));
	}
}
