/*
 * Shows the sessions the user marked as favourite, grouped under date headings, and lets the user
 * open or remove one. The list is rebuilt from the database on every resume, so changes made
 * elsewhere or by the removal dialog appear once onResume runs again. Rows are either plain date
 * strings acting as headings or TCListObject entries, and only the entries react to taps and long
 * presses. Removing a favourite also cancels its start reminder and then calls onResume directly
 * to redraw.
 */
package com.melvovio.app.modules;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.TCListActivity;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FestivalFavorites extends TCListActivity {
	/**
	 * Mixed rows in query order: each date string as a heading, followed by the TCListObject
	 * sessions of that date.
	 */
	List<Object> listitems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.listview);
		getListView().setBackgroundColor(LO.getLo("backgroundColor"));
		this.findViewById(R.id.emptycontainer).setBackgroundColor(Color.WHITE);

		super.onCreate(savedInstanceState);

	}

	@Override
	public void onResume() {
		super.onResume();
		TCAnalytics.log(this, "/App/3213/favorites", "2");

		// A fresh list on each resume, so repeated resumes do not stack old rows.
		listitems = new ArrayList<Object>();
		List<TCObject> sessions = DB
				.getQueryFromDb("SELECT sessions.id, sessions.name, sessions.starttime, sessions.endtime, sessions.location, sessions.imageurl, sessions.date FROM sessions INNER JOIN favorites ON sessions.id == favorites.sessionid ORDER BY sessions.date, sessions.starttime, sessions.endtime");

		for (TCObject session : sessions) {

			if(session.has("name"))
			{
				// The query sorts by date first, so each date string is added once, just before
				// its first session; dates A, A, B give A, s1, s2, B, s3.
				if (!listitems.contains(session.get("date", "")))
				{
					listitems.add(session.get("date", ""));
				}
				listitems.add(new TCListObject(  session.get("id"), session.get("name"), session.get("starttime")
						+ " - " + session.get("endtime"), session.get("location"), session.get("imageurl")));
			} else {
				// Favorite points to a session that no longer exists
				DB.remove("favorites", "sessionid", session.get("id"));
				
			}


		}

		TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(listitems, 0, false);
		adapter.setLayout(R.layout.cell_festlistview);
		setListAdapter(adapter);

		// An empty result gives a list with no rows, so the white empty-state container is shown
		// with the no-favourites text.
		if (listitems.size() == 0) {
			this.findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);
			((TextView) this.findViewById(R.id.empty)).setText(getString(R.string.nofavoritesfest));
		}

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				Object object = parent.getItemAtPosition(position);
				// This is an exact class check, so heading strings get no dialog, but the press is
				// still consumed.
				if (object.getClass() == TCListObject.class) {

					final TCListObject tco = (TCListObject) object;
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							FestivalFavorites.this);
					alertDialog
							.setMessage(
									"Zeker dat je "
											+ tco.getText()
											+ " uit je favorieten wil verwijderen?")
							.setTitle("Verwijder")
							.setPositiveButton("Ja",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											DB.remove("favorites", "sessionid",
													tco.getId());


											Intent intent = new Intent(
													FestivalFavorites.this,
													NotificationToSessionDetail.class);
											intent.putExtra("title",
													getString(R.string.detail));
											intent.putExtra("id", tco.getId());


											// The session row is read again to get the start
											// moment and name of the reminder being cancelled.
											TCObject session = DB.getFirstObject("sessions", "id", tco.getId());
											String datum = session.get("startdate");
											SimpleDateFormat formatter 
											= new SimpleDateFormat ("yyyy-MM-dd' 'HH:mm:ss");
											Date date = new Date();
											try {
												// If the text cannot be parsed, date keeps the
												// current time, so the cancel call uses now minus 15
												// minutes.
												date = formatter.parse(datum);
											} catch (ParseException e) {
												e.printStackTrace();
											}
											// The reminder was scheduled 15 minutes before the start
											Calendar calendar = Calendar.getInstance();
											calendar.setTime(date);
											calendar.add(Calendar.MINUTE, -15);


											// Passes the detail intent, id, name, text, icon and
											// the start-minus-15-minutes time; a start of 20:00
											// gives 19:45.
											com.melvovio.app.utils.Notifications.cancelNotification(intent, tco.getId(),
													session.get("name"), "Starts in 15 minutes.",
													R.drawable.icon,
													calendar.getTimeInMillis());

											// Reruns the whole refresh, including the analytics
											// log and a new long-press listener, so the removed
											// row disappears.
											onResume();
										}
									})
							.setNegativeButton("Nee", null).show();

				}

				// Consumed, so no item click follows the long press.
				return true;
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Object object = l.getAdapter().getItem(position);
		// Heading rows are ignored; only session rows open FestivalSessionDetail with their id.
		if (object.getClass() == TCListObject.class) {
			TCListObject tco = (TCListObject) object;
			Intent i = new Intent(FestivalFavorites.this,
					FestivalSessionDetail.class);
			i.putExtra("id", tco.getId());
			i.putExtra("title", "detail");
			startActivity(i);
		}
	}
}
