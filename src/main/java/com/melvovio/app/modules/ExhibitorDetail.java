/*
 * Looks up one exhibitor row and builds the screen from it: header texts, an image pager, then
 * cells added through UI.addCell in the order written, each only when its data exists. Cells start
 * actions (call, mail, web view, navigation) or open Map, ExhiCatsByExhi, ExhibitorList by brand,
 * SessionList or Notes, and log an analytics path under the exhibitor's id. id stays null for an
 * unknown exhibitor; onResume then skips logging and the bag cell, and onActivityResult checks
 * confBagUtil. confBagUtil is created at the end of onCreate and updated on each resume.
 */
package com.melvovio.app.modules;

import android.content.Intent;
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
import com.melvovio.app.views.Cell;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail page for one exhibitor, chosen by the "id" extra, or by the "name" extra when the caller
 * only knows the name (the map bar of ExhibitorTabs). Header, image pager, then the action cells:
 * description, call, mail, website, address, floorplan, categories, brands, notes, conference bag
 * and the exhibitor's metadata.
 */
public class ExhibitorDetail extends TCActivity {

	private TCObject tco;
	private ConferenceBagUtil confBagUtil;
	private String id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.exhibitordetail);
		super.onCreate(savedInstanceState);
		UI.setTitle(getString(R.string.detail));

		findViewById(R.id.LinearLayout2).setBackgroundColor(LO.getLo("titleBackgroundColor"));
		((TextView) findViewById(R.id.name)).setTextColor(LO.getLo("titleFontColor"));
		((TextView) findViewById(R.id.location)).setTextColor(LO.getLo("titleFontColor"));
		((TextView) findViewById(R.id.country)).setTextColor(LO.getLo("titleFontColor"));

		if (getIntent().hasExtra("analytics"))
			analytics = getIntent().getStringExtra("analytics");

		// id is used when both extras are present.
		if (getIntent().hasExtra("id"))
			tco = DB.getObject("exhibitors", "id", getIntent().getStringExtra("id"));
		else
			tco = DB.getObject("exhibitors", "name", getIntent().getStringExtra("name"));

		// Nothing is filled in for an unknown exhibitor.
		if (!tco.has("id"))
			return;
		// id is set only past this check, so a null id marks an unknown exhibitor for onResume.
		id = tco.get("id");

		// HEADER
		UI.setText(R.id.name, tco.get("name"), false);
		((TextView) findViewById(R.id.name)).setTextSize(17);
		// The location string, a space and the booth.
		if (tco.has("booth"))
			UI.setText(R.id.location, getString(R.string.location) + " " + tco.get("booth"), false);
		if (tco.has("country")) {
			UI.show(R.id.country);
			UI.setText(R.id.country, tco.get("country"), false);
		}
		((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.icon_exhibitors);

		// IMAGES: the exhibitor's imageurl first, then its metavalue images.
		List<String> images = new ArrayList<String>();
		// imageurl comes first, then metavalue images by sortorder descending; "+0" makes SQLite
		// compare sortorder as a number.
		if (tco.has("imageurl"))
			images.add(tco.get("imageurl"));
		List<TCObject> metas = DB.getQueryFromDb("SELECT value FROM metavalues WHERE type == 'image' AND parentType == 'exhibitor' AND parentId == ? "
				+ "ORDER BY sortorder +0 DESC", id);
		for (TCObject meta : metas)
			images.add(meta.get("value"));

		ViewPager vp = (ViewPager) findViewById(R.id.viewerpager);
		vp.setAdapter(new DetailImageViewpagerAdapter(this, images, (LinearLayout) findViewById(R.id.pager)));
		// The adapter is still set with an empty list; only the pager is hidden.
		if (images.size() == 0)
			vp.setVisibility(View.GONE);

		// One tint colour for every cell icon below.
		int overlay = LO.getLo("actionImageOverlayColor");
		Cell c;

		// DESCRIPTION
		if (tco.has("description"))
			UI.addCell(tco.get("description"), null, 0);

		// CONTACT
		final String phone = tco.get("telephone", tco.get("phonenr"));
		// telephone is preferred and phonenr is the fallback; an empty string counts as no phone.
		if (phone != null && phone.length() > 0) {
			c = UI.addCell(phone, new View.OnClickListener() {
				public void onClick(View v) {
					log("/call", "5");
					Actions.doCall(phone);
				}
			}, UI.getColorOverlay(R.drawable.icon_tel, overlay));
			c.setBackgroundDrawable(UI.getBackground());
		}

		if (tco.has("email")) {
			c = UI.addCell(tco.get("email"), new View.OnClickListener() {
				public void onClick(View v) {
					log("/email", "5");
					Actions.doMail(tco.get("email"));
				}
			}, UI.getColorOverlay(R.drawable.icon_email, overlay));
			c.setBackgroundDrawable(UI.getBackground());
		}

		if (tco.has("website")) {
			c = UI.addCell(tco.get("website"), new View.OnClickListener() {
				public void onClick(View v) {
					log("/website", "2");
					Actions.openWebview(tco.get("website"), tco.get("name"));
				}
			}, UI.getColorOverlay(R.drawable.icon_website, overlay));
			c.setBackgroundDrawable(UI.getBackground());
		}

		if (tco.has("address")) {
			c = UI.addCell(tco.get("address"), new View.OnClickListener() {
				public void onClick(View v) {
					log("/travelinfo", "2");
					Actions.doNavigate(tco.get("address"));
				}
			}, UI.getColorOverlay(R.drawable.icon_navigate_white, overlay));
			c.setBackgroundDrawable(UI.getBackground());
		}

		// FLOORPLAN: only for an exhibitor with a marker position; Map skips a marker at 0.
		if (onMap()) {
			c = UI.addCell(getString(R.string.showfloorplan), new View.OnClickListener() {
				public void onClick(View v) {
					log("/floorplan", "2");
					Intent i = new Intent(ExhibitorDetail.this, Map.class);
					// The marker coordinates are passed on as the strings stored in x1 and y1.
					i.putExtra("x", tco.get("x1"));
					i.putExtra("y", tco.get("y1"));
					// Map picks the map by "type" column and "id" when there is more than one.
					if (tco.has("mapid")) {
						i.putExtra("type", "id");
						i.putExtra("id", tco.get("mapid"));
					}
					i.putExtra("title", tco.get("name"));
					if (getIntent().hasExtra("analytics"))
						i.putExtra("analytics", analytics);
					startActivity(i);
				}
			}, UI.getColorOverlay(R.drawable.showonfloorplan, overlay));
			c.setBackgroundDrawable(UI.getBackground());
		}

		// CATEGORIES
		if (DB.getSize("exhicats", "exhibitorid", id) > 0) {
			// Shown only when exhicats links at least one category to this exhibitor.
			c = UI.addCell(getString(R.string.categorieen), new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(ExhibitorDetail.this, ExhiCatsByExhi.class);
					i.putExtra("id", id);
					startActivity(i);
				}
			}, UI.getColorOverlay(R.drawable.icon_categories, overlay));
			c.setBackgroundDrawable(UI.getBackground());
		}

		// BRANDS: one cell a brand, opening the exhibitors of that brand.
		List<TCObject> brands = DB.getQueryFromDb("SELECT exhibitorbrands.id, exhibitorbrands.name FROM exhibitorbrands JOIN exhibrands ON exhibrands.brandid == exhibitorbrands.id WHERE exhibrands.exhibitorid == ? "
				+ "ORDER BY exhibitorbrands.name COLLATE NOCASE", id);
		// brand is final so each listener keeps its own row; brands are sorted by name, ignoring
		// case.
		for (final TCObject brand : brands) {
			c = UI.addCell(brand.get("name"), new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(ExhibitorDetail.this, ExhibitorList.class);
					i.putExtra("title", brand.get("name"));
					i.putExtra("brandid", brand.get("id"));
					startActivity(i);
				}
			}, UI.getColorOverlay(R.drawable.icon_categories, overlay));
			c.setBackgroundDrawable(UI.getBackground());
		}

		// ACTIVITIES: the sessions whose metadata names this company (SessionList).
		if (DB.getQueryFromDb("SELECT id FROM metadata WHERE table_value == 'session' AND value == ?", tco.get("name")).size() > 0) {
			c = UI.addCell(getString(R.string.showsessions), new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(ExhibitorDetail.this, SessionList.class);
					// The exhibitor's name is passed as "bedrijf", the same value the metadata
					// query above matched.
					i.putExtra("bedrijf", tco.get("name"));
					startActivity(i);
				}
			}, UI.getColorOverlay(R.drawable.icon_session, overlay));
			c.setBackgroundDrawable(UI.getBackground());
		}

		// NOTES, when the app has a notes module (35); Notes keeps them per type/typeid.
		if (DB.getSize("launchers", "moduletypeid", "35") > 0) {
			c = UI.addCell(getString(R.string.notes), new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(ExhibitorDetail.this, Notes.class);
					i.putExtra("title", getString(R.string.notes));
					i.putExtra("eventid", tco.get("eventid"));
					i.putExtra("type", "exhibitors");
					i.putExtra("typeid", id);
					startActivity(i);
				}
			}, UI.getColorOverlay(R.drawable.icon_notes, overlay));
			c.setBackgroundDrawable(UI.getBackground());
		}

		// CONFERENCE BAG
		confBagUtil = new ConferenceBagUtil(this, ConferenceBagUtil.Type.exhibitor, id, tco.get("eventid"), null, analytics);
		// confBagUtil exists only for a found exhibitor, which onResume and onActivityResult rely
		// on.
		confBagUtil.addCell();

		// The exhibitor's metadata cells come last, after the bag cell.
		UI.AddMetaData("exhibitor", id);
	}

	private boolean onMap() {
		try {
			// Both coordinates must parse as nonzero floats; a missing one defaults to "0", so x1
			// "12.5" with no y1 gives false, and text that doesn't parse also gives false.
			return Float.parseFloat(tco.get("x1", "0")) != 0 && Float.parseFloat(tco.get("y1", "0")) != 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private void log(String action, String value) {
		// For example a call logs "/App/3213" + analytics + "/exhibitors/detail/" + id + "/call"
		// with value "5".
		TCAnalytics.log(this, "/App/3213" + analytics + "/exhibitors/detail/" + id + action, value);
	}

	@Override
	public void onResume() {
		super.onResume();
		// No logging or bag update for an unknown exhibitor.
		if (id == null)
			return;
		TCAnalytics.log(this, "/App/3213" + analytics + "/exhibitors/detail/" + id, "2");
		confBagUtil.updateCell();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Checked because confBagUtil is never created for an unknown exhibitor.
		if (confBagUtil != null)
			confBagUtil.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
