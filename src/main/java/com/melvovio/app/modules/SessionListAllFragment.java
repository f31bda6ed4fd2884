/*
 * Fragment version of the all-sessions list for one event, with the event id taken from its
 * arguments. onCreateView inflates the layout once and returns the same view on later calls.
 * onActivityCreated then builds the list only on the first pass, so a recreated view keeps its
 * loaded rows. Unlike the activity, it fetches rows through a grouped SQL query, hides the title,
 * and adds no letter headers. Row taps and resume logging match the activity. findViewById looks
 * inside the kept view.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCDBHelper;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.ArrayList;
import java.util.List;

public class SessionListAllFragment extends ListFragment {

	List<Object> listitems;
	private View v;
	private String eventid;
	/**
	 * Set once the view is reused, and never cleared, so the list is built at most once per
	 * fragment instance.
	 */
	private boolean retained;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view can have only one parent. A kept view still in its old container is detached from it
		// before being returned, and retained makes onActivityCreated skip the reload.
		if (v == null) {
			// The event id is read only on first inflation, so arguments must be set before the
			// fragment is shown.
			eventid = getArguments().getString("eventid");
			v = inflater.inflate(R.layout.listview, container, false);
		} else {
			retained = true;
			if (v.getParent() != null)
				((ViewGroup) v.getParent()).removeView(v);
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!retained) {
			try {
				findViewById(R.id.main).setBackgroundDrawable(LO.getLoDrawable("lineupBackground"));
			} catch (Exception e) {

			}
			try {
				findViewById(R.id.title).setBackgroundDrawable(LO.getLoDrawable("navbar"));
			} catch (Exception e) {

			}
			// The title is always hidden here, after its background has been set.
			findViewById(R.id.title).setVisibility(View.GONE);
			listitems = new ArrayList<Object>();
			boolean img = false;
			// The count covers sessions of every event, not just this one, and only picks the row
			// placeholder icon.
			List<TCObject> images = DB
					.getQueryFromDb("SELECT count(*) AS num FROM sessions WHERE ((imagethumb IS NOT NULL AND imagethumb != '') OR (imageurl IS NOT NULL AND imageurl != ''))");

			if (images.size() > 0)
				img = !images.get(0).get("num").equals("0");
			else
				img = false;

			// escape quotes so the event id cannot break out of the SQL literal
			String safeEventid = eventid == null ? null : eventid.replace("'", "''");
			// GROUP BY name merges sessions with the same name into one row; SQLite takes id and
			// imageurl from one row of each group. A null event id becomes the text null in the
			// query.
			String query = "SELECT id, name, imageurl FROM sessions WHERE eventid == '"
					+ safeEventid + "' GROUP BY name ORDER BY TRIM(name) COLLATE NOCASE";
			// Replaces the list created above with rows that TCDBHelper builds from this query,
			// given the name and imageurl column names.
			listitems = TCDBHelper.getTCListFromDb(query,
					new TCDBHelper.TCListHelperObject("name", null, "imageurl"));

			getListView().setBackgroundColor(LO.getLo("backgroundColor"));
			getListView().setDividerHeight(1);

			if (listitems.size() == 0) {
				UI.hide(android.R.id.list);
				UI.show(R.id.emptycontainer);
				UI.setText(R.id.empty, R.string.noitems);
			}

			TCListObject.TCListObjectAdapter tca = new TCListObject.TCListObjectAdapter(listitems,
					img ? R.drawable.icon : 0, true);
			setListAdapter(tca);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		UI.getColorOverlay(R.drawable.l_events,
				LO.getLo("placeholderOverlayColor"));

		if (!App.typeid.equals("10"))
			TCAnalytics.log(getActivity(), "/App/3213/sessions", "2");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		Intent intent;
		// App type "10" opens the festival detail screen; any other type opens the standard one.
		if (App.typeid.equals("10"))
			intent = new Intent(getActivity(), FestivalSessionDetail.class);
		else
			intent = new Intent(getActivity(), SessionDetail.class);

		Bundle b = new Bundle();

		Object o = l.getItemAtPosition(position);
		if (o instanceof TCListObject) {

			b.putString("id", ((TCListObject) o).getId());
			b.putString("title", getString(R.string.detail));

			intent.putExtras(b);
			startActivity(intent);
		}
	}

	/**
	 * Resolves ids against the inflated view, so it only works after onCreateView has run.
	 */
	public View findViewById(int id) {
		return v.findViewById(id);
	}
}
