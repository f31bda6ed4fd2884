/*
 * Lists a venue's contact details as tappable cells, looking the venue up in the "venues" table by
 * the venueid extra. The address opens navigation, the telephone starts a call, email opens mail
 * and the website opens the in-app web view; fax is shown with no action. A cell is added only
 * when the venue has that field, so the order is fixed and absent fields are skipped. Every icon
 * is tinted with the layout value actionImageOverlayColor.
 */
package com.melvovio.app.modules.business;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;

public class Contact extends TCActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.bus_contact);
		super.onCreate(savedInstanceState);

		// Declared final because the click listeners read it when tapped, fetching the field at
		// that moment.
		final TCObject venue = DB.getObject("venues", "id", getIntent().getStringExtra("venueid"));
		String title = getIntent().getStringExtra("title");

		UI.setTitle(title);
		UI.hide(R.id.name);

		// Set cell info
		if (venue.has("address")) {
			UI.addCell(venue.get("address"), new OnClickListener() {
				@Override
				public void onClick(View v) {
					Actions.doNavigate(venue.get("address"));
				}
			}, UI.getColorOverlay(R.drawable.icon_navigate, LO.getLo("actionImageOverlayColor"))).setBackgroundDrawable(UI.getBackground());
		}

		if (venue.has("telephone")) {
			UI.addCell(venue.get("telephone"), new OnClickListener() {
				@Override
				public void onClick(View v) {
					Actions.doCall(venue.get("telephone"));
				}
			}, UI.getColorOverlay(R.drawable.icon_tel, LO.getLo("actionImageOverlayColor"))).setBackgroundDrawable(UI.getBackground());
		}

		if (venue.has("fax")) {
			// The fax cell gets no click listener.
			UI.addCell(venue.get("fax"), null, UI.getColorOverlay(R.drawable.icon_fax, LO.getLo("actionImageOverlayColor"))).setBackgroundDrawable(UI.getBackground());
		}

		if (venue.has("email")) {
			UI.addCell(venue.get("email"), new OnClickListener() {
				@Override
				public void onClick(View v) {
					Actions.doMail(venue.get("email"));
				}
			}, UI.getColorOverlay(R.drawable.icon_email, LO.getLo("actionImageOverlayColor"))).setBackgroundDrawable(UI.getBackground());
		}

		if (venue.has("website")) {
			// Unlike the other cells, the label is a fixed string rather than the field value; the
			// URL is only used on click.
			UI.addCell(getString(R.string.showwebsite), new OnClickListener() {
						@Override
						public void onClick(View v) {
							Actions.openWebview(venue.get("website"));
						}
					}, UI.getColorOverlay(R.drawable.icon_website, LO.getLo("actionImageOverlayColor"))).setBackgroundDrawable(UI.getBackground());
		}
	}
}
