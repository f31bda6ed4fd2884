/*
 * Shows one catalog record, loaded by the "id" intent extra, in one of three ways. A record with
 * only a PDF opens through PdfUtil. An image-only record with no metavalues is handed to the
 * Gallery activity. Anything else fills the detail layout with an image pager, the name and
 * description, an optional website cell and, when the caller asks for it, a basket counter. The
 * counter is kept in the "basket" preferences under the record id, and plus and minus read and
 * rewrite it. The two counter buttons are drawn by rounded ButtonDrawables inside a pressed/normal
 * StateListDrawable.
 */
package com.melvovio.app.restoflavor.modules;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.Webview;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.DetailImageViewpagerAdapter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.PdfUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.views.Cell;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.List;

public class CatalogDetail extends TCActivity {

	SharedPreferences pref;
	TCObject tco;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.resto_catalog_detail);

		super.onCreate(savedInstanceState);

		// Maps a catalog record id to its ordered quantity; plus and minus share this store
		// through the same key.
		pref = getSharedPreferences("basket", 0);

		String id = getIntent().getStringExtra("id");

		// The inherited analytics field changes only when the extra is present, and it becomes
		// part of every logged path in this activity.
		if(getIntent().hasExtra("analytics"))
			analytics = getIntent().getStringExtra("analytics");
		
		TCAnalytics.log(this, "/App/3213"+analytics+"/catalog/detail/"+id, "2");
		tco = DB.getObject("catalog", "id", id);

		// A record with a PDF and no description or url shows nothing itself: the activity
		// finishes once the PdfUtil listener fires.
		if (tco.has("pdf") && !tco.has("description") && !tco.has("url")) {

			PdfUtil pdf = new PdfUtil(this, new PdfUtil.PdfLoadFinishedListener() {
				public void onFinished() {
					finish();
				}
			});

			pdf.showPdf(tco.get("pdf"));

		} else {

			TextView name = (TextView) findViewById(R.id.name);
			TextView description = (TextView) findViewById(R.id.content);
			List<String> images = new ArrayList<String>();

			if (tco.has("imageurl")) {
				images.add(tco.get("imageurl"));
			}

			// sqlEscapeString quotes the id, so it is compared as a SQL string literal; each
			// matching value is appended after imageurl in query order.
			List<TCObject> metastrings = DB
					.getQueryFromDb("SELECT value FROM metavalues WHERE type == 'catalog' AND  parentType == 'exhibitor' AND parentId == "
							+ DatabaseUtils.sqlEscapeString(String.valueOf(id)));

			for(TCObject meta : metastrings) {
				images.add(meta.get("value"));
			}
			
			ViewPager vp = (ViewPager) findViewById(R.id.viewerpager);

			vp.setAdapter(new DetailImageViewpagerAdapter(this, images,
					((LinearLayout) findViewById(R.id.pager))));

			if (images.size() == 0) {
				// An empty pager takes no space.
				vp.setVisibility(View.GONE);
			}

			// Image-only items without metadata open straight in the gallery
			if (!tco.has("pdf") && !tco.has("description") && !tco.has("url")
					&& tco.has("imageurl")
					&& DB.getQueryFromDb("SELECT * FROM metavalues WHERE parentType = 'catalog' AND parentId = "
							+ DatabaseUtils.sqlEscapeString(String.valueOf(id)) + " ORDER BY sortorder +0 DESC").size() == 0) {

				// Each url gets ",," appended, so the images "a" and "b" give "a,,b,,", with the
				// separator also trailing.
				String urls = "";

				for (String url : images)
					urls += url + ",,";

				Intent intent = new Intent(this, Gallery.class);
				intent.putExtra("urls", urls);

				startActivity(intent);

				// Finishing here keeps this empty detail screen off the back stack behind the
				// gallery.
				finish();

			} else {

				name.setText(Html.fromHtml(tco.get("name", "")));
				name.setTextColor(LO.getLo("titleFontColor"));
				name.setBackgroundColor(LO.getLo("titleBackgroundColor"));
				description.setText(tco.get("description", ""));

				// The order panel needs both the caller's basket flag and a price on the record.
				if (getIntent().getBooleanExtra("basket", false)
						&& tco.has("price")) {
					UI.show(R.id.order);

					// A record never added to the basket reads as 0.
					int i = pref.getInt(id, 0);

					((TextView) findViewById(R.id.sub1)).setText(String
							.valueOf(i));
					((TextView) findViewById(R.id.sub2)).setText("\u20ac "
							+ tco.get("price", ""));

					// getStateListDrawable builds a new drawable on every call, so each button
					// gets its own instance.
					findViewById(R.id.plus).setBackgroundDrawable(
							getStateListDrawable());
					findViewById(R.id.minus).setBackgroundDrawable(
							getStateListDrawable());

					((Button) findViewById(R.id.plus)).setTextColor(LO
							.getLo("topTabTextColor"));
					((Button) findViewById(R.id.minus)).setTextColor(LO
							.getLo("topTabTextColor"));
				}

				if (tco.has("url")) {
					// When the record has no urltitle, the cell is labelled with the showwebsite
					// string.
					Cell c = UI.addCell(tco.get("urltitle",
							getString(R.string.showwebsite)),
							new View.OnClickListener() {

								public void onClick(View v) {
									Intent i = new Intent(App.act,
											Webview.class);
									i.putExtra("url", tco.get("url"));
									startActivity(i);
								}
							}, UI.getColorOverlay(R.drawable.icon_website,
									LO.getLo("actionImageOverlayColor")));
					c.setBackgroundDrawable(UI.getBackground());
				}

				UI.AddMetaData("catalog", id);
			}
		}
	}

	/**
	 * Pre-increments the stored count, so a stored 2 becomes 3, and commits it before updating the
	 * label with that same value.
	 */
	public void plus(View v) {

		int i = pref.getInt(tco.get("id"), 0);

		SharedPreferences.Editor editor = pref.edit();

		editor.putInt(tco.get("id"), ++i);
		editor.commit();

		((TextView) findViewById(R.id.sub1)).setText(String.valueOf(i));

	}

	/**
	 * Lowers the stored count but never below zero, and at zero removes the key instead of storing
	 * 0: a stored 1 and a missing key both end as a removed key showing "0".
	 */
	public void minus(View v) {

		int i = pref.getInt(tco.get("id"), 0);

		SharedPreferences.Editor editor = pref.edit();

		i--;
		if (i < 0)
			i = 0;

		if (i == 0)
			editor.remove(tco.get("id"));
		else if (i > 0)
			editor.putInt(tco.get("id"), i);

		editor.commit();

		((TextView) findViewById(R.id.sub1)).setText(String.valueOf(i));
	}

	/**
	 * The eight radii are x/y pairs for the four corners, all 15 pixels. The pressed state must be
	 * added first, because a StateListDrawable uses the first matching entry and the empty state
	 * set matches every state.
	 */
	public StateListDrawable getStateListDrawable() {
		StateListDrawable states = new StateListDrawable();
		RoundRectShape r = new RoundRectShape(new float[] { 15, 15, 15, 15, 15,
				15, 15, 15 }, null, null);
		ButtonDrawable pressed = new ButtonDrawable(r, LO
				.getLo("topTabBackgroundcolor"));
		states.addState(new int[] { android.R.attr.state_pressed }, pressed);

		RoundRectShape r2 = new RoundRectShape(new float[] { 15, 15, 15, 15,
				15, 15, 15, 15 }, null, null);
		ButtonDrawable normal = new ButtonDrawable(r2,
				LO.getLo("topTabBackgroundcolorHigh"));
		states.addState(new int[] {}, normal);

		return states;
	}

	/**
	 * onDraw ignores the supplied paint. It draws the fill and then an outline with a copy of the
	 * fill paint, so both use the same color and differ only in style.
	 */
	private class ButtonDrawable extends ShapeDrawable {
		private final Paint fillpaint, strokepaint;

		public ButtonDrawable(Shape s, int fill) {
			super(s);
			fillpaint = new Paint(this.getPaint());
			fillpaint.setColor(fill);

			strokepaint = new Paint(fillpaint);
			strokepaint.setStyle(Paint.Style.STROKE);
		}

		@Override
		protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
			shape.draw(canvas, fillpaint);
			shape.draw(canvas, strokepaint);
		}
	}
}
