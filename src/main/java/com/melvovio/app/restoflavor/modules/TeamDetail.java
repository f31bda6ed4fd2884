/*
 * Shows one team entry read from the "catalog" table by the "id" extra. Any record with a pdf
 * field is opened through PdfUtil, and the activity finishes once the PDF load reports that it is
 * done. Otherwise the layout shows a thumbnail, the name, the description rendered as HTML and,
 * when a url exists, a website cell that opens Webview.
 */
package com.melvovio.app.restoflavor.modules;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.Webview;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.PdfUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.views.Cell;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

public class TeamDetail extends TCActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.resto_team_detail);

		super.onCreate(savedInstanceState);

		String id = getIntent().getStringExtra("id");
		
		if(getIntent().hasExtra("analytics"))
			analytics = getIntent().getStringExtra("analytics");
		
		TCAnalytics.log(this, "/App/3213"+analytics+"/team/detail/"+id, "2");
		TCObject tco = DB.getObject("catalog", "id", id);

		// Unlike the catalog screen, a pdf field wins here even when a description or url is also
		// present.
		if (tco.has("pdf")) {

			PdfUtil pdf = new PdfUtil(this, new PdfUtil.PdfLoadFinishedListener() {
				public void onFinished() {
					finish();
				}
			});

			pdf.showPdf(tco.get("pdf"));

		} else {

			ImageView image = (ImageView) findViewById(R.id.image);
			TextView name = (TextView) findViewById(R.id.name);
			TextView description = (TextView) findViewById(R.id.content);

			findViewById(R.id.separator).setBackgroundColor(LO.getLo("titleBackgroundColor"));
			
			FastImageLoader il = new FastImageLoader();
			// A path such as "upload/a.jpg" becomes baseimgurl followed by that path. The match
			// ignores case, and the length check keeps subSequence from running past strings
			// shorter than six characters.
			String img = tco.get("imagethumb", "");
			// Relative upload paths get the image base url prepended
			if(img.length() >= 6 && ((String) img.subSequence(0, 6)).equalsIgnoreCase("upload"))
				img = getString(R.string.baseimgurl) + img;
			il.DisplayImage(img, image);
			image.setBackgroundResource(R.drawable.resto_stroke_thumbs);

			name.setText(tco.get("name", ""));
			// The name uses the title background color as its text color, matching the separator
			// above.
			name.setTextColor(LO.getLo("titleBackgroundColor"));
			
			
			// The description is rendered as HTML, so its markup becomes styled text.
			description.setText(Html.fromHtml(tco.get("description", "")));


			if (tco.has("url")) {
				// The cell label falls back to the showwebsite string when urltitle is absent;
				// tapping it opens the record url in Webview.
				Cell c = UI.addCell(tco.get("urltitle", getString(R.string.showwebsite)), new View.OnClickListener() {

					public void onClick(View v) {
						Intent i = new Intent(App.act, Webview.class);
						i.putExtra("url", tco.get("url"));
						startActivity(i);
					}
				}, UI.getColorOverlay(R.drawable.icon_website, LO.getLo("actionImageOverlayColor")));
				c.setBackgroundDrawable(UI.getBackground());
			}

		}
	}
}
