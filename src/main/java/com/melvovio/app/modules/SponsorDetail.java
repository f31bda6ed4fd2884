/*
 * Fills a sponsor screen from one sponsors row. It shows the name bar, an image pager and the
 * description text. It adds one action cell each for website, e-mail and phone where the row has
 * them, then the metadata cells. Each cell's listener logs an analytics path built from the
 * sponsor id before handing its value to Actions. id and tco are set in onCreate and read by
 * onResume and by every listener.
 */
package com.melvovio.app.modules;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Actions;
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
 * Detail page for one sponsor ("id" extra): name, image pager, description, website, e-mail and
 * phone cells and the sponsor's metadata.
 */
public class SponsorDetail extends TCActivity {
	/**
	 * Set in onCreate, which the lifecycle runs before onResume logs it.
	 */
	String id;
	TCObject tco;

	@Override
	public void onResume() {
		super.onResume();
		TCAnalytics.log(this, "/App/3213" + analytics + "/sponsors/detail/" + id, "2");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.sponsordetail);
		super.onCreate(savedInstanceState);

		id = getIntent().getStringExtra("id");
		if (getIntent().hasExtra("analytics"))
			analytics = getIntent().getStringExtra("analytics");
		tco = DB.getObject("sponsors", "id", id);
		UI.setTitle(getString(R.string.detail));

		TextView n = (TextView) findViewById(R.id.name);
		n.setText(tco.get("name", ""));
		n.setBackgroundColor(LO.getLo("titleBackgroundColor"));
		n.setTextColor(LO.getLo("titleFontColor"));

		// The sponsor's own image (the thumbnail when it has none), then its metavalue images.
		List<String> images = new ArrayList<String>();
		if (tco.has("image"))
			images.add(tco.get("image"));
		else if (tco.has("imagethumb"))
			images.add(tco.get("imagethumb"));
		// The "+0" makes SQLite sort sortorder as a number, so 10 comes before 9 in descending
		// order; as text, "9" would come first.
		List<TCObject> metastrings = DB.getQueryFromDb("SELECT value FROM metavalues WHERE type == 'image' AND parentType == 'sponsor' AND parentId == ? "
				+ "ORDER BY sortorder +0 DESC", String.valueOf(id));
		for (TCObject meta : metastrings)
			images.add(meta.get("value"));

		ViewPager vp = (ViewPager) findViewById(R.id.viewerpager);
		vp.setAdapter(new DetailImageViewpagerAdapter(this, images, (LinearLayout) findViewById(R.id.pager)));
		// An empty image list hides the pager entirely.
		if (images.size() == 0)
			vp.setVisibility(View.GONE);

		if (tco.has("description")) {
			UI.setText(R.id.text, tco.get("description"));
			UI.setColor(R.id.text, 1);
		} else
			UI.hide(R.id.text);

		// Read once and shared by all three cell icons.
		int overlay = LO.getLo("actionImageOverlayColor");
		// Reused for each optional cell; only its background is set after the cell is added.
		Cell c;
		if (tco.has("website")) {
			// The website text is both the cell label and the page opened, with the sponsor name
			// as that page's title.
			c = UI.addCell(tco.get("website"), new View.OnClickListener() {
				public void onClick(View v) {
					TCAnalytics.log(SponsorDetail.this, "/App/3213" + analytics + "/sponsors/detail/" + id + "/website", "2");
					Actions.openWebview(tco.get("website"), tco.get("name"));
				}
			}, UI.getColorOverlay(R.drawable.icon_website, overlay));
			c.setBackgroundDrawable(UI.getBackground());
		}
		if (tco.has("email")) {
			c = UI.addCell(tco.get("email"), new View.OnClickListener() {
				public void onClick(View v) {
					TCAnalytics.log(SponsorDetail.this, "/App/3213" + analytics + "/sponsors/detail/" + id + "/email", "5");
					Actions.doMail(tco.get("email"));
				}
			}, UI.getColorOverlay(R.drawable.icon_email, overlay));
			c.setBackgroundDrawable(UI.getBackground());
		}
		// telephone is taken first and phonenr is the fallback. A null or empty result adds no
		// call cell.
		final String phone = tco.get("telephone", tco.get("phonenr"));
		if (phone != null && phone.length() > 0) {
			c = UI.addCell(phone, new View.OnClickListener() {
				public void onClick(View v) {
					TCAnalytics.log(SponsorDetail.this, "/App/3213" + analytics + "/sponsors/detail/" + id + "/call", "5");
					Actions.doCall(phone);
				}
			}, UI.getColorOverlay(R.drawable.icon_tel, overlay));
			c.setBackgroundDrawable(UI.getBackground());
		}

		UI.AddMetaData("sponsor", id);
	}
}
