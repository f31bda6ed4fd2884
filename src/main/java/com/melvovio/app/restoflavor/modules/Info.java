/*
 * Shows the venue named by the "venueid" extra. The screen holds a title, an image pager (image1
 * first, then the venue's image metavalues), optional info text, and a striped hours table built
 * from the venue's schedules rows. Below that, action cells for website, telephone, fax, email,
 * address and Facebook are appended in that order, each only when the venue has the field. The
 * cell listeners call the public handlers, which log an analytics path and then open Webview or
 * delegate to Actions. All handlers read the info field set in onCreate, and every resume logs the
 * venue page again.
 */
package com.melvovio.app.restoflavor.modules;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.Webview;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.DetailImageViewpagerAdapter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.views.Cell;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Info extends TCActivity {

	TCObject info;

	@Override
	public void onResume() {
		super.onResume();

	    // onCreate runs before the first onResume, so this path already includes any analytics
	    // extra. Returning from a started Webview logs the page again.
	    TCAnalytics.log(this, "/App/3213"+analytics+"/venueinfo", "2");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.resto_info);

		super.onCreate(savedInstanceState);

		UI.getColorOverlay(R.drawable.icon_hours, LO.getLo("actionImageOverlayColor"));
		UI.getColorOverlay(R.drawable.icon_fax, LO.getLo("actionImageOverlayColor"));
		UI.getColorOverlay(R.drawable.icon_website, LO.getLo("actionImageOverlayColor"));
		UI.getColorOverlay(R.drawable.icon_email, LO.getLo("actionImageOverlayColor"));
		UI.getColorOverlay(R.drawable.sesfb, LO.getLo("actionImageOverlayColor"));
		UI.getColorOverlay(R.drawable.icon_contacts, LO.getLo("actionImageOverlayColor"));

		// Only the first venue row with this id is used; every later step and handler reads from
		// it.
		info = DB.getFirstObject("venues", "id", this.getIntent().getStringExtra("venueid"));

		if(getIntent().hasExtra("analytics"))
			analytics = getIntent().getStringExtra("analytics");
		
		UI.setText(R.id.name, info.get("name", ""));
		UI.setTextColor(R.id.name, LO.getLo("titleFontColor"));
		findViewById(R.id.name).setBackgroundColor(LO.getLo("titleBackgroundColor"));

		List<String> images = new ArrayList<String>();
		
		if(info.has("image1")) {
			images.add(info.get("image1"));
		}
		
		// Adding 0 makes SQLite compare sortorder as a number, so 10 sorts above 9. DESC lists the
		// highest sortorder first, after image1.
		List<TCObject> metastrings = DB.getQueryFromDb("SELECT value, name FROM metavalues WHERE type == 'image' AND  parentType == 'venue' AND parentId == " + DatabaseUtils.sqlEscapeString(String.valueOf(info.get("id"))) + " ORDER BY sortorder +0 DESC");
		for(TCObject meta : metastrings) {
			images.add(meta.get("value"));
		}

		ViewPager vp = (ViewPager)findViewById(R.id.viewerpager);
		
		vp.setAdapter(new DetailImageViewpagerAdapter(this, images, (LinearLayout)findViewById(R.id.pager)));

		if(images.size() == 0) {
			vp.setVisibility(View.GONE);
		}
		
		// With no info value the view is hidden rather than left empty.
		if(info.has("info"))
			UI.setText(R.id.info, info.get("info"));
		else
			UI.hide(R.id.info);

		LinearLayout ll = (LinearLayout) findViewById(R.id.container);
		// The venue's schedules rows are listed. The hours separator only appears when there is at
		// least one row.
		List<TCObject> day = DB.getListFromDb("schedules", "venueid", info.get("id"));
		if (day.size() > 0)
			UI.addSep(getString(R.string.sepHours));

		for (int i = 0; i < day.size(); i++) {
			TCObject tco = day.get(i);

			Date d;
			// A date that fails to parse falls back to the current time, and that time is then
			// shown as the day unless the raw value is the sentinel below.
			try {
				d = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss").parse(tco.get("date"));
			} catch (ParseException e) {
				d = new Date();
				e.printStackTrace();
			}

			String monthday = "";
			// Rows whose raw date equals this sentinel show only their key, followed by a trailing
			// space.
			if(!tco.get("date", "").equals("1970-01-01 00:00:00"))
				monthday = android.text.format.DateFormat.getDateFormat(this).format(d);
				
			// The left column reads as the row key followed by the date in the device's locale
			// format.
			String date = tco.get("key") + " " + monthday;
			String caption = tco.get("caption");

			LinearLayout llayout = new LinearLayout(this);
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llayout.setLayoutParams(lparams);
			int margin =(int) Converter.convertDpToPixel(20, this);
			int top =(int) Converter.convertDpToPixel(10, this);
			// The row gets 10dp padding on all four sides.
			llayout.setPadding(top, top, top, top);

			TextView tv = new TextView(App.act);
			tv.setTextAppearance(App.act, R.style.boldText);
			tv.setTextColor(LO.getLo("textcolor"));
			tv.setText(date);
			// Zero width with weight 1 on both text views splits the row into equal halves: key
			// and date on the left, caption right-aligned on the right.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT); 
			lp.weight=1;
			tv.setLayoutParams(lp);
			llayout.addView(tv);

			TextView tv2 = new TextView(App.act);
			tv2.setTextAppearance(App.act, R.style.normalText);
			tv2.setTextColor(LO.getLo("textcolor"));
			tv2.setText(caption);
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT); 
			lp2.weight=1;
			tv2.setLayoutParams(lp2);
			tv2.setGravity(Gravity.RIGHT);
			llayout.addView(tv2);

			// Indexes 1, 3, 5 and so on, that is the second, fourth and sixth rows, get the tinted
			// background, which stripes the table.
			if(i%2==1)
				llayout.setBackgroundColor(Color.parseColor("#66e3e3e3"));

			UI.setFont(llayout);
			ll.addView(llayout);

		}

		// Each cell appears only if its venue field exists.
		if (info.has("website")) {
			Cell c = UI.addCell(getString(R.string.showwebsite), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					website(v);
				} }, UI.getColorOverlay(R.drawable.icon_website, LO.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}
		if (info.has("telephone")) {
			Cell c = UI.addCell(info.get("telephone"), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					call(v);
				} }, UI.getColorOverlay(R.drawable.icon_tel, LO.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}
		if (info.has("fax")) {
			// The fax cell is given no click listener.
			Cell c = UI.addCell(info.get("fax"), null, UI.getColorOverlay(R.drawable.icon_fax, LO.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}
		if (info.has("email")) {
			Cell c = UI.addCell(info.get("email"), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					email(v);
				} }, UI.getColorOverlay(R.drawable.icon_email, LO.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}
		if (info.has("address")) {
			Cell c = UI.addCell(info.get("address"), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					navigate(v);
				} }, UI.getColorOverlay(R.drawable.icon_navigate, LO.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}
		if (info.has("facebookurl")) {
			Cell c = UI.addCell("Facebook", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					facebook(v);
				} }, UI.getColorOverlay(R.drawable.sesfb, LO.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}
		
		UI.AddMetaData("venue", info.get("id"));
	}

	/**
	 * Opens the venue website with scrolling turned off and the venue name as the title, logging
	 * before the activity starts.
	 */
	public void website(View v) {
		Intent intent = new Intent(this, Webview.class);
		intent.putExtra("noscroll", true);
		intent.putExtra("title", info.get("name"));
		intent.putExtra("url", info.get("website"));

	    TCAnalytics.log(this, "/App/3213"+analytics+"/venueinfo/website", "2");
		startActivity(intent);
	}

	/**
	 * Html.fromHtml(...).toString() strips the markup from travelinfo, so Webview receives plain
	 * text in its "html" extra under a fixed title.
	 */
	public void travel(View v) {
		String travinfo = info.get("travelinfo");
		travinfo = Html.fromHtml(travinfo).toString();

		Intent intent = new Intent(this, Webview.class);
		intent.putExtra("html", travinfo);
		intent.putExtra("title", "Travel Info");

	    TCAnalytics.log(this, "/App/3213"+analytics+"/venueinfo/travelinfo", "2");
		startActivity(intent);
	}

	/**
	 * The about url comes from the first app row, not from the venue.
	 */
	public void about(View v) {
		TCObject app = DB.getFirstObject("app");
		Intent intent = new Intent(this, Webview.class);
		intent.putExtra("url", app.get("aboutbuttonurl"));
		startActivity(intent);
	}

	/**
	 * Logs the email action, then passes the venue address to Actions.doMail.
	 */
	public void email(View v) {		

	    TCAnalytics.log(this, "/App/3213"+analytics+"/venueinfo/email", "5");
		Actions.doMail(info.get("email"));
	}

	/**
	 * Logs the call action, then dials the venue telephone through Actions.doCall.
	 */
	public void call(View v) {

	    TCAnalytics.log(this, "/App/3213"+analytics+"/venueinfo/call", "5");
		Actions.doCall(info.get("telephone"));
	}

	public void facebook(View v) {
		Intent intent = new Intent(this, Webview.class);
		intent.putExtra("url", info.get("facebookurl"));
		startActivity(intent);
	}

	/**
	 * The contact is named after the app record, not the venue; a missing telephone, email or
	 * address is passed as an empty string.
	 */
	public void addtocontacts(View v){
		TCObject appInfo = DB.getFirstObject("app");
		Actions.addToContacts(appInfo.get("name"), info.get("telephone", ""), info.get("email", ""), info.get("address", ""));
	}

	/**
	 * Logs the navigation action, then hands the venue address to Actions.doNavigate.
	 */
	public void navigate(View v) {
	    TCAnalytics.log(this, "/App/3213"+analytics+"/venueinfo/navigation", "2");
		Actions.doNavigate(info.get("address"));
	}
}
