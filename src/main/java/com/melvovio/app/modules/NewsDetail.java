/*
 * Shows one news item loaded by its "id" extra: title, an image pager, an optional read-more link,
 * the text and a share button. An analytics page view is logged on every resume. An item with
 * empty text and a url opens Webview directly and closes this screen.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.DetailImageViewpagerAdapter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.List;

public class NewsDetail extends TCActivity {
	static Html.ImageGetter imgGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
		    return null;
		}
	};
	String id;
	TCObject tco;
	
	@Override
	public void onResume() {
		super.onResume();
		// onResume runs after onCreate, so id and an overriding analytics extra are already set.
		// For example, analytics "/x" and id "7" give "/App/3213/x/news/detail/7".
		TCAnalytics.log(this, "/App/3213" + analytics + "/news/detail/" + id, "2");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.bus_newsdetail);
		
		super.onCreate(savedInstanceState);

		// The "id" extra is required, and getExtras() must not be null.
		id = getIntent().getExtras().getString("id");
		if(getIntent().hasExtra("analytics")){
			analytics = getIntent().getStringExtra("analytics");
		}
		tco = DB.getObject("news", "id", id);
		UI.setTitle(getString(R.string.detail));
		UI.setText(R.id.name, tco.get("title", "").toString());
		String launcherid = DB.getFirstObject("launchers", "moduletypeid", "1").get("id");
		// The share button is shown only when socialshare rows exist for the news launcher
		// (moduletypeid "1"). The icon is tinted either way.
		if(DB.getSize("socialshare", "launcherid", launcherid)>0){
			UI.show(R.id.thirdImgButton);
		}
		((ImageView) findViewById(R.id.thirdImgButton)).setImageDrawable(UI.getColorOverlay(R.drawable.icon_share,LO.getLo("navigationColor")));
		
		List<String> images = new ArrayList<String>();
		// The item's own image comes first, then the metavalue images in query order.
		if(tco.has("image")){
			images.add(tco.get("image", false));
		}
		// Single quotes in id are doubled so it stays one SQL literal: 7'a becomes '7''a'.
		List<TCObject> metastrings = DB.getQueryFromDb("SELECT value FROM metavalues WHERE type == 'image' AND  parentType == 'newsitem' AND parentId == '" + String.valueOf(id).replace("'", "''") + "'");
		for(TCObject object : metastrings){
			images.add(object.get("value"));
		}
		
		ViewPager vp = (ViewPager) findViewById(R.id.viewerpager);
		vp.setAdapter(new DetailImageViewpagerAdapter(this, images, (LinearLayout) findViewById(R.id.pager)));
		// With no images the pager is hidden.
		if(images.size()==0)
			vp.setVisibility(View.GONE);

		
		TextView n = (TextView) findViewById(R.id.name);
		n.setBackgroundColor(LO.getLo("titleBackgroundColor"));
		n.setTextColor(LO.getLo("titleFontColor"));
		
		if(tco.has("url")){
			TextView tv = (TextView) findViewById(R.id.action);
			tv.setVisibility(View.VISIBLE);
			tv.setBackgroundColor(LO.getLo("titleBackgroundColor"));
			tv.setTextColor(LO.getLo("titleFontColor"));
			tv.setText(getString(R.string.readmore).toString().toUpperCase());
			
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TCAnalytics.log(NewsDetail.this, "App/3213/news/detail/" + id + "/website", "2");
					Actions.openWebview(tco.get("url"));
				}
			});
			
		}
		
		// News items without text open their url directly
		if(tco.get("txt", "").equals("") && tco.has("url")){
			// finish does not return from onCreate, so the remaining setup still runs before the
			// screen closes.
			Intent intent = new Intent(NewsDetail.this, Webview.class);
			intent.putExtra("url", tco.get("url"));
			startActivity(intent);
			finish();
		}
		
		((TextView) findViewById(R.id.text)).setText(tco.get("txt", ""));
		((TextView) findViewById(R.id.text)).setTextColor(LO.getLo("textcolor"));
		
		UI.AddMetaData("newsitem", id);
	}
	
	/**
	 * Shares only the item's title as plain text, through a chooser.
	 */
	public void thirdButtonClick(View v){
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, tco.get("title"));
		startActivity(Intent.createChooser(sharingIntent, "Complete action using:"));
	}
	
}
