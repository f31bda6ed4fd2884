/*
 * Drives one bag toggle cell on a detail screen: addCell builds it, and each tap rereads the
 * conferencebag table to choose between the remove confirmation and the add path. Adding needs an
 * e-mail address in the MelvoVio preferences; without one it opens ConferenceBagEmail, and the
 * item is stored only once the owning activity passes that result to onActivityResult. Every add
 * or remove is logged to TCAnalytics and refreshes the cell label through updateCell.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.modules.ConferenceBagEmail;
import com.melvovio.app.views.Cell;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

/**
 * The "add to / remove from conference bag" cell of a detail screen. Items are kept in the local
 * table conferencebag (tablename, tableId, eventid), tablename being the item's table
 * ("attendees", "exhibitors", ...). The bag is mailed to the user, so the first add asks for an
 * e-mail address (ConferenceBagEmail) and stores the item when that screen returns RESULT_OK.
 */
public class ConferenceBagUtil {

	/**
	 * Each constant's table is the value stored in tablename, so renaming one stops matching rows
	 * already saved under the old name.
	 */
	public enum Type {
		attendee("attendees"), exhibitor("exhibitors"), session("sessions"), catalog("catalog"),
		career("careers"), project("projects"), other("other");

		public final String table;

		Type(String table) {
			this.table = table;
		}
	}

	static final String TABLE = "conferencebag";
	/**
	 * Request code for the e-mail screen; onActivityResult reacts only to this code together with
	 * RESULT_OK.
	 */
	static final int REQUEST_EMAIL = 0xCB;

	private final Activity act;
	private final Type type;
	private final String id;
	private final String eventid;
	private final String analytics;
	private Cell cell;

	/** ref is not used (callers pass null). */
	public ConferenceBagUtil(Activity act, Type type, String id, String eventid, Object ref, String analytics) {
		this.act = act;
		this.type = type;
		this.id = id;
		this.eventid = eventid;
		this.analytics = analytics == null ? "" : analytics;
	}

	private static boolean isInBag(Type type, String id) {
		if (DB.isNull())
			DB.openDataBase();
		// where(type) ends in tableId, so this counts rows with this type's tablename and tableId
		// == id; a null id counts as not in the bag without querying.
		return id != null && DB.getSize(TABLE, where(type), id) > 0;
	}

	public void addCell() {
		cell = UI.addCell(text(), new View.OnClickListener() {
			// The state is read at tap time, not when the cell was built, so changes made on other
			// screens are honoured.
			public void onClick(View v) {
				if (isInBag(type, id))
					askRemove();
				else
					askAdd();
			}
		}, UI.getColorOverlay(R.drawable.icon_confbag, LO.getLo("actionImageOverlayColor")));
		cell.setBackgroundDrawable(UI.getBackground());
	}

	/** Shows the cell's current state (the bag may have changed on another screen). */
	public void updateCell() {
		if (cell == null)
			return;
		TextView tv = firstText(cell);
		if (tv != null)
			tv.setText(text());
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_EMAIL && resultCode == Activity.RESULT_OK)
			add();
	}

	// ------------------------------------------------------------------------------------------

	private String text() {
		return act.getString(isInBag(type, id) ? R.string.removeconferencebag : R.string.addtoconferencebag);
	}

	private void askAdd() {
		// Any non-empty value under "email" skips the dialog and adds straight away.
		String email = act.getSharedPreferences("MelvoVio", 0).getString("email", "");
		if (email.length() > 0) {
			add();
			return;
		}
		// No address yet: explain the bag, then ask for one.
		new AlertDialog.Builder(act).setTitle(R.string.conf_title).setMessage(R.string.conf_des)
				.setPositiveButton(R.string.conf_pos, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The result is delivered to act, so the screen must forward it to
						// onActivityResult or the item is never stored.
						act.startActivityForResult(new Intent(act, ConferenceBagEmail.class), REQUEST_EMAIL);
					}
				}).setNegativeButton(R.string.conf_neg, null).show();
	}

	private void askRemove() {
		new AlertDialog.Builder(act).setMessage(R.string.are_you_sure_remove_conf_bag)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Removes every row of this type with this id across all events, since
						// eventid is not part of the condition.
						DB.remove(TABLE, where(type), id);
						log("/removeconferencebag");
						updateCell();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private void add() {
		// Rechecks the table so a repeated RESULT_OK or a double tap never stores a second row.
		if (id == null || isInBag(type, id))
			return;
		ContentValues cv = new ContentValues();
		cv.put("tablename", type.table);
		cv.put("tableId", id);
		cv.put("eventid", eventid == null ? "" : eventid);
		DB.add(TABLE, cv);
		log("/addtoconferencebag");
		Toast.makeText(act, R.string.conf_added, Toast.LENGTH_SHORT).show();
		updateCell();
	}

	private void log(String action) {
		// With analytics "", type exhibitor and id "12", an add logs
		// "/App/3213/exhibitors/detail/12/addtoconferencebag".
		TCAnalytics.log(act, "/App/3213" + analytics + "/" + type.table + "/detail/" + id + action, "5");
	}

	private static String where(Type type) {
		// DB appends " == ?" and binds the id, giving tablename == 'attendees' AND tableId == ?
		// for attendees.
		return "tablename == '" + type.table + "' AND tableId";
	}

	private static TextView firstText(View v) {
		// Depth-first search for the first TextView, taken as the cell's label; a cell with none
		// leaves updateCell without effect.
		if (v instanceof TextView)
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView tv = firstText(((ViewGroup) v).getChildAt(i));
				if (tv != null)
					return tv;
			}
		return null;
	}
}
