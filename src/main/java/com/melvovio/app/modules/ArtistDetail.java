/*
 * Shows an artist's name, picture, description and contact cells, read from the artists and
 * metadata tables by the id passed in the intent. Colours come from LO settings, and each matching
 * metadata row becomes a tappable cell.
 */
package com.melvovio.app.modules;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.images.ImageLoader;
import com.melvovio.app.views.Cell;
import com.melvovio.tcanalytics.R;

import java.util.List;

public class ArtistDetail extends TCActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.artist_detail);
		super.onCreate(savedInstanceState);
		
		String id = getIntent().getStringExtra("id");
		final TCObject artist = DB.getFirstObject("artists", "id", id);
		
		UI.setText(R.id.name, artist.get("name",""));
		
		TextView n = (TextView) findViewById(R.id.name);
		// For a colour with no alpha byte, adding 221 shifted by 24 bits sets the alpha to 0xDD,
		// so 0x336699 becomes 0xDD336699.
		n.setBackgroundColor(LO.getLo("titleBackgroundColor") + (221 << 24)); // adding alpha to color
		n.setTextColor(LO.getLo("titleFontColor"));
		
		if(artist.has("imageurl")) {
			ImageLoader fil = new ImageLoader();
			fil.DisplayImage(artist.get("imageurl"), (ImageView)findViewById(R.id.icon), -1);
		} else {
			findViewById(R.id.icon).setVisibility(View.GONE);
		}
		
		UI.setText(R.id.description, artist.get("description",""));
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// setMargins takes pixels, and this single params object is shared by every cell added
		// below.
		lp.setMargins(10, 10, 10, 10);
		
		if(artist.has("number")) {
			// add call cell
			Cell c = UI.addCell(artist.get("number"), new View.OnClickListener() {
				public void onClick(View v) {
					Actions.doCall(artist.get("number"));
				}
			}, UI.getColorOverlay(R.drawable.icon_tel, LO.getLo("actionImageOverlayColor")));
			c.setBackgroundResource(R.drawable.border);
			c.setLayoutParams(lp);
		}
		
		// The id is escaped as a quoted SQL string literal, and only metadata rows tagged for
		// artists are read.
		List<TCObject> metadata = DB.getQueryFromDb("SELECT * FROM metadata WHERE identifier = " + DatabaseUtils.sqlEscapeString(id) + " AND table_value = 'artist'");
		for(final TCObject metadat : metadata) {
			int drawable = 0;
			UI.getColorOverlay(R.drawable.sesfb, LO.getLo("actionImageOverlayColor"));
			UI.getColorOverlay(R.drawable.sestwit, LO.getLo("actionImageOverlayColor"));
			// Only the facebook and twitter keys, in any case, get an icon. Any other key passes
			// 0.
			if(metadat.get("key").equalsIgnoreCase("facebook")) drawable = R.drawable.sesfb;
			if(metadat.get("key").equalsIgnoreCase("twitter")) drawable = R.drawable.sestwit;
			
			Cell c = UI.addCell(metadat.get("key"), new View.OnClickListener() {
				public void onClick(View v) {
					// Values that do not start with http make the tap do nothing.
					if(metadat.get("value").startsWith("http")) Actions.openWebview(metadat.get("value"));
				}
			}, drawable);
			c.setBackgroundResource(R.drawable.border);
			c.setLayoutParams(lp);
		}
		
	}
}
