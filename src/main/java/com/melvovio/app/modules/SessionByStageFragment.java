/*
 * Builds a paged view of one event's sessions, grouped by location. onActivityCreated loads the
 * distinct locations into stages. StageAdapter builds the page for a stage only when the pager
 * asks for it and fills it with getSessions. The pager's page listener and the prev/next buttons
 * move through the same positions, and showStage keeps the header text and the arrow alpha in step
 * with them. rootView, stages and pager stay in fields across view recreation, and the retained
 * flag makes onActivityCreated skip a second setup.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The "by stage" tab of FestivalSession: one page per stage (session location) of the event,
 * swiped or stepped with prev/next, each listing that stage's sessions under their session group.
 * As in the other tabs the inflated view is kept, so a recreated view reuses the loaded pages.
 */
public class SessionByStageFragment extends Fragment {

	/**
	 * Inflated only once. Later onCreateView calls detach it from its old parent and return it
	 * again, because a view can have only one parent.
	 */
	private View rootView;
	private String eventid;
	private boolean retained;
	private List<TCObject> stages;
	private ViewPager pager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			eventid = getArguments().getString("eventid");
			rootView = inflater.inflate(R.layout.sessionbystage, container, false);
		} else {
			// Set on every recreation, so onActivityCreated does not reload stages or rebind the
			// pager and buttons on the same views.
			retained = true;
			if (rootView.getParent() != null)
				((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (retained)
			return;

		// One row per distinct location, sorted case-insensitively. The result may include a row
		// without a location, which getSessions and showStage handle through their fallbacks.
		stages = DB.getQueryFromDb("SELECT DISTINCT location FROM sessions WHERE eventid == ? ORDER BY location COLLATE NOCASE", String.valueOf(eventid));

		rootView.findViewById(R.id.prevnext).setBackgroundColor(LO.getLo("titleBackgroundColor"));
		((TextView) rootView.findViewById(R.id.group)).setTextColor(LO.getLo("sessionHeaderTextColor"));
		// With fewer than two stages there is nowhere to step to, so the prev/next bar is hidden.
		if (stages.size() < 2)
			rootView.findViewById(R.id.prevnext).setVisibility(View.GONE);

		pager = (ViewPager) rootView.findViewById(R.id.viewpager);
		pager.setAdapter(new StageAdapter());
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				showStage(position);
			}

			public void onPageScrolled(int position, float offset, int offsetPixels) {
			}

			public void onPageScrollStateChanged(int state) {
			}
		});

		rootView.findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The bounds checks keep the pager between 0 and stages.size() - 1. Moving the
				// pager triggers onPageSelected, which updates the header.
				if (pager.getCurrentItem() > 0)
					pager.setCurrentItem(pager.getCurrentItem() - 1);
			}
		});
		rootView.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (pager.getCurrentItem() < stages.size() - 1)
					pager.setCurrentItem(pager.getCurrentItem() + 1);
			}
		});

		// The page listener fires no selection for the first page shown, so the header for stage 0
		// is set here directly.
		showStage(0);
	}

	/** Names the stage in the header and dims the arrows at either end. */
	private void showStage(int position) {
		// With no stages, position 0 does not exist in the list, so nothing is shown.
		if (stages.size() == 0)
			return;
		((TextView) rootView.findViewById(R.id.group)).setText(stages.get(position).get("location", "Unknown Location"));
		((ImageView) rootView.findViewById(R.id.prev)).setAlpha(position == 0 ? 128 : 255);
		((ImageView) rootView.findViewById(R.id.next)).setAlpha(position == stages.size() - 1 ? 128 : 255);
	}

	/** The sessions of one stage, a String header before each session group. */
	private List<Object> getSessions(TCObject stage) {
		// The default matches sessions whose location is null or empty, for a stage row that has
		// no location. A named stage replaces it with an equality test and a second query
		// argument.
		String where = "(sessions.location IS NULL OR sessions.location == '')";
		String[] args = { String.valueOf(eventid) };
		if (stage.has("location")) {
			where = "sessions.location == ?";
			args = new String[] { String.valueOf(eventid), stage.get("location") };
		}

		List<TCObject> sessions = DB.getQueryFromDb("SELECT sessions.id, sessions.name, sessions.starttime, sessions.endtime, sessions.imageurl, sessiongroups.name AS groupname "
				+ "FROM sessions LEFT JOIN sessiongroups ON sessions.sessiongroupid == sessiongroups.id "
				+ "WHERE sessions.eventid == ? AND " + where + " "
				+ "ORDER BY sessiongroups.order_value +0 DESC, sessions.startdate, sessions.starttime", args);

		List<Object> items = new ArrayList<Object>();
		String prevgroup = null;
		// A header is added each time groupname changes along the sorted rows, but never for an
		// empty name. Example: groups A, A, '', B give A, s1, s2, s3, B, s4, and the ungrouped s3
		// gets no header of its own.
		for (TCObject session : sessions) {
			String group = session.get("groupname", "");
			if (!group.equals(prevgroup)) {
				prevgroup = group;
				if (group.length() > 0)
					items.add(group);
			}
			// A time such as 09h30 becomes 09:30, so the line reads "09:30 - 10:30". A missing
			// time leaves its side of the dash empty.
			items.add(new TCListObject(session.get("id"), session.get("name"),
					session.get("starttime", "").replace("h", ":") + " - " + session.get("endtime", "").replace("h", ":"), null,
					session.get("imageurl", "")));
		}
		return items;
	}

	private class StageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return stages.size();
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			// Pages are built on demand and removed again in destroyItem, so returning to a
			// distant page runs getSessions once more.
			View page = LayoutInflater.from(getActivity()).inflate(R.layout.page_stagesession, null);
			ListView list = (ListView) page.findViewById(R.id.list);
			list.setBackgroundColor(LO.getLo("backgroundColor"));
			list.setAdapter(new TCListObject.TCListObjectAdapter(getSessions(stages.get(position)), 0));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					Object o = parent.getItemAtPosition(pos);
					// Group headers are plain Strings and open nothing.
					if (!(o instanceof TCListObject))
						return;
					Intent intent;
					// Type id "10" opens FestivalSessionDetail; every other type opens
					// SessionDetail.
					if (App.typeid.equals("10"))
						intent = new Intent(getActivity(), FestivalSessionDetail.class);
					else
						intent = new Intent(getActivity(), SessionDetail.class);
					intent.putExtra("id", ((TCListObject) o).getId());
					intent.putExtra("title", getString(R.string.detail));
					startActivity(intent);
				}
			});
			collection.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
