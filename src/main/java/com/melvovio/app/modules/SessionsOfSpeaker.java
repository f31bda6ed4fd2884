/*
 * Lists the sessions whose speaker column contains the id from the "id" extra, and opens a detail
 * screen for a tapped session. onCreate sets the layout, then showSessions fills sessions from the
 * query and wraps it in SessionAdapter. onListItemClick reads that same list by position, so the
 * adapter and the click handler must keep sharing it. SessionAdapter builds one row per item: a
 * session cell for a TCObject and a separator for a String. It also keeps a first-letter index
 * over the session names.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.melvovio.app.TCListActivity;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SessionsOfSpeaker extends TCListActivity {

	List<TCObject> list;
	List<Object> sessions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.listview);
		super.onCreate(savedInstanceState);

		showSessions();
	}

	private void showSessions() {
		try {
			sessions = new ArrayList<Object>();

			// String.valueOf turns a missing extra into the text "null", so the query still runs,
			// with the pattern "%,null,%".
			String speakerId = String.valueOf(getIntent().getStringExtra("id"));
			// The speaker column can hold a comma-separated list of ids; with commas around both,
			// the id matches only a whole entry, so 2 does not match 12 or 21.
			list = DB.getQueryFromDb("SELECT * FROM sessions WHERE ',' || speaker || ',' LIKE ?", "%," + speakerId + ",%");
			// The rows are copied into a List<Object> because the adapter also renders String
			// entries as separator rows.
			sessions.addAll(list);

			setListAdapter(new SessionAdapter(sessions, getListView(), R.drawable.icon));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position maps straight to an index in sessions, because the adapter was built from
		// this list.
		Object o = sessions.get(position);

		if (o.getClass() == TCObject.class) {
			TCObject to = (TCObject) o;
			// Rows without a name are description-only cells, so tapping them opens nothing.
			if (to.get("name") != null) {
				Intent intent = new Intent(this, SessionDetail.class);
				Bundle b = new Bundle();
				b.putString("id", to.get("id"));
				b.putString("title", getResources().getString(R.string.detail));
				intent.putExtras(b);
				startActivity(intent);
			}
		}
	}

	// Custom adapter for session cells
	public static class SessionAdapter extends ArrayAdapter<Object> implements SectionIndexer {

		/**
		 * Maps each first character of a name to the lowest position whose name starts with it.
		 */
		private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
		private String[] sections;
		private LayoutInflater mInflater;

		public SessionAdapter(List<Object> list, ListView listView, int defaultResource) {
			super(App.act, 0, list);

			mInflater = LayoutInflater.from(App.act);

			// The loop runs backwards so that earlier positions overwrite later ones. For example,
			// with "Alpha" at 0, "Beta" at 1 and "Apple" at 2, A is set to 2 and then to 0, and B
			// is set to 1.
			for (int i = list.size() - 1; i >= 0; i--) {
				Object o = list.get(i);

				if (o.getClass() == TCObject.class) {
					String element = ((TCObject) o).get("name");

					if (element != null && !element.equals(""))
						alphaIndexer.put(element.substring(0, 1), i);
				}
			}

			Set<String> sectionLetters = alphaIndexer.keySet();
			ArrayList<String> sectionList = new ArrayList<String>();
			for (Iterator<String> it = sectionLetters.iterator(); it.hasNext();) {
				String o = it.next();
				sectionList.add(o);
			}

			// Sorting makes the section indices alphabetical, so getPositionForSection can resolve
			// sections[section] back to a position through alphaIndexer.
			Collections.sort(sectionList);

			sections = new String[sectionList.size()];
			sectionList.toArray(sections);
		}

		/**
		 * Holds the tinted cell background, built once per adapter and then shared by every row.
		 */
		private Drawable sessionTijdCel = null;
		private Drawable getSessionTijdCel(){
			if(sessionTijdCel == null){
				int newColor = LO.getLo("sessionDateCellColor");
				Drawable d = App.act.getResources().getDrawable(R.drawable.sessiontijdcel);
				Bitmap bm =((BitmapDrawable)d).getBitmap();
				// setPixel needs a mutable bitmap, so the resource bitmap is copied as a mutable
				// ARGB_8888 bitmap before it is recoloured.
				Bitmap bc = bm.copy(Bitmap.Config.ARGB_8888, true);
				for (int x = 0; x < bc.getWidth(); x++) {
					for (int y = 0; y < bc.getHeight(); y++) {
						int color = bc.getPixel(x, y);
						// recolour every pixel that is not fully transparent
						if(((color & Color.BLACK)!=0)) {
							bc.setPixel(x, y, newColor);
						}
					}
				}

				sessionTijdCel = new BitmapDrawable(bc);
			}
			return sessionTijdCel;
		}

		private static class Holder {
			TextView text;
			TextView sub1;
			TextView t1;
			TextView t2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			Object o = getItem(position);

			if (o.getClass() == TCObject.class) {
				TCObject tlo = (TCObject) getItem(position);

				// A new view is inflated on every call, and convertView is ignored.
				view = mInflater.inflate(R.layout.cell_session, null);

				Holder holder = new Holder();
				holder.text = (TextView) view.findViewById(R.id.text);
				holder.sub1 = (TextView) view.findViewById(R.id.sub1);
				holder.t1 = (TextView) view.findViewById(R.id.t1);
				holder.t2 = (TextView) view.findViewById(R.id.t2);
				
				view.findViewById(R.id.sessiontijdcel).setBackgroundDrawable( getSessionTijdCel() );
				view.findViewById(R.id.seperator_agendacell).setBackgroundResource( R.drawable.seperator_agendacell);

				try {

					if (tlo.get("name") == null) {
						holder.text.setVisibility(View.GONE);
						holder.sub1.setText(tlo.get("description"));

						view.findViewById(R.id.arrow).setVisibility(View.GONE);
						view.findViewById(R.id.sessiontijdcel).setVisibility(View.GONE);
					} else {
						holder.text.setText(Converter.unicodeToString(tlo.get("name")));

						if(tlo.has("speaker")){
							// If every comma-separated piece is numeric, each piece is looked up
							// as an exhibitors id and the names are joined. For example, "3,7"
							// becomes "name of 3, name of 7". Otherwise the raw speaker text is
							// shown.
							String[] list = tlo.get("speaker").toString().split(",");


							boolean isNumber = true;
							for(String item : list){
								if(!Check.isNumeric(item)) isNumber = false;
							}
							if(isNumber){
								String str = "";
								for(int i=0,len=list.length; i<len;i++){
									String item = list[i];
									TCObject tco = DB.getObject("exhibitors", "id", item);
									str += tco.get("name");
									if(i != len-1) str += ", ";
								}
								holder.sub1.setText(str);
							} else {
								holder.sub1.setText(tlo.get("speaker", ""));
							}
						} else {
							holder.sub1.setVisibility(View.GONE);
						}

						// A time such as "9h30" is shown as "9:30".
						holder.t1.setText(tlo.get("starttime").replace("h", ":"));
						holder.t1.setTextColor(LO.getLo("sessionDateCellTextColor"));
						holder.t2.setText(tlo.get("endtime").replace("h", ":"));
						holder.t2.setTextColor(LO.getLo("sessionDateCellTextColor"));
					}
				} catch (Exception e) {
					// A failure while filling the row is only logged, and the partly filled view
					// is still returned.
					Log.d("MelvoVio", "CRASH class: " + (view.getTag() == null ? null : view.getTag().getClass()));
				}
			} else if (o.getClass() == String.class) {
				view = mInflater.inflate(R.layout.separator, null);

				TextView tv = (TextView) view.findViewById(R.id.text);
				view.setTag(tv);
				tv.setText((String) o);

			} else {
				Log.d("MelvoVio", "Unknown type in TCListObjectAdapter");
				view = new View(App.act);
			}

			return view;
		}

		@Override
		public int getPositionForSection(int section) {
			String letter = sections[section];
			// The Integer from alphaIndexer is unboxed into the returned position.
			return alphaIndexer.get(letter);
		}

		@Override
		public int getSectionForPosition(int position) {
			Log.v("getSectionForPosition", "called");
			return 0;
		}

		@Override
		public Object[] getSections() {
			return sections;
		}
	}
}
