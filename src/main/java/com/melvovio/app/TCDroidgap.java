/*
 * Cordova web activity that puts a themed title bar above its web content. After DroidGap's
 * onCreate has built root, it inflates the title layout, fills it with the intent's title, a
 * navbar image or the app name, styles it from LO, and inserts it first in root. It then keeps any
 * analytics extra, stores the instance in App.act and shows the tinted home button unless the
 * intent disables it.
 */
package com.melvovio.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;

import org.apache.cordova.DroidGap;

public class TCDroidgap extends DroidGap {
	protected String analytics = "";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String title = getIntent().getStringExtra("title");
		final View titleview = View.inflate(getContext(),
				R.layout.title, null);
		// The bar spans the full width and is 60 dp tall, converted to pixels by Converter for
		// this activity.
		titleview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int) Converter.convertDpToPixel(60.0F, this)));
		titleview.setBackgroundColor(LO.getLo("titleBackgroundColor"));
		final TextView text = (TextView) titleview.findViewById(R.id.textview_header_title);
		final ImageView img = (ImageView) titleview.findViewById(R.id.img);

		// The choice runs in order: the intent title in upper case, else the navbarTitleImage
		// drawable in place of the text, else the name field of the first app record.
		if (title != null) {
			text.setTextColor(LO.getLo("navigationColor"));
			text.setText(title.toUpperCase());
		} else if (LO.getLoDrawable("navbarTitleImage") != null) {
			text.setVisibility(View.GONE);
			img.setVisibility(View.VISIBLE);
			img.setTag("navbarTitleImage");
			img.setBackgroundDrawable(LO.getLoDrawable("navbarTitleImage"));
		} else {
			text.setTextColor(LO.getLo("navigationColor"));
			text.setText(DB.getFirstObject("app").get("name"));
		}

		// When a navbar drawable exists, it replaces the background color set above.
		if (LO.getLoDrawable("navbar") != null) {
			titleview.setBackgroundDrawable(LO.getLoDrawable("navbar"));
		}

		// Index 0 places the bar before the views DroidGap already added to root.
		root.addView(titleview, 0);

		// analytics stays empty unless the intent carries this extra.
		if (getIntent().hasExtra("analytics"))
			analytics = getIntent().getStringExtra("analytics");

		App.act = this;
		
		if(getIntent().getBooleanExtra("homebutton",true)){
			titleview.findViewById(R.id.homebutton).setVisibility(View.VISIBLE);
			UI.getColorOverlay(R.drawable.home_arrow,LO.getLo("navigationColor"));
		}

	}


	public void home(final View v){
		startActivity(LauncherUtil.getLauncher());
	}
}
