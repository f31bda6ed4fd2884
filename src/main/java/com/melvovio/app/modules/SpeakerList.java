/*
 * Lists speakers either for one session (when the intent carries "sessionid") or for a whole
 * event, in a searchable list whose rows open the speaker detail screen. onCreate first counts
 * speakers with a thumbnail to decide whether rows get a placeholder image, then runs the matching
 * list query and binds its rows to the adapter. The analytics tag from the intent is kept in an
 * inherited field and reused both for logging in onResume and for the detail intent.
 */
package com.melvovio.app.modules;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.melvovio.app.TCListActivity;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCDBHelper;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.views.SearchBar;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.List;

public class SpeakerList extends TCListActivity implements AdapterView.OnItemClickListener{

	private String eventid;
	
	@SuppressLint("UseSparseArrays")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.listview);
		super.onCreate(savedInstanceState);

		if(getIntent().hasExtra("analytics"))
			analytics = getIntent().getStringExtra("analytics");
		
		eventid = getIntent().getStringExtra("eventid");
		
		String imgquery = "";
		boolean img = false;
		// Counts rows with a non-empty imagethumb, joined through speaker_session when a session
		// is given, so the image decision covers the same speakers the list query below returns.
		if(getIntent().hasExtra("sessionid")){
			imgquery = "SELECT count(*) AS num FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid WHERE speaker_session.sessionid == '" + escape(getIntent().getStringExtra("sessionid"))+"' AND imagethumb IS NOT NULL AND imagethumb != ''";
		} else {
			imgquery = "SELECT count(*) AS num FROM speakers WHERE eventid == '" + escape(eventid)+"' AND imagethumb IS NOT NULL AND imagethumb != ''";
		}
		List<TCObject> images = DB.getQueryFromDb(imgquery);
		if(images.size() > 0){
			// The count comes back as text, so "3" gives true and "0" false; an empty result also
			// leaves img false, and the adapter then gets 0 instead of the placeholder drawable.
			img = !images.get(0).get("num").equals("0"); 
		} else img = false;
		
		
		String query = "";
		if(getIntent().hasExtra("sessionid")){
			// The LEFT OUTER JOIN keeps speakers without tags (tag is then NULL), GROUP BY folds
			// them to one row per speaker, and GROUP_CONCAT joins their tags with spaces;
			// order_value +0 sorts numerically, so 10 comes before 9 rather than after it as text
			// would.
			query = String.format("SELECT speakers.id, speakers.name, speakers.company, speakers.imagethumb, speakers.order_value , " +
					"GROUP_CONCAT(tagsv2.tag, ' ') AS tag " +
					"FROM speaker_session " +
					"INNER JOIN speakers ON speakers.id == speaker_session.speakerid AND speaker_session.sessionid == '%1$s' " +
					"LEFT OUTER JOIN tagsv2 ON speakers.id == tagsv2.itemid AND tagsv2.itemtype == 'speaker' " +
					"GROUP BY speakers.id " +
				    "ORDER BY speakers.order_value +0 DESC, speakers.name",
				        escape(getIntent().getStringExtra("sessionid"))
				        );
		}
		else{
			query = String.format("SELECT speakers.id, speakers.name, speakers.company, speakers.imagethumb, speakers.order_value , " +
					"GROUP_CONCAT(tagsv2.tag, ' ') AS tag FROM speakers " +
					"LEFT OUTER JOIN tagsv2 ON speakers.id == tagsv2.itemid AND tagsv2.itemtype == 'speaker' " +
					"WHERE speakers.eventid == '%1$s' " +
					"GROUP BY speakers.id " +
				    "ORDER BY order_value +0 DESC, name COLLATE NOCASE",
				        escape(eventid)
				        );
		}
		
		List<Object> list = TCDBHelper.getTCListFromDb(
				query,
				new TCDBHelper.TCListHelperObject("name", "company", "imagethumb", true)
				);
		UI.getColorOverlay(R.drawable.l_def_exhibitors,LO.getLo("placeholderOverlayColor"));
		
		// The header is added before setListAdapter, which older Android versions require; it also
		// takes position 0, shifting every speaker row down by one.
		getListView().addHeaderView(new SearchBar(this));	
		
		setListAdapter(new TCListObject.TCListObjectAdapter(list,img?R.drawable.l_def_exhibitors:0));
		
		getListView().setOnItemClickListener(this);
		findViewById(R.id.searchbtn).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.searchbtn)).setImageDrawable(UI.getColorOverlay(R.drawable.l_events, LO.getLo("navigationColor")));	
	 } 

	// Escapes single quotes so the value stays inside its SQL string literal
	private static String escape(String value){
		return value == null ? null : value.replace("'", "''");
	}
	
	@Override
	public void onResume(){
		UI.getColorOverlay(R.drawable.icon_speaker_small, LO.getLo("navigationColor"));
		TCAnalytics.log(this, "/App/3213" + analytics + "/speakers", "1");
		super.onResume();
	}

	public void search(View v){
		onBackPressed();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object o = parent.getItemAtPosition(position);
		
		// The instanceof check skips the search bar header and any other non-TCListObject row, so
		// only speaker rows start SpeakerDetail with their id.
		if(o instanceof TCListObject){
			Intent intent = new Intent(this,SpeakerDetail.class);
			if(getIntent().hasExtra("analytics"))
				intent.putExtra("analytics", analytics);
			intent.putExtra("title", getString(R.string.detail));
			intent.putExtra("id", ((TCListObject)o).getId());
			startActivity(intent);
		}
	}
}
