/*
 * Hosts three fragment tabs: timeline, by stage and alphabetical. All three receive the same
 * eventid from the launching intent. onCreate must call setupTabhost before setupTabs, because
 * setupTabs uses the tabHost field that setupTabhost assigns. onTabChanged runs after setup and on
 * every switch. It gives each tab the normal colours, then repaints the current tab in the
 * highlight colours, on a background rounded only at the top.
 */
package com.melvovio.app.modules;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.views.FragmentTabHost;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

public class FestivalSession extends TCActivity implements TabHost.OnTabChangeListener {
	/**
	 * Null when the intent carries no "eventid"; it is handed on unchanged to every tab.
	 */
	private String eventid;
	private FragmentTabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.festival_session_tabs);
		super.onCreate(savedInstanceState);

		eventid = getIntent().getStringExtra("eventid");

		setupTabhost();
		setupTabs();

	}

	public void setupTabhost()
	{
		findViewById(R.id.content).setBackgroundColor(LO.getLo("backgroundColor"));
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
		tabHost.setOnTabChangedListener(this);
		findViewById(R.id.sep).setBackgroundColor(LO.getLo("topTabBackgroundcolorHigh"));
	}

	public void setupTabs()
	{
		Bundle bundle = new Bundle();
		bundle.putString("eventid", eventid);

		// Every fragment gets the same Bundle object.
		tabHost.addTab(newTab(getString(R.string.timeline)), TimeLineFragment.class, bundle);
		tabHost.addTab(newTab(getString(R.string.bystage)), SessionByStageFragment.class, bundle);
		tabHost.addTab(newTab(getString(R.string.alphabetically)), SessionListAllFragment.class, bundle);

		final TabWidget tabWidget = tabHost.getTabWidget();

		// Add horizontal spacing between the tabs
		final int tabChildrenCount = tabWidget.getChildCount();
		// Each tab gets this margin on both its left and right, so neighbouring tabs end up twice
		// this value apart.
		final int margin = (int) Converter.convertDpToPixel(5, this);
		for(int i = 0; i < tabChildrenCount; ++i)
		{
			final View currentView = tabWidget.getChildAt(i);
			final LinearLayout.LayoutParams currentLayout = (LinearLayout.LayoutParams) currentView
					.getLayoutParams();
			currentLayout.setMargins(margin, 0, margin, 0);
		}
		tabWidget.requestLayout();


		// Applies the normal and highlight colours to the tabs just added.
		onTabChanged(tabHost.getCurrentTabTag());
	}

	@Override
	public void onResume() {
		super.onResume();
		TCAnalytics.log(this, "/App/3213/sessions", "2");

	}

	public TabHost.TabSpec newTab(String text) {
		View layout = getLayoutInflater().inflate(R.layout.tab_layout, null);

		TextView tv = (TextView) layout.findViewById(R.id.title);
		tv.setText(text);

		// The visible text doubles as the tab's tag.
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(text);
		tabSpec.setIndicator(layout);
		return tabSpec;
	}

	@Override
	public void onTabChanged(String tabId) {
		final int len = tabHost.getTabWidget().getTabCount();
		for(int i = 0; i < len; i++)
		{
			View tab = tabHost.getTabWidget().getChildTabViewAt(i);
			// Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so
			// only the two top corners are rounded, by 15 px.
			RoundRectShape bg = new RoundRectShape(new float[]{15,15,15,15,0,0,0,0},null,null);
			ShapeDrawable drawable = new TabDrawable(bg, LO.getLo("topTabBackgroundcolor"));
			tab.setBackgroundDrawable(drawable);
			((TextView)tab.findViewById(R.id.title)).setTextColor(LO.getLo("topTabTextColor"));
		}

		// This runs after the loop so that the highlight overrides the normal styling the loop
		// just gave the current tab.
		View current = tabHost.getCurrentTabView();
		RoundRectShape bg = new RoundRectShape(new float[]{15,15,15,15,0,0,0,0},null,null);
		ShapeDrawable drawable = new TabDrawable(bg, LO.getLo("topTabBackgroundcolorHigh"));
		current.setBackgroundDrawable(drawable);
		((TextView)current.findViewById(R.id.title)).setTextColor(LO.getLo("topTabTextColorHigh"));
	}

	private class TabDrawable extends ShapeDrawable {
		private final Paint fillpaint, strokepaint;

		public TabDrawable(Shape s, int fill) {
			super(s);
			// Copies the drawable's own paint so its other settings carry over, then sets the fill
			// colour.
			fillpaint = new Paint(this.getPaint());
			fillpaint.setColor(fill);
			strokepaint = new Paint(fillpaint);
			// onDraw ignores the paint it is passed and draws the fill, then this outline in the
			// same colour over it.
			strokepaint.setStyle(Paint.Style.STROKE);
		}

		@Override
		protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
			shape.draw(canvas, fillpaint);
			shape.draw(canvas, strokepaint);
		}
	}
}
