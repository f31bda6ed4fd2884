/*
 * Builds a venue contact screen from the first "app" object in the database. Address, optional
 * info, telephone, website and email each become a cell tinted with the layout's overlay color.
 * Tapping a cell logs an analytics path and then hands its value to the matching action. The
 * analytics suffix is read from the intent in onCreate and reused by onResume and every click log.
 */
package com.melvovio.app.modules;

import android.os.Bundle;
import android.view.View;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

public class InfoApp extends TCActivity {

	TCObject o;

    @Override
    public void onResume(){
        super.onResume();
        // Logs each time the screen comes back into view, using the suffix set in onCreate; for
        // example, the extra "/x" gives "/App/3213/x/venueinfo".
        TCAnalytics.log( this,"/App/3213" +analytics+ "/venueinfo", "2");
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.infoapp);
		super.onCreate(savedInstanceState);

        // Replaces the inherited analytics value only when the intent carries the extra.
        if (getIntent().hasExtra("analytics"))
            analytics = getIntent().getStringExtra("analytics");


		int color = LO.getLo("actionImageOverlayColor");

		o = DB.getFirstObject("app");

		UI.addCell(o.get("address"), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                TCAnalytics.log(InfoApp.this, "/App/3213" + analytics + "/venueinfo/navigation", "2");
				Actions.doNavigate(o.get("address"));
			}
		}, UI.getColorOverlay(R.drawable.icon_navigate_white, color)).showSeparator().setBackgroundDrawable(UI.getBackground());

		// Info is the only row checked with has(); it takes no click handler and keeps the default
		// background.
		if (o.has("info")) UI.addCell(o.get("info"), null, UI.getColorOverlay(R.drawable.icon_attachment, color)).showSeparator();

		UI.addCell(o.get("telephone"), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                TCAnalytics.log(InfoApp.this, "/App/3213" + analytics + "/venueinfo/call", "5");
				Actions.doCall(o.get("telephone"));
			}
		}, UI.getColorOverlay(R.drawable.icon_tel, color)).showSeparator().setBackgroundDrawable(UI.getBackground());

		UI.addCell(o.get("website"), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                TCAnalytics.log(InfoApp.this, "/App/3213" + analytics + "/venueinfo/website", "2");
				Actions.openWebview(o.get("website"));
			}
		}, UI.getColorOverlay(R.drawable.icon_website, color)).showSeparator().setBackgroundDrawable(UI.getBackground());

		UI.addCell(o.get("email"), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                TCAnalytics.log(InfoApp.this, "/App/3213" +  analytics + "/venueinfo/email", "2");
				Actions.doMail(o.get("email"));
			}
		}, UI.getColorOverlay(R.drawable.icon_email, color)).showSeparator().setBackgroundDrawable(UI.getBackground());

		UI.AddMetaData("app", "3213");
	}

}
