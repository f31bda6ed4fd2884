/*
 * Shows a venue's general info: an image, website and email cells, and the free text from its
 * "info" field. The venue is found in the "venues" table by the venueid extra, and the title falls
 * back to the venue name when no title extra is given. Finally the venue id is recorded as
 * metadata through UI.AddMetaData.
 */
package com.melvovio.app.modules.business;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.views.Cell;
import com.melvovio.tcanalytics.R;

public class Info extends TCActivity {

	TCObject venue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.bus_info);
		super.onCreate(savedInstanceState);

		venue = DB.getObject("venues", "id", getIntent().getStringExtra("venueid"));

		String title = getIntent().getStringExtra("title");
		if (title == null) title = venue.get("name");

		UI.setTitle(title);
		UI.hide(R.id.name);

		// Set image
		if (venue.has("image1")) {
			// Without image1 the icon view is set to GONE, so it takes up no space in the layout.
			new FastImageLoader().DisplayImage(venue.get("image1"),((ImageView) findViewById(R.id.icon)));
		} else {
			findViewById(R.id.icon).setVisibility(View.GONE);
		}

		if (venue.has("website"))
		{
			final int drawable = R.drawable.icon_website;
			final OnClickListener click = new OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					Actions.openWebview(venue.get("website"));
				}
			};

			// The website cell shows the fixed website string, while the email cell below shows
			// the address itself.
			Cell c = UI.addCell(getString(R.string.website), click, UI.getColorOverlay(drawable, LO.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}

		if (venue.has("email"))
		{
			final int drawable = R.drawable.icon_email;
			final OnClickListener click = new OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					Actions.doMail(venue.get("email"));

				}
			};

			Cell c = UI.addCell(venue.get("email"), click, UI.getColorOverlay(drawable, LO.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}

		UI.setText(R.id.text, venue.get("info"));

		UI.AddMetaData("venue", venue.get("id"));
	}
}
